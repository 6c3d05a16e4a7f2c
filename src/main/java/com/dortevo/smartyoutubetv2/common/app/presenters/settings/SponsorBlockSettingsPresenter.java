/*
 * Shows a one-row switch section bound to SponsorBlockData's enabled flag, and reports each toggle
 * to an optional callback.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.prefs.SponsorBlockData;

import java.util.Collections;

/**
 * The SponsorBlock switch; the caller hears of each change.
 */
public class SponsorBlockSettingsPresenter extends BasePresenter<Void> {
    private static SponsorBlockSettingsPresenter sInstance;

    private SponsorBlockSettingsPresenter(Context context) {
        super(context);
    }

    public static SponsorBlockSettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SponsorBlockSettingsPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void show(Runnable onChanged) {
        SponsorBlockData data = SponsorBlockData.instance(getContext());
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        // The switch type is set through the constructor, because AppDialogPresenter has no helper
        // for switch sections.
        dialog.appendCategory(new OptionCategory("SponsorBlock", OptionCategory.TYPE_SWITCH_LIST, Collections.singletonList(
                UiOptionItem.from("Bật SponsorBlock", "Bỏ qua đoạn tài trợ, intro và outro", item -> {
                    // UiOptionItem stores the new flag before calling this handler, so
                    // isSelected() here is the state just chosen. It is saved before onChanged
                    // runs.
                    data.setSponsorBlockEnabled(item.isSelected());
                    // A null callback is allowed; the setting is still saved.
                    if (onChanged != null) {
                        onChanged.run();
                    }
                }, data.isSponsorBlockEnabled()))));
        dialog.showDialog("SponsorBlock");
    }
}
