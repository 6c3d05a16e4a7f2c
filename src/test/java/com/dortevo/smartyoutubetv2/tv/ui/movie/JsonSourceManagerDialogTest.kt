/*
 * Exercises the plugin source manager dialog end to end against PluginTestSite, whose files map
 * serves a demo script and a registry whose version can be changed between steps. setUp shows the
 * dialog in a fresh activity and keeps its root view. Each test types a URL or taps a button
 * there, then polls with waitFor until the background work shows in the plugin rows or in
 * PluginManager, which is checked as the record of what was installed.
 */
package com.dortevo.smartyoutubetv2.tv.ui.movie

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dortevo.smartyoutubetv2.common.prefs.PluginManager
import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite
import com.dortevo.smartyoutubetv2.common.prefs.PluginTestSite.url
import com.dortevo.smartyoutubetv2.tv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JsonSourceManagerDialogTest {
    /**
     * Root view of the dialog found in setUp; every click and lookup in the tests goes through it.
     */
    private lateinit var root: View
    private lateinit var pm: PluginManager

    @Before
    fun setUp() {
        PluginTestSite.start()
        PluginTestSite.files["/plugins/demo.js"] = PluginTestSite.demoScript()
        // Version 1.0.0 is the starting point that the update step later bumps to 1.1.0.
        PluginTestSite.files["/registry.json"] = registry("1.0.0")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        pm = PluginManager.instance(activity)
        JsonSourceManagerDialog.show(activity, true)
        // Idling the main looper runs the pending fragment transaction, so the dialog's view
        // exists before requireView is called.
        shadowOf(Looper.getMainLooper()).idle()
        root = (activity.supportFragmentManager.findFragmentByTag("json_source_manager") as JsonSourceManagerDialog).requireView()
    }

    /**
     * Builds a registry holding one plugin, demo, whose scriptUrl points at the served demo.js;
     * only the version varies between calls.
     */
    private fun registry(version: String) =
        """{"plugins":[{"id":"demo","name":"Demo","version":"$version","scriptUrl":"${url("/plugins/demo.js")}","author":"Test"}]}"""

    /**
     * Polls done every 20 ms for up to 30 seconds, idling the main looper each round so results
     * posted from background work reach the views. On timeout, check throws with the step's name.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Always the first child of the plugin list, since each test here lists a single plugin.
     */
    private fun <T : View> row(id: Int): T = root.findViewById<LinearLayout>(R.id.container_plugin_items).getChildAt(0).findViewById(id)
    private fun version() = row<TextView>(R.id.txt_plugin_version).text.toString()
    private fun click(id: Int) = root.findViewById<View>(id).performClick()
    private fun typeUrl(text: String) = root.findViewById<EditText>(R.id.source_url_input).setText(text)

    @Test
    fun registryPluginInstallsUpdatesTogglesAndDeletes() {
        typeUrl(url("/registry.json"))
        click(R.id.btn_add_json_registry)
        // The registry is recorded as soon as the button is clicked, before its plugins are
        // fetched, so no wait is needed for this check.
        assertEquals(url("/registry.json"), pm.getRegistries().single().url)
        waitFor("registry plugins listed") { root.findViewById<LinearLayout>(R.id.container_plugin_items).childCount == 1 }
        assertEquals("Demo", row<TextView>(R.id.txt_plugin_name).text.toString())

        row<Button>(R.id.btn_plugin_action).performClick()
        // The version text gains a check mark once installed, and the stored script must equal the
        // served text.
        waitFor("installed") { version().contains("v1.0.0 (✓") }
        assertEquals(PluginTestSite.demoScript(), pm.getSources().single().localJsContent)

        // Bumping both the registry version and the script lets the refresh offer an update and
        // lets the updated script be told apart by its trailing line.
        PluginTestSite.files["/registry.json"] = registry("1.1.0")
        PluginTestSite.files["/plugins/demo.js"] = PluginTestSite.demoScript() + "\n// 1.1.0"
        click(R.id.btn_refresh_plugins)
        waitFor("update offered") { version().contains("Server: v1.1.0") }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.banner_batch_update).visibility)
        row<Button>(R.id.btn_plugin_action).performClick()
        waitFor("updated") { version().contains("v1.1.0 (✓") }
        assertTrue(pm.getSources().single().localJsContent!!.endsWith("// 1.1.0"))

        // Toggling the switch disables the source at once, and the hidden filter must still list
        // the disabled plugin.
        row<Switch>(R.id.switch_plugin_toggle).performClick()
        assertEquals(false, pm.getSources().single().enabled)
        click(R.id.chip_filter_hidden)
        assertEquals("Demo", row<TextView>(R.id.txt_plugin_name).text.toString())
        click(R.id.chip_filter_all)

        // Deleting removes the source but keeps the row, since the registry still lists the
        // plugin. Its action button goes back to the label that installs it, as the next click
        // shows.
        row<ImageButton>(R.id.btn_plugin_delete).performClick()
        assertEquals(0, pm.getSources().size)
        assertEquals("+ Cài đặt", row<Button>(R.id.btn_plugin_action).text.toString())

        row<Button>(R.id.btn_plugin_action).performClick()
        waitFor("installed again") { pm.getSources().size == 1 }
        click(R.id.btn_delete_all_sources)
        // Delete-all asks for confirmation. The positive button is pressed and the looper idled so
        // the removal runs before the count is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, pm.getSources().size)
    }

    @Test
    fun aMalformedRegistryEntryDoesNotHideTheNextPlugin() {
        // replace swaps the only [ in the registry JSON, so the plugins array becomes a bare
        // string followed by the valid entry.
        PluginTestSite.files["/registry.json"] = registry("1.0.0").replace("[", "[\"broken\",")
        typeUrl(url("/registry.json"))
        click(R.id.btn_add_json_registry)
        waitFor("registry fetched") { root.findViewById<View>(R.id.source_loading_progress).visibility == View.GONE }
        // The bad entry is skipped rather than counted, leaving a count of 1 and the Demo row
        // still listed.
        assertEquals(1, pm.getRegistries().single().pluginCount)
        assertEquals("Demo", row<TextView>(R.id.txt_plugin_name).text.toString())
    }

    @Test
    fun anInstalledPluginWhoseScriptMovedIsListedOnce() {
        typeUrl(url("/registry.json"))
        click(R.id.btn_add_json_registry)
        waitFor("registry plugins listed") { root.findViewById<LinearLayout>(R.id.container_plugin_items).childCount == 1 }
        row<Button>(R.id.btn_plugin_action).performClick()
        waitFor("installed") { version().contains("v1.0.0 (✓") }

        // Pointing the same plugin id at a new script path must not add a second row beside the
        // installed one.
        PluginTestSite.files["/registry.json"] = registry("1.0.0").replace("/plugins/demo.js", "/plugins/v2/demo.js")
        click(R.id.btn_refresh_plugins)
        waitFor("registry fetched") { root.findViewById<View>(R.id.source_loading_progress).visibility == View.GONE }
        assertEquals(1, root.findViewById<LinearLayout>(R.id.container_plugin_items).childCount)
    }

    @Test
    fun addsASingleJsPluginByUrl() {
        // A plain script URL with no registry; the resulting source's id, version and stored
        // script are all checked.
        typeUrl(url("/plugins/demo.js"))
        click(R.id.btn_add_single_js)
        waitFor("plugin added") { pm.getSources().isNotEmpty() }
        val source = pm.getSources().single()
        assertEquals("demo", source.id)
        assertEquals("1.0.0", source.version)
        assertEquals(PluginTestSite.demoScript(), source.localJsContent)
    }

    @Test
    fun scansAFolderAndImportsTheTickedFiles() {
        val app = RuntimeEnvironment.getApplication()
        // The permission grant and an external storage directory let the scan reach
        // Download/plugins, which is seeded with two scripts and one registry file.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath())
        val dir = File(Environment.getExternalStorageDirectory(), "Download/plugins").apply { mkdirs() }
        File(dir, "alpha.js").writeText(PluginTestSite.demoScript())
        File(dir, "beta.js").writeText(PluginTestSite.demoScript())
        File(dir, "list.json").writeText(registry("2.0.0"))

        click(R.id.btn_scan_local_files)
        waitFor("scan results") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val results = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val items = results.findViewById<LinearLayout>(R.id.container_scan_items)
        // Scan rows come in no fixed order, so names are compared as a set and rows are looked up
        // by index.
        val names = (0 until items.childCount).map { items.getChildAt(it).findViewById<TextView>(R.id.item_file_name).text.toString() }
        assertEquals(setOf("alpha.js", "beta.js", "list.json"), names.toSet())
        items.getChildAt(names.indexOf("alpha.js")).performClick()
        items.getChildAt(names.indexOf("list.json")).performClick()
        // Only alpha.js and list.json are ticked, so beta.js must not be imported.
        results.findViewById<Button>(R.id.btn_confirm_scan).performClick()

        assertEquals(setOf("local://alpha", url("/plugins/demo.js")), pm.getSources().map { it.url }.toSet())
        val alpha = pm.getSources().first { it.url == "local://alpha" }
        assertEquals(PluginTestSite.demoScript(), alpha.localJsContent)
    }

    @Test
    fun theTvManagersCloseCallbackRunsWhenItIsClosed() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var closed = 0
        // The callback counts calls. The TV manager shows the same dialog class under the same
        // tag, which is how its close button is found below.
        TvMovieSourceManagerDialog.show(activity) { closed++ }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, closed)
        (activity.supportFragmentManager.findFragmentByTag("json_source_manager") as JsonSourceManagerDialog)
            .requireView().findViewById<View>(R.id.btn_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closed)
    }
}
