package com.dortevo.smartyoutubetv2.tv.ui.channel;

import android.os.Bundle;

import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.channel.MobileChannelFragment;

/** The TV channel screen: the channel page of the phone UI, with Back returning to the TV shell. */
public class ChannelActivity extends LeanbackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_activity_channel);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mobile_channel_root, new MobileChannelFragment())
                    .commit();
        }
    }
}
