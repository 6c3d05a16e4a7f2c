package com.dortevo.smartyoutubetv2.tv.presenter;

import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.RowPresenter;

/**
 * ListRowPresenter for rows shown in a screen's own grid: the cards scale themselves on focus, so no zoom,
 * shadow or dimming here, and the row header always shows.
 */
public class CustomListRowPresenter extends ListRowPresenter {
    public CustomListRowPresenter() {
        super(FocusHighlight.ZOOM_FACTOR_NONE);
        setShadowEnabled(false);
        setSelectEffectEnabled(false);
    }

    @Override
    protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
        super.initializeRowViewHolder(holder);
        setRowViewExpanded(holder, true);
    }
}
