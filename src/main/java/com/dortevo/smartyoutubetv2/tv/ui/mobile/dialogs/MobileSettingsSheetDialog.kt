/*
 * Shows option categories as rows in a bottom sheet that opens fully expanded. newInstance stores
 * categories, title and expandability in fields, and onCreateView calls buildItems, which picks
 * the header text and sends each category by type to a row builder. Radio rows and rows of other
 * types call onSelect and close the sheet. Checkbox and switch rows stay open and redraw their
 * widget from the option's isSelected after onSelect returns. Those widgets are kept paired with
 * their options in two lists, so the redraw can find the right one.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem
import com.dortevo.smartyoutubetv2.tv.R

class MobileSettingsSheetDialog : BottomSheetDialogFragment() {

    /**
     * Set only by newInstance. When it is null, buildItems returns at once, so neither the header
     * text nor any row is set.
     */
    private var categories: List<OptionCategory>? = null
    private var dialogTitle: CharSequence? = null
    /**
     * Only decides whether a single titled category's title moves up into the sheet header.
     */
    private var isExpandable = true
    private var onSheetDismissed: (() -> Unit)? = null

    fun setOnSheetDismissed(callback: (() -> Unit)?) {
        onSheetDismissed = callback
    }

    private lateinit var txtTitle: TextView
    private lateinit var containerOptions: LinearLayout

    /**
     * Filled while rows are built. Lookups compare options by identity, so if the same OptionItem
     * is added twice, only its first widget is refreshed.
     */
    private val checkboxViews = mutableListOf<Pair<OptionItem, ImageView>>()
    private val switchViews = mutableListOf<Pair<OptionItem, SwitchMaterial>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, for the sheet theme to apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mobile_Sheet)
        // A sheet recreated by the system has no options or callback (see newInstance), so it closes
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_mobile_settings_sheet, container, false)

        txtTitle = view.findViewById(R.id.txt_sheet_title)
        containerOptions = view.findViewById(R.id.container_sheet_options)

        view.findViewById<View>(R.id.btn_sheet_close).setOnClickListener { dismiss() }

        // Must run after both views are looked up, since buildItems writes to txtTitle and
        // containerOptions and lateinit would throw if they were unassigned.
        buildItems()
        return view
    }

    // onSheetDismissed is read when the dialog is dismissed, so the callback may be assigned any
    // time before then. It runs for every close path: button, swipe, outside tap or option click.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onSheetDismissed?.invoke()
    }

    override fun onStart() {
        super.onStart()

        dialog?.let { d ->
            d.window?.let { w ->
                w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                w.setDimAmount(0.4f)
            }

            // Looks up Material's own sheet container. If it is not found, expansion and inset
            // handling are skipped and the sheet keeps the default behavior.
            d.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { sheetView ->
                val behavior = BottomSheetBehavior.from(sheetView)
                // Opening expanded with skipCollapsed means a swipe down hides the sheet instead
                // of stopping at a peek height. isHideable allows that swipe to dismiss.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isHideable = true

                ViewCompat.setOnApplyWindowInsetsListener(sheetView) { v, insets ->
                    val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    // Only the bottom padding is replaced, with the navigation bar height, so the
                    // last row sits above that bar. Left, top and right padding are kept.
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, navBarInsets.bottom)
                    insets
                }
            }
        }
    }

    private fun buildItems() {
        val categories = categories ?: return
        val inflater = LayoutInflater.from(context)

        // Example: one category titled "Quality" with isExpandable true puts "Quality" in the
        // header and adds no inline header. With two categories, the header uses dialogTitle or
        // the settings string, and each titled category gets its own inline header.
        val showSubHeader = isExpandable && categories.size == 1 &&
                !categories[0].title.isNullOrEmpty()

        val displayTitle = when {
            showSubHeader -> categories[0].title
            !dialogTitle.isNullOrEmpty() -> dialogTitle
            else -> getString(R.string.tab_settings)
        }
        txtTitle.text = displayTitle

        for (category in categories) {
            // Skipped when the lone category's title is already in the header, so it does not
            // appear twice.
            if (!showSubHeader && !category.title.isNullOrEmpty()) {
                val header = inflater.inflate(
                    R.layout.mobile_item_option_header, containerOptions, false
                )
                header.findViewById<TextView>(R.id.txt_option_header).text = category.title
                containerOptions.addView(header)
            }

            // 0: radio list, 1: checkbox list, 2: switches, 5-7: single long text row
            when (category.type) {
                OptionCategory.TYPE_RADIO_LIST -> {
                    category.options?.forEach { addOptionRow(inflater, OptionCategory.TYPE_RADIO_LIST, it) }
                }

                OptionCategory.TYPE_CHECKBOX_LIST -> {
                    category.options?.forEach { addOptionRow(inflater, OptionCategory.TYPE_CHECKBOX_LIST, it) }
                }

                OptionCategory.TYPE_SWITCH_LIST -> {
                    category.options?.forEach { addSwitchRow(inflater, it) }
                }

                // Only the first option is shown, with its title as the text. Its description,
                // selection and onSelect are not used.
                OptionCategory.TYPE_LONG_TEXT, 6, 7 -> {
                    category.options?.firstOrNull()?.let { addLongTextRow(inflater, it) }
                }

                else -> {
                    // Any other type reaches addOptionRow's last branch, which builds a chevron
                    // row that selects the option and closes the sheet.
                    category.options?.forEach { addOptionRow(inflater, category.type, it) }
                }
            }
        }
    }

    private fun addOptionRow(inflater: LayoutInflater, categoryType: Int, option: OptionItem) {
        val row = inflater.inflate(R.layout.mobile_item_option_row, containerOptions, false)
        val imgState = row.findViewById<ImageView>(R.id.img_option_state)
        val txtTitle = row.findViewById<TextView>(R.id.txt_option_title)
        val txtDesc = row.findViewById<TextView>(R.id.txt_option_desc)
        val txtChevron = row.findViewById<TextView>(R.id.txt_option_chevron)
        // A null title shows as empty text instead of failing.
        txtTitle.text = option.title ?: ""

        if (option.description.isNullOrEmpty()) {
            txtDesc.visibility = View.GONE
        } else {
            txtDesc.visibility = View.VISIBLE
            txtDesc.text = option.description
        }

        when (categoryType) {
            OptionCategory.TYPE_RADIO_LIST -> {
                imgState.visibility = View.VISIBLE
                imgState.setImageResource(
                    if (option.isSelected) R.drawable.ic_option_radio_on else R.drawable.ic_option_radio_off
                )
                imgState.setColorFilter(
                    if (option.isSelected) ACCENT_COLOR else INACTIVE_COLOR
                )
                row.setOnClickListener {
                    // Passes the opposite of the current state, so tapping an already selected
                    // radio sends false. An exception from onSelect is printed and swallowed, so
                    // the sheet still closes.
                    try { option.onSelect(!option.isSelected) } catch (e: Exception) { e.printStackTrace() }
                    // Dismisses only while the fragment is added and its dialog is showing.
                    // Otherwise the click ends here.
                    if (isAdded && dialog?.isShowing == true) dismissAllowingStateLoss()
                }
            }

            OptionCategory.TYPE_CHECKBOX_LIST -> {
                imgState.visibility = View.VISIBLE
                imgState.setImageResource(
                    if (option.isSelected) R.drawable.ic_option_check_on else R.drawable.ic_option_check_off
                )
                imgState.setColorFilter(
                    if (option.isSelected) ACCENT_COLOR else INACTIVE_COLOR
                )
                // Registered so that updateCheckboxIcon can find this icon on later clicks.
                checkboxViews.add(option to imgState)
                row.setOnClickListener {
                    try { option.onSelect(!option.isSelected) } catch (e: Exception) { e.printStackTrace() }
                    // The icon is redrawn from isSelected as it stands after onSelect. If onSelect
                    // does not change the option, the icon stays as it was.
                    updateCheckboxIcon(option)
                }
            }

            else -> {
                imgState.visibility = View.GONE
                txtChevron.visibility = View.VISIBLE
                row.setOnClickListener {
                    // These rows always send true, whatever the option's current state.
                    try { option.onSelect(true) } catch (e: Exception) { e.printStackTrace() }
                    if (isAdded && dialog?.isShowing == true) dismissAllowingStateLoss()
                }
            }
        }

        containerOptions.addView(row)
    }

    private fun addSwitchRow(inflater: LayoutInflater, option: OptionItem) {
        val row = inflater.inflate(R.layout.mobile_item_option_switch, containerOptions, false)
        val txtTitle = row.findViewById<TextView>(R.id.txt_option_switch_title)
        val txtDesc = row.findViewById<TextView>(R.id.txt_option_switch_desc)
        val switchWidget = row.findViewById<SwitchMaterial>(R.id.switch_option_value)

        txtTitle.text = option.title ?: ""
        if (option.description.isNullOrEmpty()) {
            txtDesc.visibility = View.GONE
        } else {
            txtDesc.visibility = View.VISIBLE
            txtDesc.text = option.description
        }

        switchWidget.isChecked = option.isSelected
        // Registered so that updateSwitch can find this switch after a row click.
        switchViews.add(option to switchWidget)

        row.setOnClickListener {
            try { option.onSelect(!option.isSelected) } catch (e: Exception) { e.printStackTrace() }
            // The switch is set from the option after onSelect rather than simply flipped, so it
            // reflects what onSelect actually stored.
            updateSwitch(option)
        }

        containerOptions.addView(row)
    }

    private fun addLongTextRow(inflater: LayoutInflater, option: OptionItem) {
        val row = inflater.inflate(R.layout.mobile_item_option_text, containerOptions, false)
        val txtText = row.findViewById<TextView>(R.id.txt_option_longtext)
        txtText.text = option.title ?: ""
        containerOptions.addView(row)
    }

    /**
     * Scans the list in order and stops at the first entry holding this exact option instance. If
     * there is none, nothing changes.
     */
    private fun updateCheckboxIcon(option: OptionItem) {
        for ((opt, icon) in checkboxViews) {
            if (opt === option) {
                icon.setImageResource(
                    if (option.isSelected) R.drawable.ic_option_check_on
                    else R.drawable.ic_option_check_off
                )
                icon.setColorFilter(
                    if (option.isSelected) ACCENT_COLOR else INACTIVE_COLOR
                )
                break
            }
        }
    }

    /**
     * Same identity lookup as updateCheckboxIcon, but it sets the switch's checked state.
     */
    private fun updateSwitch(option: OptionItem) {
        for ((opt, toggle) in switchViews) {
            if (opt === option) {
                toggle.isChecked = option.isSelected
                break
            }
        }
    }

    companion object {

        /**
         * Tints for selected and unselected radio and checkbox icons, applied both when rows are
         * built and when they are refreshed.
         */
        val ACCENT_COLOR = Color.parseColor("#FF6D00")
        val INACTIVE_COLOR = Color.parseColor("#666666")

        /**
         * The values are assigned straight to fields, not to a Bundle, so they live only on this
         * instance. JvmStatic lets Java callers call it on the class itself.
         */
        @JvmStatic
        fun newInstance(
            categories: List<OptionCategory>?,
            title: CharSequence?,
            isExpandable: Boolean
        ): MobileSettingsSheetDialog {
            val dialog = MobileSettingsSheetDialog()
            dialog.categories = categories
            dialog.dialogTitle = title
            dialog.isExpandable = isExpandable
            return dialog
        }
    }
}
