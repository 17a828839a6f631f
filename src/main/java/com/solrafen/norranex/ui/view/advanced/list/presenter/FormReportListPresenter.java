/*
 * Specializes the advanced list presenter for report items: clicking a row opens its report, and
 * deleting a row also removes the downloaded file. A click chains the interactor's completeness
 * check into the download. Both run on the io scheduler, and the file or the error is delivered on
 * the Android main thread. Reports are shown through a view wrapper passed to the superclass. The
 * wrapper forwards showReport to the attached FormReportListView when one is present.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.ReportNotCompleteError;
import com.solrafen.norranex.ui.view.advanced.list.view.FormReportListView;
import com.solrafen.norranex.values.SValue;

import java.io.File;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FormReportListPresenter extends AdvancedListPresenterImpl {
    private static final String TAG = FormReportListPresenter.class.getSimpleName();

    private FormReportListInteractor formReportListInteractor;

    public FormReportListPresenter(AdvancedControl advancedControl, DatasourceItem parentDatasourceItem,
                                   DataSourceDataProvider dataProvider, DataLoader dataLoader, NewNorranexRequestor requestor,
                                   FormReportListInteractor formReportListInteractor) {
        // Supplying this wrapper type is what lets getView downcast to it.
        super(advancedControl, parentDatasourceItem, dataProvider, dataLoader, requestor, new FormReportListViewWrapper());
        this.formReportListInteractor = formReportListInteractor;
    }

    @Override
    protected FormReportListViewWrapper getView() {
        return (FormReportListViewWrapper) super.getView();
    }

    @Override
    public void onItemClick(int position) {
        final DatasourceItem item = getDataProvider().getItem(position);
        if (item == null) {
            Log.e(TAG, "DatasourceItem is null");
            return;
        }
        formReportListInteractor.checkReportComplete(item, getRequestor())
                .flatMap(new Func1<Boolean, Observable<File>>() {
                    @Override
                    public Observable<File> call(Boolean aBoolean) {
                        // A false result becomes a ReportNotCompleteError, so a download is
                        // attempted only for complete reports.
                        return aBoolean ? formReportListInteractor.downloadReport(item)
                                : Observable.<File>error(new ReportNotCompleteError());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<File>() {
                    @Override
                    public void call(File file) {
                        // The content type is read at display time, after the interactor may have
                        // updated the item's raw values.
                        String contentType = item.getRawValues().get("reportContentType");
                        getView().showReport(file, contentType);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Every failure, including network, download or persistence errors, shows
                        // this same message, and the throwable is not logged.
                        view.showMessage("Report is not ready. Try again later");
                    }
                });
    }

    @Override
    public void deleteItem(int position) {
        // The item is fetched before super.deleteItem, so its localPath is still available once
        // the row is gone.
        DatasourceItem itemToDelete = getDataProvider().getItem(position);
        super.deleteItem(position);
        // The path is read from the typed values and expects an SValue under localPath.
        String reportPath = ((SValue) itemToDelete.getValues().get("localPath")).getTextValue();
        File reportFile = new File(reportPath);
        // File.delete also returns false when no file exists, for example for a report that was
        // never downloaded; that case is only logged.
        boolean delete = reportFile.delete();
        if (!delete) {
            Log.e(TAG, "Error delete file " + reportPath);
        }
    }

    private static class FormReportListViewWrapper extends AdvancedControlViewWrapper implements FormReportListView {
        @Override
        public void showReport(File reportFile, String reportMime) {
            FormReportListView wrappedView = (FormReportListView) getWrappedView();
            // Null when no view is attached, in which case the report is skipped.
            if (wrappedView != null) {
                wrappedView.showReport(reportFile, reportMime);
            }
        }
    }
}
