/*
 * A Serializable title and value pair whose toString returns the title, so list adapters show the
 * title while the value travels alongside.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import java.io.Serializable;

class Option implements Serializable {

    public String title;
    public String value;

    public Option(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public Option(Option source) {
        this.title = source.title;
        this.value = source.value;
    }

    @Override
    public String toString() {
        return title;
    }
}
