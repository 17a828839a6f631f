/*
 * Callback that receives the shared reports produced for a submitted form.
 */
package com.solrafen.norranex.ui.listeners;

import com.solrafen.norranex.ui.view.SharedReport;

import java.util.List;

public interface SharedReportListener {


    void shareReportReceived(List<SharedReport> result);
}
