/*
 * Form input for a location. It holds parameter names for latitude, longitude, address and map
 * image, field ids for location, address and map image, a map-image flag, and a default value. The
 * strings start empty and the field ids start as FieldId.EMPTY. getFieldId reports the location
 * field id through HasFieldId. Two setDefaultValue overloads write different fields: the boolean
 * one sets the isDefaultValue flag, while the String one sets the text that getDefaultValue
 * returns for HasDefaultValue.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.interfaces.HasDefaultValue;

public class LocationInput extends FormInput implements HasFieldId, HasDefaultValue {
    private String latitudeParameterName = "";
    private String longitudeParameterName = "";
    private String addressParameterName = "";
    private String mapImageParameterName = "";
    private boolean includeMapImage;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Independent of defaultValue: setting one leaves the other unchanged.
     */
    private boolean isDefaultValue;
    private String defaultValue = "";
    private FieldId locationFieldId = FieldId.EMPTY;
    private FieldId addressFieldId = FieldId.EMPTY;
    private FieldId mapImageFieldId = FieldId.EMPTY;

    /**
     * Uses FormInput's no-argument constructor, leaving every field at its default.
     */
    public LocationInput() {
    }

    /**
     * Copies button state through FormInput's Control constructor.
     */
    public LocationInput(NorranexButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }

    public FieldId getAddressFieldId() {
        return addressFieldId;
    }

    public void setAddressFieldId(FieldId addressFieldId) {
        this.addressFieldId = addressFieldId;
    }

    public FieldId getMapImageFieldId() {
        return mapImageFieldId;
    }

    public void setMapImageFieldId(FieldId mapImageFieldId) {
        this.mapImageFieldId = mapImageFieldId;
    }

    public void setLatitudeParameterName(String latitudeParameterName) {
        this.latitudeParameterName = latitudeParameterName;
    }

    public String getLatitudeParameterName() {
        return latitudeParameterName;
    }

    public void setLongitudeParameterName(String longitudeParameterName) {
        this.longitudeParameterName = longitudeParameterName;
    }

    public String getLongitudeParameterName() {
        return longitudeParameterName;
    }

    public void setAddressParameterName(String addressParameterName) {
        this.addressParameterName = addressParameterName;
    }

    public String getAddressParameterName() {
        return addressParameterName;
    }

    public void setIncludeMapImage(boolean includeMapImage) {
        this.includeMapImage = includeMapImage;
    }

    public boolean isIncludeMapImage() {
        return includeMapImage;
    }

    public void setMapImageParameterName(String mapImageParameterName) {
        this.mapImageParameterName = mapImageParameterName;
    }

    public String getMapImageParameterName() {
        return mapImageParameterName;
    }

    public boolean isDefaultValue() {
        return isDefaultValue;
    }

    /**
     * The overload is chosen by argument type: setDefaultValue(true) sets only this flag, while
     * setDefaultValue("x") sets only the text.
     */
    public void setDefaultValue(boolean defaultValue) {
        isDefaultValue = defaultValue;
    }

    @Override
    public FieldId getFieldId() {
        return getLocationFieldId();
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
