/*
 * Shows a barcode or QR code input, with the icon chosen by the CodeInput's QR flag, and keeps the
 * scanned SCodeValue. A click hides the keyboard. If the value has an image path, it opens a
 * dialog with the image, the text and scan, clear and OK buttons; otherwise it starts the scanner,
 * which here only means calling the SButtonListener. When onActivityResult brings a result for
 * this control's id, EncodeCodeHelper turns the data into a value through an AsyncHandler, which
 * either reopens the result dialog or offers a retry. setValue updates the listener, the image and
 * the base class together.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.asynctask.EncodeCodeHelper;
import com.solrafen.norranex.common.DrawableUtils;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.view.styled.ImageIconInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCodeValue;

import org.apache.commons.lang3.StringUtils;

public class SCodeInputView extends ImageIconInputView<SCodeValue> implements SCanBeChanged, SCanBeCleared, SView<SCodeValue>, WaitActivityResult {

    public static final String TAG = SCodeInputView.class.getSimpleName();

    /**
     * Set only through setValue, which stores value.clone(getControlId()) rather than the argument
     * itself. It stays null until the first setValue.
     */
    private SCodeValue value;

    public SCodeInputView(Context context) {
        super(context);
    }

    @Override
    public SCodeValue getValue() {
        // Returns null before any setValue; otherwise it returns a clone built with this view's
        // control id.
        return value != null ? value.clone(getControlId()) : null;
    }

    @Override
    public void setValue(SCodeValue value) {
        // A null argument throws here, before the listener or the image are touched. This is why
        // clear passes SCodeValue.createEmpty() instead of null.
        this.value = value.clone(getControlId());
        // The field is already assigned, so a getValue call made from inside the listener returns
        // the new value.
        if (getSViewListener().wantReceive()) {
            getSViewListener().onValueChanged(this);
        }

        // Shows the image only for a non-empty value with a non-blank path. Anything else,
        // including the empty value from clear, hides it.
        if (this.value != null && !this.value.isEmpty() && !StringUtils.isBlank(this.value.getPath())) {
            showImage(this.value.getPath());
        } else {
            hideImage();
        }
        super.setValue(this.value);
    }

    /**
     * Copies the id, frame and required flag from the CodeInput. It picks the QR scan icon when
     * isQRCode is true and the barcode icon otherwise.
     */
    public static SCodeInputView createView(Context context, CodeInput codeInput) {
        SCodeInputView sCodeInputView = new SCodeInputView(context);
        sCodeInputView.setControlId(codeInput.getControlId());
        sCodeInputView.setFrame(codeInput.getFrame());
        sCodeInputView.setRequired(codeInput.isRequired());

        if (codeInput.isQRCode()) {
            sCodeInputView.setIconResourceId(R.drawable.ic_qrcode_scan_black_72dp);
        } else {
            sCodeInputView.setIconResourceId(R.drawable.ic_barcode_scan_black_72dp);
        }
        return sCodeInputView;
    }

    @Override
    protected void onClickInternal(View v) {
        Utils.hideKeyboard(getContext(), v);
        // Casts the context to Activity, so this view needs an Activity context. Passing the
        // current value means an existing scan is shown in a dialog instead of the scanner
        // starting straight away.
        showScanDialog(getValue(), (Activity) getContext());
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        boolean result = false;
        // Results for other control ids are ignored and return false. A matching id returns true
        // even when the result code is not RESULT_OK, so the result counts as handled without any
        // change.
        if (getControlId().equals(bundle.getControlId())) {
            Log.d(TAG, bundle.toString());
            if (bundle.getResultCode() == Activity.RESULT_OK) {
                // A null decoded value leads to the retry dialog. A non-null one is shown in the
                // result dialog and becomes this view's value only if the user presses OK there.
                AsyncHandler<SCodeValue> asyncHandler = new AsyncHandler<SCodeValue>() {
                    @Override
                    public void onSuccess(SCodeValue result) {
                        if (result != null) {
                            showScanDialog(result, (Activity) getContext());
                        } else {
                            showRetryDialog();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Errors are only logged; the value and the dialogs are left as they were.
                        Log.e(TAG, ex.getMessage(), ex);
                    }
                };
                EncodeCodeHelper.encodeFrom(getContext(), getValue(), bundle.getData(), getFrame(), asyncHandler);
                // Runs as soon as encodeFrom returns, which may be before the handler has been
                // called.
                notifyUserInputListener();
            }
            result = true;
        }
        return result;
    }

    /**
     * Offers Retry, which starts the scanner again, and Cancel. The dialog is not cancelable, so
     * back or an outside touch does not close it; the button labels come from getLocalString with
     * English fallbacks.
     */
    private void showRetryDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage("Code scanned incorrectly. Please, try again")
                .setCancelable(false)
                .setPositiveButton(Utils
                                .getLocalString("retryButton", "Retry"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startScanner();
                            }
                        })
                .setNegativeButton(Utils
                                .getLocalString("cancelButton", "Cancel"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showScanDialog(final SCodeValue barcode, final Activity activity) {
        // A null, empty or pathless value skips the dialog and starts the scanner.
        if (barcode == null || barcode.isEmpty() || StringUtils.isBlank(barcode.getPath())) {
            startScanner();
        } else {
            // The dialog shows the image loaded from the path and the text value. Scan hides the
            // keyboard and restarts the scanner, Clear resets the view, and OK stores the shown
            // value through setValue; each button then cancels the dialog.
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.scan_code);
            dialog.setTitle("Scan Result");
            ImageView imageView = (ImageView) dialog.findViewById(com.google.zxing.client.android.R.id.image_view);
            DisplayImageOptions defaultOptions = DrawableUtils.getDisplayOptions(false);
            ImageLoader.getInstance().displayImage(barcode.getPath(), imageView, defaultOptions);
            TextView textView = (TextView) dialog.findViewById(R.id.contents_text_view);
            textView.setText(barcode.getTextValue());

            dialog.setCancelable(true);

            View scanBtn = dialog.findViewById(R.id.scan);
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    startScanner();
                    dialog.cancel();
                }
            });

            View clearBtn = dialog.findViewById(R.id.clear);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clear();
                    dialog.cancel();
                }
            });

            View okBtn = dialog.findViewById(R.id.ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setValue(barcode);
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void clear() {
        setValue(SCodeValue.createEmpty());
    }

    /**
     * Starting the scanner means only notifying the inherited sButtonClickListener. With no
     * listener set, nothing happens.
     */
    private void startScanner() {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only a real change is passed to the parent and to the stored value's own enabled flag; a
        // null value is skipped.
        if (this.isEnabled() != enabled) {
            super.setEnabled(enabled);
            if (value != null) {
                value.setEnabled(enabled);
            }
        }
    }
}
