/*
 * Shows two lists of QR codes: codes fetched from the server for this app and device, and the
 * local scan history kept by a HistoryManagerWrapper. Flags read from the QRScannerButton control
 * config decide whether the tab buttons, the Scan menu item and the detail actions appear. A scan
 * first passes a camera permission check, then launches an external scanner activity. Its result
 * comes back through onActivityResult, is reported to the server, opened in a detail form and
 * shown in the history list in edit mode. The currentTab field records which list is showing and
 * decides whether the Edit button may appear.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.QRCode;
import com.solrafen.norranex.network.transferobjects.QRCodeCoupon;
import com.solrafen.norranex.scanner.HistoryItemWrapper;
import com.solrafen.norranex.scanner.HistoryManagerWrapper;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.QRCodeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SScannerDetailValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionsReport;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SQRScannerView extends RelativeLayout implements SView<SValue>, WaitActivityResult, WantToAppMenu {
    public static final String TAG = SQRScannerView.class.getSimpleName();
    private final Activity activity;
    private SystemButton scannedButton;
    private SystemButton availableButton;
    private ListView listView;
    private SystemButton editButton;
    private String controlId;
    private NorranexFrame frame;
    /**
     * Scan history store used by the history adapter and by the Edit button check; showCouponJson
     * builds its own separate instance.
     */
    private HistoryManagerWrapper manager;
    private boolean showScanButton;
    private boolean loadQRCodeList;
    /**
     * Progress dialog shown while showAvailableCodes waits for the server; both the success and
     * error callbacks dismiss it.
     */
    private ProgressDialog dialog;
    private boolean notShowActions;
    /**
     * 0 while the server code list is shown, 1 while the scan history is shown;
     * updateEditButtonState shows the Edit button only for 1.
     */
    private int currentTab = 0;
    private NewNorranexRequestor requestor;

    public SQRScannerView(Context context, String controlId, NewNorranexRequestor requestor) {
        super(context);
        this.requestor = requestor;
        // The context must be an Activity, or this cast throws ClassCastException. The layout
        // inflated next supplies every view that is looked up by id below.
        activity = (Activity) getContext();
        LayoutInflater vi = activity.getLayoutInflater();
        vi.inflate(R.layout.qr_scanner_list_layout, this, true);
        this.controlId = controlId;
        // The control id must name a QRScannerButton in the config, or the cast fails. The flags
        // read from it are fixed for this view's lifetime.
        QRScannerButton qrScannerButton = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);
        frame = qrScannerButton.getFrame();
        showScanButton = qrScannerButton.getShowScanButton();
        loadQRCodeList = qrScannerButton.getLoadQRCodeLeft();
        notShowActions = qrScannerButton.getNotShowActions();

        manager = new HistoryManagerWrapper(activity);
        StylingUtils.getAppTypeFace();

        scannedButton = (SystemButton) findViewById(R.id.codes_scanned_button);
        scannedButton.setText(Utils.getLocalString("scannedCodesButtonTitle", "Codes I Scanned"));
        scannedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showScannedCodes();
            }
        });

        availableButton = (SystemButton) findViewById(R.id.available_codes_button);
        availableButton.setText(Utils.getLocalString("appCodesButtonTitle", "Available Codes"));

        // Without the server list, both tab buttons are hidden, leaving only the history list with
        // its Edit button.
        if (loadQRCodeList) {
            availableButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAvailableCodes();
                }
            });
        } else {
            availableButton.setVisibility(View.GONE);
            scannedButton.setVisibility(View.GONE);
        }

        listView = (ListView) findViewById(R.id.scan_history_list);
        listView.setFocusable(false);
        listView.setFocusableInTouchMode(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                // Rows come from either adapter: history rows hold a scan Result, server rows hold
                // a QRCode. A coupon whose details are already stored opens straight from them
                // without a network call; every other case goes through showDetails.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof HistoryItemWrapper) {
                    Result rawResult = ((HistoryItemWrapper) item).getResult();
                    if (rawResult != null) {
                        String locResult = rawResult.getText();
                        if (QRCodeUtils.isCoupon(locResult)) {
                            String displayAndDetails = ((HistoryItemWrapper) item).getDisplayAndDetails();
                            if (StringUtils.isNotBlank(displayAndDetails)) {
                                showCouponJson(locResult, displayAndDetails);
                            } else {
                                showDetails(locResult);
                            }
                        } else {
                            showDetails(locResult);
                        }
                    }
                } else if (item instanceof QRCode) {
                    showDetails(((QRCode) item).getContent());
                }
            }
        });

        editButton = (SystemButton) findViewById(R.id.edit_button);
        editButton.setText(Utils.getLocalString("editButton", "Edit"));
        editButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode exists only on the history adapter. On the server list the button is
                // already hidden, because showAvailableCodes calls updateEditButtonState while
                // currentTab is 0.
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof HistoryItemAdapter) {
                    toggleAdapterEditMode(adapter);
                }
            }

        });

        // currentTab is still 0 at this point, so the starting list depends only on
        // loadQRCodeList.
        if (loadQRCodeList && currentTab == 0) {
            showAvailableCodes();
        } else {
            showScannedCodes();
        }
    }

    /**
     * Flips edit mode on the history adapter, relabels the button, then redraws the rows so each
     * row's remove icon shows or hides. The adapter must be a HistoryItemAdapter; the Edit click
     * listener checks this before calling.
     */
    private void toggleAdapterEditMode(final ListAdapter adapter) {
        boolean edit = !((HistoryItemAdapter) adapter).isEdit();
        ((HistoryItemAdapter) adapter).setEdit(edit);
        updateEditButtonState(edit);
        ((HistoryItemAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * Shows the button only on the history list when history has entries; b picks the label, true
     * giving Done. For example, currentTab 1 with three items and b false gives a visible Edit
     * label, while currentTab 0 hides the button whatever b is.
     */
    private void updateEditButtonState(boolean b) {
        if (currentTab == 1 && manager.hasHistoryItems()) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setText(b ? Utils.getLocalString("doneButton", "Done") : Utils.getLocalString("editButton", "Edit"));
        } else {
            editButton.setVisibility(View.GONE);
        }
    }

    /**
     * Renders server codes in the same row layout as the history list. These rows show no date and
     * no remove icon, and the tag text comes from the QRCode itself.
     */
    public class QRCodeAdapter extends ArrayAdapter<QRCode> {
        public QRCodeAdapter(Context context, List<QRCode> codes) {
            super(context, R.layout.qr_scan_history_item, codes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NorranexApplication.getConfig();
            Typeface typeface = StylingUtils.getAppTypeFace();
            int foregroundColor = NorranexApplication.getAppTheme().getForegroundColor();

            // The ListView passes recycled rows back in; a new row is inflated only when none is
            // supplied.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }

            // Even and odd positions alternate between the two theme colors, so position 0 gets
            // the list background and position 1 the alternate one.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
            } else {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListAltBackgroundColor());
            }
            QRCode item = getItem(position);
            String content = item.getContent();
            TextView tvType = (TextView) convertView.findViewById(R.id.typeTitle);
            tvType.setTextColor(foregroundColor);
            tvType.setTypeface(typeface);
            boolean coupon = QRCodeUtils.isCoupon(content);
            QRCodeUtils.QRCodeType locType = QRCodeUtils.getType(content);
            // Coupons are labeled COUPON whatever type is detected, but the icon below still
            // follows the detected type.
            tvType.setText(coupon ? "COUPON" : locType.toString());
            ImageView ivDescriptionIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
            assignDescriptionIcon(ivDescriptionIcon, locType);
            TextView tvTag = (TextView) convertView.findViewById(R.id.typeValue);
            tvTag.setTypeface(typeface);
            tvTag.setText(item.getTag());
            tvTag.setTextColor(foregroundColor);
            TextView tvDate = (TextView) convertView.findViewById(R.id.date);
            tvDate.setTypeface(typeface);
            tvDate.setVisibility(View.GONE);
            tvDate.setTextColor(foregroundColor);
            View removeButton = convertView.findViewById(R.id.removeButton);
            if (removeButton != null) {
                removeButton.setVisibility(View.GONE);
            }

            return convertView;
        }
    }


    /**
     * Loads the whole scan history once, when the adapter is built. Later changes to the store
     * need a new adapter, which is why a deletion rebuilds it through showScannedCodes. The edit
     * flag controls whether rows show a remove icon.
     */
    public class HistoryItemAdapter extends ArrayAdapter<HistoryItemWrapper> {
        private boolean edit;
        private HistoryManagerWrapper manager;

        public HistoryItemAdapter(Context context, HistoryManagerWrapper historyManager) {
            super(context, R.layout.qr_scan_history_item);
            this.manager = historyManager;
            List<HistoryItemWrapper> historyItems = historyManager.buildHistoryItems();
            // A null history leaves the adapter empty.
            if (historyItems != null) {
                List<HistoryItemWrapper> list = historyItems;
                addAll(list);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NorranexApplication.getConfig();
            Typeface typeface = StylingUtils.getAppTypeFace();
            int foregroundColor = NorranexApplication.getAppTheme().getForegroundColor();
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.qr_scan_history_item, parent, false);
            }
            if (position % 2 == 0) {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
            } else {
                convertView.setBackgroundColor(NorranexApplication.getAppTheme().getListAltBackgroundColor());
            }

            HistoryItemWrapper item = getItem(position);
            Result rawResult = item.getResult();
            // A row with no scan result only gets its background color set.
            if (rawResult != null) {
                String content = rawResult.getText();
                TextView tvType = (TextView) convertView.findViewById(R.id.typeTitle);
                QRCodeUtils.QRCodeType locType = QRCodeUtils.getType(content);
                boolean coupon = QRCodeUtils.isCoupon(content);
                tvType.setText(coupon ? "COUPON" : locType.toString());
                tvType.setTextColor(foregroundColor);
                tvType.setTypeface(typeface);
                ImageView ivDescriptionIcon = (ImageView) convertView.findViewById(R.id.typeIcon);
                assignDescriptionIcon(ivDescriptionIcon, locType);

                TextView tvTag = (TextView) convertView.findViewById(R.id.typeValue);
                tvTag.setTypeface(typeface);
                tvTag.setTextColor(foregroundColor);

                // Coupon rows show the tag parsed from the stored coupon details. If no details
                // are stored, the tag text is not set.
                if (coupon) {
                    String displayAndDetails = item.getDisplayAndDetails();
                    if (StringUtils.isNotBlank(displayAndDetails)) {
                        QRCodeCoupon couponFromString = QRCodeCoupon.getCouponFromString(displayAndDetails);
                        if (couponFromString != null) {
                            tvTag.setText(couponFromString.getTag());
                        } else {
                            Log.e(TAG, "Coupon parsing error: " + displayAndDetails);
                        }
                    }
                } else {
                    // Phone, URL and YouTube contents are shown as they are. Other types show a
                    // short HTML summary rendered by Html.fromHtml.
                    if (locType == QRCodeUtils.QRCodeType.YOUTUBE ||
                            locType == QRCodeUtils.QRCodeType.PHONE ||
                            locType == QRCodeUtils.QRCodeType.URL) {
                        tvTag.setText(content);
                    } else {
                        String s = QRCodeUtils.toStringShort(content);
                        tvTag.setText(Html.fromHtml(s));
                    }
                }

                TextView tvDate = (TextView) convertView.findViewById(R.id.date);
                tvDate.setTypeface(typeface);
                // The scan timestamp is in milliseconds since the epoch, as the Date constructor
                // expects.
                Date d = new Date(rawResult.getTimestamp());
                String dateStr = DateTimeUtils.formatDateToLocalString(d, "datetime");
                tvDate.setText(dateStr);
                tvDate.setTextColor(foregroundColor);

                ImageView removeButton = (ImageView) convertView.findViewById(R.id.removeButton);
                // The remove icon and its listener are set only in edit mode. The listener
                // captures this row's position for the deletion.
                if (isEdit()) {
                    removeButton.setVisibility(VISIBLE);
                    removeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(getContext())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this record?"))
                                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletes by row position, then rebuilds the history
                                            // adapter in edit mode so the list matches the store
                                            // and the remove icons stay visible. The button state
                                            // is refreshed because removing the last entry hides
                                            // the Edit button.
                                            manager.deleteHistoryItem(position);
                                            showScannedCodes(true);
                                            updateEditButtonState(edit);
                                        }
                                    })
                                    .setNegativeButton(Utils.getLocalString("noButton", "No"), null)
                                    .show();
                        }
                    });
                } else {
                    removeButton.setVisibility(GONE);
                }
            }
            return convertView;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(final boolean edit) {
            this.edit = edit;
        }
    }

    /**
     * Requests camera and vibrate permissions through the dispatcher, which needs the context to
     * be an RxPermissionDispatcherActivity. The scanner starts only when both are granted.
     * Permissions missing from the manifest give a toast. Otherwise a rationale dialog appears
     * only if the platform says one should be shown, and if not, nothing happens.
     */
    private void startScanner() {
        RxPermissionDispatcher rpd = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        Observable<PermissionsReport> preport = rpd.requestReport(Manifest.permission.CAMERA,
                Manifest.permission.VIBRATE);
        preport.subscribe(new Action1<PermissionsReport>() {
            @Override
            public void call(PermissionsReport permissionsReport) {
                if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                    Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                } else if (permissionsReport.isAllPermissionsGranted()) {
                    startIntent();
                } else {
                    boolean shouldShowRequestPermissionRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA);
                    if (shouldShowRequestPermissionRationale) {
                        doShowRationale();
                    }
                }
            }
        });
    }

    /**
     * Builds a QR-only scanner intent that saves history, using the front camera if the config
     * asks for it, and launches it only if some installed activity can handle it. The request code
     * comes from ActivityResultBus with a bundle carrying this control id, the same id that
     * onActivityResult checks.
     */
    private void startIntent() {
        Intent intent = null;
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(getContext()).qrMode().saveHistory();
        QRScannerButton qrScannerButton = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);
        boolean useFrontCamera = qrScannerButton.isUseFrontCamera();
        if (useFrontCamera) {
            intentBuilder.useFrontCamera();
        }
        intent = intentBuilder.build();
        if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
            SBundle bundle = new SBundle(getControlId());
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(bundle);
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Explains why the camera is needed and offers a button that opens settings.
     */
    private void doShowRationale() {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }

    /**
     * Pushes a form holding one scanner-detail control built from the content, the notShowActions
     * flag and the configured front-camera choice.
     */
    private void showQRCoreDetails(String content) {
        SScannerDetailValue detailValue = new SScannerDetailValue();
        detailValue.setControlId("scanner-detail");
        detailValue.setContent(content);
        detailValue.setNotShowActions(notShowActions);
        QRScannerButton qrScannerButton = (QRScannerButton) NorranexApplication.getConfig().getControlById(controlId);
        detailValue.setUseFrontCamera(qrScannerButton.isUseFrontCamera());
        SFormValue sf = new SFormValue(getControlId());
        sf.addControlValue(detailValue);
        NorranexApplication.getFormManager().pushForm(sf);
    }

    /**
     * Switches to the server list: the button states swap, Edit is hidden, and a progress dialog
     * stays up until the request for this app id and device id returns. On error the list keeps
     * its previous adapter.
     */
    private void showAvailableCodes() {
        currentTab = 0;
        availableButton.setEnabled(false);
        scannedButton.setEnabled(true);
        updateEditButtonState(false);
        dialog = ProgressDialog.show(getContext(), "", Utils.getLocalString("loadingLabel"), true);
        Integer appId = NorranexApplication.getConfig().getAppDbId();
        String deviceId = Utils.getDeviceId();
        requestor.getQRCodes(appId, deviceId, new AsyncHandler<List<QRCode>>() {
            @Override
            public void onSuccess(List<QRCode> result) {
                listView.setAdapter(new QRCodeAdapter(getContext(), result));
                dialog.dismiss();
            }

            @Override
            public void onError(Exception error) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Switches to the history list with a freshly built adapter, so the rows reflect the store's
     * current contents. b sets the adapter's edit mode and the Edit/Done label together.
     */
    private void showScannedCodes(boolean b) {
        currentTab = 1;
        scannedButton.setEnabled(false);
        availableButton.setEnabled(true);
        HistoryItemAdapter adapter = new HistoryItemAdapter(activity, manager);
        adapter.setEdit(b);
        listView.setAdapter(adapter);
        updateEditButtonState(b);
    }

    private void showScannedCodes() {
        showScannedCodes(false);
    }

    /**
     * Claims only results whose bundle names this control, returning true for them even when the
     * scan was cancelled. Only RESULT_OK is processed, reading the scanner's SCAN_RESULT and
     * SCAN_RESULT_FORMAT extras.
     */
    @Override
    public boolean onActivityResult(SBundle sbundle) {
        if (controlId.equals(sbundle.getControlId())) {

            switch (sbundle.getResultCode()) {
                case Activity.RESULT_OK: {
                    String result = sbundle.getData().getStringExtra("SCAN_RESULT");
                    String format = sbundle.getData().getStringExtra("SCAN_RESULT_FORMAT");
                    updateEditButtonState(false);
                    processQRCodeResult(result, format);
                    break;
                }

            }
            return true;
        }
        return false;
    }

    /**
     * Reports the scan to the server using the id taken from the scanned value, opens details only
     * for the QR_CODE format, and then shows the history list in edit mode. An IOException from
     * the report is logged and does not stop the remaining steps. format must not be null.
     */
    public void processQRCodeResult(String value, String format) {
        String QRId = QRCodeUtils.getQRCodeIdFromUrl(value);
        try {
            requestor.scanCoupon(QRId, "1", null);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (format.equals("QR_CODE")) {
            showDetails(value);
        }

        showScannedCodes(true);


    }

    /**
     * Coupon contents go through the server coupon lookup; all other contents open the plain
     * detail form directly.
     */
    private void showDetails(String value) {
        if (QRCodeUtils.isCoupon(value)) {
            showCouponDetails(value);
        } else {
            showQRCoreDetails(value);
        }
    }

    /**
     * Reads the coupon response by its prefix. An empty response shows an error alert. An html
     * body is shown in a WebView dialog. An error body is parsed and its message shown. Any other
     * text is treated as coupon data.
     */
    private void showCouponJson(final String content, String value) {
        if (StringUtils.isEmpty(value)) {
            Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
        } else if (value.startsWith("<html>")) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            WebView webView = new WebView(getContext());
            webView.loadData(value, "text/html", "utf-8");
            webView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            alert.setView(webView);
            alert.show();
        } else if (value.startsWith("<error>")) {
            com.solrafen.norranex.utils.Error error = com.solrafen.norranex.utils.Error.GetErrorFromXML(value);
            Utils.showAlertMessage(error.getError(), getContext());
        } else {
            // Stores the coupon data on the first history entry whose text equals the content, so
            // later taps on that row skip the network. It then pushes a detail form that carries
            // both the content and the coupon data. If the history list is null, no form is
            // pushed.
            HistoryManagerWrapper historyManager = new HistoryManagerWrapper(activity);

            List<HistoryItemWrapper> historyItemWrappers = historyManager.buildHistoryItems();
            if (historyItemWrappers != null) {
                for (HistoryItemWrapper historyItemWrapper : historyItemWrappers) {
                    Result result = historyItemWrapper.getResult();
                    if (result != null && content.equals(result.getText())) {
                        historyManager.addHistoryItemDetails(result.getText(), value);
                        break;
                    }
                }
                SScannerDetailValue detailValue = new SScannerDetailValue();
                detailValue.setControlId("scanner-detail");
                detailValue.setContent(content);
                detailValue.setCoupon(value);
                detailValue.setNotShowActions(notShowActions);
                SFormValue sf = new SFormValue(controlId);
                sf.addControlValue(detailValue);
                NorranexApplication.getFormManager().pushForm(sf);
            }
        }
    }

    /**
     * Fetches coupon data by the id taken from the content, passing the response to
     * showCouponJson. A failed request shows its message in an alert.
     */
    private void showCouponDetails(final String content) {
        String QRId = QRCodeUtils.getQRCodeIdFromUrl(content);

        requestor.getCoupon(QRId, "0", new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                showCouponJson(content, result);
            }

            @Override
            public void onError(Exception error) {
                Utils.showAlertMessage(error.getMessage(), getContext());
            }
        });
    }

    /**
     * Maps a content type to its row icon. Any type not listed falls back to the clipboard icon.
     */
    private static int getIconIdByType(QRCodeUtils.QRCodeType qrCodeType) {
        int idIcon = R.drawable.ic_clipboard_text;
        switch (qrCodeType) {
            case PHONE:
                idIcon = R.drawable.ic_phone;
                break;
            case GEO:
                idIcon = R.drawable.ic_map_marker;
                break;
            case EVENT:
                idIcon = R.drawable.ic_calendar;
                break;
            case CONTACT:
                idIcon = R.drawable.ic_account;
                break;
            case YOUTUBE:
                idIcon = R.drawable.ic_youtube_play;
                break;
            case URL:
                idIcon = R.drawable.ic_web;
                break;
            case EMAIL:
                idIcon = R.drawable.ic_email;
                break;
        }
        return idIcon;
    }

    /**
     * Tints the icon with the theme foreground color, the same color the row text uses.
     */
    private void assignDescriptionIcon(ImageView ivDescrIcon, QRCodeUtils.QRCodeType qrType) {
        int imageSrc = getIconIdByType(qrType);
        ivDescrIcon.setImageResource(imageSrc);
        ivDescrIcon.setColorFilter(NorranexApplication.getAppTheme().getForegroundColor(), PorterDuff.Mode.SRC_ATOP);
    }


    /**
     * The view holds no form value. setValue and setSViewListener do nothing.
     */
    @Override
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Offers a single Scan menu item only when the config enables the scan button; otherwise it
     * returns an empty list.
     */
    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        if (showScanButton) {
            CustomMenuItem menuItem = new CustomMenuItem(Utils.getLocalString("scanButton", "Scan"), new Runnable() {
                public void run() {
                    startScanner();
                }
            }
            );
            return Collections.singletonList(menuItem);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    /**
     * The enabled state maps straight to the View's own enabled flag.
     */
    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean viewEnabled) {
        setEnabled(viewEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }
}
