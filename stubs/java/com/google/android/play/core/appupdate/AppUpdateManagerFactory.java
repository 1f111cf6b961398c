// Stand-in for Play Core in-app updates: no store here, so no update is ever available.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    /**
     * Reports no update available without asking the Play Store, and starting an update flow
     * always throws.
     */
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
            @Override
            public Task<AppUpdateInfo> getAppUpdateInfo() {
                return Task.forResult(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
            }

            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
                    throws IntentSender.SendIntentException {
                throw new IntentSender.SendIntentException("No update to start");
            }
        };
    }
}
