/*
 * Holds a list of community questions for a control; clones point at the same list object as the
 * original, so changes to its contents show through both.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.network.transferobjects.CommunityQuestion;

import java.util.List;

public class SQuestionsValue extends SValue {

    private List<CommunityQuestion> data;

    protected final void copyTo(SQuestionsValue target) {
        super.copyTo(target);
        target.data = data;
    }

    public List<CommunityQuestion> getData() {
        return data;
    }

    public void setData(List<CommunityQuestion> data) {
        this.data = data;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SQuestionsValue clone(String controlId) {
        SQuestionsValue clone = new SQuestionsValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
