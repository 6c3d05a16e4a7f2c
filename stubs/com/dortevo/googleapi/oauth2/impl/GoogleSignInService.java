// Stand-in for the maker's googleapi library: Google sign-in by device code (OAuth 2.0 for TV
// devices) and the signed-in accounts. No Google server here: a code is handed out, the next poll
// for it approves it, and the account is the catalogue's one local account (YouTubeCatalogue).
// Accounts live as long as the process.
package com.dortevo.googleapi.oauth2.impl;

import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.youtubeapi.service.YouTubeCatalogue;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.Observable;

public class GoogleSignInService {
    private static final String VERIFICATION_URL = "https://www.google.com/device";
    private static final String CODE_LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
    private static final int POLL_INTERVAL_SEC = 5;
    private static GoogleSignInService sInstance;
    private final SecureRandom mRandom = new SecureRandom();
    private final Set<String> mPendingCodes = new HashSet<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private Account mSelected;

    public static final class DeviceCode {
        private final String mDeviceCode;
        private final String mUserCode;

        DeviceCode(String deviceCode, String userCode) {
            mDeviceCode = deviceCode;
            mUserCode = userCode;
        }

        /** The code that the device polls with. */
        public String getDeviceCode() {
            return mDeviceCode;
        }

        /** The code that the user types at the verification URL, such as "BCDF-GHJK". */
        public String getUserCode() {
            return mUserCode;
        }

        public String getVerificationUrl() {
            return VERIFICATION_URL;
        }

        /** Seconds to wait between polls. */
        public int getInterval() {
            return POLL_INTERVAL_SEC;
        }
    }

    private static final class LocalAccount implements Account {
        private final String mName;
        private final String mEmail;
        private final String mAvatarUrl;

        LocalAccount(String name, String email, String avatarUrl) {
            mName = name;
            mEmail = email;
            mAvatarUrl = avatarUrl;
        }

        @Override public String getName() { return mName; }
        @Override public String getEmail() { return mEmail; }
        @Override public String getAvatarImageUrl() { return mAvatarUrl; }
    }

    public static synchronized GoogleSignInService instance() {
        if (sInstance == null) {
            sInstance = new GoogleSignInService();
        }
        return sInstance;
    }

    /**
     * A new device code and user code.
     */
    public Observable<DeviceCode> getDeviceCodeObserve() {
        return Observable.fromCallable(() -> {
            StringBuilder user = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                user.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(mRandom.nextInt(CODE_LETTERS.length())));
            }
            String device = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
            synchronized (this) {
                mPendingCodes.add(device);
            }
            return new DeviceCode(device, user.toString());
        });
    }

    /**
     * Polls for the approval of a device code: the account, now signed in and selected, once the
     * code is approved. A code is used once; an unknown one fails.
     */
    public Observable<Account> pollTokenObserve(String deviceCode) {
        return Observable.fromCallable(() -> {
            synchronized (this) {
                if (!mPendingCodes.remove(deviceCode)) {
                    throw new IllegalStateException("expired_token");
                }
                YouTubeCatalogue.AccountData data = YouTubeCatalogue.instance().getAccountData();
                Account account = null;
                for (Account a : mAccounts) {
                    if (a.getEmail().equals(data.email)) {
                        account = a;
                    }
                }
                if (account == null) {
                    account = new LocalAccount(data.name, data.email, YouTubeCatalogue.instance().url(data.avatar));
                    mAccounts.add(account);
                }
                mSelected = account;
                return account;
            }
        });
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(mAccounts);
    }

    /**
     * @return null when signed out
     */
    public synchronized Account getSelectedAccount() {
        return mSelected;
    }

    /**
     * Makes a signed-in account the current one; null signs out of all without removing them.
     */
    public synchronized void selectAccount(Account account) {
        if (account == null || mAccounts.contains(account)) {
            mSelected = account;
        }
    }

    /**
     * Signs the account out; when it was the current one, none is selected.
     */
    public synchronized void removeAccount(Account account) {
        mAccounts.remove(account);
        if (account == mSelected) {
            mSelected = null;
        }
    }
}
