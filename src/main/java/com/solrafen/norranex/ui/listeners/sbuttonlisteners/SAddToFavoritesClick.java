/*
 * Toggles the current data-source item in or out of favorites, depending on the button view's
 * state: POSITIVE adds and NEGATIVE removes. To add, it builds a row name by replacing item,
 * device and user tags in the control's default name, and optionally lets the user edit that name
 * in a dialog. It then builds a field map and passes it to DataSourceManager.add on the io
 * scheduler, with the result delivered on the main thread to ResultSubscriber. Removal happens
 * only in REFERENCE mode. Every request shows the view's progress bar first and is registered with
 * the view through addSubscription.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceAddResult;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SAddToFavoritesButtonView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.StatesSupporting;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SAddToFavoritesClick implements Executor {

    private static final String TAG = SAddToFavoritesClick.class.getSimpleName();
    private Context context;
    /**
     * Both add and remove cast this to AddToFavoritesButton, so it must be that type.
     */
    private Control button;
    private SFormValue formValue;
    private SAddToFavoritesButtonView currentView;
    /**
     * Read only when a REFERENCE entry uses the PARENT detail view; it must then be a FormView or
     * an SView, or the cast in getValues fails.
     */
    private View parentView;


    public SAddToFavoritesClick(Context context,
                                SAddToFavoritesButtonView currentView,
                                View parentView,
                                Control button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;
        this.currentView = currentView;
    }

    /**
     * Any state other than POSITIVE or NEGATIVE falls through and does nothing.
     */
    public void execute() {
        switch (currentView.getButtonState()){
            case POSITIVE:
                addToFavorites();
                break;
            case NEGATIVE:
                removeFromFavorites();
                break;
        }
    }

    /**
     * Does nothing if the form has no item or the mode is not REFERENCE. Otherwise it removes by
     * parent item, current user id and the control's data source id.
     */
    private void removeFromFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;
            if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                int userId = NorranexApplication.getInstance().getUserInfo().getID();
                // Shown before subscribing; onCompleted and onError both dismiss it, so the bar
                // clears whether the request succeeds or fails.
                currentView.showProgressBar();
                currentView.addSubscription(FavoritesUtils.removeFromFavoritesByParent(item,userId,control.getDataSourceId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Boolean>() {

                        @Override
                        public void onCompleted() {
                            currentView.dismissProgressBar();
                        }

                        @Override
                        public void onError(Throwable e) {
                            currentView.dismissProgressBar();
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            // Flipping back to POSITIVE makes the next click add again; a false
                            // result leaves the button NEGATIVE.
                            if (aBoolean) {
                                currentView.setButtonState(StatesSupporting.ButtonState.POSITIVE);
                            }
                        }
                    }));
            }
        }
    }

    /**
     * Does nothing without an item; otherwise it resolves the name and either saves at once or
     * waits for the dialog.
     */
    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;

            // Tags are replaced in order: item values first, then device tags, then user tags,
            // each pass working on the previous result.
            String rowName = ControlValueFormulasManager.replaceDataSourceItemTagsInString(control.getNameDefaultValue(), formValue.getDatasourceItem());
            rowName = Utils.replaceDeviceTags(rowName);
            rowName = UserLoginInfo.replaceUserTags(rowName, NorranexApplication.getInstance().getUserInfo());

            // With name entry allowed, the save runs only from the OK callback, after the dialog
            // closes. The field is prefilled with the resolved name; an empty entry on OK, or
            // Cancel, saves nothing.
            if (control.isAllowEnterName()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle("Enter name");

                final EditText input = new EditText(context);
                alert.setView(input);
                input.setText(rowName);

                alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newRowName = input.getText().toString();
                        if (!StringUtils.isEmpty(newRowName)) {
                            addToFavorites(item, control, input.getText().toString());
                        }
                    }
                });

                alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}});

                alert.show();
            } else {
                addToFavorites(item, control,rowName);
            }
        }
    }

    /**
     * Static and holding the view only weakly, so a pending request does not keep the button view
     * alive. If the view has been collected, the result is logged on error but otherwise dropped.
     */
    private static class ResultSubscriber extends Subscriber<Boolean> {

        private final WeakReference<SAddToFavoritesButtonView> viewRef;
        private final boolean isReference;


        ResultSubscriber(SAddToFavoritesButtonView view, boolean isReference) {
            this.viewRef = new WeakReference<SAddToFavoritesButtonView>(view);
            this.isReference = isReference;
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // Errors raised by getValues or by the add call both end here.
            Log.e(TAG, e.getMessage(), e);
            SAddToFavoritesButtonView view = viewRef.get();
            if (view != null) {
                view.dismissProgressBar();
                Toast.makeText(view.getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onNext(Boolean result) {
            SAddToFavoritesButtonView view = viewRef.get();
            if (view != null) {
                view.dismissProgressBar();
                // The button moves to NEGATIVE only in reference mode; in the other mode it stays
                // POSITIVE, so the same item can be added again.
                if (result) {
                    Toast.makeText(view.getContext(),
                            Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"),
                            Toast.LENGTH_LONG).show();
                    if (isReference) {
                        view.setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                    }
                } else {
                    Toast.makeText(view.getContext(), Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * getValues runs inside create, so the map is built on the io thread together with the add
     * call rather than on the UI thread.
     */
    private void addToFavorites(final DatasourceItem item, final AddToFavoritesButton control, final String rowName) {
        currentView.showProgressBar();
        currentView.addSubscription(Observable.create(new Observable.OnSubscribe<Map<String, String>>() {
                    @Override
                    public void call(Subscriber<? super Map<String, String>> subscriber) {
                        Map<String, String> values = getValues(item, control, rowName);
                        // If the view dropped the subscription while the map was being built, no
                        // value is emitted and add is never called.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(values);
                            subscriber.onCompleted();
                        }
                    }
                })
                .concatMap(new Func1<Map<String, String>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Map<String, String> stringStringMap) {
                        Observable<Boolean> resultObservable;
                        // A failing add becomes an error notification, so it reaches
                        // ResultSubscriber.onError, which dismisses the progress bar and shows the
                        // error toast.
                        try {
                            DataSourceAddResult result = DataSourceManager.getInstance().add(control.getDataSourceId(), stringStringMap);
                            resultObservable = Observable.just(result.isSuccess());
                        } catch (Exception e) {
                            resultObservable = Observable.error(e);
                        }
                        return resultObservable;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultSubscriber(currentView, FavoritesUtils.FavoritesMode.REFERENCE.equals(control.getFavoritesMode()))));


    }

    /**
     * Every entry carries the row name, the user id, the mode and the parent data source id; the
     * mode then decides what else is added. HashMap.put replaces earlier keys, so a later mapping
     * item with the same favoritesFieldId wins. In the non-reference branch a mapping field named
     * like a fixed key (for example favoritesRowName) overwrites that key.
     */
    private Map<String, String> getValues(DatasourceItem item, AddToFavoritesButton control, String rowName) {
        Map<String, String> valuesMap = new HashMap<String, String>();
        valuesMap.put("favoritesRowName", rowName);
        valuesMap.put("norranex_userid", String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()));
        valuesMap.put("favoritesMode", control.getFavoritesMode().toString());
        valuesMap.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));

        // Reference mode stores a pointer to the source row (its primary key) plus the field
        // mapping, instead of copying values.
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            valuesMap.put("referencePrimaryKey", item.getPrimaryKey());
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String parentControlId;
                // A FormView supplies its parent control's id; any other parent view is cast to
                // SView and supplies its own control id. A blank id leaves referenceElementId out.
                if (parentView instanceof FormView) {
                    parentControlId = ((FormView) parentView).getParentControlId();
                } else {
                    parentControlId = ((SView) parentView).getControlId();
                }

                if (StringUtils.isNotBlank(parentControlId)) {
                    valuesMap.put("referenceElementId", parentControlId);
                }
            }
            // For example, a mapping item with favoritesFieldId "title" and parentFieldId "name"
            // yields {"title":"name"} under referenceMapping.
            JsonObject mappingJson = new JsonObject();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                mappingJson.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }
            valuesMap.put("referenceMapping", mappingJson.toString());

        } else {
            // Copies values at save time: with the same mapping item, the item's raw value for
            // "name" is stored under "title". Items with an empty parentFieldId are skipped, and a
            // raw value that is absent is stored as null.
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : control.getFavoritesMapping()) {
                if (!StringUtils.isEmpty(mappingItem.parentFieldId)) {
                    valuesMap.put(mappingItem.favoritesFieldId, item.getRawValues().get(mappingItem.parentFieldId));
                }
            }
        }

        return valuesMap;

    }
}
