/*
 * Runs app initialization on a background task when the splash view is created. It then tells the
 * view whether the user is logged in, or that the task was cancelled.
 */
package com.belrazo.binder.ui.splash;

import android.app.Application;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;

import com.belrazo.binder.ui.app.ApplicationDelegate;

public class SplashPresenterImpl implements SplashPresenter {
    private SplashView view;
    private Application application;
    private AsyncTask<Void, Void, Void> initTask;

    @Override
    public void initialize(Application application) {
        this.application = application;
    }

    @Override
    public void onViewCreate(SplashView v) {
        this.view = v;
        // Each call starts a new task and replaces the stored reference, so cleanup only sees the
        // latest task.
        initTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                //app init
                ApplicationDelegate.getInstance().initialize();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The view may already be cleared by onViewDestroy while the background work runs,
                // hence the null checks.
                if (super.isCancelled()) {
                    if (view != null)
                        view.onFinish();
                } else {
                    if (view != null)
                        view.onAppInitialized(ApplicationDelegate.isLoggedIn());
                }

            }

        };
        AsyncTaskCompat.executeParallel(initTask);
    }

    @Override
    public void onViewDestroy() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Cancels with interruption only an unfinished task; a finished task is left alone.
        if (initTask != null && initTask.getStatus() != AsyncTask.Status.FINISHED) {
            initTask.cancel(true);
        }
    }
}
