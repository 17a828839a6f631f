/*
 * Shows the details of one scanned QR code inside a configured screen control, and for coupon
 * codes fetches and redeems coupon state through the requestor. setValue is the entry point. It
 * stores the value and notifies the listener. For a coupon it then renders the coupon, parsed from
 * JSON cached on the value or fetched from the server and written into scan history. For any other
 * code it renders the decoded text with action buttons built from its parsed fields. A coupon that
 * needs more scans gets a button that checks camera permission and launches a scanner for a
 * result. onActivityResult takes the rescan, compares its QR code id with the one stored in the
 * request bundle, and renders the coupon again.
 */
package com.solrafen.norranex.ui.view.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.QRCodeCoupon;
import com.solrafen.norranex.scanner.HistoryItemWrapper;
import com.solrafen.norranex.scanner.HistoryManagerWrapper;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SCanBeChanged;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.QRCodeUtils;
import com.solrafen.norranex.utils.QRCodeUtils.QRCodeType;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SScannerDetailValue;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionResult;
import norranex.store2phone.com.permissiondispatcher.PermissionsReport;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Acts as a screen control: it exposes a frame, a value, visibility and enabled state to its host,
 * and receives scanner results through WaitActivityResult.
 */
public class SQRCodeDetailsView extends RelativeLayout implements SCanBeChanged, SView<SScannerDetailValue>, WaitActivityResult {
    public static final String TAG = SQRCodeDetailsView.class.getSimpleName();

    private Activity activity;
    private String controlId;
    private NorranexFrame frame;
    /**
     * Starts as DUMMY, so setValue can call wantReceive before any listener has been set.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    private UserInputListener userInputListener;
    private NewNorranexRequestor requestor;
    /**
     * Stays null until setValue runs. startIntent reads it to choose the camera, and showCoupon
     * reads it to decide whether action buttons appear.
     */
    private SScannerDetailValue value;

    private TextView title;
    private TextView text;
    private LinearLayout buttonsContainer;


    /**
     * Set only for coupon content. It is cleared when the value has no cached coupon JSON and then
     * filled from the server.
     */
    private QRCodeCoupon coupon;

    /**
     * Looks up the control by id and casts it to ScannerDetailControl to take its frame, so the id
     * must name a control of that kind or the cast throws.
     */
    public SQRCodeDetailsView(Context context, String controlId, NewNorranexRequestor requestor) {
        super(context);

        Config config = NorranexApplication.getConfig();
        Typeface appTypeFace = StylingUtils.getAppTypeFace();

        this.requestor = requestor;
        this.controlId = controlId;

        ScannerDetailControl c = (ScannerDetailControl) config.getControlById(controlId);
        frame = c.getFrame();

        // The context must be an Activity. It is used here to inflate the layout and later to
        // start the scanner for a result.
        activity = (Activity) getContext();
        activity.getLayoutInflater().inflate(R.layout.qr_code_details, this, true);

        title = (TextView) findViewById(R.id.qr_code_label_text);
        title.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
        title.setTypeface(appTypeFace);

        text = (TextView) findViewById(R.id.qr_code_text);
        text.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
        // Links plus LinkMovementMethod make URLs, e-mail addresses and phone numbers found in the
        // decoded text tappable.
        text.setLinksClickable(true);
        text.setClickable(true);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setAutoLinkMask(Linkify.ALL);
        text.setTypeface(appTypeFace);

        buttonsContainer = (LinearLayout) findViewById(R.id.qr_code_buttons);
    }

