/*
 * Declares the read-only view of a configured control that other code works with: identity and
 * labels, the control type and its configuration, nesting through child controls, pages, a frame
 * and a wrapped control, formulas for enabling and viewing, and the theme, fonts, ads, sharing and
 * allowed user types.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.themes.ButtonTheme;

import java.util.List;

public interface Control {
    @Deprecated
    enum ControlView {
        TAB,
        BUTTON,
        DETAIL_VIEW,
    }

    List<Control> getControls();

    String getName();
    String getTitle();
    String getControlId();
    String getLabel();
    ControlType getControlType();
    String getControlTypeConfig();
    @Deprecated
    ControlView getControlView();
    int getControlViewType();
    boolean isControlContainer();
    String getLinkedControlId();
    String getCustomFontName();
    String getCustomFontStyle();
    AdSettings getAdSettings();
    String getImageUrl();
    UserTypeSettings getAllowedUserTypes();
    Formula getEnablingFormula();
    Formula getViewingFormula();
    ButtonTheme getTheme();
    boolean isAutoMoveIfHidden();
    Control getWrappedControl();
    NorranexFrame getFrame();
    List<NorranexPage> getPages();
    String getTableInputId();
    boolean isSharingEnabled();
}
