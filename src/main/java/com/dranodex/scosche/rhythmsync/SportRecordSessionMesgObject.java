/*
 * Holds the FIT SDK messages that make up one workout: one sport message, which stays null until
 * setSportMesg is called, and ordered lists of record and session messages that grow one add call
 * at a time. The getters return the live lists themselves, so anything a caller changes through
 * them changes this object.
 */
package com.dranodex.scosche.rhythmsync;

import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SportMesg;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines a container for storing data messages that are required to create a complete FIT-formatted workout.
 *
 */
public class SportRecordSessionMesgObject {


    private SportMesg sportMesg;

    private List<RecordMesg> recordMesgs;

    private List<SessionMesg> sessionMesgs;


    public SportRecordSessionMesgObject() {

        recordMesgs = new ArrayList<>();
        sessionMesgs = new ArrayList<>();

    }


    public SportMesg getSportMesg() {
        return sportMesg;
    }

    public void setSportMesg(SportMesg sportMesg) {
        this.sportMesg = sportMesg;
    }

    public List<RecordMesg> getRecordMesgs() {
        return recordMesgs;
    }

    public void addRecordMesg(RecordMesg recordMesg) {
        this.recordMesgs.add(recordMesg);
    }

    public List<SessionMesg> getSessionMesgs() {
        return sessionMesgs;
    }

    public void addSessionMesg(SessionMesg sessionMesg) {
        this.sessionMesgs.add(sessionMesg);
    }

}
