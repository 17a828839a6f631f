package com.solrafen.norranex.ui.view.advanced.list;

/**
 * The class representing incomplete report.
 */
public class ReportNotCompleteError extends Exception {

}
