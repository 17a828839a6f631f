/*
 * Carries one shared report's name, URL, form and report ids, completion flag and document type.
 * Type pairs each MIME type string with a display title.
 */
package com.solrafen.norranex.ui.view;

public class SharedReport {
    public Type type;
    public String name = "";
    public String url = "";
    public String formId = "";
    public String reportId = "";
    public boolean isComplete = false;

    public enum Action {
        SAVE,
        VIEW;
    }

    public enum Type {
        PDF("application/pdf", "Pdf"),
        XLS("application/vnd.ms-excel", "Excel"),
        INVALID("*/*", "Unknown");

        private final String value;
        private final String title;

        private Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        public static Type fromValue(String mineType) {
            for (Type t : Type.values()) {
                if (t.getValue().equals(mineType)) {
                    return t;
                }
            }
            return INVALID;
        }
    }
}
