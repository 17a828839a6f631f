/*
 * Builds a PdfInfo from a JSON object string. An absent permissions key gives an all-allowed
 * PdfPermissions, and an absent numPages gives zero pages.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class PdfInfo {
    public PdfPermissions permissions;
    public int pagesCount;

    public static PdfInfo fromJson(String value) {
        PdfInfo pdfInfo = new PdfInfo();
        JsonParser parser = new JsonParser();
        JsonObject infoJson = parser.parse(value).getAsJsonObject();
        if (infoJson.has("permissions")) {
            // The nested object is turned back into text so that PdfPermissions.fromJson can parse
            // it by itself.
            pdfInfo.permissions = PdfPermissions.fromJson(infoJson.get("permissions").toString());
        }else{
            pdfInfo.permissions = new PdfPermissions();
        }
        if (infoJson.has("numPages")) {
            pdfInfo.pagesCount = infoJson.get("numPages").getAsInt();
        }else{
            pdfInfo.pagesCount = 0;
        }
        return pdfInfo;
    }

}
