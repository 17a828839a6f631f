/*
 * Implements a search tab: the user types a query, and the button sends it through the requestor
 * either as a business search or as a web search restricted to a configured site. Results come
 * back to an async handler, which shows a count toast and fills the list. Tapping a row pushes a
 * new form holding either a business value or a web-view value. Several methods look up this
 * control's configuration by id, so setControlId must run before setValue or onClick. setValue
 * must run before onClick, because onClick writes the query into the stored value.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.common.BaseAsyncHandler;
import com.solrafen.norranex.config.controls.Business;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.adapters.NearbyListArrayAdapter;
import com.solrafen.norranex.ui.view.styled.SystemButton;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SBusinessValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;
import com.solrafen.norranex.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, SView<SValue> {
    private static final String TAG = SearchView.class.getName();

    private ListView listView;
    private EditText txtSearch;
    private SystemButton btnSearch;

    private SValue value;
    private String controlId;
    private NorranexFrame frame;

    private NewNorranexRequestor requestor;

    /**
     * Wires the requestor, control id and frame from the config. It hides the search tab panel
     * only when the online switch and the search bar are both exactly "No" and the search type is
     * exactly "business".
     */
    public static SView createView(Context context, SearchButton config, NewNorranexRequestor requestor) {
        SearchView view = new SearchView(context);
        view.setRequestor(requestor);
        view.setControlId(config.getControlId());
        view.setFrame(config.getFrame());

        if (config.getShowOnlineSwitch().equals("No")
        		&& config.getShowSearchBar().equals("No")
        		&& config.getSearchType().equals("business")) {
        	view.findViewById(R.id.search_tab_panel_layout).setVisibility(View.GONE);
        }
        
        return view;
    }

    /**
     * The context is cast to Activity to get its inflater, so passing any other Context throws
     * ClassCastException. The layout is inflated with attach set to true, which is why the
     * findViewById calls below find its children.
     */
    public SearchView(Context context) {
        super(context);
        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.search_tab_layout, this, true);
        
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        btnSearch = (SystemButton) findViewById(R.id.btn_search);
        txtSearch = (EditText) findViewById(R.id.txt_search);
        txtSearch.setTypeface(StylingUtils.getAppTypeFace());
        txtSearch.setBackgroundResource(R.drawable.input_background);

        btnSearch.setOnClickListener(this);
        
        localize(this);
    }

    private void localize(View self) {
        ViewUtils.localizeView(self, R.id.btn_search, "searchButton");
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
	public void setValue(final SValue value) {
		this.value = value;
		// The configuration is looked up by controlId here, so the id must already be set.
		SearchButton searchButton = (SearchButton) NorranexApplication.getConfig().getControlById(controlId);
		
		// A non-empty forced match from the config takes precedence over the incoming value's
		// text.
		if (StringUtils.isNotEmpty(searchButton.getForceResultMatch())) {
			txtSearch.setText(searchButton.getForceResultMatch());
		} else {
			txtSearch.setText(value.getTextValue());
		}
		
		// Starts a search automatically whenever the prefilled text is non-blank, passing this
		// view as the click source.
		if (StringUtils.isNotBlank(txtSearch.getText())) {
			onClick(this);
		}
	}
	
	public NewNorranexRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewNorranexRequestor requestor) {
        this.requestor = requestor;
    }
    
    @Override
	public String getControlId() {
		return controlId;
	}

	@Override
	public void setControlId(String controlId) {
		this.controlId = controlId;
	}
	
	/**
	 * Listeners are ignored by this view.
	 */
	@Override
    public void setSViewListener(SViewListener listener) {
    	//do nothing
    }
	
	@Override
	public boolean isViewEnabled() {
		// Only this layout's own enabled flag is read and written; child views such as the button
		// keep their own state.
		return this.isEnabled();
	}
	
	@Override
	public void setViewEnabled(boolean enabled){
		this.setEnabled(enabled);
	}

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this,visible);
    }

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The new form takes its id from the current value's control id, so setValue must have run
		// first.
		SFormValue form = new SFormValue(getValue().getControlId());
		SearchButton btn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());
		// Adapter rows are the Business objects that renderView placed in the list.
		Business business = (Business) listView.getAdapter().getItem(position);
		
		// A "business" search pushes the business itself under "nearby-item". Any other type
		// pushes only the row's URL under "web-item".
		if ("business".equals(btn.getSearchType())) {
            SBusinessValue value = new SBusinessValue();
            value.setControlId("nearby-item");
            value.setBusiness(business);
            form.addControlValue(value);
        } else {
            SWebViewValue value = new SWebViewValue();
            value.setControlId("web-item");
            value.setUrl(business.getUrl());
            form.addControlValue(value);
        }
		
		NorranexApplication.getFormManager().pushForm(form);
	}
    
    @Override
    public void onClick(View v) {
    	SearchButton btn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());
		// The typed text is copied into the value before the request, so getValue reflects the
		// last query.
		value.setTextValue(txtSearch.getText().toString());
		BaseAsyncHandler<List<Business>> businessHandler = new BaseAsyncHandler<List<Business>>() {
			@Override
			public void onSuccess(List<Business> result) {
				renderView(result);
			}
		};
		
		// A business search is sent even with empty text, whereas a web search is skipped when the
		// text is blank. For example, "plumber" with a website URL of "example.org" becomes
		// "plumber site:example.org".
		if ("business".equals(btn.getSearchType())) {
			requestor.getBusinessesListFromGoogle(value.getTextValue(), businessHandler);
		} else if (StringUtils.isNotBlank(value.getTextValue())) {
			String businessOrPhone = value.getTextValue()+ " site:" + btn.getWebsiteUrl();
			requestor.getSiteFromGoogle(businessOrPhone, businessHandler);
		}
    }

    private void renderView(List<Business> res) {
    	SearchButton btn = (SearchButton) NorranexApplication.getConfig().getControlById(getControlId());
		StringBuilder message = new StringBuilder();
		// For instance, 3 results of a business search give "3 business loaded", and any other
		// type gives "3 items loaded".
		message.append(res.size());
    	message.append("business".equals(btn.getSearchType()) ? " business " : " items ");
    	message.append("loaded");

    	Toast.makeText(getContext(), message.toString(), Toast.LENGTH_LONG).show();
    	
        // Each completed search replaces the list's adapter entirely rather than appending.
        NearbyListArrayAdapter adapter = new NearbyListArrayAdapter(getContext(), res);
        listView.setAdapter(adapter);
    }

}
