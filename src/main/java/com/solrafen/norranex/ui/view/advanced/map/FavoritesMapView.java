/*
 * Shows a favorites data source on a map, where each favorite row is either a copy of data or a
 * reference to a row in another data source. When data loads, a background task fetches referenced
 * rows not yet cached into referencedItemsMap, removes reference favorites whose row could not be
 * found, and only then passes the adapter to the parent's loading logic. getLocations, showDetails
 * and onItemEdit read that cache to replace reference rows with their mapped or original rows;
 * editing a reference favorite only renames it.
 */
package com.solrafen.norranex.ui.view.advanced.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.UniversalFormControl;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceUpdateResult;
import com.solrafen.norranex.ui.activities.DataSourceAdapter;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoritesMapView extends AdvancedMapView {

    private static final String TAG = FavoritesMapView.class.getSimpleName();

    /**
     * Cache of referenced rows, filled by the background task and read on later calls; keys built
     * from a loaded row and from a favorite must match, for example data source 12 and key A7 both
     * give 12_A7.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<String, DatasourceItem>();

    public FavoritesMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);
    }

    /**
     * Creates the view and attaches the parent datasource item before returning it.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem) {
        AdvancedMapView view = new FavoritesMapView(context, control);
        view.setParentDatasourceItem(datasourceItem);
        return view;
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
        // Defers the parent's handling until referenced rows are loaded; newLoadedItems is ignored
        // and the parent later receives null for it.
        new LoadReferencedItemsTask().execute(dataSourceAdapter);
    }

    @Override
    protected List<DatasourceItem> getLocations(DataSourceAdapter dataSourceAdapter) {
        List<DatasourceItem> locations = new ArrayList<DatasourceItem>();
        for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
            DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
            if (FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                // Reference favorites are placed using the mapped item built from the favorite and
                // its cached original row.
                DatasourceItem originalItem = referencedItemsMap.get(getMapKeyFromFavoritesItem(favoritesItem));
                locations.add(FavoritesUtils.getMappedItem(favoritesItem, originalItem));
            } else {
                locations.add(favoritesItem);
            }
        }
        return locations;
    }

    @Override
    protected void showDetails(UniversalForm listDetail, DatasourceItem item) {
        // For reference favorites, details show the cached original row and the favorite's own
        // detail form when it names one; otherwise the given listDetail form is used.
        DatasourceItem itemForDetails = getOriginalItem(item);
        UniversalForm detailsControl = getDetailsControl(item);
        super.showDetails(detailsControl == null ? listDetail : detailsControl, itemForDetails);
    }

    private UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl controlById = null;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            // The cast requires the configured control with this id to be a UniversalFormControl.
            controlById = (UniversalFormControl) NorranexApplication.getConfig().getControlById(detailViewId);
        }
        return controlById;
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        DatasourceItem originalItem = item;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String mapKey = getMapKeyFromFavoritesItem(item);
            originalItem = referencedItemsMap.get(mapKey);
        }
        return originalItem;
    }



    /**
     * Key from the loaded row's own data source id and primary key, in the same format as the
     * favorites key below.
     */
    private String getMapKeyFromReferencedItem(DatasourceItem item) {
        int dataSourceId = item.getDataSourceId();
        String parentPk = item.getPrimaryKey();
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }

    /**
     * Key from the parent data source id and parent primary key stored in the favorite, pointing
     * at the row it references.
     */
    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int dataSourceId = FavoritesUtils.getParentDataSourceId(item);
        String parentPk = FavoritesUtils.getParentPk(item);
        return String.valueOf(dataSourceId) + "_" + parentPk;

    }

    @Override
    protected void onItemEdit(final DatasourceItem item) {
        // Copy favorites go through the normal edit; every other mode gets a rename dialog
        // instead.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(item);
        } else {
            // Requires the favorite to carry a favoritesRowName value, which prefills the dialog.
            final String rowName = ((SValue) item.getValues().get("favoritesRowName")).getTextValue();

            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Enter name");

            final EditText input = new EditText(getContext());
            alert.setView(input);
            input.setText(rowName);

            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newRowName = input.getText().toString();
                    // An empty name does nothing and the dialog closes without a message.
                    if (!StringUtils.isEmpty(newRowName)) {
                        // The raw value is changed first so the update sends the new name; the
                        // displayed SValue is changed only after a successful update.
                        item.getRawValues().put("favoritesRowName", newRowName);

                        String resultMessage;
                        try {
                            // The update runs directly in the click handler, and both a failed
                            // result and an exception end in the same error toast.
                            DataSourceUpdateResult result = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues());
                            if (!result.isSuccess()) {
                                resultMessage = Utils.getLocalString("error");
                            } else {
                                resultMessage = Utils.getLocalString("formSubmissionMessage");
                                ((SValue) item.getValues().get("favoritesRowName")).setTextValue(newRowName);
                                refresh();
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            resultMessage = Utils.getLocalString("error");
                        }
                        Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Loads missing referenced rows into the cache and drops favorites whose referenced row is
     * absent, then returns the same adapter for onPostExecute.
     */
    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {

        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... dataSourceAdapters) {
            DataSourceAdapter dataSourceAdapter = dataSourceAdapters[0];
            List<DatasourceItem> itemsToLoad = new ArrayList<DatasourceItem>();
            for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
                // Only reference favorites whose key is not yet cached are fetched, so rows loaded
                // earlier are not fetched again.
                if (!referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(favoritesItem)) && FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    itemsToLoad.add(favoritesItem);
                }
            }
            // All missing rows are fetched in one batch call.
            List<DatasourceItem> loadedItems = FavoritesUtils.loadReferencedItems(itemsToLoad);
            for (DatasourceItem loadedItem : loadedItems) {
                referencedItemsMap.put(getMapKeyFromReferencedItem(loadedItem), loadedItem);
            }

            // Favorites still without a cached row after loading are collected first and removed
            // afterwards, because removing inside the indexed loop would shift later items and
            // skip some.
            List<DatasourceItem> deletedItems = new ArrayList<DatasourceItem>();
            for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favovitesItem = dataSourceAdapter.getItem(i);
                if (FavoritesUtils.getItemMode(favovitesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String mapKey = getMapKeyFromFavoritesItem(favovitesItem);
                    if (!referencedItemsMap.containsKey(mapKey)) {
                        deletedItems.add(favovitesItem);
                    }
                }
            }

            for (DatasourceItem deletedItem : deletedItems) {
                dataSourceAdapter.remove(deletedItem);
            }

            return dataSourceAdapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter adapter) {
            // Calls the parent's onDataLoaded directly; calling this class's override would start
            // another load task and repeat without end.
            FavoritesMapView.super.onDataLoaded(adapter, null);
        }
    }
}
