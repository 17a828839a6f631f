/*
 * Holds the configuration of one control as parsed from JSON: its identity, texts, image, type,
 * theme, visibility and enabling formulas, frames and any child content. Typed controls are built
 * by first parsing a plain button and then passing it to the copy constructor, which takes over
 * every field as the same objects. Child content lives in three fields kept in step. setControls
 * and setControl replace the control list and decide whether the button wraps a single control.
 * getPages turns either the pages or the control list into the pages to show.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the configured controls: a button (or a tab) with its frame, title, image and theme.
 * <p/>
 * A button may hold child controls: either pages of controls (forms), a plain list of controls
 * (one page), or a single control that it opens full screen ({@link #setControl(Control)}), in which
 * case it is a control container and {@link #getWrappedControl()} returns that control.
 */
public class NorranexButton implements Control, PdfControl {

    private String controlId = "";
    private String name = "";
    private String title = "";
    private String label = "";
    private String imageUrl = "";
    private ControlType controlType;
    private String controlTypeConfig = "";
    private ControlView controlView = ControlView.BUTTON;
    private int controlViewType = 1;
    private String linkedControlId;
    private String customFontName;
    private String customFontStyle;
    private AdSettings adSettings;
    private UserTypeSettings allowedUserTypes = UserTypeSettings.ALL;
    private Formula enablingFormula;
    private Formula viewingFormula;
    private ButtonTheme theme;
    private boolean autoMoveIfHidden;
    private boolean sharingEnabled;
    private String tableInputId;
    // full screen unless the config gives a frame
    private NorranexFrame frame = new NorranexFrame(0, 0, -1, -1);
    /**
     * Frame on a PDF page. It stays null unless set, and the copy constructor takes it only from
     * another NorranexButton.
     */
    private NorranexFrame pdfFrame;

    private List<Control> controls;
    private List<NorranexPage> pages;
    /**
     * Non-null only after setControl, and then it is also the one element of controls; setControls
     * clears it again.
     */
    private Control wrappedControl;

    public NorranexButton() {
    }

