/*
 * Drives the phone YouTube search screen under Robolectric in two ways. In the first, text typed
 * into the screen's own input brings suggestion tags, a tapped tag runs a search, and a tapped
 * result starts the player with that video's id. In the second, the search starts from the
 * navigation shell's home box, and the intent the shell records is fed into a freshly built search
 * activity. Both tests wait with Wait.until, so the checks run only after the suggestion and
 * search replies have arrived.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;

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
        // The tag list stays hidden until suggestions for the partial text arrive; tapping one of
        // its rows by its text then runs a search for that tag.
        Wait.until(() -> tags.getVisibility() == View.VISIBLE);
        Views.tap(tags, "speedrun world record");

        // Visibility alone is not enough, because the first row is read next, so the wait also
        // needs at least one laid-out child.
        Wait.until(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() > 0);
        View first = results.getChildAt(0);
        assertEquals("Pixel Quest speedrun in 12 minutes", ((TextView) first.findViewById(R.id.txt_yt_title)).getText().toString());
        first.performClick();
        // getNextStartedActivity takes the intent off the activity's queue, so the player launch
        // is read once here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobilePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vid_speedrun_04", started.getStringExtra("video_id"));
    }

    @Test
    public void aSearchFromTheHomeBoxKeepsItsResultsOverLateSuggestions() throws Exception {
        MobileNavigationActivity shell = Launcher.choose(R.id.card_phone_mode);
        shell.findViewById(R.id.btn_nav_youtube).performClick();
        EditText box = Wait.until(() -> shell.findViewById(R.id.edt_yt_search));
        box.setText("speedrun");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The shell only records the intent it would start; building the search activity from that
        // intent runs the query typed in the home box.
        MobileYouTubeSearchActivity activity = Robolectric.buildActivity(MobileYouTubeSearchActivity.class,
                shadowOf(shell).getNextStartedActivity()).setup().get();
        RecyclerView results = activity.findViewById(R.id.recycler_search_results);
        Wait.until(() -> results.getVisibility() == View.VISIBLE);
        Wait.advance(2000); // time for the suggestion reply to the box's text
        // After the delay both checks must hold: a suggestion reply arriving later must neither
        // hide the results nor bring the tag list back.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_search_tags).getVisibility());
    }
}
