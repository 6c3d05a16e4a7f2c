/*
 * Runs one device-code flow per view. onViewInitialized requests a code and displays it on the
 * main thread. It then waits the code's interval on an io thread, asks for the token, and closes
 * the view when an account arrives. start only opens the view, and onViewDestroyed drops the view
 * and stops the flow, so no result reaches a closed screen.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Sign-in by device code: shows the user code and the address to enter it at, polls for the
 * approval after the code's interval (the account is then signed in and selected), and closes the
 * view.
 */
public class SignInPresenter extends BasePresenter<SignInView> {
    private static SignInPresenter sInstance;
    private SignInView mView;
    /**
     * The running flow. It is disposed before each new flow starts and when the view goes away.
     */
    private Disposable mSignInAction;

    private SignInPresenter(Context context) {
        super(context);
    }

    public static SignInPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new SignInPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void start() {
        ViewManager.instance(getContext()).startView(SignInView.class);
    }

    public void setView(SignInView view) {
        mView = view;
    }

    public void onViewInitialized() {
        // A second initialization replaces the previous flow instead of running two at once.
        RxHelper.disposeActions(mSignInAction);
        GoogleSignInService service = GoogleSignInService.instance();
        mSignInAction = service.getDeviceCodeObserve()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(code -> {
                    if (mView != null) {
                        mView.showCode(code.getUserCode(), code.getVerificationUrl());
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(code -> Observable.timer(code.getInterval(), TimeUnit.SECONDS)
                        .flatMap(tick -> service.pollTokenObserve(code.getDeviceCode())))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(account -> {
                    if (mView != null) {
                        mView.close();
                    }
                }, error -> {
                    if (mView != null) {
                        // On any failure, the code text is replaced with an empty string and no
                        // address.
                        mView.showCode("", null);
                    }
                });
    }

    public void onViewDestroyed() {
        mView = null;
        RxHelper.disposeActions(mSignInAction);
    }
}
