// Temporary stand-in (branch movie-ui) so the movie screens compile before the TV shell does:
// delete this file when TabNavigationActivity.java is brought into the build.
package com.dortevo.smartyoutubetv2.tv.ui.tabs

import androidx.appcompat.app.AppCompatActivity

open class TabNavigationActivity : AppCompatActivity() {
    enum class TabType { STREAM, MOVIES, SMARTTUBE, DAILYMOTION, LOCAL_VIDEOS, SETTINGS }
}
