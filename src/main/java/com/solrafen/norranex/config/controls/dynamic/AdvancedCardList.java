/*
 * Shows card records as a full-screen list whose 150-pixel cells hold a number label and a brand
 * image, bound to the Number and Brand fields. Unlike the address list, getControl does no setup.
 * init must be called first with the card input and config, as the card list wrapper does. init
 * builds the cell controls, registers the add and update forms, stores their ids and takes the
 * empty-data message from the input's placeholder. Sorting, searching, sharing and refresh are
 * off, while add, update and delete are always allowed.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.controls.AdvancedListControl;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

public class AdvancedCardList extends AdvancedListControl implements DynamicControl {

    public AdvancedCardList(CardInput button) {
        super(button);
    }

    public void init(CardInput control, Config config) {
        setCellControls(generateCellControls(config));

        String addFormControlId = control.getControlId() + "_add";
        config.addDynamicControl(addFormControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.ADD, addFormControlId));
        setAddFormControlId(addFormControlId);

        String updateFormControlId = getControlId() + "_update";
        config.addDynamicControl(updateFormControlId,
                new ListInputAddEditForm(this, control, DataSourceEnums.SubmissionType.UPDATE, updateFormControlId));
        setUpdateFormControlId(updateFormControlId);

        setEmptyDataMessage(control.getPlaceholder());
    }

    /**
     * The layout relies on getCellViewHeight returning the fixed 150. With a screen width of 1080,
     * the number label sits 30 down and 50 in. It is 1080 / 3 * 2 - 100 = 620 wide, because the
     * integer division happens first, and 150 - 60 = 90 high, leaving 30 below it.
     */
    private List<Control> generateCellControls(Config config) {
        List<Control> cellControls = new ArrayList<>();
        String baseControlId = getControlId();

        int topOffset = 30;
        int leftOffset = 50;
        int labelColor = NorranexApplication.getAppTheme().getForegroundColor();
        float fontSize = (float) (config.getInitTextSize() * config.getScale());

        NorranexButton numberLabelControl = new NorranexButton();
        numberLabelControl.setControlId(baseControlId + "_card_number_label");
        NorranexFrame numberLabelFrame = new NorranexFrame(topOffset, leftOffset, config.getScreenWidth() / 3 * 2 - 100, getCellViewHeight() - 60);
        numberLabelControl.setFrame(numberLabelFrame);
        Label numberLabel = new Label(numberLabelControl);
        numberLabel.setTextAlignment("left");
        numberLabel.setVerticalAlign("middle");
        numberLabel.setFontSize(fontSize);
        numberLabel.setColor(labelColor);
        numberLabel.setTextFieldId(FieldId.fromString("Number"));
        config.addControlToControlMap(numberLabel);
        cellControls.add(numberLabel);

        NorranexButton brandImageControl = new NorranexButton();
        brandImageControl.setControlId(baseControlId + "_card_brand");
        // The brand image is a square as tall as the cell, pinned at the top and placed 50 in from
        // the right edge. For a width of 1080, its left edge is 1080 - 50 - 150 = 880.
        NorranexFrame brandImageFrame = new NorranexFrame(0.0, config.getScreenWidth() - leftOffset - getCellViewHeight(), getCellViewHeight(), getCellViewHeight());
        brandImageControl.setFrame(brandImageFrame);
        Image brandImage = new Image(brandImageControl);
        brandImage.setImageFieldId(FieldId.fromString("Brand"));
        config.addControlToControlMap(brandImage);
        cellControls.add(brandImage);

        return cellControls;
    }

    @Override
    public Control getControl(Config config) {
        return this;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return true;
    }

    @Override
    public int getDataSourceId() {
        return -5;
    }

    @Override
    public boolean isShowShareButton() {
        return false;
    }

    @Override
    public boolean isShowRefreshButton() {
        return false;
    }

    /**
     * Fixed height that generateCellControls uses to size and place both cell controls, so
     * changing it moves and resizes them.
     */
    @Override
    public int getCellViewHeight() {
        return 150;
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }
}
