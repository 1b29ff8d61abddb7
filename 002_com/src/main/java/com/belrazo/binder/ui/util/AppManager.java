/*
 * Keeps one process-wide registry of activities, stored as weak references in a stack so the
 * registry does not keep a finished activity in memory. Callers push with addActivity and take
 * entries out with removeActivity or one of the finish methods; the newest push counts as the top.
 * Most traversals also drop entries whose activity has already been garbage collected. The stack
 * is static, so every caller of getInstance sees the same contents.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

/**
 * app管理器
 */
public class AppManager {
    private AppManager() {

    }

    /**
     * 单一实例
     */
    private static volatile AppManager instance = new AppManager();

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * activity的堆栈
     */
    private static Stack<WeakReference<Activity>> activityStack = new Stack<WeakReference<Activity>>();

    /**
     * 添加Activity
     */
    public void addActivity(Activity activity) {
        // Appends to the end of the stack, which getTopActivity treats as the top; adding the same
        // activity twice leaves two entries.
        activityStack.add(new WeakReference<Activity>(activity));
    }

    /**
     * 移除指定的Activity
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            // Matches by identity, so every entry for this activity is removed and cleared
            // references met on the way are dropped too; a null argument leaves the stack
            // untouched.
            Iterator<WeakReference<Activity>> iterator = activityStack
                    .iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> next = iterator.next();
                Activity act = next.get();
                if (act == null) {
                    iterator.remove();
                    continue;
                }
                if (act == activity) {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * 获取栈顶的Activity，无显示调用为startActivity或Intent中设置flag开启的Activity
     */
    public Activity getTopActivity() {
        // Pruning first means an empty stack is detected even when only cleared references
        // remained, instead of returning one of them.
        checkWeakReference();
        if (activityStack.empty()) {
            return null;
        } else {
            return activityStack.lastElement().get();
        }
    }

    /**
     * 通过Class查找Activity
     */
    public Activity getActivity(Class<?> cls) {
        // Returns the oldest live entry whose runtime class is exactly cls; subclasses do not
        // match, and cleared entries are skipped without being removed.
        for (WeakReference<Activity> activity : activityStack) {
            Activity act = activity.get();
            if (act != null && act.getClass().equals(cls)) {
                return act;
            }
        }
        return null;
    }

    /**
     * 清除已经被销毁了的WeakReference
     */
    public void checkWeakReference() {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> weakActivity = iterator.next();
            Activity activity = weakActivity.get();
            if (activity == null) {
                iterator.remove();
            }
        }
    }

    /**
     * 结束栈顶的Activity，无显示调用为startActivity或Intent中设置flag开启的Activity
     */
    public void finishTopActivity() {
        // With an empty stack getTopActivity returns null, and finishActivity then does nothing.
        finishActivity(getTopActivity());
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iterator = activityStack
                    .iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> next = iterator.next();
                Activity act = next.get();
                if (act == null) {
                    iterator.remove();
                    continue;
                }
                if (act == activity) {
                    iterator.remove();
                }
            }
            // The activity is finished even when it was never registered here.
            activity.finish();
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivity(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> next = iterator.next();
            Activity act = next.get();
            if (act == null) {
                iterator.remove();
                continue;
            }
            // Every live instance of exactly this class is removed and finished, not just the
            // first one found.
            if (act.getClass().equals(cls)) {
                iterator.remove();
                act.finish();
            }
        }
    }

    /**
     * 结束所有Activity，除了排除的
     */
    @Deprecated
    public void finishActivityExclude(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> next = iterator.next();
            Activity act = next.get();
            if (act == null) {
                iterator.remove();
                continue;
            }
            // Activities of exactly the excluded class stay registered; every other live entry is
            // removed and finished.
            if (act.getClass().equals(cls)) {
                continue;
            }
            iterator.remove();
            act.finish();
        }
    }
}
