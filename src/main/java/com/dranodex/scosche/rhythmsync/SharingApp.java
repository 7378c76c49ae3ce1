/*
 * Holds a sharing service's type, display name and icon, all fixed at construction, plus a
 * connected flag that the Configure Sharing adapter reads and setConnected can change later.
 */
package com.dranodex.scosche.rhythmsync;

/**
 * One row of the Configure Sharing screen: a sharing service and whether a token for it is stored.
 */
public class SharingApp {

    /**
     * GOOGLE_FIT has a login branch on the Configure Sharing screen but no row or upload in the
     * share dialog.
     */
    public enum AppType {
        STRAVA,
        TODAYS_PLAN,
        TRAINING_PEAKS,
        CYCLING_ANALYTICS,
        GOOGLE_FIT
    }

    private final AppType appType;
    private final String name;
    private final int drawableId;
    private boolean connected;

    public SharingApp(AppType appType, String name, int drawableId, boolean connected) {
        this.appType = appType;
        this.name = name;
        this.drawableId = drawableId;
        this.connected = connected;
    }

    public AppType getAppType() {
        return appType;
    }

    public String getName() {
        return name;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
