/*
 * Keeps its content in the inherited text value, read and written through getContent and
 * setContent, together with a coupon string and two flags, one for hiding actions and one for the
 * front camera.
 */
package com.solrafen.norranex.values;

public class SScannerDetailValue extends SValue {

    private boolean notShowActions;

    //Coupon
    private String coupon;
    private boolean useFrontCamera = false;

    /**
     * useFrontCamera is not copied, so every clone starts with it false, whatever the original
     * holds.
     */
    protected final void copyTo(SScannerDetailValue target) {
        super.copyTo(target);
        target.notShowActions = notShowActions;
        target.coupon = coupon;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SScannerDetailValue clone(String controlId) {
        SScannerDetailValue clone = new SScannerDetailValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    /**
     * Content is the inherited text value itself, so setContent and setTextValue change the same
     * data.
     */
    public String getContent() {
        return getTextValue();
    }

    public void setContent(String content) {
        setTextValue(content);
    }

    public boolean isNotShowActions() {
        return notShowActions;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
