package com.dortevo.smartyoutubetv2.tv.ui.tabs;

import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileSettingsFragment;

/** The TV settings tab: the same rows, presenters and dialogs as the phone settings list. */
public class TabSettingsFragment extends MobileSettingsFragment {
}
