/*
 * Holds a localization id and its fallback text, both fixed at creation. toString returns the
 * fallback, so the object can be shown or concatenated wherever a plain string is expected.
 * Instances are created only through from.
 */
package com.solrafen.norranex.common;

import org.apache.commons.lang3.StringUtils;

public class LocalizedString {

    /**
     * These initial values are overwritten by the constructor, so the fields hold whatever was
     * passed in, including null.
     */
    private String localizationId = StringUtils.EMPTY;
    private String defaultString = StringUtils.EMPTY;

    private LocalizedString(String localizationId, String defaultString) {
        this.localizationId = localizationId;
        this.defaultString = defaultString;
    }

    @Deprecated
    public static LocalizedString from(String localizationId , String defaultString) {
        return new LocalizedString(localizationId, defaultString);
    }

    public String getLocalizationId() {
        return localizationId;
    }

    public String getDefaultString() {
        return defaultString;
    }

    @Override
    public String toString() {
        return getDefaultString();
    }
}
