/*
 * Models the rows of the workout sync list: a base item tagged with a FileType and three kinds
 * built on it. These are files listed on the monitor with their raw metadata, workouts saved on
 * the phone with summary figures and file paths, and text headers. Each subclass constructor fixes
 * its own FileType, and that type's id doubles as the list's view type. A saved workout can merge
 * its several FIT files into one combined file, built once under its directory and reused on later
 * calls.
 */
package com.dranodex.scosche.rhythmsync;

import com.garmin.fit.Sport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FitFileContent {

    /**
     * A plain ArrayList held statically, so every user of this class sees and changes the same
     * list.
     */
    public static final List<BaseFitFileInfo> ITEMS = new ArrayList<BaseFitFileInfo>();

    private static void addItem(BaseFitFileInfo item) {
        ITEMS.add(item);
    }

    public static class BaseFitFileInfo{
        /**
         * The ids 0, 1 and 2 are used directly as RecyclerView view types by the adapter, so they
         * must stay in step with its ITEM_TYPE constants.
         */
        public enum FileType{
            FIT_FILE_TYPE(0),SAVED_FILE_TYPE(1),HEADER(2);
            public int id;
            FileType(int id){
                this.id = id;
            }
        }

        public  FileType fileType;

        public FileType getFileType() {
            return fileType;
        }

        public BaseFitFileInfo(FileType type){
            fileType = type;
        }

        /**
         * Leaves fileType null; the adapter reads fileType.id for every row, so such an item must
         * have fileType set before it is listed.
         */
        public BaseFitFileInfo(){

        }
    }

    public static class FitFileInfo extends BaseFitFileInfo{
        public final int metaIndex;
        public final int metaFileType;
        public final int metaSubType;
        public final int metaFileNumber;
        public final int userFlags;
        public final int metaFilePerm;
        /**
         * Not final, unlike the other metadata, so setFileSize can update it after construction;
         * downloadText starts empty and is shown as the row's progress line.
         */
        public int metaFileSize;
        public final int metaDateInt;
        public String downloadText = "";

        /**
         * The int fileType here is the monitor's raw metadata value, separate from the list's
         * FileType enum passed to super.
         */
        public FitFileInfo(int index, int fileType, int metaSubType,int fileNumber, int userFlags,
                           int metaFilePerm, int metaFileSize, int metaDateInt){
            super(FileType.FIT_FILE_TYPE);
                this.metaIndex = index;
                this.metaFileType = fileType;
                this.metaSubType = metaSubType;
                this.metaFileNumber = fileNumber;
                this.userFlags = userFlags;
                this.metaFilePerm = metaFilePerm;
                this.metaFileSize = metaFileSize;
                this.metaDateInt = metaDateInt;
        }

        public int getMetaFileNumber() {
            return metaFileNumber;
        }

        public void setFileSize(int fileSize) {
            this.metaFileSize = fileSize;
        }

        public void setDownloadText(String downloadText) {
            this.downloadText = downloadText;
        }
    }

    public static class SavedFitFileInfo extends BaseFitFileInfo{
        public final int avgHR;
        public final int maxHR;
        public final List<String> filePaths;
        public final long timeCreated;
        public final String fitFileDirectory;
        public final int timeInZoneOne;
        public final int timeInZoneTwo;
        public final int timeInZoneThree;
        public final int timeInZoneFour;
        public final int timeInZoneFive;
        public final int steps;
        public final long serialNumber;
        public final int recordCount;
        public final long duration;
        public final int fileNumber;
        public final List<Sport> sports;

        public SavedFitFileInfo(int fileNumber, int avHR, int maxHR, List<Sport> sports, long timeCreated, List<String> filePaths,
                                int timeInZoneOne, int timeInZoneTwo, int timeInZoneThree,
                                int timeInZoneFour, int timeInZoneFive, int steps, long serialNumber,
                                int recordCount,
                                long duration, String fitFileDirectory){
            super(FileType.SAVED_FILE_TYPE);
            this.fileNumber = fileNumber;
            this.avgHR = avHR;
            this.maxHR = maxHR;
            this.sports = sports;
            this.timeCreated = timeCreated;
            this.filePaths = filePaths;
            this.timeInZoneOne = timeInZoneOne;
            this.timeInZoneTwo = timeInZoneTwo;
            this.timeInZoneThree = timeInZoneThree;
            this.timeInZoneFour = timeInZoneFour;
            this.timeInZoneFive = timeInZoneFive;
            this.steps = steps;
            this.serialNumber = serialNumber;
            this.recordCount = recordCount;
            this.duration = duration;
            this.fitFileDirectory = fitFileDirectory;
        }

        /**
         * One path is returned as it is, with no copy. Any other count, zero included, takes the
         * combining branch.
         */
        public String createCombinedFitFile(){
            if(filePaths.size() == 1){
                return filePaths.get(0);
            }else{
                File combinedFile = new File(getCombinedFitFileName());
                // An existing combined file is reused, so repeated exports do not rebuild it. For
                // example, fileNumber 12 with timeCreated 1000 maps to
                // <dir>/combined/12_1000_combined.fit.
                if(combinedFile.exists()){
                    return combinedFile.getPath();
                }
                File combineDir = new File(fitFileDirectory+"/combined");
                // mkdir creates only the last level, so fitFileDirectory itself must already
                // exist; its boolean result is only printed.
                if(!combineDir.exists()) {
                    System.out.println("mkdir: " + combineDir.mkdir());
                }
                CombinedDownloadedFitFile.createFitFile(filePaths,getCombinedFitFileName());
                // The path is returned without checking that the combined file now exists.
                return combinedFile.getPath();
            }
        }

        protected String getCombinedFitFileName(){
            return fitFileDirectory+"/combined/"+fileNumber+"_"+timeCreated+"_"+"combined.fit";
        }

        protected String getCombinedFitFileDirectory(){
            return fitFileDirectory+"/combined";
        }
    }

    /**
     * Its text is shown both in its own list row and in the sticky header drawn above later rows.
     */
    public static class Header extends BaseFitFileInfo{
        public final String text;

        public Header(String text){
            super(FileType.HEADER);
            this.text = text;
        }

    }
}
