/*
 * A custom Android view that shows one community question and the list of responses fetched for
 * it, with a button for adding a response. The constructor inflates the question layout and stacks
 * a hidden progress overlay on top. setValue stores a copy of the value, shows its text and starts
 * loadResponses, which uses the requestor, so setRequestor has to come first, as createView
 * arranges. loadResponses shows the overlay and fetches the responses; on success it rewrites each
 * response date from a GMT text form into a local display string, fills the list and hides the
 * overlay. The button opens an add-response dialog only for a logged-in user, and that dialog's
 * callback reloads the list.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.ui.adapters.ResponseArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddResponseFragment;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SQuestionView extends RelativeLayout implements SView<SResponseValue> {
    private static final String TAG = SQuestionView.class.getName();

    /**
     * Copy made with this view's control id; the send button and loadResponses read its question
     * id, so setValue must have run before either is used.
     */
    private SResponseValue value;
    private String controlId;
    private Activity activity;
    private NorranexFrame frame;
    private TextView question;

    private ListView listView;
    private NewNorranexRequestor requestor;

    /**
     * Full-size progress layer that is visible only while a load is in flight.
     */
    private View overlay;

    public SQuestionView(Context context, CommunityQuestionControl control) {
        super(context);

        // The context must be an Activity; its inflater and fragment manager are used below.
        activity = (Activity) context;

        controlId = control.getControlId();
        frame = control.getFrame();

        // Attaching to this view makes the layout's children direct children here, so the
        // findViewById calls below can find them.
        activity.getLayoutInflater().inflate(R.layout.question_layout, this, true);

        listView = (ListView) findViewById(R.id.list);
        question = (TextView) findViewById(R.id.question);
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        question.setTypeface(appTypeFace);
        question.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());

        SystemButton btnSend = (SystemButton) findViewById(R.id.button_question);
        btnSend.setText(Utils.getLocalString("discResponseTitle", "Ask"));

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                // Both null and the EMPTY_USER instance, compared by identity, count as not logged
                // in and lead to the alert instead of the dialog.
                if (userInfo != null && userInfo != UserLoginInfo.EMPTY_USER) {
                    AddResponseFragment addResponseFragment = new AddResponseFragment();
                    addResponseFragment.setRequestor(requestor);
                    addResponseFragment.setQuestionId(value.getQuestionId());
                    // After a response is added, the list is fetched again so it shows the new
                    // entry.
                    addResponseFragment.setCallback(new Runnable(){

                        @Override
                        public void run() {
                            loadResponses();
                        }});

                    addResponseFragment.show(activity.getFragmentManager(), "question");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The alert only informs; OK just closes it.
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Not attached here; it is added below with fill-parent params, and being added after the
        // inflated content it is drawn above it.
        overlay = inflater.inflate(R.layout.progress_overlay, this, false);
        // Lets the overlay take focus in touch mode while it is shown.
        overlay.setFocusableInTouchMode(true);
        overlay.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);

        addView(overlay, lp);
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;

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
        return ViewUtils.isVisible(this);
    }

    @Override
    public SResponseValue getValue() {
        return value;
    }

    @Override
    public void setValue(SResponseValue value) {
        // The stored value is a clone tied to controlId, while the displayed text comes from the
        // argument itself.
        this.value = value.clone(controlId);
        question.setText(value.getTextValue());

        loadResponses();
    }

    private void loadResponses() {
        // Each path below hides the overlay again: success, onError, and an exception thrown while
        // starting the request.
        showOverlay();
        try {
            requestor.getResponses(value.getQuestionId(), new BaseAsyncHandler<List<CommunityResponse>>(){

                @Override
                public void onSuccess(List<CommunityResponse> result) {
                    // Expects two-digit month and day, a four-digit year and a 12-hour time with
                    // an AM/PM marker; Locale.US fixes the month and marker text, and the GMT zone
                    // makes the parsed instant independent of the device's zone before it is
                    // converted to a local string.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                    for (CommunityResponse communityResponse : result) {
                        try {
                            Date questionDateTime = formatter.parse(communityResponse.getDate());
                            communityResponse.setDate(DateTimeUtils.formatDateToLocalString(questionDateTime, DataType.DATETIME));
                        } catch (ParseException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    // Runs only after every date has been processed, so the adapter sees the
                    // display strings.
                    renderList(result);
                    goneOverlay();
                }

                @Override
                public void onError(Exception e) {
                    goneOverlay();
                }});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            goneOverlay();
        }
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        // we are leaf
    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        this.setEnabled(enabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    protected void renderList(List<CommunityResponse> value) {
        // Shown on every load, including the reload after a response is added.
        Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();

        // A new adapter replaces the previous one, so each load fully replaces the list contents.
        ResponseArrayAdapter adapter = new ResponseArrayAdapter(getContext(), value);
        listView.setAdapter(adapter);
    }

    public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }

    /**
     * Visibility is a plain toggle with no count, so when two loads overlap, the first one to
     * finish hides the overlay.
     */
    private void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    private void goneOverlay(){
        overlay.setVisibility(View.GONE);
    }

    /**
     * Sets the requestor right after construction, before the caller can call setValue and trigger
     * the first load.
     */
    public static SView createView(Context context, CommunityQuestionControl question, NewNorranexRequestor requestor) {
        SQuestionView view = new SQuestionView(context, question);
        view.setRequestor(requestor);

        return view;
    }
}
