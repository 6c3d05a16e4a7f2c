/*
 * Activity results and permission results are fanned out to every pending listener at once,
 * regardless of request code. After the fan-out the listener list is emptied. On each resume the
 * activity installs its own dialog view in the shared dialog presenter.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.common.TvAppDialogView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity that hands activity results and permission results to listeners added by code
 * that starts a request on its behalf. Each listener hears one result. While in front, it is the
 * view that shows the presenters' dialogs.
 */
public class MotherActivity extends AppCompatActivity {
    private final List<OnResult> mOnResults = new ArrayList<>();
    private final List<OnPermissions> mOnPermissions = new ArrayList<>();
    private TvAppDialogView mDialogView;

    public interface OnResult {
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnPermissions {
        void onPermissions(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each activity has its own dialog view, built once it is created.
        mDialogView = new TvAppDialogView(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so dialogs appear over whichever MotherActivity came to the front
        // last.
        AppDialogPresenter.instance(this).setView(mDialogView);
    }

    public void addOnResult(OnResult callback) {
        mOnResults.add(callback);
    }

    public void addOnPermissions(OnPermissions callback) {
        mOnPermissions.add(callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is copied and cleared before dispatch, so a listener can register a new one
        // without hearing this result or breaking the loop. Every listener is dropped here, so
        // each one must check requestCode itself.
        List<OnResult> callbacks = new ArrayList<>(mOnResults);
        mOnResults.clear();
        for (OnResult callback : callbacks) {
            callback.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Same copy-then-clear order as for activity results.
        List<OnPermissions> callbacks = new ArrayList<>(mOnPermissions);
        mOnPermissions.clear();
        for (OnPermissions callback : callbacks) {
            callback.onPermissions(requestCode, permissions, grantResults);
        }
    }
}
