package com.dranodex.scosche.rhythmsync;

/**
 * One authorized sharing service in the share dialog, with its upload state: null before the
 * upload, 0 while it runs, 100 when done, -1 when it failed (ConnectedAppListAdapter's codes).
 */
public class ShareWorkoutApp {

    private final SharingApp.AppType appType;
    private final String appName;
    private final Integer appImgId;
    private Integer progress;

    public ShareWorkoutApp(SharingApp.AppType appType, String appName, Integer appImgId) {
        this.appType = appType;
        this.appName = appName;
        this.appImgId = appImgId;
    }

    public SharingApp.AppType getAppType() {
        return appType;
    }

    public String getAppName() {
        return appName;
    }

    public Integer getAppImgId() {
        return appImgId;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }
}
