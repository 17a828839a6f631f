/*
 * Decides whether a user type is allowed by comparing it, ignoring case, against names read from a
 * JSON array, while the shared ALL instance allows every type.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonArray;

public class UserTypeSettings {

    /**
     * Overrides the check so that any value, null included, is allowed without consulting the
     * list.
     */
    public static final UserTypeSettings ALL = new UserTypeSettings() {
        @Override
        public boolean isTypeAllowed(String userType) {
            return true;
        }
    };

    private String[] allowedUserTypes = null;

    public UserTypeSettings() {

    }

    public UserTypeSettings(String[] types) {
        this.allowedUserTypes = types;
    }

    public boolean isTypeAllowed(final String userType) {
        boolean result = false;
        for(String allowedUserType : allowedUserTypes) {
            // The comparison ignores case, so "Admin" matches an allowed entry "admin".
            if(allowedUserType.equalsIgnoreCase(userType)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static UserTypeSettings GetSettingsFromJson(JsonArray jsonArray) {
        String[] types = new String[jsonArray.size()];
        for(int i = 0; i < jsonArray.size(); i++) {
            types[i] = jsonArray.get(i).getAsString();
        }
        return new UserTypeSettings(types);
    }
}
