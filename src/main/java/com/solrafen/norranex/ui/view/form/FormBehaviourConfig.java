/*
 * Serializable bundle of boolean flags that all start false, plus an optional FormResult,
 * describing which steps a form should perform.
 */
package com.solrafen.norranex.ui.view.form;

import java.io.Serializable;

public class FormBehaviourConfig implements Serializable {
    /**
     * Changing the fields without updating this id can make previously serialized instances fail
     * to deserialize.
     */
    private static final long serialVersionUID = 2L;
    public boolean needProcessResult;
    public boolean needRefreshManualControls;
    public boolean needSubmitAfterLoad;
    public boolean needLoad;
    public boolean needCalcDefault;
    public boolean needSaveInitialState;
    public boolean needSaveByBack;
    public FormResult formResult;

    public FormBehaviourConfig() {
        this.needProcessResult = false;
        this.needRefreshManualControls = false;
        this.needLoad = false;
        this.needCalcDefault = false;
        this.needSaveInitialState = false;
        this.needSaveByBack = false;
        this.needSubmitAfterLoad = false;
    }

    /**
     * Sets the flag and stores the result together so the two never disagree.
     */
    public void needProcessResult(FormResult formResult) {
        this.needProcessResult = true;
        this.formResult = formResult;
    }
}
