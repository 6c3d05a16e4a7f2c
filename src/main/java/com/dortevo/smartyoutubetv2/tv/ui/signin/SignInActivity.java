package com.dortevo.smartyoutubetv2.tv.ui.signin;

/** The TV sign-in screen: the device-code screen of the phone UI. */
public class SignInActivity extends MobileSignInActivity {
}
