/*
 * Holds the settings of one location-tracking session and carries them between Android components,
 * either as a Parcelable or as raw marshalled bytes in an Intent extra under the key
 * "TRACKING_SESSION". writeToParcel and the Parcel constructor must handle the fields in exactly
 * the same order, because a Parcel has no field names. The data mapping goes into the parcel as a
 * count followed by alternating key and value strings. putExtra and extractResult are the matching
 * pair for the Intent route: bytes written by one can only be read back through the other.
 */
package com.solrafen.norranex.service.geotracking;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class TrackingSession implements Parcelable {
    private String sessionId;
    private String controlId;
    private long intervalUpdateMillis;
    private long synchServerIntervalMillis;
    private String dynamoTableName;
    private String dataSourceId;
    private String userId;
    private String startTime;
    private boolean showNotification;
    /**
     * Extra key/value pairs that TrackingTask attaches to every stored fix and that
     * TrackingSynchronizer writes as additional item attributes.
     */
    private HashMap<String, String> dataMapping;

    public TrackingSession(String sessionId, String controlId,
                           long intervalUpdateMillis,
                           long synchServerIntervalMillis,
                           String dynamoTableName,
                           String dataSourceId, String userId, String startTime,
                           boolean showNotification, HashMap<String, String> dataMapping) {
        this.sessionId = sessionId;
        this.controlId = controlId;
        this.intervalUpdateMillis = intervalUpdateMillis;
        this.synchServerIntervalMillis = synchServerIntervalMillis;
        this.dynamoTableName = dynamoTableName;
        this.dataSourceId = dataSourceId;
        this.userId = userId;
        this.startTime = startTime;
        this.showNotification = showNotification;
        this.dataMapping = dataMapping;
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so adding, removing or reordering
     * a field in one place means changing the other to match.
     */
    protected TrackingSession(Parcel in) {
        sessionId = in.readString();
        controlId = in.readString();
        intervalUpdateMillis = in.readLong();
        synchServerIntervalMillis = in.readLong();
        dynamoTableName = in.readString();
        dataSourceId = in.readString();
        userId = in.readString();
        startTime = in.readString();
        // The boolean is stored as one byte, and any nonzero value reads back as true.
        showNotification = in.readByte() != 0;

        // A count comes first, then that many key/value pairs: a size of 2 reads four strings. A
        // size of 0 yields an empty map, never null.
        int size = in.readInt();
        HashMap<String, String> map = new HashMap<>();
        for(int i = 0; i < size; i++) {
             String key = in.readString();
             String value = in.readString();
             map.put(key, value);
        }
        dataMapping = map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(controlId);
        dest.writeLong(intervalUpdateMillis);
        dest.writeLong(synchServerIntervalMillis);
        dest.writeString(dynamoTableName);
        dest.writeString(dataSourceId);
        dest.writeString(userId);
        dest.writeString(startTime);
        dest.writeByte((byte) (showNotification ? 1 : 0));

        // size() is called on dataMapping, so the map must be non-null here. The pairs come out in
        // HashMap order, which does not matter because they are read back into a HashMap.
        dest.writeInt(dataMapping.size());
        for(Map.Entry<String, String> entry : dataMapping.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getIntervalUpdateMillis() {
        return intervalUpdateMillis;
    }

    public String getDynamoTableName() {
        return dynamoTableName;
    }

    public long getSynchServerIntervalMillis() {
        return synchServerIntervalMillis;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStartTime() {
        return startTime;
    }

    public HashMap<String, String> getDataMapping() {
        return dataMapping;
    }

    /**
     * True only for a non-null Intent that carries the "TRACKING_SESSION" extra.
     */
    public static boolean hasResult(Intent data) {
        return data != null && data.hasExtra("TRACKING_SESSION");
    }

    /**
     * Returns null when the extra is absent. Otherwise the bytes are copied into a fresh Parcel
     * and the position is rewound to 0, so reading starts at sessionId rather than at the end of
     * the data.
     */
    public static TrackingSession extractResult(Intent data) {
        if (hasResult(data)) {
            byte[] bytes = data.getByteArrayExtra("TRACKING_SESSION");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return TrackingSession.CREATOR.createFromParcel(parcel);
        } else {
            return null;
        }
    }

    /**
     * Stores the session as marshalled Parcel bytes rather than as a Parcelable extra, so the
     * receiving side has to use extractResult. The session must be non-null.
     */
    public static void putExtra(Intent data, TrackingSession session) {
        Parcel parcel = Parcel.obtain();
        session.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        data.putExtra("TRACKING_SESSION", parcel.marshall());
    }

    /**
     * Used by extractResult and by Android whenever a TrackingSession is read from a Parcel.
     */
    public static final Parcelable.Creator<TrackingSession> CREATOR = new Parcelable.Creator<TrackingSession>() {
        @Override
        public TrackingSession createFromParcel(Parcel in) {
            return new TrackingSession(in);
        }

        @Override
        public TrackingSession[] newArray(int size) {
            return new TrackingSession[size];
        }
    };
}
