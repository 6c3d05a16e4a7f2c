package com.dortevo.smartyoutubetv2.common.app.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps view interfaces to the activities that implement them, starts those activities, and keeps
 * track of the activities on screen.
 */
public class ViewManager {
    private static ViewManager sInstance;
    private final Context mContext;
    private final Map<Class<?>, Class<?>> mViewMapping = new HashMap<>();
    private final List<Activity> mActivityStack = new ArrayList<>();
    private Activity mCurrentActivity;

    private ViewManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ViewManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new ViewManager(context);
        }
        return sInstance;
    }

    public void register(Class<?> viewClass, Class<?> activityClass) {
        mViewMapping.put(viewClass, activityClass);
    }

    /**
     * The parent activity is the screen the view's activity is opened from; startView brings the
     * view's activity up over whatever is current, so the parent needs no record here.
     */
    public void register(Class<?> viewClass, Class<?> activityClass, Class<?> parentActivityClass) {
        mViewMapping.put(viewClass, activityClass);
    }

    public void startView(Class<?> viewClass) {
        Class<?> activityClass = mViewMapping.get(viewClass);
        if (activityClass == null) {
            return;
        }
        Activity current = getCurrentActivity();
        Context context = current != null ? current : mContext;
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void addTop(Activity activity) {
        mActivityStack.remove(activity);
        mActivityStack.add(activity);
    }

    public void removeTop(Activity activity) {
        mActivityStack.remove(activity);
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    /**
     * The activity set last, else the newest one on the stack that is still alive.
     */
    public Activity getCurrentActivity() {
        if (isAlive(mCurrentActivity)) {
            return mCurrentActivity;
        }
        for (int i = mActivityStack.size() - 1; i >= 0; i--) {
            if (isAlive(mActivityStack.get(i))) {
                return mActivityStack.get(i);
            }
        }
        return null;
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
