package com.solrafen.norranex.ui.view.advanced.list.view;

import java.io.File;

/**
 * The list of past form reports: it can also show a downloaded report.
 */
public interface FormReportListView extends AdvancedControlView {
    void showReport(File reportFile, String contentType);
}
