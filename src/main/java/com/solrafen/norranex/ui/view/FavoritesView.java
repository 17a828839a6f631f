/*
 * Shows the user's saved favorite businesses in a vertical layout, with a Delete/Done toggle
 * button above a list. The constructor builds both widgets and then loads the favorites from the
 * "favorites" shared preferences into a FavoritesArrayAdapter. Tapping a row wraps that business
 * in a form value and pushes it onto the app's FormManager, which opens the next form. createView
 * is the factory that copies the control id and frame from the config control, so pushed forms are
 * keyed by that id.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.ui.adapters.FavoritesArrayAdapter;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class FavoritesView extends LinearLayout implements AdapterView.OnItemClickListener, SView<SValue> {

    private NorranexFrame frame;

    private static final String TAG = FavoritesView.class.getName();

    private ListView listView;
    /**
     * Replaced on every initDataFromPreferences call; the delete button's listener reads this
     * field at click time, so it always toggles whichever adapter is current.
     */
    FavoritesArrayAdapter adapter;
    private String controlId;
    private SValue value;

    private Button buttonDelete;


    /**
     * The button row is added before the list so it sits above it. addListView must run before
     * initDataFromPreferences, because that method calls listView.setAdapter.
     */
    public FavoritesView(Context context) {
            super(context);
            this.setOrientation(LinearLayout.VERTICAL);
            addButtonsLayout(context);
            addListView(context);

        initDataFromPreferences();
        }

    /**
     * Reads "bizcount", then the keys "biz0" up to "biz(count-1)"; with bizcount 3 it reads biz0,
     * biz1 and biz2. A missing key yields "" for getBusinessFromJson, and any entry it returns
     * null for is dropped, so the toast's count can be lower than bizcount.
     */
    public void initDataFromPreferences() {
        SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");

        int bizCount = settings.getInt("bizcount",0);
        List<Business> favorites = new ArrayList<Business>();

        for(int i = 0; i<bizCount; i++) {
            String json = settings.getString("biz"+i,"");
            Business biz = Business.getBusinessFromJson(json);
            if (biz != null) {
                favorites.add(biz);
            }
        }
        Toast.makeText(getContext(),favorites.size()+" favorites loaded.", Toast.LENGTH_LONG).show();


        adapter = new FavoritesArrayAdapter(getContext(), favorites);
        listView.setAdapter(adapter);
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes straight into the adapter, which was built from a List<Business>,
        // so the cast matches what was stored.
        Business business = (Business) listView.getAdapter().getItem(position);
        SBusinessValue value = new SBusinessValue();
        value.setControlId("nearby-item");
        value.setBusiness(business);

        // The form is keyed by this view's control id, which stays null unless setControlId ran
        // first, as createView does. pushForm adds the form to the current tab's stack and
        // broadcasts a forward navigation.
        SFormValue formValue = new SFormValue(getControlId());
        formValue.addControlValue(value);
        NorranexApplication.getFormManager().pushForm(formValue);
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
    public SValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        //do nothing. no values needed for favorites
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
    public void setSViewListener(SViewListener sViewListener) {

    }

    @Override
    public boolean isViewEnabled() {
        return this.isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        this.setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }


    /**
     * Use this rather than the bare constructor, so onItemClick has a control id to key the pushed
     * form with.
     */
    public static SView createView(Context context, FavoritesControl favoritesControl) {
        FavoritesView view = new FavoritesView(context);
        view.setControlId(favoritesControl.getControlId());
        view.setFrame(favoritesControl.getFrame());

        return view;
    }


    /**
     * Builds a full-width horizontal row that holds only the delete toggle, and adds it to this
     * vertical layout.
     */
    private void addButtonsLayout(Context context) {
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams buttonsParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttons.setLayoutParams(buttonsParams);

        buttonDelete = new Button(context);
        buttonDelete.setText(Utils.getLocalString("deleteButton","Delete"));
        buttonDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the adapter's deleting mode. The label then names what the next click will
                // do: "Done" while deleting, "Delete" otherwise, looked up through
                // Utils.getLocalString with these English fallbacks.
                boolean deletingMode = !adapter.isDeletingMode();
                adapter.setDeletingMode(deletingMode);

                if(deletingMode) {
                    buttonDelete.setText(Utils.getLocalString("doneButton","Done"));
                }
                else {
                    buttonDelete.setText(Utils.getLocalString("deleteButton","Delete"));
                }

                // Redraws the rows so they reflect the new mode.
                adapter.notifyDataSetChanged();
            }
        });
        buttons.addView(buttonDelete);

        addView(buttons,buttonsParams);
    }

    private void addListView(Context context) {
        listView = new ListView(context);
        addView(listView);

        // Row taps are routed to onItemClick above.
        listView.setOnItemClickListener(this);
    }



}
