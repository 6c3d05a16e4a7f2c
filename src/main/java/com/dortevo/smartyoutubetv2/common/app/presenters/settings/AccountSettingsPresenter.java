/*
 * Reads the accounts and the current selection from GoogleSignInService once, when show runs. It
 * turns each into dialog rows whose handlers call back into the service or into SignInPresenter.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.content.Context;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.SignInPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts dialog: pick the current account among the signed-in ones, add one by device code,
 * or sign the current one out.
 */
public class AccountSettingsPresenter extends BasePresenter<Void> {
    private static AccountSettingsPresenter sInstance;

    private AccountSettingsPresenter(Context context) {
        super(context);
    }

    public static AccountSettingsPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AccountSettingsPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void show() {
        GoogleSignInService service = GoogleSignInService.instance();
        AppDialogPresenter dialog = AppDialogPresenter.instance(getContext());
        Account selected = service.getSelectedAccount();
        List<OptionItem> accounts = new ArrayList<>();
        for (Account account : service.getAccounts()) {
            accounts.add(UiOptionItem.from(account.getName(), account.getEmail(),
                    item -> service.selectAccount(account), account == selected));
        }
        // With no accounts, the radio section is left out and only the add button is shown.
        if (!accounts.isEmpty()) {
            dialog.appendRadioCategory("Tài khoản", accounts);
        }
        dialog.appendSingleButton(UiOptionItem.from("Thêm tài khoản",
                item -> SignInPresenter.instance(getContext()).start()));
        // The sign-out button exists only when an account is selected, and its label adds that
        // account's name after the fixed prefix.
        if (selected != null) {
            dialog.appendSingleButton(UiOptionItem.from("Đăng xuất " + selected.getName(),
                    item -> service.removeAccount(selected)));
        }
        dialog.showDialog("Tài khoản YouTube");
    }
}
