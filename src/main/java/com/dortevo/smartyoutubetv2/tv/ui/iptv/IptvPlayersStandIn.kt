// Temporary stand-in (branch movie-ui) so the movie detail screen compiles before the iptv-players
// branch does: delete this file when merging IptvPlayerActivity.
package com.dortevo.smartyoutubetv2.tv.ui.iptv

import androidx.appcompat.app.AppCompatActivity

class IptvPlayerActivity : AppCompatActivity()
