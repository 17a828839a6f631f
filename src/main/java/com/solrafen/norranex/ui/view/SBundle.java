package com.solrafen.norranex.ui.view;

import android.content.Intent;
import android.os.Bundle;

/**
 * What a control waits for from startActivityForResult: the control that asked, the request code
 * ActivityResultBus gave it, what the control put before starting (bundle) and, once the activity
 * has finished, its result code and result intent.
 */
public class SBundle {

    private final String controlId;
    private Integer actionId;
    private Integer resultCode;
    private Intent data;
    private Bundle bundle = new Bundle();

    public SBundle(String controlId) {
        this.controlId = controlId;
    }

    public String getControlId() {
        return controlId;
    }

    public Integer getActionId() {
        return actionId;
    }

    public void setActionId(Integer actionId) {
        this.actionId = actionId;
    }

    /**
     * @return the result code of the finished activity, null while it has not finished
     */
    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Intent getData() {
        return data;
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String toString() {
        return "SBundle{controlId=" + controlId + ", actionId=" + actionId + ", resultCode=" + resultCode
                + ", data=" + data + ", bundle=" + bundle + "}";
    }
}
