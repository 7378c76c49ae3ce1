/*
 * Merges several saved FIT recordings that share a file number into one workout, both as a summary
 * record and as one encoded FIT file. mergeFitFiles combines the summary fields of the collected
 * SavedFitFileInfo entries, while the static createFitFile decodes each path in sorted order.
 * During decoding, a Listener copies header messages into static fields and groups sport, record
 * and session messages by consecutive sport. createFitFile then writes the header, each group with
 * its sessions merged, and one activity message. All decoding state is static, so calls to
 * createFitFile that run at the same time would mix their data.
 */
package com.dranodex.scosche.rhythmsync;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileCreatorMesgListener;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FileIdMesgListener;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SportMesg;
import com.garmin.fit.SportMesgListener;
import com.garmin.fit.UserProfileMesg;
import com.garmin.fit.UserProfileMesgListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombinedDownloadedFitFile extends FitFileContent.BaseFitFileInfo{
    /**
     * Files that belong to this workout, in the order they were added; the first comes from the
     * constructor.
     */
    private List<FitFileContent.SavedFitFileInfo> savedFitFiles;
    private FitFileContent.SavedFitFileInfo finalFile;
    private int fileNumber;
    private String fitFileDirectory;

    /**
     * Decoding state lives in static fields shared by every instance. Listener fills them during
     * createFitFile, which starts each call with an empty group list and zero activity totals.
     */
    private static FileEncoder encoder;
    private static FileIdMesg fileIdMesg;
    private static FileCreatorMesg fileCreatorMesg;
    private static UserProfileMesg userProfileMesg;
    private static DateTime startTime;
    private static DateTime timeStamp;
    private static Float totalElapsedTime = 0.0f;
    private static Float totalDistance = 0.0f;
    private static boolean includeTotalDistance;
    private static boolean includeCadence;
    private static boolean includeSpeed;
    private static int totalCalories = 0;

    private static Float maxSpeed = 0.0f;
    private static Float enhancedMaxSpeed = 0.0f;
    /**
     * maxRunningCadence starts null, but createFitFile sets it to zero before any comparison uses
     * it.
     */
    private static Short maxCadence = 0;
    private static Short maxRunningCadence;
    private static Short maxHeartRate = 0;
    private static boolean includeEnhancedSpeed;
    private static boolean includeRunningCadence = false;

    private static Event activityEvent;
    private static EventType activityEventType;
    private static Float totalTimerTime = 0f;
    private static int numSessions = 0;

    /**
     * Closed groups in the order their sport changes were met while decoding; the last open group
     * stays in currentSportRecordSessionMesgObject until createFitFile appends it.
     */
    private static List<SportRecordSessionMesgObject> sportRecordSessionMesgObjects = new ArrayList<>();
    private static SportRecordSessionMesgObject currentSportRecordSessionMesgObject = null;

    public CombinedDownloadedFitFile(FitFileContent.SavedFitFileInfo firstFitFile, String fitFileDirectory){
        super(FitFileContent.BaseFitFileInfo.FileType.SAVED_FILE_TYPE);
        savedFitFiles = new ArrayList<>();
        savedFitFiles.add(firstFitFile);
        this.fitFileDirectory = fitFileDirectory;
    }

    /**
     * Matches by file number only. The method returns right after adding, so the loop's iterator
     * is never used once the list has changed.
     */
    public boolean isPartOfWorkout(FitFileContent.SavedFitFileInfo fitFile){
        for(FitFileContent.SavedFitFileInfo savedFile : savedFitFiles){
            if (fitFile.fileNumber == savedFile.fileNumber){
                savedFitFiles.add(fitFile);

                return true;
            }
        }

        return false;
    }

    public void setFileNumber(int i){
        fileNumber = i;
    }

    /**
     * With one file, that stored instance is returned unchanged and finalFile is left as it was;
     * otherwise a new combined record is built and kept in finalFile.
     */
    public FitFileContent.SavedFitFileInfo mergeFitFiles() {
        if(savedFitFiles.size() == 1){
            return savedFitFiles.get(0);
        }
        List<Sport> sports = new ArrayList<>();
        List<String> filePaths = new ArrayList<String>();

        int[] avgHRs = new int[savedFitFiles.size()];
        long[] durations = new long[savedFitFiles.size()];

        long serialNum = 0;
        long timeCreated = 0;
        int maxHR = 0;
        int timeInZoneOne = 0;
        int timeInZoneTwo = 0;
        int timeInZoneThree = 0;
        int timeInZoneFour = 0;
        int timeInZoneFive = 0;
        int steps = 0;
        int recordCount = 0;
        int fileNum = 0;
        long duration = 0;

        // File number, serial number and creation time are overwritten on every pass, so the
        // merged record takes them from the last file in the list. Maximum heart rate keeps the
        // largest value; zone times, steps, durations and record counts are summed.
        for(int i = 0; i < savedFitFiles.size(); ++i){
            FitFileContent.SavedFitFileInfo fitFile = savedFitFiles.get(i);

            fileNum = fitFile.fileNumber;
            serialNum = fitFile.serialNumber;
            timeCreated = fitFile.timeCreated;
            avgHRs[i] = fitFile.avgHR;
            durations[i] = fitFile.duration;

            sports.addAll(fitFile.sports);

            if(fitFile.maxHR > maxHR){
                maxHR = fitFile.maxHR;
            }

            filePaths.addAll(fitFile.filePaths);

            timeInZoneOne += fitFile.timeInZoneOne;
            timeInZoneTwo += fitFile.timeInZoneTwo;
            timeInZoneThree += fitFile.timeInZoneThree;
            timeInZoneFour += fitFile.timeInZoneFour;
            timeInZoneFive += fitFile.timeInZoneFive;
            steps += fitFile.steps;

            duration += fitFile.duration;
            recordCount += fitFile.recordCount;
        }

        // average heart rate weighted by each file's share of the total duration
        double avgHR = 0.0;
        // Example: 120 bpm over 600 s and 150 bpm over 1800 s give shares 0.25 and 0.75, so 30 +
        // 112.5 = 142.5, which the int cast below truncates to 142. If the total duration is zero,
        // each share is NaN and the cast yields 0.
        for(int i = 0; i < avgHRs.length; ++i){
            double durationPercentage = (double)durations[i] / duration;
            avgHR += avgHRs[i] * durationPercentage;
        }

        finalFile =  new FitFileContent.SavedFitFileInfo(
                fileNum, (int)avgHR, maxHR,sports,timeCreated,filePaths,
                timeInZoneOne,timeInZoneTwo,timeInZoneThree,timeInZoneFour,
                timeInZoneFive,steps,serialNum,recordCount, duration, fitFileDirectory);

        return finalFile;
    }

    /**
     * Decodes each path and writes one combined file to combinedFilePath. It returns that file, or
     * null on failure.
     */
    public static File createFitFile(List<String> filePaths, String combinedFilePath){
        try {
            // The output file is opened before any decoding, so a file that cannot be opened ends
            // the call with null and decodes nothing.
            encoder = new FileEncoder(new File(combinedFilePath), Fit.ProtocolVersion.V2_0);
        } catch (FitRuntimeException e) {
            System.err.println("Error opening file fit file");
            return null;
        }

        for (String s : filePaths) {
            System.out.println(s);
        }

        // Only the grouping lists and activity totals are reset here. The header messages and
        // activity event keep their old values until a decoded file replaces them.
        sportRecordSessionMesgObjects = new ArrayList<>();
        currentSportRecordSessionMesgObject = null;
        totalTimerTime = 0f;
        numSessions = 0;

        // Sorts the caller's list in place, in plain string order. That order decides which
        // consecutive files share a sport group and which file's header messages are kept last.
        Collections.sort(filePaths);

        for (String filePath : filePaths) {
            System.out.println(filePath);
            decodeFile(new File(filePath));
        }

        // add any final records
        sportRecordSessionMesgObjects.add(currentSportRecordSessionMesgObject);

        // Header messages come from the last decoded file that held each type, not from the first
        // one.
        encoder.write(fileIdMesg);
        encoder.write(fileCreatorMesg);
        encoder.write(userProfileMesg);

        System.out.println("mesgObjs size: " + sportRecordSessionMesgObjects);
        for(SportRecordSessionMesgObject sportRecordSessionMesgObject : sportRecordSessionMesgObjects){
            encoder.write(sportRecordSessionMesgObject.getSportMesg());
            for(RecordMesg recordMesg : sportRecordSessionMesgObject.getRecordMesgs()){
                encoder.write(recordMesg);
            }

            // A single session is copied as it is; two or more are folded into one session for the
            // group.
            if(sportRecordSessionMesgObject.getSessionMesgs().size() == 1){
                encoder.write(sportRecordSessionMesgObject.getSessionMesgs().get(0));
            }
            else {
                // combine several sessions of the same sport into one
                startTime = null;
                totalElapsedTime = 0.0f;
                totalDistance = 0.0f;
                totalCalories = 0;
                maxSpeed = 0.0f;
                enhancedMaxSpeed = 0.0f;
                maxCadence = 0;
                maxRunningCadence = 0;
                maxHeartRate = 0;
                includeTotalDistance = false;
                includeCadence = false;
                includeRunningCadence = false;
                includeSpeed = false;
                includeEnhancedSpeed = false;

                Sport sport = null;
                Float totalSpeed = 0.0f;
                Float totalEnhancedSpeed = 0.0f;
                Float totalHeartRate = 0.0f;
                Float totalCadence = 0.0f;
                Float totalRunningCadence = 0.0f;
                Event event = null;
                EventType eventType = null;

                // Start time becomes the earliest session start and the timestamp the last
                // session's end. Elapsed time, distance and calories are summed, and maxima keep
                // the largest value. Averages are weighted by elapsed time: 3 m/s over 1000 s plus
                // 4 m/s over 500 s gives (3000 + 2000) / 1500 ≈ 3.33 m/s.
                for(SessionMesg sessionMesg : sportRecordSessionMesgObject.getSessionMesgs()) {
                    timeStamp = sessionMesg.getTimestamp();
                    if(startTime == null){
                        startTime = sessionMesg.getStartTime();
                    }
                    else{
                        long timestamp = sessionMesg.getStartTime().getTimestamp();
                        if(timestamp < startTime.getTimestamp()){
                            startTime = sessionMesg.getStartTime();
                        }
                    }

                    totalElapsedTime += sessionMesg.getTotalElapsedTime();

                    // Distance, speed and cadence fields are written only when at least one
                    // session carried them, so a field absent from every input stays absent in the
                    // output.
                    if(sessionMesg.getTotalDistance() != null) {
                        totalDistance += sessionMesg.getTotalDistance();
                        includeTotalDistance = true;
                    }

                    if(sessionMesg.getTotalCalories() != null) {
                        totalCalories += sessionMesg.getTotalCalories();
                    }

                    if(sessionMesg.getMaxSpeed() != null) {
                        includeSpeed = true;

                        if (sessionMesg.getMaxSpeed() > maxSpeed) {
                            maxSpeed = sessionMesg.getMaxSpeed();
                        }

                        totalSpeed += (sessionMesg.getAvgSpeed() * sessionMesg.getTotalElapsedTime());
                    }

                    if(sessionMesg.getEnhancedMaxSpeed() != null) {
                        includeEnhancedSpeed = true;

                        if (sessionMesg.getEnhancedMaxSpeed() > enhancedMaxSpeed) {
                            enhancedMaxSpeed = sessionMesg.getEnhancedMaxSpeed();
                        }

                        totalEnhancedSpeed += (sessionMesg.getEnhancedAvgSpeed() * sessionMesg.getTotalElapsedTime());
                    }

                    if(sessionMesg.getMaxCadence() != null) {
                        includeCadence = true;

                        if (sessionMesg.getMaxCadence() > maxCadence) {
                            maxCadence = sessionMesg.getMaxCadence();
                        }

                        totalCadence += (sessionMesg.getAvgCadence() * sessionMesg.getTotalElapsedTime());
                    }

                    if(sessionMesg.getMaxRunningCadence() != null) {
                        includeRunningCadence = true;

                        if (sessionMesg.getMaxRunningCadence() > maxRunningCadence) {
                            maxRunningCadence = sessionMesg.getMaxRunningCadence();
                        }

                        totalRunningCadence += (sessionMesg.getAvgRunningCadence() * sessionMesg.getTotalElapsedTime());
                    }

                    // Event, event type and sport take the values of the last session in the
                    // group.
                    event = sessionMesg.getEvent();
                    eventType = sessionMesg.getEventType();
                    sport = sessionMesg.getSport();

                    if (sessionMesg.getMaxHeartRate() > maxHeartRate) {
                        maxHeartRate = sessionMesg.getMaxHeartRate();
                    }

                    totalHeartRate += (sessionMesg.getAvgHeartRate() * sessionMesg.getTotalElapsedTime());
                }

                SessionMesg finalSessionMesg = new SessionMesg();

                finalSessionMesg.setTimestamp(timeStamp);
                finalSessionMesg.setStartTime(startTime);
                finalSessionMesg.setTotalElapsedTime(totalElapsedTime);

                if(includeTotalDistance) {
                    finalSessionMesg.setTotalDistance(totalDistance);
                }

                if(includeSpeed) {
                    finalSessionMesg.setMaxSpeed(maxSpeed);
                    finalSessionMesg.setAvgSpeed(totalSpeed / totalElapsedTime);
                }

                if(includeEnhancedSpeed) {
                    finalSessionMesg.setEnhancedMaxSpeed(enhancedMaxSpeed);
                    finalSessionMesg.setEnhancedAvgSpeed(totalEnhancedSpeed / totalElapsedTime);
                }

                if(includeCadence) {
                    finalSessionMesg.setMaxCadence(maxCadence);
                    Float avgCadence = totalCadence / totalElapsedTime;
                    // Adding 0.5 before the cast rounds non-negative values to the nearest
                    // whole number, so 87.6 becomes 88.
                    finalSessionMesg.setAvgCadence((short)(avgCadence + 0.5f));
                }
                if(includeRunningCadence) {
                    finalSessionMesg.setMaxRunningCadence(maxRunningCadence);
                    Float avgRunningCadence = totalRunningCadence / totalElapsedTime;
                    finalSessionMesg.setAvgRunningCadence((short)(avgRunningCadence + 0.5f));
                }

                // Heart rate is rounded the same way as cadence, e.g. 142.5 becomes 143.
                Float avgHeartRate = totalHeartRate / totalElapsedTime;
                finalSessionMesg.setAvgHeartRate((short)(avgHeartRate + 0.5f));
                finalSessionMesg.setMaxHeartRate(maxHeartRate);

                finalSessionMesg.setTotalCalories(totalCalories);
                finalSessionMesg.setEvent(event);
                finalSessionMesg.setEventType(eventType);
                finalSessionMesg.setSport(sport);

                encoder.write(finalSessionMesg);
            }
        }

        // Timer time is the sum across all decoded activity messages. The session count, event and
        // event type come from the last one decoded, not from the number of sessions written
        // above.
        ActivityMesg activityMesg = new ActivityMesg();

        activityMesg.setTotalTimerTime(totalTimerTime);
        activityMesg.setNumSessions(numSessions);
        activityMesg.setEvent(activityEvent);
        activityMesg.setEventType(activityEventType);

        encoder.write(activityMesg);

        try {
            // The file returned on success is a new File object for the same path.
            encoder.close();
        } catch (FitRuntimeException e) {
            System.err.println("Error closing encode.");
            return null;
        }

        System.out.println("Encoded FIT file " + combinedFilePath);

        return new File(combinedFilePath);
    }

    /**
     * Results reach the caller only through the static fields that Listener fills, never through
     * the return value, which is always null.
     */
    private static FitFileContent.SavedFitFileInfo decodeFile(File file) {
        Decode decode = new Decode();
        MesgBroadcaster mesgBroadcaster = new MesgBroadcaster(decode);
        Listener listener = new Listener();

        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException("Error opening file [1]");
        }

        // One Listener is registered under all seven message interfaces, so each message type goes
        // to its own onMesg overload.
        mesgBroadcaster.addListener((FileIdMesgListener) listener);
        mesgBroadcaster.addListener((FileCreatorMesgListener) listener);
        mesgBroadcaster.addListener((UserProfileMesgListener) listener);
        mesgBroadcaster.addListener((SportMesgListener) listener);
        mesgBroadcaster.addListener((RecordMesgListener) listener);
        mesgBroadcaster.addListener((SessionMesgListener) listener);
        mesgBroadcaster.addListener((ActivityMesgListener) listener);

        try {
            decode.read(in, mesgBroadcaster, mesgBroadcaster);
        } catch (FitRuntimeException e) {
            // When the decoder flags invalid file data size, it skips to the next FIT file chained
            // in the same stream and reads it with the same listeners. Any other decode error
            // closes the stream and returns.
            if (decode.getInvalidFileDataSize()) {
                decode.nextFile();
                decode.read(in, mesgBroadcaster, mesgBroadcaster);
            } else {
                System.err.print("Exception decoding file: ");
                System.err.println(e.getMessage());
                try {
                    in.close();
                } catch (IOException f) {
                    throw new RuntimeException(f);
                }
                return null;
            }
        }

        try {
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return null;
    }

    private static class Listener implements FileIdMesgListener, FileCreatorMesgListener,
            UserProfileMesgListener, SportMesgListener,RecordMesgListener, SessionMesgListener,
            ActivityMesgListener {
        public void onMesg(FileIdMesg mesg) {
            fileIdMesg = mesg;
        }

        public void onMesg(FileCreatorMesg mesg) {
            fileCreatorMesg = mesg;
        }

        public void onMesg(UserProfileMesg mesg) {
            userProfileMesg = mesg;
        }

        /**
         * The first sport message opens a group. A different sport closes the current group and
         * opens a new one. The same sport keeps the group open, so back-to-back files of one sport
         * merge their records and sessions.
         */
        public void onMesg(SportMesg sportMesg) {
            if(currentSportRecordSessionMesgObject == null){
                currentSportRecordSessionMesgObject = new SportRecordSessionMesgObject();
            }
            else{
                System.out.println("sportMesg.getSport: " + sportMesg.getSport());
                System.out.println("currentSportRecordSessionMesgObject.getSportMesg(): " + currentSportRecordSessionMesgObject.getSportMesg());

                // a new sport starts a new group of records and sessions
                if(currentSportRecordSessionMesgObject.getSportMesg() != null &&
                        currentSportRecordSessionMesgObject.getSportMesg().getSport() != sportMesg.getSport()){
                    sportRecordSessionMesgObjects.add(currentSportRecordSessionMesgObject);
                    currentSportRecordSessionMesgObject = new SportRecordSessionMesgObject();
                }
            }

            // A repeated sport message in the same group replaces the stored one.
            currentSportRecordSessionMesgObject.setSportMesg(sportMesg);
        }

        public void onMesg(RecordMesg record) {
            // Records that arrive before any sport message still get a group, which then has no
            // sport message until one arrives.
            if(currentSportRecordSessionMesgObject == null){
                currentSportRecordSessionMesgObject = new SportRecordSessionMesgObject();
            }

            currentSportRecordSessionMesgObject.addRecordMesg(record);
        }

        public void onMesg(SessionMesg session) {
            // Relies on an earlier sport or record message in this createFitFile call having
            // created the current group.
            currentSportRecordSessionMesgObject.addSessionMesg(session);
        }

        public void onMesg(ActivityMesg activity) {
            // Timer time accumulates across files, while the other fields are overwritten by each
            // activity message.
            totalTimerTime += activity.getTotalTimerTime();
            numSessions = activity.getNumSessions();
            activityEvent = activity.getEvent();
            activityEventType = activity.getEventType();
        }
    }


}
