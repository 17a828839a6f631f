/*
 * Sends the add and edit requests of a favorites list to DefaultItemEditView. Adds and copied
 * favorites go to the favorites control itself. A reference favorite finds its source control
 * through the item's "referenceElementId" raw value, loads the referenced record on an IO thread
 * through FavoritesUtils, and then opens that control's edit form on the main thread with no
 * parent item. Problems are shown as long toasts in the given context.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Edits the items of a favorites list. A copied favorite is edited with the favorites list's own update
 * form; a favorite that references a record of another list is edited as that record, with the update
 * form of the list it was added from.
 */
public class FavoritesItemEditView implements ItemEditView {
    private static final String TAG = FavoritesItemEditView.class.getSimpleName();

    private final AdvancedControl control;
    private final Context context;

    public FavoritesItemEditView(AdvancedControl control, Context context) {
        this.control = control;
        this.context = context;
    }

    @Override
    public void add(DatasourceItem item, DatasourceItem parentItem) {
        // A new DefaultItemEditView is made for each call, so this class holds nothing between
        // requests.
        new DefaultItemEditView(control).add(item, parentItem);
    }

    @Override
    public void edit(DatasourceItem item, DatasourceItem parentItem) {
        // Any mode other than REFERENCE takes the default path.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            editReferencedItem(item);
        } else {
            new DefaultItemEditView(control).edit(item, parentItem);
        }
    }

    private void editReferencedItem(final DatasourceItem favoritesItem) {
        final AdvancedControl referenceControl = getReferenceControl(favoritesItem);
        // Both checks run before anything is loaded, so no background work starts when there is no
        // update form to open.
        if (referenceControl == null || StringUtils.isEmpty(referenceControl.getUpdateFormControlId())) {
            showMessage(Utils.getLocalString("favoritesItemCannotBeEdited", "This item cannot be edited"));
            return;
        }

        // fromCallable defers the load until the subscription below and runs it on the IO
        // scheduler.
        Observable.fromCallable(new Callable<List<DatasourceItem>>() {
            @Override
            public List<DatasourceItem> call() throws Exception {
                return FavoritesUtils.loadReferencedItems(Collections.singletonList(favoritesItem));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<DatasourceItem>>() {
                    @Override
                    public void call(List<DatasourceItem> referencedItems) {
                        // An empty result means the referenced record could not be loaded; with a
                        // single input item, only the first result is used.
                        if (referencedItems.isEmpty()) {
                            showMessage(Utils.getLocalString("favoritesItemNotFound", "The item is no longer available"));
                        } else {
                            // The parent item is null because the record belongs to the other
                            // list, not to the favorites list.
                            new DefaultItemEditView(referenceControl).edit(referencedItems.get(0), null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, throwable.getMessage(), throwable);
                        // A null or blank exception message is only logged, because showMessage
                        // skips blank text.
                        showMessage(throwable.getMessage());
                    }
                });
    }

    /**
     * @return the list the referenced record was added from, or null
     */
    private AdvancedControl getReferenceControl(DatasourceItem favoritesItem) {
        String referenceControlId = favoritesItem.getRawValues().get("referenceElementId");
        if (StringUtils.isEmpty(referenceControlId)) {
            return null;
        }
        // The id is looked up in the app config; a missing control and a control that is not an
        // AdvancedControl both give null.
        Control referenceControl = NorranexApplication.getConfig().getControlById(referenceControlId);
        return referenceControl instanceof AdvancedControl ? (AdvancedControl) referenceControl : null;
    }

    private void showMessage(String message) {
        // Null or blank text shows no toast.
        if (StringUtils.isNotBlank(message)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
