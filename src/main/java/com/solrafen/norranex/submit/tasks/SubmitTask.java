/*
 * Base for form submission tasks. Each task holds the submitted form value and does its work in
 * run, recording an ActionResult and a success flag. Callers read getResult and
 * isSuccessfullyFinished after run returns. Until a subclass sets them, the result is null and the
 * flag is false.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.submit.actionResult.ActionResult;
import com.solrafen.norranex.ui.view.SharedReport;
import com.solrafen.norranex.values.SFormValue;

import java.util.Collections;
import java.util.List;

public abstract class SubmitTask {
    private SFormValue formValue;
    private ActionResult actionResult;
    private boolean isSuccessfullyFinished = false;

    public SubmitTask(SFormValue formValue) {
        this.formValue = formValue;
    }

    protected SFormValue getFormValue() {
        return this.formValue;
    }

    public ActionResult getResult() {
        return this.actionResult;
    }

    protected void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    public boolean isSuccessfullyFinished() {
        return isSuccessfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean successfullyFinished) {
        isSuccessfullyFinished = successfullyFinished;
    }

    /**
     * By default there are no reports, and getReports returns an immutable empty list.
     */
    public boolean hasReports() {
        return false;
    }

    public List<SharedReport> getReports() {
        return Collections.emptyList();
    }
    /**
     * Each call returns the shared requestor instance, not one per task.
     */
    public NewNorranexRequestor getRequestor(){
        return NewNorranexRequestor.getSharedInstance();
    }

    public abstract void run();
}