    /**
     * Copy constructor: a typed control is made from the common button parsed first.
     */
    public NorranexButton(Control other) {
        // Each field gets whatever the source's getter returns. For a NorranexButton source, the
        // frame, theme, formulas and control list are therefore the same objects in both buttons,
        // and a change made through one shows in the other.
        controlId = other.getControlId();
        name = other.getName();
        title = other.getTitle();
        label = other.getLabel();
        imageUrl = other.getImageUrl();
        controlType = other.getControlType();
        controlTypeConfig = other.getControlTypeConfig();
        controlView = other.getControlView();
        controlViewType = other.getControlViewType();
        linkedControlId = other.getLinkedControlId();
        customFontName = other.getCustomFontName();
        // customFontStyle has no setter in this class, so the copy constructor is the only place
        // shown that gives it a value.
        customFontStyle = other.getCustomFontStyle();
        adSettings = other.getAdSettings();
        allowedUserTypes = other.getAllowedUserTypes();
        enablingFormula = other.getEnablingFormula();
        viewingFormula = other.getViewingFormula();
        theme = other.getTheme();
        autoMoveIfHidden = other.isAutoMoveIfHidden();
        sharingEnabled = other.isSharingEnabled();
        tableInputId = other.getTableInputId();
        frame = other.getFrame();
        controls = other.getControls();
        wrappedControl = other.getWrappedControl();
        // Pages and the PDF frame are read from the source's fields, not through getPages. A
        // source with no pages therefore passes on null rather than its one synthesized page, and
        // the copy still falls back to its copied controls.
        if (other instanceof NorranexButton) {
            NorranexButton button = (NorranexButton) other;
            pages = button.pages;
            pdfFrame = button.pdfFrame;
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Takes the id given in the config, or makes a unique one when the config gives none.
     */
    public void setControlIdFromJson(JsonElement controlIdJson) {
        // Both a missing element and an explicit JSON null get a fresh guid, so every parsed
        // control ends up with an id; a JSON object here would make getAsString throw.
        if (controlIdJson != null && !controlIdJson.isJsonNull()) {
            setControlId(controlIdJson.getAsString());
        } else {
            setControlId(Utils.guid());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    @Override
    public String getControlTypeConfig() {
        return controlTypeConfig;
    }

    public void setControlTypeConfig(String controlTypeConfig) {
        this.controlTypeConfig = controlTypeConfig;
    }

    @Override
    @Deprecated
    public ControlView getControlView() {
        return controlView;
    }

    @Deprecated
    public void setControlView(ControlView controlView) {
        this.controlView = controlView;
    }

    @Override
    public int getControlViewType() {
        return controlViewType;
    }

    public void setControlViewType(int controlViewType) {
        this.controlViewType = controlViewType;
    }

    @Override
    public String getLinkedControlId() {
        return linkedControlId;
    }

    public void setLinkedControlId(String linkedControlId) {
        this.linkedControlId = linkedControlId;
    }

    @Override
    public String getCustomFontName() {
        return customFontName;
    }

    public void setCustomFontName(String customFontName) {
        this.customFontName = customFontName;
    }

    @Override
    public String getCustomFontStyle() {
        return customFontStyle;
    }

    @Override
    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setAdSettings(AdSettings adSettings) {
        this.adSettings = adSettings;
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return allowedUserTypes;
    }

    public void setAllowedUserTypes(UserTypeSettings allowedUserTypes) {
        this.allowedUserTypes = allowedUserTypes;
    }

    @Override
    public Formula getEnablingFormula() {
        return enablingFormula;
    }

    public void setEnablingFormula(Formula enablingFormula) {
        this.enablingFormula = enablingFormula;
    }

    @Override
    public Formula getViewingFormula() {
        return viewingFormula;
    }

    public void setViewingFormula(Formula viewingFormula) {
        this.viewingFormula = viewingFormula;
    }

    @Override
    public ButtonTheme getTheme() {
        return theme;
    }

    public void setTheme(ButtonTheme theme) {
        this.theme = theme;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return autoMoveIfHidden;
    }

    public void setAutoMoveIfHidden(boolean autoMoveIfHidden) {
        this.autoMoveIfHidden = autoMoveIfHidden;
    }

    @Override
    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }

    @Override
    public String getTableInputId() {
        return tableInputId;
    }

    public void setTableInputId(String tableInputId) {
        this.tableInputId = tableInputId;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    public void setFrame(NorranexFrame frame) {
        // No null check is made; getFrame returns whatever was set here, replacing the full-screen
        // default.
        this.frame = frame;
    }

    public NorranexFrame getPdfFrame() {
        return pdfFrame;
    }

    public void setPdfFrame(NorranexFrame pdfFrame) {
        this.pdfFrame = pdfFrame;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    public void setControls(List<Control> controls) {
        this.controls = controls;
        // Clearing the wrapped control means a list set here never makes the button a container,
        // even when the list holds a single control.
        this.wrappedControl = null;
    }

    /**
     * Makes this button a container of the given control: the button opens it on a page of its own.
     */
    public void setControl(Control control) {
        // A new one-element list is built, so the button owns its list, and any earlier controls
        // are replaced. Pages are left as they were, so getPages still prefers non-empty pages
        // over the wrapped control.
        List<Control> list = new ArrayList<>();
        list.add(control);
        this.controls = list;
        this.wrappedControl = control;
    }

    @Override
    public boolean isControlContainer() {
        return wrappedControl != null;
    }

    @Override
    public Control getWrappedControl() {
        return wrappedControl;
    }

    /**
     * The pages of the button: those of a paginated form, else one page with the button's controls,
     * else none.
     */
    @Override
    public List<NorranexPage> getPages() {
        // An empty page list counts as none and falls through to the controls.
        if (pages != null && !pages.isEmpty()) {
            return pages;
        }
        if (controls != null && !controls.isEmpty()) {
            // This page, built with a null first argument, is made anew on every call from the
            // current controls. The list is immutable and is never stored in pages.
            return Collections.singletonList(new NorranexPage(null, controls));
        }
        // Never null: with no pages and no controls, callers get an empty immutable list.
        return Collections.emptyList();
    }

    public void setPages(List<NorranexPage> pages) {
        this.pages = pages;
    }
}
