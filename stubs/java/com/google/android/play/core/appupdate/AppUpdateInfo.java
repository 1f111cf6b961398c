// Stand-in for Play Core in-app updates: what the store says of this app's updates.
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    public AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** No update is ever offered here, so no update type is allowed. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return false;
    }
}
