/*
 * Declares the two Rx steps a report list uses: checking with a requestor whether a report item is
 * complete, and obtaining the report's file.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;

import java.io.File;

import rx.Observable;

public interface FormReportListInteractor {
    Observable<Boolean> checkReportComplete(DatasourceItem reportItem, NewNorranexRequestor requestor);
    Observable<File> downloadReport(DatasourceItem reportItem);
}
