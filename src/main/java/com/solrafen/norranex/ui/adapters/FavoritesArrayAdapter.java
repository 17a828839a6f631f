/*
 * Renders each favorite business as a themed list row showing its name and either its first
 * address or its URL, plus a remove icon that is visible only while deleting mode is on. Tapping
 * the icon removes the entry from the backing list. It then rewrites the "favorites" shared
 * preferences so the stored count and the indexed JSON entries follow the shortened list, and
 * refreshes the rows.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.Address;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

public class FavoritesArrayAdapter extends ArrayAdapter<Business> {
	private final Context context;
	/**
	 * The same list instance handed to the superclass, so removing from it here changes what the
	 * adapter shows once notifyDataSetChanged runs.
	 */
	private final List<Business> values;
    private static final String TAG = FavoritesArrayAdapter.class
            .getName();
    private Config config;
    /**
     * When true, every bound row shows its remove icon; the setter does not refresh, so rows
     * already on screen change only after the list is redrawn.
     */
    private boolean deletingMode=false;
    public FavoritesArrayAdapter(Context context, List<Business> values) {
		super(context, R.layout.favorites_row_layout, values);
		this.context = context;
		this.values = values;
        config = NorranexApplication.getConfig();



	}

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        TextView txtTitle;
        TextView txtAddress;
        ImageView imgRemove;
    }

	public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final AppTheme appTheme = NorranexApplication.getAppTheme();
        ViewHolder viewHolder;
            
            // Text colours are set only here, at inflation; recycled rows keep the colours they
            // were created with.
            if(rowView==null){
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.favorites_row_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTitle = (TextView) rowView.findViewById(R.id.favorites_item_title);
            viewHolder.txtTitle.setTextColor(appTheme.getListHeaderColor());
            viewHolder.txtAddress = (TextView) rowView.findViewById(R.id.favorites_item_address);
            viewHolder.txtAddress.setTextColor(appTheme.getListTextColor());
            viewHolder.imgRemove = (ImageView)rowView.findViewById(R.id.img_remove);
                rowView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)rowView.getTag();
            }
        // Even positions get the normal background and odd ones the alternate, e.g. rows 0 and 2
        // use the list colour and row 1 the alt colour. The background is set on every bind
        // because a recycled view may have come from a row of the other parity.
        if (position%2==0){
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        }else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        Business biz = values.get(position);
        viewHolder.txtTitle.setText(biz.getName());  
        
        // Prefers the text of the first address; a business with no addresses shows its URL
        // instead.
        if(biz.getAddresses().size()>0){
        	String str = ((Address) biz.getAddresses().get(0)).toString();

            viewHolder.txtAddress.setText(str);
        }else
            viewHolder.txtAddress.setText(biz.getUrl());
        
        
         // The current position is stored on the icon so the click handler reads the row's latest
         // index from the view it was given.
         viewHolder.imgRemove.setTag(position);

        if (deletingMode){
            viewHolder.imgRemove.setVisibility(View.VISIBLE);
        }else{
            viewHolder.imgRemove.setVisibility(View.GONE);
        }
        viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = Integer.parseInt(v.getTag().toString());

                SharedPreferences settings = PreferenceManager.getSharedPreferences("favorites");
                SharedPreferences.Editor editor = settings.edit();
                for (int i=0;i<values.size();i++){
                    editor.remove("biz"+position);
                }
                // Removing shifts later entries down one index, so the remaining entries are
                // written again below under keys biz0 to bizN-1 along with the new count. For
                // example, deleting index 1 of three leaves biz0 and biz1 holding the old first
                // and third entries.
                values.remove(position);
                editor.putInt("bizcount",values.size());
                for (int i=0;i<values.size();i++){
                    editor.putString("biz"+i,values.get(i).getJson());
                }
                // apply() writes in the background; notifyDataSetChanged then rebinds the rows
                // from the shortened list.
                editor.apply();
                notifyDataSetChanged();

            }
        });

		return rowView;
	}

    public void setDeletingMode(boolean deletingMode) {
        this.deletingMode = deletingMode;
    }

    public boolean isDeletingMode() {
        return deletingMode;
    }
}
