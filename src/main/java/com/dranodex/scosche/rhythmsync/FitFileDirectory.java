/*
 * Parses the directory header payload read from the monitor into version, format, two timestamps
 * and a file count, held in plain getter/setter fields.
 */
package com.dranodex.scosche.rhythmsync;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FitFileDirectory {

    private int version;
    private int format;
    private long sysTime;
    private long dateTime;
    private int numberOfFiles;



    public FitFileDirectory(byte [] payload) {
        // The payload must hold at least 18 bytes, or reading throws BufferUnderflowException.
        // Bytes 1 and 3 to 7 are skipped.
        ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        version = bb.get();
        bb.get();
        format = bb.get();
        System.out.println("format is: "+format);
        bb.get();
        bb.get();
        bb.get();
        bb.get();
        bb.get();
        // Masking with 0xFFFFFFFFL reads these 4-byte little-endian values as unsigned, so large
        // values stay positive in the long.
        sysTime = bb.getInt() & 0xFFFFFFFFL;
        dateTime = bb.getInt() & 0xFFFFFFFFL;
        // Read as a signed 2-byte value at offset 16.
        numberOfFiles = bb.getShort();
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public long getSysTime() {
        return sysTime;
    }

    public void setSysTime(long sysTime) {
        this.sysTime = sysTime;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }
}
