/*
 * Describes which app to load and how: app id, branch, a branch-selected flag and an update state,
 * carried between components as a Parcelable. putExtra marshals it into a byte array under the
 * "appLoadRequest" intent extra, and extractResult unmarshals it back through CREATOR. The field
 * order in writeToParcel must match the Parcel constructor exactly.
 */
package com.solrafen.norranex.application;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AppLoadRequest implements Parcelable {

    public static final Parcelable.Creator<AppLoadRequest> CREATOR = new Parcelable.Creator<AppLoadRequest>() {
        @Override
        public AppLoadRequest createFromParcel(Parcel in) {
            return new AppLoadRequest(in);
        }

        @Override
        public AppLoadRequest[] newArray(int size) {
            return new AppLoadRequest[size];
        }
    };

    private long appId;
    private int updateState;
    private boolean branchSelected;
    private int branch;

    public AppLoadRequest(long appId, int branch) {
        this.appId = appId;
        this.branch = branch;
        // A new request starts with update state 0 and branchSelected false.
        updateState = 0;
    }

    protected AppLoadRequest(Parcel in) {
        // Reads follow the writeToParcel order exactly: int branch, byte flag, long appId, int
        // updateState; any mismatch would shift every later field.
        branch = in.readInt();
        // The boolean travels as a byte, 1 for true and 0 for false.
        branchSelected = in.readByte() == 1;
        appId = in.readLong();
        updateState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getBranch());
        dest.writeByte((byte) (isBranchSelected() ? 1 : 0));
        dest.writeLong(getAppId());
        dest.writeInt(getUpdateState());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public int getUpdateState() {
        return updateState;
    }

    public int getBranch() {
        return branch;
    }

    public void setBranch(int branch) {
        this.branch = branch;
    }

    public boolean isBranchSelected() {
        return branchSelected;
    }

    public void setBranchSelected(boolean branchSelected) {
        this.branchSelected = branchSelected;
    }

    @Override
    public String toString() {
        // Branch 0 prints as "dev" and any other value as "prod".
        return "appId - " + appId + ", updateState - " + updateState
                + ", branch - " + (branch == 0 ? "dev" : "prod")
                + ", isBranchSelected - " + branchSelected;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra("appLoadRequest");
    }

    public static AppLoadRequest extractResult(Intent intent) {
        AppLoadRequest appLoadRequest = null;
        if (hasResult(intent)) {
            // The extra holds raw parcel bytes rather than a Parcelable, so it must have been
            // written by putExtra.
            byte[] byteArrayExtra = intent.getByteArrayExtra("appLoadRequest");
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(byteArrayExtra, 0, byteArrayExtra.length);
            // Rewinding to the start after unmarshall makes createFromParcel read from the first
            // field.
            parcel.setDataPosition(0);
            appLoadRequest = CREATOR.createFromParcel(parcel);
        }
        return appLoadRequest;
    }

    public static void putExtra(Intent intent, AppLoadRequest appLoadRequest) {
        Parcel parcel = Parcel.obtain();
        appLoadRequest.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The stored bytes are only readable through extractResult.
        intent.putExtra("appLoadRequest", parcel.marshall());
    }

}
