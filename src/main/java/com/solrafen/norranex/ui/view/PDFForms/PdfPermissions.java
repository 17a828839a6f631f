/*
 * Holds a document's permission flags, with every flag true and rawPermissions -1 by default. Both
 * the no-argument constructor and fromJson, for any key the JSON lacks, use these defaults.
 * isAnythingPermitted reduces five of the flags to one test.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PdfPermissions {

    public int rawPermissions;
    public boolean allowPrint;
    public boolean allowModify;
    public boolean allowExtractContent;
    public boolean allowModifyTextAnnotations;

    public boolean allowCreateFormFields;
    public boolean allowFillFormFields;

    public PdfPermissions() {
        rawPermissions = -1;
        allowPrint = true;
        allowModify = true;
        allowExtractContent = true;
        allowModifyTextAnnotations = true;
        allowCreateFormFields = true;
        allowFillFormFields = true;
    }

    public static PdfPermissions fromJson(String permissionsString) {
        PdfPermissions perms = new PdfPermissions();
        JsonParser parser = new JsonParser();
        JsonObject permsJson = parser.parse(permissionsString).getAsJsonObject();

        // Every key is optional and a missing boolean counts as allowed, so {"allowPrint":false}
        // leaves only allowPrint false.
        perms.rawPermissions = permsJson.has("rawPermissions") ? permsJson.get("rawPermissions").getAsInt() : -1;
        perms.allowPrint = !permsJson.has("allowPrint") || permsJson.get("allowPrint").getAsBoolean();
        perms.allowModify = !permsJson.has("allowModify") || permsJson.get("allowModify").getAsBoolean();
        perms.allowExtractContent = !permsJson.has("allowExtractContent") || permsJson.get("allowExtractContent").getAsBoolean();
        perms.allowModifyTextAnnotations = !permsJson.has("allowModifyTextAnnotations") || permsJson.get("allowModifyTextAnnotations").getAsBoolean();
        perms.allowCreateFormFields = !permsJson.has("allowCreateFormFields") || permsJson.get("allowCreateFormFields").getAsBoolean();
        perms.allowFillFormFields = !permsJson.has("allowFillFormFields") || permsJson.get("allowFillFormFields").getAsBoolean();
        return perms;

    }

    /**
     * Returns true when at least one of the create-fields, fill-fields, modify, annotation or
     * extract flags is false, and false only when all five are true. allowPrint plays no part, and
     * the defaults give false.
     */
    public boolean isAnythingPermitted() {
        return !allowCreateFormFields
                || !allowFillFormFields
                || !allowModify
                || !allowModifyTextAnnotations
                || !allowExtractContent;
    }
}
