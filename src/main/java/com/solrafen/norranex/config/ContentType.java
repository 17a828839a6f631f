/*
 * Lists the content kinds image, PDF report, audio and video, plus UNKNOWN.
 */
package com.solrafen.norranex.config;

public enum ContentType {

    IMAGE,
    PDF_REPORT,
    AUDIO,
    VIDEO,
    UNKNOWN;

}
