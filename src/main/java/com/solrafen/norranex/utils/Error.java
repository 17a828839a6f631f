/*
 * Turns an XML error answer into an Error with one message. A pull parser walks every event and
 * gathers all text, and it keeps the text of a message element when there is one.
 */
package com.solrafen.norranex.utils;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * An error the server answers in XML: {@code <error>message</error>}, or an {@code <error>} element
 * whose {@code <message>} child holds the message.
 */
public class Error {

    private static final String TAG = Error.class.getSimpleName();

    private String error;

    public Error(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public static Error GetErrorFromXML(String xml) {
        StringBuilder text = new StringBuilder();
        String message = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            String tag = null;
            // Tag tracks the element whose text is being read. Clearing it at each end tag keeps
            // text that comes after the message element closes from counting as the message.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                    if ("message".equals(tag)) {
                        message = parser.getText();
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // On a parse failure, the text gathered so far still becomes the message.
            Log.e(TAG, "On parse error " + xml, e);
        }
        // Example: an error element that wraps a message element holding Bad gives "Bad", and an
        // error element holding only Oops gives "Oops". The trim drops the whitespace text between
        // elements.
        return new Error((message != null ? message : text.toString()).trim());
    }
}
