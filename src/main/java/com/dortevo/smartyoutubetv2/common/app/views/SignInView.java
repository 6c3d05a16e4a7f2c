/*
 * Contract for a sign-in screen that shows a device code and can close itself.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

public interface SignInView {
    void showCode(String userCode, String signInUrl);

    void showCode(String userCode, String signInUrl, String secretSignInUrl);

    void close();
}
