/*
 * Hosts the mobile channel screen: it locks portrait, places MobileChannelFragment in
 * mobile_channel_root, and reports touches to ScreenKeepAliveManager.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.channel

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager
import com.dortevo.smartyoutubetv2.tv.R
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity

class MobileChannelActivity : AppCompatActivity() {

    override fun onUserInteraction() {
        super.onUserInteraction()
        ScreenKeepAliveManager.instance(this).onUserInteraction(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate so setup happens in portrait.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mobile_activity_channel)

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.mobile_channel_root, MobileChannelFragment())
                .commit()
        }
    }

    /**
     * Back opens MobileNavigationActivity with extras selecting the YouTube button and SMARTTUBE
     * tab type; REORDER_TO_FRONT brings an existing instance forward, then this screen finishes.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MobileNavigationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.putExtra("tab_id", R.id.btn_nav_youtube)
        intent.putExtra("tab_type", TabNavigationActivity.TabType.SMARTTUBE.ordinal)
        startActivity(intent)
        finish()
    }
}
