package com.dranodex.scosche.rhythmsync;

/**
 * An authorized sharing service in the share dialog, with its upload state: null before the
 * upload, 0 while it runs, 100 when done, -1 when it failed (ConnectedAppListAdapter's codes).
 */
public class ShareWorkoutApp extends SharingApp {

    private Integer progress;

    public ShareWorkoutApp(SharingApp.AppType appType, String appName, Integer appImgId) {
        super(appType, appName, appImgId, true);
    }

    public String getAppName() {
        return getName();
    }

    public Integer getAppImgId() {
        return getDrawableId();
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }
}
