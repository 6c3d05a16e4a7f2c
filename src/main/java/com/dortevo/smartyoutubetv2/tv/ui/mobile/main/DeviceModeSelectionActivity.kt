/*
 * Lets the user choose between the TV and phone interface by clicking one of two cards. A focus
 * listener scales up the focused card so D-pad navigation is visible, and the TV card gets focus
 * after layout. A click saves the mode through GeneralData before opening the matching home screen
 * in a fresh task, then closes this screen.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.main

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity

class DeviceModeSelectionActivity : AppCompatActivity() {

    /**
     * Sends every touch or key event to ScreenKeepAliveManager so it sees that the user is active
     * on this screen.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.statusBarColor = Color.parseColor("#121212")
        window?.navigationBarColor = Color.parseColor("#121212")
        setContentView(R.layout.activity_device_mode_selection)

        val cardTv = findViewById<View>(R.id.card_tv_mode)
        val cardPhone = findViewById<View>(R.id.card_phone_mode)

        // Both cards share one listener: the card that gains focus grows to 104% over 150 ms, and
        // it returns to 100% when focus leaves.
        val focusListener = View.OnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.04f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
        }

        cardTv?.onFocusChangeListener = focusListener
        cardPhone?.onFocusChangeListener = focusListener

        // Mode 1 = TV, mode 2 = phone
        cardTv?.setOnClickListener { 
            selectMode(GeneralData.DEVICE_MODE_TV) 
        }
        
        cardPhone?.setOnClickListener { 
            selectMode(GeneralData.DEVICE_MODE_PHONE) 
        }

        // Default focus
        cardTv?.post { cardTv.requestFocus() }
    }

    /**
     * The mode is stored before the activity changes. Phone mode opens MobileNavigationActivity,
     * and any other value falls through to TabNavigationActivity.
     */
    private fun selectMode(mode: Int) {
        GeneralData.instance(this).setDeviceMode(mode)
        
        val intent = when (mode) {
            GeneralData.DEVICE_MODE_PHONE -> {
                Toast.makeText(this, "Đã chọn giao diện Điện thoại", Toast.LENGTH_SHORT).show()
                Intent(this, MobileNavigationActivity::class.java)
            }
            else -> {
                Toast.makeText(this, "Đã chọn giao diện TV", Toast.LENGTH_SHORT).show()
                Intent(this, TabNavigationActivity::class.java)
            }
        }
        
        // NEW_TASK with CLEAR_TASK empties the existing back stack, so Back from the new screen
        // cannot return here. finishAffinity also closes this activity and those beneath it in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finishAffinity()
    }
}
