/*
 * Hosts BrowseFragment in a LeanbackActivity and waits until its three rows are loaded. Clicking
 * the first card found starts MobilePlayerActivity with that card's title as an extra. Selecting
 * the last of the first row's six items loads its next page, which brings the row to twelve.
 */
package com.dortevo.smartyoutubetv2.tv.ui.browse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlayerActivity;

import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrowseFragmentTest {
    @Test
    public void homeGroupsShowAsRowsAndACardPlaysItsVideo() {
        BrowseFragment browse = show();
        ImageCardView card = Wait.until(() -> firstCard(browse.getView()));
        card.performClick();
        Intent started = shadowOf(browse.getActivity()).getNextStartedActivity();
        assertEquals(MobilePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(card.getTitleText().toString(), started.getStringExtra("title"));
    }

    @Test
    public void reachingTheEndOfARowLoadsItsNextPage() {
        BrowseFragment browse = show();
        ObjectAdapter recommended = ((ListRow) browse.getAdapter().get(0)).getAdapter();
        assertEquals(6, recommended.size());
        // Position 5 is the last of the six items loaded so far.
        browse.setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(5));
        // Wait.until returns once this is true and fails after 15 s.
        Wait.until(() -> recommended.size() == 12);
    }

    private static BrowseFragment show() {
        ActivityController<LeanbackActivity> controller = Robolectric.buildActivity(LeanbackActivity.class);
        // The theme is set before setup(), so it is in place when onCreate inflates the views.
        controller.get().setTheme(R.style.AppTheme_Leanback);
        LeanbackActivity activity = controller.setup().get();
        BrowseFragment browse = new BrowseFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browse).commitNow();
        // The rows load in the background, so the looper is run until all three are there.
        Wait.until(() -> browse.getAdapter().size() == 3);
        return browse;
    }

    /**
     * Searches depth-first and returns the first card in child order, or null before any card is
     * laid out.
     */
    private static ImageCardView firstCard(View view) {
        if (view instanceof ImageCardView) {
            return (ImageCardView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageCardView card = firstCard(((ViewGroup) view).getChildAt(i));
                if (card != null) {
                    return card;
                }
            }
        }
        return null;
    }
}
