// Temporary stand-in (branch movie-ui) so the movie screens compile before the phone shell does:
// delete this file when MobileNavigationActivity.kt is brought into the build.
package com.dortevo.smartyoutubetv2.tv.ui.mobile.main

import androidx.appcompat.app.AppCompatActivity

class MobileNavigationActivity : AppCompatActivity()
