/*
 * Holds a list of community responses along with a numeric question id. Clones copy the id but
 * share the same response list object with the original.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.network.transferobjects.CommunityResponse;

import java.util.List;

public class SResponseValue extends SValue {

    private List<CommunityResponse> data;

    /**
     * Defaults to 0 until set.
     */
    private int questionId;

    protected final void copyTo(SResponseValue target) {
        super.copyTo(target);
        target.data = data;
        target.questionId = questionId;
    }

    public List<CommunityResponse> getData() {
        return data;
    }

    public void setData(List<CommunityResponse> data) {
        this.data = data;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SResponseValue clone(String controlId) {
        SResponseValue clone = new SResponseValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
