/*
 * A text label whose frame, value and control id all come from a LabelPresenter, which writes its
 * text back through setTextValue. The presenter must be set before getFrame, getValue, setValue or
 * getControlId is called, because each one forwards straight to it. setFrame, setControlId and
 * setSViewListener do nothing.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.widget.TextView;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.mvpPresenters.LabelPresenter;
import com.solrafen.norranex.ui.mvpView.SimpleLabelViewContract;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

public class SSimpleLabelView extends TextView implements SimpleLabelViewContract, SView<SValue> {
    /**
     * Only stored and reported back through isAutoHeight; nothing in this class acts on it.
     */
    private boolean isAutoHeight = false;
    private LabelPresenter presenter;

    public SSimpleLabelView(Context context) {
        super(context);
    }

    @Override
    public void setPresenter(LabelPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public NorranexFrame getFrame() {
        return presenter.getFrame();
    }

    @Override
    public void setFrame(NorranexFrame sFrame) {

    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SValue getValue() {
        return presenter.getValue();
    }

    @Override
    public void setValue(SValue value) {
        presenter.setValue(value);
    }

    @Override
    public String getControlId() {
        return presenter.getControlId();
    }

    @Override
    public void setControlId(String controlId) {

    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    @Override
    public void setAutoHeight(boolean autoHeight) {
        this.isAutoHeight = autoHeight;
    }

    @Override
    public boolean isAutoHeight() {
        return this.isAutoHeight;
    }

    @Override
    public void setTextValue(CharSequence text) {
        // Goes straight to TextView.setText, the path the presenter uses to put text on screen.
        super.setText(text);
    }

    /**
     * Lets subclasses reach the presenter that the forwarding methods use.
     */
    protected LabelPresenter getPresenter() {
        return presenter;
    }

}
