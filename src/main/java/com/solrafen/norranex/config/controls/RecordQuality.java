/*
 * Recording quality levels parsed from lower-case strings, with MEDIUM as the fallback.
 */
package com.solrafen.norranex.config.controls;

public enum RecordQuality {
    LOW, MEDIUM, HIGH;

    public static RecordQuality fromString(String value) {
        // Matching is exact, so null, "LOW" or any unknown text all give MEDIUM.
        return "low".equals(value) ? LOW : "medium".equals(value) ? MEDIUM : "high".equals(value) ? HIGH : MEDIUM;
    }

}
