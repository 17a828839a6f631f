package com.solrafen.norranex.submit.actionResult;

/**
 * The outcome of one submit or prepare task: success and the text to show
 * (for a "serverRequest" action, the server's answer in its response type).
 */
public class ActionResult {

    private boolean success;
    private String result;
    private String actionType;
    private String responseType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

    /**
     * @return false if the form must not be sent again after this error
     */
    public boolean isRecoverableAfterError() {
        return true;
    }

    /**
     * @return true if the next actions must not run after this one failed
     */
    public boolean failNextOnError() {
        return false;
    }
}
