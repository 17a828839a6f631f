/*
 * Shows a scrolling list of community questions fetched page by page through a requestor, with a
 * progress overlay over the list while a request runs and a button that opens a dialog for asking
 * a new question. createView builds the view, sets the requestor and starts the first load.
 * loadQuestions resets the adapter and page, and loadMore is the one path every request takes; it
 * shares the page counter and loading flag with the scroll listener. Dates in each page are parsed
 * as GMT and reformatted for local display before the adapter gets them. Tapping a row pushes a
 * form value holding that question's id and text.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.transferobjects.CommunityQuestion;
import com.solrafen.norranex.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.adapters.QuestionArrayAdapter;
import com.solrafen.norranex.ui.fragments.AddQuestionFragment;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SQuestionsValue;
import com.solrafen.norranex.values.SResponseValue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class SCommunityView extends RelativeLayout implements AdapterView.OnItemClickListener, SView<SQuestionsValue> {
	private static final String TAG = SCommunityView.class.getName();

	private QuestionArrayAdapter adapter;
	private NewNorranexRequestor requestor;

    private ListView listView;

	private String controlId;
	private NorranexFrame frame;
	/**
	 * Zero-based index of the last requested page; the scroll listener raises it before a request
	 * and lowers it again on error.
	 */
	private int page = 0;
	private int pageSize = 10;
	/**
	 * Stays 0 until the first load succeeds, so the scroll check adapter.getCount() <
	 * totalQuestions cannot start paging before then.
	 */
	private int totalQuestions = 0;
	/**
	 * Set by loadMore and cleared in both of its callbacks, so only one page request is in flight
	 * at a time.
	 */
	private boolean loading = false;

	private View overlay;
	private Activity activity;
	/**
	 * Replaced by createView with the stored preference before the first load, so this default
	 * matters only when the constructor is used alone.
	 */
	private boolean isFirstTimeOpened = true;

	private SQuestionsValue value;

	public SCommunityView(Context context, CommunityControl control) {
		super(context);
		// The cast needs an Activity context, whose inflater and fragment manager are used below.
		activity = (Activity) context;
		controlId = control.getControlId();
		frame = control.getFrame();

		activity.getLayoutInflater().inflate(R.layout.community_layout, this, true);

        listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True once the last row is visible; for example, 10 rows with first visible 3 and
				// 7 visible gives 3 + 7 >= 10.
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					// The adapter is null until loadQuestions runs, and no more is requested once
					// every question reported by the server is listed.
					if ((adapter != null) && (adapter.getCount() < totalQuestions)) {
						if (!loading) {
							page++;
							loadMore(new AsyncHandler<CommunityQuestionsResult>() {
								@Override
								public void onSuccess(CommunityQuestionsResult success) {
									adapter.addQuestions(success.getQuestions());
								}

								@Override
								public void onError(Exception error) {
									// Undoes the increment so the next scroll to the end asks for
									// the same page again.
									page--;
								}
							});
						}
					}
				}
			}
		});

		SystemButton btnSend = (SystemButton)findViewById(R.id.button_question);
        btnSend.setVisibility(control.getDisableAddDiscussions() ? View.GONE : View.VISIBLE);
		btnSend.setText(Utils.getLocalString("askButton", "Ask"));
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A missing user or the EMPTY_USER instance, compared by identity, gets a message
				// instead of the add-question dialog.
				if ((NorranexApplication.getInstance().getUserInfo() == null) || (NorranexApplication.getInstance().getUserInfo() == UserLoginInfo.EMPTY_USER)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setMessage(Utils.getLocalString("loginFieldsHeader"))
							   .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
								   public void onClick(DialogInterface dialog, int id) {
									   dialog.cancel();
								   }
							   });
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					AddQuestionFragment addQuestionFragment = new AddQuestionFragment();
					addQuestionFragment.setRequestor(requestor);
					// After a question is added, the whole list is reloaded from page 0 into a
					// fresh adapter.
					addQuestionFragment.setCallback(new Runnable() {
						@Override
						public void run() {
							loadQuestions();
						}
					});
					addQuestionFragment.show(activity.getFragmentManager(), "question");
				}
			}
		});

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlay = inflater.inflate(R.layout.progress_overlay, this, false);
		overlay.setFocusableInTouchMode(true);
		overlay.setVisibility(View.GONE);

		// Added after the inflated content so it is drawn above the list, and sized to cover the
		// whole view while shown.
		addView(overlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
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
	public SQuestionsValue getValue() {
		return value;
	}

	@Override
	public void setValue(SQuestionsValue value) {}

	@Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	@Override
	public void setSViewListener(SViewListener viewListener) {}

	@Override
	public boolean isViewEnabled() {
		return isEnabled();
	}

	@Override
	public void setViewEnabled(boolean isEnabled) {
		setEnabled(isEnabled);
	}

	@Override
	public void setVisible(boolean isVisible) {
		ViewUtils.setVisible(this, isVisible);
	}

    protected void renderList(List<CommunityQuestion> questions) {
        Toast.makeText(getContext(), questions.size() + " items loaded.", Toast.LENGTH_LONG).show();
		// The flag is not changed here, so every render while it is true shows the dialog again,
		// including the reload after a question is posted.
		if (questions.isEmpty() || this.isFirstTimeOpened) {
			// Text set on the control wins; an empty title or message falls back to the localized
			// default.
			CommunityControl control = (CommunityControl) NorranexApplication.getConfig().getControlById(controlId);
			String welcomeMessage = control.getExplainCommunityMessage();
			if (StringUtils.isEmpty(welcomeMessage)) {
				welcomeMessage = Utils.getLocalString("initialDiscussionExplanationMessage");
			}
			String welcomeTitle = control.getExplainCommunityTitle();
			if (StringUtils.isEmpty(welcomeTitle)) {
				welcomeTitle = Utils.getLocalString("initialDiscussionExplanationTitle");
			}
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
			dialogBuilder.setMessage(welcomeMessage)
						 .setTitle(welcomeTitle)
						 .setPositiveButton(Utils.getLocalString("okButton", "OK"), null);
			dialogBuilder.show();
		}
		// Replaces the adapter's contents, whereas later pages from scrolling are appended with
		// addQuestions.
		adapter.setQuestions(questions);
    }

	public NewNorranexRequestor getRequestor() {
		return requestor;
	}

	public void setRequestor(NewNorranexRequestor requestor) {
		this.requestor = requestor;
	}

	public static SView createView(Context context, CommunityControl control, NewNorranexRequestor requestor) {
		SCommunityView retval = new SCommunityView(context, control);
		// Set before loadQuestions so renderList sees the stored flag when the first page arrives.
		retval.isFirstTimeOpened = SCommunityView.isFirstTimeOpenTab();
		retval.setRequestor(requestor);
        retval.loadQuestions();
		return retval;
	}

	private static boolean isFirstTimeOpenTab() {
		return PreferenceManager.getAppPrefs().isCommunityTabFirstOpened();
	}

	private void fixDateTime(List<CommunityQuestion> questions) {
		// Expects a month/day/year date with a 12-hour time and an AM/PM marker, read as GMT, then
		// rewritten as a local date-time string.
		SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		for (CommunityQuestion question : questions) {
			try {
				Date date = formatter.parse(question.getDate());
				question.setDate(DateTimeUtils.formatDateToLocalString(date, DataType.DATETIME));
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private void loadMore(final AsyncHandler<CommunityQuestionsResult> afterLoad) {
		showOverlay();
		try {
			loading = true;
			// The requestor must be set before this runs; the current page value selects which
			// page is fetched.
			requestor.getQuestions(page, new BaseAsyncHandler<CommunityQuestionsResult>() {
				@Override
				public void onSuccess(CommunityQuestionsResult success) {
					// Dates are converted before the caller's handler runs; loading is cleared
					// only after that handler has updated the adapter.
					fixDateTime(success.getQuestions());
					afterLoad.onSuccess(success);
					loading = false;
					goneOverlay();
				}

				@Override
				public void onError(Exception error) {
					loading = false;
					goneOverlay();
					afterLoad.onError(error);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			goneOverlay();
			loading = false;
			afterLoad.onError(e);
		}
	}

    private void loadQuestions() {
        adapter = new QuestionArrayAdapter(getContext());
        listView.setAdapter(adapter);
		// Resetting to page 0 pairs with the new empty adapter above, so paging restarts from the
		// first page.
		page = 0;
		loadMore(new AsyncHandler<CommunityQuestionsResult>() {
			@Override
			public void onSuccess(CommunityQuestionsResult success) {
				renderList(success.getQuestions());
				// The total reported by the server is the bound the scroll listener checks before
				// requesting another page.
				totalQuestions = success.getTotal();
			}

			@Override
			public void onError(Exception error) {}
		});
    }

	private void showOverlay() {
		overlay.setVisibility(View.VISIBLE);
	}

	private void goneOverlay() {
		overlay.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item comes from whichever adapter the list currently holds, at the tapped position.
		CommunityQuestion communityQuestion = (CommunityQuestion) listView.getAdapter().getItem(position);

		SResponseValue responseValue = new SResponseValue();
		// A fixed control id marks this response as a chosen question item.
		responseValue.setControlId("question-item");
		responseValue.setQuestionId(communityQuestion.getId());
		responseValue.setTextValue(communityQuestion.getText());

		// The form is keyed by this view's control id and handed to the form manager, which takes
		// over from here.
		SFormValue formValue = new SFormValue(getControlId());
		formValue.addControlValue(responseValue);

		NorranexApplication.getFormManager().pushForm(formValue);
	}
}
