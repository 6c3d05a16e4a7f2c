package com.dortevo.smartyoutubetv2.tv.ui.mobile.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileYouTubeSearchActivityTest {
    @Test
    public void typedTextSuggestsTagsAndATagSearchesAndOpensAResult() {
        MobileYouTubeSearchActivity activity = Robolectric.buildActivity(MobileYouTubeSearchActivity.class).setup().get();
        RecyclerView tags = activity.findViewById(R.id.recycler_search_tags);
        RecyclerView results = activity.findViewById(R.id.recycler_search_results);

        ((EditText) activity.findViewById(R.id.edit_search_input)).setText("spee");
        Wait.until(() -> tags.getVisibility() == View.VISIBLE);
        Views.tap(tags, "speedrun world record");

        Wait.until(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 0);
        View first = results.getChildAt(0);
        assertEquals("Pixel Quest speedrun in 12 minutes", ((TextView) first.findViewById(R.id.txt_yt_title)).getText().toString());
        first.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobilePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vid_speedrun_04", started.getStringExtra("video_id"));
    }
}
