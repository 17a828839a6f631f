/*
 * Creates CustomCellViewHolder instances for one advanced control's cells. The constructor reads
 * the cell controls and cell size from the control and builds the two prototype formula managers
 * once, each over an SFormValue with an empty id. Every holder from create receives the same
 * prototypes, sizes and collaborators. create also sets the overlay's checkbox position when the
 * item view contains an overlay.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.DefaultValueFormulasManager;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.values.SFormValue;

public class CustomCellViewHolderFactory implements CellViewHolderFactory {
	private AdvancedControl control;
	private SViewFactory sViewFactory;
	private NewNorranexRequestor requestor;
	private CellViewBackgroundProvider backgroundProvider;
	private final ControlValueFormulasManager formulasManagerPrototype;
	private final DefaultValueFormulasManager defaultValueFormulasManagerPrototype;
	private int cellViewWidth;
	private int cellViewHeight;

	public CustomCellViewHolderFactory(AdvancedControl control,
									   SViewFactory sViewFactory, NewNorranexRequestor requestor,
									   CellViewBackgroundProvider backgroundProvider) {
		this.control = control;
		this.sViewFactory = sViewFactory;
		this.requestor = requestor;
		this.backgroundProvider = backgroundProvider;
		// Built once per factory and shared by every holder; each holder builds its own managers
		// from them, so prototype setup is not repeated per row.
		this.formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
		this.defaultValueFormulasManagerPrototype = new DefaultValueFormulasManager(control.getCellControls(), new SFormValue(""));
		this.cellViewWidth = control.getCellViewWidth();
		this.cellViewHeight = control.getCellViewHeight();
	}

	@Override
	public CellViewHolder create(ViewGroup parent, View itemView) {
		OverlayItemView overlay = (OverlayItemView) itemView.findViewById(R.id.overlay);
		if (overlay != null) {
			overlay.setCheckboxPosition(control.getCheckboxPosition());
		}
		// The parent ViewGroup becomes the holder's parentView.
		return new CustomCellViewHolder(requestor, sViewFactory,
				control.getCellControls(),
				backgroundProvider,
				formulasManagerPrototype,
				defaultValueFormulasManagerPrototype,
				parent,
				itemView,
				cellViewWidth,
				cellViewHeight);
	}
}