    /**
     * Calls scanCoupon with no handler and uses the string it returns. If the call throws, the
     * error is logged and s stays null, and that null is still passed to updateHistory and to
     * getCouponFromString.
     */
    private QRCodeCoupon getQrCodeCoupon(String contents) {
        String qrCodeId = QRCodeUtils.getQRCodeIdFromUrl(contents);

        String s = null;
        try {
            s = requestor.scanCoupon(qrCodeId, "1", null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // History is updated with the raw response before parsing, so the stored text is kept even
        // when the parse returns nothing.
        updateHistory(contents, s);
        return QRCodeCoupon.getCouponFromString(s);
    }

    // Attaches the coupon JSON to the first history entry with the same scanned text
    private void updateHistory(String contents, String s) {
        // Rebuilds the history list on every call. A null list leaves history untouched, and a
        // scan with no matching entry adds nothing.
        HistoryManagerWrapper historyManager = new HistoryManagerWrapper(activity);
        List<HistoryItemWrapper> items = historyManager.buildHistoryItems();
        if (items != null) {
            for (HistoryItemWrapper item : items) {
                Result result = item.getResult();
                if (result != null && contents.equals(result.getText())) {
                    historyManager.addHistoryItemDetails(result.getText(), s);
                    break;
                }
            }
        }
    }


    /**
     * Adds nothing when getRedeemed is "1". If getScansToUnlock is exactly 0, it adds a redeem
     * button behind a Yes/No confirmation. Any other count adds a scan button instead; for
     * example, 3 remaining scans gives "Scan QR Code Image".
     */
    private void addCouponButtons(LinearLayout buttons, final QRCodeCoupon oldCoupon) {
        if (!"1".equals(oldCoupon.getRedeemed())) {
            if (oldCoupon.getScansToUnlock() == 0) {
                SystemButton c = createButton(Utils.getLocalString("QRCodeRedeemCouponAction", "Redeem Coupon"), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog is not cancelable, so only the Yes or No button closes
                            // it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setMessage(
                                    Utils.getLocalString("RedeemCouponMessage"))
                                    .setCancelable(false)
                                    .setPositiveButton(Utils.getLocalString("yesButton"), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, int id) {
                                            try {
                                                final String oldContent = oldCoupon.getContent();
                                                String qrId = QRCodeUtils.getQRCodeIdFromUrl(oldContent);
                                                // The redeem runs asynchronously, using the id taken
                                                // from the coupon's stored content. On success the
                                                // history entry for that same content is updated and
                                                // the coupon is shown again, which clears and
                                                // rebuilds the buttons.
                                                requestor.scanCoupon(qrId, "1", new AsyncHandler<String>() {
                                                    @Override
                                                    public void onSuccess(String result) {
                                                        updateHistory(oldContent, result);

                                                        QRCodeCoupon c = QRCodeCoupon.getCouponFromString(result);
                                                        // If the response does not parse into a coupon, the
                                                        // current display is left as it is.
                                                        if (c != null) {
                                                            showCoupon(c);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        // On failure the confirmation dialog is dismissed
                                                        // and the screen stays unchanged.
                                                        Log.e(TAG, "On redeem coupon button", e);
                                                        dialog.dismiss();
                                                    }
                                                });
                                            } catch (IOException e) {
                                                // Covers an IOException thrown while issuing the
                                                // request itself; it is only logged.
                                                Log.e(TAG, "On redeem coupon button", e);
                                            }
                                        }
                                    })
                                    .setNegativeButton(Utils.getLocalString("noButton"), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        } catch (Exception exc) {
                            Log.e(TAG, "On redeem coupon", exc);
                        }
                    }
                });
                buttons.addView(c);
            } else {
                SystemButton c = createButton(Utils.getLocalString("QRCodeScanAction", "Scan QR Code Image"), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Passes the coupon on so that its QR code id can be stored with the
                        // scanner request and checked when the result returns.
                        SQRCodeDetailsView.this.startScanner(oldCoupon);
                    }
                });
                buttons.addView(c);
            }
        }
    }

    /**
     * The context must be an RxPermissionDispatcherActivity. CAMERA and VIBRATE are requested
     * together. If both are granted, the scanner starts. If either is missing from the manifest, a
     * toast is shown. When permission is denied, a rationale dialog appears only if the platform
     * says one should be shown for CAMERA; otherwise nothing happens.
     */
    private void startScanner(final QRCodeCoupon oldCoupon) {
        RxPermissionDispatcher permissions = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        permissions
            .requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE)
            .subscribe(
                new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (permissionsReport.isAllPermissionsGranted()) {
                            startIntent(oldCoupon);
                        } else {
                            boolean shouldShowRequestPermissionRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.CAMERA);
                            if (shouldShowRequestPermissionRationale) {
                                doShowRationale("Camera permission is needed to use the scanner");
                            }
                        }
                    }

                }
            );
    }

    /**
     * Builds a QR-mode scanner intent, using the front camera only when a value is set and asks
     * for it. resolveActivity is checked first, so a device with no scanner gets a toast rather
     * than a failed start.
     */
    private void startIntent(QRCodeCoupon oldCoupon) {
        ScannerIntentBuilder sb = new ScannerIntentBuilder(getContext())
                .qrMode();
        if (value != null && value.isUseFrontCamera()) {
            sb.useFrontCamera();
        }
        Intent i = sb.build();

        if (i != null && i.resolveActivity(getContext().getPackageManager()) != null) {
            String content = oldCoupon.getContent();
            String qrId = QRCodeUtils.getQRCodeIdFromUrl(content);

            // Stores the coupon's QR code id in an SBundle tagged with this control's id. The bus
            // turns that bundle into a request code, so onActivityResult receives it back and can
            // compare ids.
            Bundle b = new Bundle();
            b.putString("QR_CODE_ID", qrId);
            SBundle sb2 = new SBundle(getControlId());
            sb2.setBundle(b);
            int requestCode = ActivityResultBus.getInstance().generateRequestCode(sb2);
            activity.startActivityForResult(i, requestCode);
        } else {
            Log.e(TAG, "No scanners found on device");
            Toast.makeText(getContext(), "No scanners found on device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Buttons are added in a fixed order: browser, call, image, share, contacts, event, map. For
     * example, plain content of type URL with no "URL" field uses the content itself as the
     * address and gets the browser, image and share buttons.
     */
    private void addButtons(LinearLayout buttons, QRCodeType type, final String content) {

        boolean isCoupon = QRCodeUtils.isCoupon(content);
        final Map<String, String> data = QRCodeUtils.parseContent(content);
        String url = data.get("URL");
        if (StringUtils.isBlank(url) && type == QRCodeType.URL) {
            url = content;
        }

        // Coupon content never gets a browser button, even when it carries a URL.
        if (!isCoupon && StringUtils.isNotBlank(url)) {
            final String finalUrl = url;
            SystemButton c = createButton("View in Browser", new View.OnClickListener() {
                public void onClick(View view) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(finalUrl));
                    getContext().startActivity(intent);
                }
            });
            buttons.addView(c);
        }

        String phone = data.get("TEL");
        // A "TEL" field is preferred. Only content whose type is PHONE falls back to using the
        // whole content as the number.
        if (StringUtils.isBlank(phone) && type == QRCodeType.PHONE) {
            phone = content;
        }
        if (StringUtils.isNotBlank(phone)) {
            // ACTION_VIEW on a tel: URI opens the dialer with the number filled in; it does not
            // place the call.
            final String finalPhone = "tel:" + phone;
            SystemButton c = createButton("Call", new View.OnClickListener() {
                public void onClick(View view) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(finalPhone));
                    getContext().startActivity(intent);
                }
            });
            buttons.addView(c);
        }

        if (!isCoupon) {
            SystemButton c = createButton("Show QR Code Image", new View.OnClickListener() {
                public void onClick(View view) {
                    // The single-argument URLEncoder.encode uses the platform default charset. The
                    // chart URL asks for a 500x500 image of the raw content, and ImageLoader
                    // fetches it into the dialog's image view.
                    String qrCodeImage = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + URLEncoder.encode(content);
                    final Dialog imageDialog = new Dialog(getContext());
                    imageDialog.setContentView(R.layout.image_dialog_layout);
                    imageDialog.setTitle("QR Code");
                    ImageView image = (ImageView) imageDialog.findViewById(com.solrafen.draw.R.id.image);
                    ImageLoader.getInstance().displayImage(qrCodeImage, image);
                    imageDialog.setCancelable(true);
                    imageDialog.show();
                }
            });
            buttons.addView(c);

            SystemButton s = createButton("Share by Email", new View.OnClickListener() {
                public void onClick(View view) {
                    // Shares the chart URL as plain text through a chooser; no image is attached.
                    String qrCodeUrl = "http://chart.apis.google.com/chart?cht=qr&chs=500x500&chld=L&choe=UTF-8&chl=" + URLEncoder.encode(content);
                    String htmlBody = "Download this QR code: " + qrCodeUrl;
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, htmlBody);
                    getContext().startActivity(Intent.createChooser(sharingIntent, "Share using"));
                }
            });
            buttons.addView(s);
        }

        // Shown for any code with a phone number or of CONTACT type. Fields missing from the
        // parsed map are passed to the contact editor as null extras.
        if (StringUtils.isNotBlank(phone) || type == QRCodeType.CONTACT) {
            SystemButton c = createButton("Add to Contacts", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToContacts(data);
                }
            });
            buttons.addView(c);
        }

        if (type == QRCodeType.EVENT) {
            SystemButton c = createButton("Add Event", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SimpleDateFormat dateFormatter;
                        // "allDays" equal to "true" selects date-only parsing (yyyyMMdd).
                        // Otherwise a timestamp with a literal T and Z is expected. A missing
                        // field or a parse failure is caught below and only logged, so no editor
                        // opens.
                        if (data.get("allDays").equals("true")) {
                            dateFormatter = new SimpleDateFormat("yyyyMMdd");
                        } else {
                            dateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                        }
                        Date dateStart = dateFormatter.parse(data.get("DTSTART"));
                        Date dateEnd = dateFormatter.parse(data.get("DTEND"));


                        // ACTION_EDIT with the event item type opens a calendar editor filled with
                        // start, end, all-day flag, title and location.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra("beginTime", dateStart.getTime());
                        intent.putExtra("allDay", Boolean.parseBoolean(data.get("allDays")));
                        intent.putExtra("endTime", dateEnd.getTime());
                        intent.putExtra("title", data.get("SUMMARY"));
                        intent.putExtra("eventLocation", data.get("LOCATION"));

                        getContext().startActivity(intent);

                    } catch (Exception exc) {
                        Log.e(TAG, "On qr code event action", exc);
                    }
                }
            });
            buttons.addView(c);
        }

        if (type == QRCodeType.GEO) {
            // The whole content is used unchanged as the URI, so it opens a map only when the
            // content is already a URI a map app can handle.
            final String geo = content;
            SystemButton c = createButton("Show on Map", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(geo));
                    getContext().startActivity(intent);
                }
            });
            buttons.addView(c);
        }
    }

    /**
     * Requests WRITE_CONTACTS and handles the result the same way as startScanner: a manifest
     * error toast, the contact intent on grant, or a rationale dialog when the platform calls for
     * one.
     */
    private void addToContacts(final Map<String, String> data) {
        RxPermissionDispatcher permissions = new RxPermissionDispatcher((RxPermissionDispatcherActivity) getContext());
        permissions.requestPermissionResultEach(Manifest.permission.WRITE_CONTACTS)
            .subscribe(new Action1<PermissionResult>() {
                @Override
                public void call(PermissionResult permissionResult) {
                    if (!permissionResult.isContainsInManifest()) {
                        Toast.makeText(getContext(), R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (permissionResult.isGranted()) {
                        startIntent(data);
                    } else {
                        boolean shouldShowRequestPermissionRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) getContext(), Manifest.permission.WRITE_CONTACTS);
                        if (shouldShowRequestPermissionRationale) {
                            doShowRationale("Contacts permission is needed to add contact");
                        }
                    }
                }

            });
    }

    /**
     * Overload for contacts. It maps the parsed keys N, TEL, EMAIL, ORG, NOTE and ADR to the
     * matching insert extras and opens the system contact editor.
     */
    private void startIntent(Map<String, String> data) {
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType(ContactsContract.Contacts.CONTENT_TYPE);
        i.putExtra(ContactsContract.Intents.Insert.NAME, data.get("N"));
        i.putExtra(ContactsContract.Intents.Insert.PHONE, data.get("TEL"));
        i.putExtra(ContactsContract.Intents.Insert.EMAIL, data.get("EMAIL"));
        i.putExtra(ContactsContract.Intents.Insert.COMPANY, data.get("ORG"));
        i.putExtra(ContactsContract.Intents.Insert.NOTES, data.get("NOTE"));
        i.putExtra(ContactsContract.Intents.Insert.POSTAL, data.get("ADR"));
        getContext().startActivity(i);
    }

    /**
     * Shows the explanation dialog with a button that opens app settings and a cancel button,
     * using localized labels with English defaults.
     */
    private void doShowRationale(String message) {
        PermissionDialog.Builder.withContext(getContext())
                .setMessage(message)
                .setOpenSettingsButton(Utils.getLocalString("settingsButton", "Settings"))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build()
                .showExplanation();
    }


    /**
     * Each button fills the container's width, takes the height of its content and has a 5-pixel
     * margin on every side.
     */
    private SystemButton createButton(String label, OnClickListener onClickListener) {
        SystemButton c = new SystemButton(getContext());
        c.setText(label);
        c.setOnClickListener(onClickListener);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(5, 5, 5, 5);

        c.setLayoutParams(lp);
        return c;
    }

    /**
     * Clears the buttons first, so repeated calls after a redeem or a rescan do not pile up
     * buttons. For example, a scan count of 2 and 5 scans needed shows two lines with 2 and 5. A
     * needed count of 0 or less shows the tag, if one is set, and then the decoded content.
     */
    private void showCoupon(QRCodeCoupon oldCoupon) {
        buttonsContainer.removeAllViews();

        title.setText("COUPON");
        StringBuilder buf = new StringBuilder();
        if ("1".equals(oldCoupon.getRedeemed())) {
            buf.append(Utils.getLocalString("CouponRedeemedText", "You have redeemed this coupon!"));
        } else {
            int i = oldCoupon.getScanCount();
            int needed = oldCoupon.getScansToUnlock();
            if (needed > 0) {

                buf.
                        append(Utils.getLocalString("CouponNumberOfScansText", "Number of times you have scanned the coupon"))
                        .append(": ").append(i)
                        .append("<br/><br/>");
                buf.
                        append(Utils.getLocalString("CouponNumberOfScansToUnlockText", "Number of scans needed to unlock"))
                        .append(": ").append(needed)
                        .append("<br/><br/>");
            } else {
                final String tag = oldCoupon.getTag();
                if (StringUtils.isNotBlank(tag)) {
                    buf.append(oldCoupon.getTag());
                    buf.append("<br/>");
                }
                buf.append(QRCodeUtils.toString(oldCoupon.getDecodedContent()));
                buf.append("<br/>");
            }
        }

        // The text is built as HTML with <br/> breaks, so it goes through Html.fromHtml rather
        // than being set as plain text.
        text.setText(Html.fromHtml(buf.toString()));
        // The isNotShowActions flag of the current value hides every coupon action.
        if (!value.isNotShowActions()) {
            addCouponButtons(buttonsContainer, oldCoupon);
        }
    }


    /**
     * Results from the bus are matched by control id, so a result meant for another control is
     * ignored. Only RESULT_OK is handled. The returned flag stays false on every path.
     */
    @Override
    public boolean onActivityResult(SBundle result) {
        boolean processed = false;
        if (controlId.equals(result.getControlId())) {
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    if (userInputListener != null) {
                        userInputListener.onUserInput();
                    }
                    Intent intent = result.getData();
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    Bundle b = result.getBundle();
                    String oldId = b.getString("QR_CODE_ID", "");
                    String newId = QRCodeUtils.getQRCodeIdFromUrl(contents);

                    // The rescanned code must carry the same QR code id that was stored when the
                    // scanner started. A different code shows an error alert. A match fetches the
                    // coupon again, which also updates history, and shows it.
                    if (newId != null && newId.equals(oldId)) {
                        QRCodeCoupon r = getQrCodeCoupon(contents);
                        if (r != null) {
                            showCoupon(r);
                        }
                    } else {
                        Utils.showAlertMessage(Utils.getLocalString("couponScanErrorTitle"), getContext());
                    }

                    break;
            }
        }
        return processed;
    }


    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        // Visibility is read and set through ViewUtils rather than through the View's own
        // visibility calls.
        return ViewUtils.isVisible(this);
    }

    @Override
    public SScannerDetailValue getValue() {
        return value;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public boolean isViewEnabled() {
        // Enabled state maps directly to the View's own enabled flag.
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    /**
     * The listener is notified before anything is rendered. A null value changes nothing on
     * screen.
     */
    @Override
    public void setValue(SScannerDetailValue value) {
        this.value = value;
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
        if (value != null) {
            boolean isCoupon = QRCodeUtils.isCoupon(value.getContent());
            if (isCoupon) {
                // Coupon JSON cached on the value is tried first. If it is blank or does not
                // parse, the coupon is fetched from the server with the value's content.
                final String c = value.getCoupon();
                if (StringUtils.isNotBlank(c)) {
                    coupon = QRCodeCoupon.getCouponFromString(c);
                } else {
                    coupon = null;
                }
                if (coupon == null) {
                    coupon = getQrCodeCoupon(value.getContent());
                }
            }

            final QRCodeType type = QRCodeUtils.getType(value.getContent());
            if (isCoupon) {
                // When neither the cached JSON nor the server gives a coupon, nothing is shown for
                // it.
                if (coupon != null) {
                    showCoupon(coupon);
                }
            } else {
                // For any other content, the title is the type's string form and the decoded
                // content is rendered as HTML, with action buttons unless the value hides them.
                title.setText(type.toString());
                text.setText(Html.fromHtml(QRCodeUtils.toString(value.getContent())));
                if (!value.isNotShowActions()) {
                    addButtons(buttonsContainer, type, value.getContent());
                }
            }
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        // Changing the id also changes which scanner results onActivityResult accepts and which id
        // is stored with new scanner requests.
        this.controlId = controlId;
    }

    @Override
    public void setUserInputListener(UserInputListener listener) {
        userInputListener = listener;
    }
}
