/*
 * Builds dialog content for settings screens: a radio list that switches the player's network
 * engine in PlayerTweaksData, and a yes/no confirmation shown through AppDialogPresenter. The
 * radio list is only returned, so the caller places it in a dialog. The confirmation is appended
 * and shown at once.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog pieces shared by several settings screens.
 */
public class AppDialogUtil {
    /**
     * The player's network engine as a radio list. onChanged runs after a pick is stored.
     */
    public static OptionCategory createNetworkEngineCategory(Context context, Runnable onChanged) {
        PlayerTweaksData data = PlayerTweaksData.instance(context);
        // sources and names are parallel arrays: names[i] labels sources[i], so both must keep the
        // same length and order.
        int[] sources = {PlayerTweaksData.PLAYER_DATA_SOURCE_DEFAULT, PlayerTweaksData.PLAYER_DATA_SOURCE_CRONET,
                PlayerTweaksData.PLAYER_DATA_SOURCE_OKHTTP};
        String[] names = {context.getString(R.string.default_lang), "Cronet", "OkHttp"};
        List<OptionItem> options = new ArrayList<>();
        for (int i = 0; i < sources.length; i++) {
            // Copied into a local so each lambda captures its own source; the loop counter i is
            // not effectively final.
            int source = sources[i];
            // The last argument marks the row checked when its source matches the stored one. It
            // is evaluated once while the list is built, so later picks do not update it here.
            options.add(UiOptionItem.from(names[i], item -> {
                data.setPlayerDataSource(source);
                // onChanged may be null; the pick is stored either way.
                if (onChanged != null) {
                    onChanged.run();
                }
            }, data.getPlayerDataSource() == source));
        }
        return OptionCategory.radioList(context.getString(R.string.player_network_stack), options);
    }

    /**
     * Asks the question with yes and no rows; onYes runs on yes.
     */
    public static void showConfirmationDialog(Context context, String message, Runnable onYes) {
        AppDialogPresenter presenter = AppDialogPresenter.instance(context);
        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(context.getString(R.string.dialog_yes), item -> {
            // The dialog is closed first, so onYes runs with it already dismissed.
            presenter.closeDialog();
            onYes.run();
        }));
        options.add(UiOptionItem.from(context.getString(R.string.dialog_no), item -> presenter.closeDialog()));
        // The message serves as both the category title and the dialog title.
        presenter.appendStringsCategory(message, options);
        presenter.showDialog(message);
    }
}
