/*
 * Shows a favorites toggle: a custom image button with a centered, indeterminate progress spinner
 * stacked above it. In REFERENCE favorites mode with an item set, refresh() looks up the item in
 * the current user's favorites on an IO thread while the spinner shows. Back on the main thread it
 * switches the button between POSITIVE and NEGATIVE images and titles, and remembers the primary
 * key of the matching favorites record. While attached, the view listens for invalidations of the
 * control's data source and runs refresh() again when a change concerns its item or that record.
 * Clicks go to an external SButtonListener.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.interfaces.HasLinkedLabel;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SAddToFavoritesButtonView extends FrameLayout implements View.OnClickListener, DataSourceInvalidateListener,
        HasLinkedLabel, Refreshable, SClickable, SView<SImageValue>, StatesSupporting {

    public final static String TAG = SAddToFavoritesButtonView.class.getSimpleName();
    private SCustomButtonView<SImageValue, AddToFavoritesButton> sCustomButtonView;
    private DatasourceItem datasourceItem;
    private Control linkedControl;
    /**
     * Empty means no matching favorites record is known, and needToRefresh then skips the
     * affected-keys check.
     */
    private String favoritesItemPrimaryKey = "";
    private ProgressBar progressBar;
    /**
     * Set to false here and otherwise only handed out through getInProgress; this class never
     * reads or changes it.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);
    private SButtonListener sButtonClickListener;
    private ButtonState buttonState;

    /**
     * Holds the refresh queries and anything passed to addSubscription; clearing it on detach
     * unsubscribes them, so later results are not delivered to this view.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    public SAddToFavoritesButtonView(Context context, AddToFavoritesButton control) {
        super(context);
        init(control);
    }

    public void setDatasourceItem(DatasourceItem item) {
        datasourceItem = item;
    }

    /**
     * The item must be set before refresh() runs, because refresh() does nothing while
     * datasourceItem is null.
     */
    public static SAddToFavoritesButtonView createView(Context context, AddToFavoritesButton control, DatasourceItem item) {
        SAddToFavoritesButtonView view = new SAddToFavoritesButtonView(context, control);
        view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        view.setDatasourceItem(item);
        return view;
    }

    /**
     * The button is added before the progress bar, so the FrameLayout draws the spinner on top.
     * The state starts as POSITIVE without touching the displayed value. The linked control is
     * looked up only when its id is not blank, so otherwise it stays null and setButtonState uses
     * this control's own title.
     */
    private void init(AddToFavoritesButton control) {
        sCustomButtonView = new SCustomButtonView<>(getContext(), control);
        sCustomButtonView.setOnClickListener(this);
        buttonState = ButtonState.POSITIVE;
        LayoutParams customButtonViewLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sCustomButtonView.setLayoutParams(customButtonViewLp);
        addView(sCustomButtonView);

        progressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams progressBarLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarLp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressBarLp);
        progressBar.setVisibility(GONE);
        progressBar.setIndeterminate(true);
        addView(progressBar);

        if (StringUtils.isNotBlank(control.getLinkedControlId())) {
            linkedControl = NorranexApplication.getConfig().getControlById(control.getLinkedControlId());
        }
    }

    @Override
    public NorranexFrame getFrame() {
        return sCustomButtonView.getFrame();
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        sCustomButtonView.setFrame(frame);
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SImageValue getValue() {
        return sCustomButtonView.getValue();
    }

    @Override
    public void setValue(SImageValue value) {
        sCustomButtonView.setValue(value);
    }

    @Override
    public String getControlId() {
        return sCustomButtonView.getControl().getControlId();
    }

    @Override
    public void setControlId(String controlId) {
        //method is not used
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        //method is not used
    }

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

    /**
     * INVISIBLE rather than GONE keeps the button's space reserved, so the frame does not resize
     * while loading; the linked label is cast to View to hide it too.
     */
    public void showProgressBar() {
        sCustomButtonView.setVisibility(View.INVISIBLE);
        if (sCustomButtonView.getLinkedLabel() != null) {
            ((View) sCustomButtonView.getLinkedLabel()).setVisibility(View.INVISIBLE);
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showProgressBar; it is called from both the completion and the error path of
     * refresh.
     */
    public void dismissProgressBar() {
        sCustomButtonView.setVisibility(View.VISIBLE);
        if (sCustomButtonView.getLinkedLabel() != null) {
            ((View) sCustomButtonView.getLinkedLabel()).setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the mode is REFERENCE and an item is set, so the current state and
     * remembered key stay as they are. Each call adds a new subscription to the composite.
     */
    @Override
    public void refresh() {
        final AddToFavoritesButton control = sCustomButtonView.getControl();
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE && datasourceItem != null) {
            showProgressBar();
            // Wraps the callback-based favorites request in an Observable, so it runs on
            // Schedulers.io() and its result is handled on the main thread.
            compositeSubscription.add(Observable.create(new Observable.OnSubscribe<DataSourceSelectResult>() {
                @Override
                public void call(final Subscriber<? super DataSourceSelectResult> subscriber) {
                    try {
                        FavoritesUtils.requestFromFavorites(datasourceItem,
                                NorranexApplication.getInstance().getUserInfo().getID(),
                                control.getDataSourceId(), new AsyncHandler<DataSourceSelectResult>() {

                                    @Override
                                    public void onSuccess(DataSourceSelectResult result) {
                                        subscriber.onNext(result);
                                        subscriber.onCompleted();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        subscriber.onError(e);
                                        subscriber.onCompleted();
                                    }
                                });
                    } catch (Exception e) {
                        subscriber.onError(e);
                        subscriber.onCompleted();
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<DataSourceSelectResult>() {
                        // Hides the spinner after a result; onError below also hides it, so a
                        // failure does not leave it spinning.
                        @Override
                        public void onCompleted() {
                            dismissProgressBar();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, e.getMessage(), e);
                            dismissProgressBar();
                        }

                        @Override
                        public void onNext(DataSourceSelectResult result) {
                            // A successful result with total 1 sets NEGATIVE and stores the first
                            // item's key. A total of 0 or a failed result sets POSITIVE and clears
                            // the key. The key is stored even when setButtonState returns early
                            // because the value is null.
                            if (result.isSuccess() && result.getTotal() > 0) {
                                setButtonState(ButtonState.NEGATIVE);
                                favoritesItemPrimaryKey = ((DatasourceItem) result.getItems().get(0)).getPrimaryKey();
                            } else {
                                setButtonState(ButtonState.POSITIVE);
                                favoritesItemPrimaryKey = "";
                            }
                        }
                    }));
        }
    }

    @Override
    public void setLinkedLabel(SView linkedLabel) {
        sCustomButtonView.setLinkedLabel(linkedLabel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to this control's data source id and is undone with the same id in
        // onDetachedFromWindow.
        int dataSourceId = sCustomButtonView.getControl().getDataSourceId();
        DataSourceManager.getInstance().registerInvalidateListener(this, dataSourceId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels pending refreshes before unregistering, so no query result or invalidation
        // reaches a detached view.
        compositeSubscription.clear();
        int dataSourceId = sCustomButtonView.getControl().getDataSourceId();
        DataSourceManager.getInstance().unregisterInvalidateListener(this, dataSourceId);
    }

    /**
     * Returns without changing buttonState when the value is null. NEGATIVE uses the remove image
     * and remove title. POSITIVE uses the normal image and the linked control's title, or this
     * control's title when there is no linked control. The value is changed in place and set
     * again, and the same title is copied into the linked label's value.
     */
    @SuppressWarnings("unchecked")
    public void setButtonState(ButtonState buttonState) {
        SImageValue value = getValue();
        if (value == null) {
            Log.d(TAG, "Value of AddToFavoritesButton is null");
            return;
        }

        this.buttonState = buttonState;
        AddToFavoritesButton control = sCustomButtonView.getControl();
        String imageUrl;
        String removeTitle;
        if (buttonState == ButtonState.NEGATIVE) {
            imageUrl = control.getRemoveImageUrl();
            removeTitle = control.getRemoveTitle();
        } else {
            imageUrl = control.getImageUrl();
            if (linkedControl != null) {
                removeTitle = linkedControl.getTitle();
            } else {
                removeTitle = control.getTitle();
            }
        }
        value.setPath(imageUrl);
        value.setTextValue(removeTitle);
        setValue(value);
        SView linkedLabel = sCustomButtonView.getLinkedLabel();
        if (linkedLabel != null) {
            SValue labelVal = linkedLabel.getValue();
            labelVal.setTextValue(removeTitle);
            linkedLabel.setValue(labelVal);
        }
    }

    public ButtonState getButtonState() {
        return buttonState;
    }

    /**
     * Only invalidations of this control's data source in REFERENCE mode are considered. refresh()
     * touches views, so it runs directly on the UI thread and is posted to the view's message
     * queue from any other thread.
     */
    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        AddToFavoritesButton control = sCustomButtonView.getControl();
        if (dataSourceId == control.getDataSourceId() &&
                control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            if (needToRefresh(reason, affectedRecordsPrimaryKeys, values)) {
                if (ViewUtils.isInUIThread()) {
                    refresh();
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            }
        }
    }

    /**
     * True in two cases. The first is a RECORD_ADDED whose values map "referencePrimaryKey" to
     * this item's key: with an item key of "42", adding a record whose referencePrimaryKey is "42"
     * triggers a refresh. The second is when the remembered favorites key appears in the affected
     * keys. affectedRecordsPrimaryKeys is dereferenced whenever that key is non-empty and the
     * first case is false.
     */
    private boolean needToRefresh(Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        String primaryKey = null;
        if (datasourceItem != null) {
            primaryKey = datasourceItem.getPrimaryKey();
        }
        return (reason == Reason.RECORD_ADDED && values != null
                && values.containsKey("referencePrimaryKey")
                && primaryKey != null
                && primaryKey.equals(values.get("referencePrimaryKey")))
                || (StringUtils.isNotEmpty(favoritesItemPrimaryKey) && affectedRecordsPrimaryKeys.contains(favoritesItemPrimaryKey));
    }


    @Override
    public void setSButtonClickListener(SButtonListener sButtonClickListener) {
        this.sButtonClickListener = sButtonClickListener;
    }

    /**
     * Passes this wrapper, not the inner button, to the listener.
     */
    @Override
    public void onClick(View v) {
        if (sButtonClickListener != null) {
            sButtonClickListener.onSButtonClick(this);
        }
    }


    public AtomicBoolean getInProgress() {
        return inProgress;
    }

    /**
     * Subscriptions added here are unsubscribed together with refresh queries when the view is
     * detached.
     */
    public void addSubscription(Subscription s) {
        compositeSubscription.add(s);
    }

}
