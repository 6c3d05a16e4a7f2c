// TEMPORARY, not a stand-in for outside code: the smallest version of a screen of the later
// "phone shell" issue, so that the YouTube player builds before it. Delete this file when the
// real class (same name, in src/main/java) comes into the build.
package com.dortevo.smartyoutubetv2.tv.ui.tabs

import androidx.appcompat.app.AppCompatActivity

class TabNavigationActivity : AppCompatActivity() {
    enum class TabType { STREAM, MOVIES, SMARTTUBE, DAILYMOTION, LOCAL_VIDEOS, SETTINGS }
}
