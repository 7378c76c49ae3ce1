/*
 * Represents one monitor workout as a display row made of one or more FitFileInfo entries that
 * share a metaFileNumber. Grouping happens through isPartOfWorkout, which adds a matching file as
 * it answers. The number, index, total size, date and download progress text are set by callers
 * afterwards.
 */
package com.dranodex.scosche.rhythmsync;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDisplayFile extends FitFileContent.BaseFitFileInfo {

    private int metaFileNumber;

    protected int metaIndex;

    protected int metaFileSize;

    protected int metaDateInt;

    private String downloadText;

    private List<FitFileContent.FitFileInfo> files;

    public List<FitFileContent.FitFileInfo> getFiles() {
        return files;
    }

    public void setFiles(List<FitFileContent.FitFileInfo> files) {
        this.files = files;
    }

    /**
     * Returns true and appends the file at the first entry with the same metaFileNumber, so a true
     * result means the file is already in this group; on false nothing changes.
     */
    public boolean isPartOfWorkout(FitFileContent.FitFileInfo newFitFileInfo) {

        for (FitFileContent.FitFileInfo workoutFile : files) {
            if (newFitFileInfo.metaFileNumber == workoutFile.metaFileNumber) {
                files.add(newFitFileInfo);
                return true;
            }
        }

        return false;

    }

    public WorkoutDisplayFile(FitFileContent.FitFileInfo newFitFileInfo) {

        // Every instance is typed as a FIT file row and starts with the given file as its first
        // entry.
        super(FitFileContent.BaseFitFileInfo.FileType.FIT_FILE_TYPE);

        files = new ArrayList<>();

        files.add(newFitFileInfo);

    }

    public int getMetaIndex() {
        return metaIndex;
    }

    public void setMetaIndex(int metaIndex) {
        this.metaIndex = metaIndex;
    }

    public int getMetaFileNumber() {
        return metaFileNumber;
    }

    public void setMetaFileNumber(int metaFileNumber) {
        this.metaFileNumber = metaFileNumber;
    }

    public int getMetaFileSize() {
        return metaFileSize;
    }

    public void setMetaFileSize(int metaFileSize) {
        this.metaFileSize = metaFileSize;
    }

    public int getMetaDateInt() {
        return metaDateInt;
    }

    public void setMetaDateInt(int metaDateInt) {
        this.metaDateInt = metaDateInt;
    }


    public String getDownloadText() {
        return downloadText;
    }

    public void setDownloadText(String downloadText) {
        this.downloadText = downloadText;
    }
}
