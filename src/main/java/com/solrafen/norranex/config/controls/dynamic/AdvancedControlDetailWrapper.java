/*
 * Presents an advanced control's detail view as a full-screen form with one page, taking the page
 * title and controls from that control on each getPages call. The control id is read once in the
 * constructor from getDetailViewControlId, and ad settings come straight from the advanced
 * control. Only gallery controls in mode 1 get a framed view; every other control is shown full
 * screen.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.Collections;
import java.util.List;

public class AdvancedControlDetailWrapper extends BaseDynamicUniversalForm implements DynamicControl {
    private final String controlId;
    private final NorranexFrame frame;
    private List<FormAction> actions = null;
    private AdvancedControl advancedControl;

    public AdvancedControlDetailWrapper(AdvancedControl advancedControl) {
        this.advancedControl = advancedControl;
        // Captured once, so later changes to the advanced control's detail view id do not rename
        // this form.
        this.controlId = advancedControl.getDetailViewControlId();
        frame = new NorranexFrame(0, 0, -1, -1);
    }

    @Override
    public List<NorranexPage> getPages() {
        // A new page is made on every call, so it reflects the detail controls that the advanced
        // control returns at that moment.
        return Collections.<NorranexPage>singletonList(
                new NorranexPage(advancedControl.getDetailViewTitle(), advancedControl.getDetailViewControls()));
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public UniversalForm.FrameType getFrameType() {
        // gallery mode 1 is the split-screen gallery
        boolean isGallerySplitScreen = advancedControl instanceof AdvancedGalleryControl
                && 1 == ((AdvancedGalleryControl) advancedControl).getGalleryMode();

        return isGallerySplitScreen ? UniversalForm.FrameType.FRAMED_VIEW : UniversalForm.FrameType.FULLSCREEN_VIEW;
    }

    @Override
    public int getControlViewType() {
        return 2;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    @Override
    public AdSettings getAdSettings() {
        return advancedControl.getAdSettings();
    }

    @Override
    public Control getControl(Config config) {
        // Nothing is built from the config; the wrapper itself is the control.
        return this;
    }

    @Override
    public List<FormAction> getActions() {
        // While actions is null, the base form's actions are returned.
        return actions == null ? super.getActions() : actions;
    }


}
