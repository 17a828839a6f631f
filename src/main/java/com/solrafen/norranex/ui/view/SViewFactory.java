/*
 * Turns configuration controls into on-screen SView widgets. createView tests the control's
 * runtime type against a long chain of instanceof branches, and the first match builds the view,
 * often with a presenter, data provider and loader wired around it. Controls that match nothing
 * become a plain custom button. AdvancedControl subtypes go to createAdvancedControlView, which
 * uses three helpers to pick the edit view, detail view and presenter, and adds favorites wrappers
 * when FavoritesUtils flags the control. Network-backed views share one requestor, and
 * subscription buttons check purchase data to decide whether they start enabled.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AddToFavoritesButton;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedGalleryControl;
import com.solrafen.norranex.config.controls.AdvancedLabel;
import com.solrafen.norranex.config.controls.AdvancedList;
import com.solrafen.norranex.config.controls.AdvancedMapControl;
import com.solrafen.norranex.config.controls.AudioInput;
import com.solrafen.norranex.config.controls.AudioPlayer;
import com.solrafen.norranex.config.controls.BooleanInput;
import com.solrafen.norranex.config.controls.BrowserButton;
import com.solrafen.norranex.config.controls.CalculatedField;
import com.solrafen.norranex.config.controls.CalendarButton;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.CodeInput;
import com.solrafen.norranex.config.controls.CommunityControl;
import com.solrafen.norranex.config.controls.CommunityQuestionControl;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.CountInput;
import com.solrafen.norranex.config.controls.DSCalculatedField;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.DrawingButton;
import com.solrafen.norranex.config.controls.DrawingInput;
import com.solrafen.norranex.config.controls.EmailPhotoButton;
import com.solrafen.norranex.config.controls.FavoritesControl;
import com.solrafen.norranex.config.controls.FileUploadInput;
import com.solrafen.norranex.config.controls.FormReportList;
import com.solrafen.norranex.config.controls.Image;
import com.solrafen.norranex.config.controls.Label;
import com.solrafen.norranex.config.controls.ListButton;
import com.solrafen.norranex.config.controls.ListItemControl;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.config.controls.MapButton;
import com.solrafen.norranex.config.controls.MapNearbyControl;
import com.solrafen.norranex.config.controls.MoreTabControl;
import com.solrafen.norranex.config.controls.MultilineEntryInput;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.config.controls.NearbyBusinessListControl;
import com.solrafen.norranex.config.controls.NearbyButton;
import com.solrafen.norranex.config.controls.NearbyItemControl;
import com.solrafen.norranex.config.controls.NearbyNoCategoriesButton;
import com.solrafen.norranex.config.controls.NotificationItemControl;
import com.solrafen.norranex.config.controls.NotificationsControl;
import com.solrafen.norranex.config.controls.PDFButton;
import com.solrafen.norranex.config.controls.PDFViewerControl;
import com.solrafen.norranex.config.controls.PayPalButton;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.PhotoInput;
import com.solrafen.norranex.config.controls.QRScannerButton;
import com.solrafen.norranex.config.controls.RSSReaderButton;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.ReminderButton;
import com.solrafen.norranex.config.controls.ReviewListControl;
import com.solrafen.norranex.config.controls.ScannerDetailControl;
import com.solrafen.norranex.config.controls.SearchButton;
import com.solrafen.norranex.config.controls.SectionBreaker;
import com.solrafen.norranex.config.controls.SelectContactButton;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.config.controls.ShoppingCartButtonOld;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.config.controls.TableInput;
import com.solrafen.norranex.config.controls.TableSelectionControl;
import com.solrafen.norranex.config.controls.TextInput;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.controls.VideoButton;
import com.solrafen.norranex.config.controls.VideoInput;
import com.solrafen.norranex.config.controls.VideoPlayer;
import com.solrafen.norranex.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.norranex.config.controls.dynamic.AdvancedCardList;
import com.solrafen.norranex.config.controls.dynamic.RSSItemControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.iap.Purchase;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.iap.PurchaseHelper;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.iap.SkuDetails;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.listeners.sbuttonlisteners.SelectContactListener;
import com.solrafen.norranex.ui.mvpPresenters.AdvancedLabelPresenter;
import com.solrafen.norranex.ui.mvpPresenters.SimpleLabelPresenter;
import com.solrafen.norranex.ui.mvpPresenters.StartStopTrackingPresenter;
import com.solrafen.norranex.ui.mvpPresenters.StopTrackingPresenter;
import com.solrafen.norranex.ui.view.MultilineEntry.MultilineEntryView;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;
import com.solrafen.norranex.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AddressListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenterImpl;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarDataPager;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarDataSourceDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CardListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.norranex.ui.view.advanced.list.presenter.DataSourceLoader;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FavoritesLoader;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FavoritesPresenterWrapper;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FormReportListInteractorImpl;
import com.solrafen.norranex.ui.view.advanced.list.presenter.FormReportListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.GallerySplitScreenPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.ShoppingCartPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.TableSelectionPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.TableSelectionPresenterImpl;
import com.solrafen.norranex.ui.view.advanced.list.view.DefaultItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.DetailViewWrapper;
import com.solrafen.norranex.ui.view.advanced.list.view.FavoritesDetailViewWrapper;
import com.solrafen.norranex.ui.view.advanced.list.view.FavoritesItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.FullscreenDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.norranex.ui.view.advanced.list.view.NoDetailView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedCardListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedGallerySplitScreen;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedHorizontalGallery;
import com.solrafen.norranex.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SFormReportListView;
import com.solrafen.norranex.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.norranex.ui.view.advanced.list.view.STableSelectionView;
import com.solrafen.norranex.ui.view.advanced.list.view.SplitScreenDetailView;
import com.solrafen.norranex.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.norranex.ui.view.advanced.map.FavoritesMapView;
import com.solrafen.norranex.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.norranex.ui.view.calendar.SCalendarView;
import com.solrafen.norranex.ui.view.chart.SChartsView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.norranex.ui.view.qrscanner.SQRScannerView;
import com.solrafen.norranex.ui.view.reminder.SRemindersListView;
import com.solrafen.norranex.utils.FavoritesUtils;
import com.solrafen.norranex.values.SFormValue;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class SViewFactory {
    public static final String TAG = SViewFactory.class.getSimpleName();

    /**
     * A weak reference does not keep the context reachable. Each build reads it with get(), and
     * the result, which may be null once the context is collected, is passed straight to the
     * views.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Every view, loader and presenter that takes a requestor gets this same instance, so all
     * views made by one factory share it.
     */
    private final NewNorranexRequestor requestor;

    public SViewFactory(Context context, NewNorranexRequestor requestor) {
        this.contextRef = new WeakReference<>(context);
        this.requestor = requestor;
    }

    /**
     * Builds the view for one control. The first instanceof that matches wins, so a type must be
     * tested before any type it extends. FormReportList and AdvancedMapControl sit above the
     * AdvancedControl branch because they are handled as AdvancedControls. dataSourceItem is the
     * row the screen is bound to; it may be null and only some branches use it. isResizeAllowed
     * only affects Label. A null from any branch becomes an Exception naming the control, and
     * every returned view is tagged with the control id.
     */
    public SView createView(Control norranexButton, DatasourceItem dataSourceItem, boolean isResizeAllowed) throws Exception {
        SView sView = null;
        Context context = contextRef.get();

        if (norranexButton instanceof Image) {
            sView = SImageView.createView(context, (Image) norranexButton);
        } else if (norranexButton instanceof Label) {
            SSimpleLabelView view = new SSimpleLabelView(context);
            // The presenter is built with the view but not stored here; only the view is returned,
            // so any link between the two is made inside the presenter's constructor.
            new SimpleLabelPresenter((Label) norranexButton, isResizeAllowed, view);
            sView = view;

        } else if(norranexButton instanceof AdvancedLabel) {
            AdvancedLabel label = (AdvancedLabel) norranexButton;
            // Theme and scale come from the application-wide Config rather than from the control.
            // Unlike the simple label, this presenter needs an explicit init call with them before
            // the view is returned.
            Config config = NorranexApplication.getConfig();
            AppTheme appTheme = config.getAppTheme();
            double scale = config.getScale();

            SAdvancedLabelView view = new SAdvancedLabelView(context);
            AdvancedLabelPresenter presenter = new AdvancedLabelPresenter(label, view);
            presenter.init(appTheme, scale);
            sView = view;
        } else if (norranexButton instanceof FormReportList) {            
            // Each report list gets its own provider and loader pair, with the loader built around
            // that provider and both handed to the presenter. The view is given NoDetailView, so
            // this branch never attaches a detail form.
            DataSourceDataProvider dataProvider = new DataSourceDataProvider();
            DataSourceLoader loader = new DataSourceLoader(dataProvider, requestor);
			FormReportListPresenter presenter = new FormReportListPresenter((AdvancedControl) norranexButton, dataSourceItem, 
					dataProvider, loader, requestor,
					new FormReportListInteractorImpl());
			sView = SFormReportListView.createView(context,
					(FormReportList) norranexButton, presenter, new NoDetailView());

        } else if (norranexButton instanceof AdvancedMapControl) {
        	// The favorites check comes first, so a favorites map never becomes a geotracking map
        	// even when tracking is enabled on the control.
        	if (FavoritesUtils.isFavoritesControl((AdvancedControl)norranexButton)) {
        		sView = FavoritesMapView.createView(context, (AdvancedMapControl)norranexButton, dataSourceItem);        		
        	} else {    
        		if (((AdvancedMapControl) norranexButton).isEnableTracking()) {
        			sView = GeotrackingMapView.createView(context, (AdvancedMapControl) norranexButton, dataSourceItem);
        		} else {
        			sView = AdvancedMapView.createView(context, (AdvancedMapControl) norranexButton, dataSourceItem);
        		}
        	}
        } else if (norranexButton instanceof AdvancedControl) {
            // All remaining AdvancedControl subtypes go through the helper. It returns null for a
            // subtype or gallery mode it does not handle, and that null ends in the Unsupported
            // View exception below.
            sView = createAdvancedControlView(context, (AdvancedControl) norranexButton, dataSourceItem);
        } else if (norranexButton instanceof CountInput) {
            CountInput countInput = (CountInput) norranexButton;
            // The updater variant depends only on whether a row was supplied. A null
            // dataSourceItem selects one implementation and a non-null row selects the other.
            SCountInputView.CountUpdaterImp updaterImp = SCountInputView.UpdaterImpFactory.getCountUpdaterImp(dataSourceItem == null, countInput);
            sView = SCountInputView.createView(context, (CountInput) norranexButton, updaterImp);
        } else if (norranexButton instanceof TextInput) {
            TextInput textInput = (TextInput) norranexButton;
            STextInputView view = (STextInputView) STextInputView.createView(context, (TextInput) norranexButton);
            // Instructions are optional. When getInstructions() is null no instructions presenter
            // is attached and the view is returned as built. The multi-choice and multiline
            // branches follow the same rule.
            if (textInput.getInstructions() != null){
                TextViewInstructionsPresenter presenter = new TextViewInstructionsPresenter(context, textInput.getInstructions());
                view.setInstructionsPresenter(presenter);
            }
            sView = view;

        } else if (norranexButton instanceof DSCalculatedField) {
            sView = DSCalculatedFieldView.createView(context, (DSCalculatedField) norranexButton);
        } else if (norranexButton instanceof CalculatedField) {        	 
        	sView = SCalculatedFieldView.createView(context, (CalculatedField) norranexButton);

        } else if (norranexButton instanceof MultipleChoiceList) {
            MultipleChoiceList multipleChoiceList = (MultipleChoiceList) norranexButton;
            SMultiChoiceView view = (SMultiChoiceView) SMultiChoiceView.createView(context, (MultipleChoiceList) norranexButton, requestor);
            if ((multipleChoiceList.getInstructions() != null)){
                TextViewInstructionsPresenter presenter = new TextViewInstructionsPresenter(context, multipleChoiceList.getInstructions());
                view.setInstructionsPresenter(presenter);
            }
            sView = view;
        } else if (norranexButton instanceof DatetimeInput) {
            sView = SDateInputView.createView(context, (DatetimeInput) norranexButton);
        } else if (norranexButton instanceof BooleanInput) {
            sView = SBooleanInputView.createView(context, (BooleanInput) norranexButton);
        } else if (norranexButton instanceof VideoInput) {
            sView = SVideoInputView.createView(context, (VideoInput) norranexButton);
        } else if (norranexButton instanceof AudioInput) {
            sView = SAudioInputView.createView(context, (AudioInput) norranexButton);
        } else if (norranexButton instanceof AudioPlayer) {
            sView = SAudioPLayerView.createView(context, (AudioPlayer) norranexButton);
        } else if (norranexButton instanceof VideoPlayer) {
        	sView = SVideoPLayerView.createView(context, (VideoPlayer) norranexButton);
        } else if (norranexButton instanceof ChartControl) {
            // The chart is one of the few views that receives dataSourceItem, the row the
            // enclosing screen is bound to.
            sView = SChartsView.createView(context, (ChartControl) norranexButton, dataSourceItem);
        } else if (norranexButton instanceof RadioInput) {
            sView = SRadioInputView.createView(context, (RadioInput) norranexButton);
        } else if (norranexButton instanceof NearbyButton) {
        	// The three nearby controls each map to a different view class, and all three share
        	// the factory's requestor.
        	NearbyButton nearByButton = (NearbyButton) norranexButton;
        	 sView = NearbyView.createView(context, nearByButton, requestor);
        } else if (norranexButton instanceof NearbyBusinessListControl) {
        	NearbyBusinessListControl nearByButton = (NearbyBusinessListControl) norranexButton;
        	 sView = NearbyBusinessListView.createView(context, nearByButton, requestor);
        } else if (norranexButton instanceof NearbyNoCategoriesButton) {
            NearbyNoCategoriesButton nearByButton = (NearbyNoCategoriesButton) norranexButton;
             sView = NearbyNoCategoryBusinessListView.createView(context, nearByButton, requestor);
        } else if (norranexButton instanceof NearbyItemControl) {        	
        	// Item and review views are given no control object, only the context and requestor,
        	// so every matching control produces an identically configured view.
        	sView =  NearbyItemView.createView(context, requestor);
        } else if (norranexButton instanceof ReviewListControl) {        	
        	sView =  ReviewListView.createView(context, requestor);
        } else if (norranexButton instanceof SearchButton) {
        	sView =  SearchView.createView(context, (SearchButton) norranexButton, requestor);
        } else if (norranexButton instanceof FavoritesControl) {
        	sView =  FavoritesView.createView(context, (FavoritesControl) norranexButton);
        } else if (norranexButton instanceof MapButton) {        	
        	sView = MapLocationView.createView(context, (MapButton) norranexButton);
        } else if (norranexButton instanceof MapNearbyControl) {
            sView = MapBusinessView.createView(context, (MapNearbyControl) norranexButton, requestor);
        } else if (norranexButton instanceof PhotoInput) {
			// Photo and drawing inputs share SImageInputView, and both pass the uncast Control.
			sView = SImageInputView.createView(context, norranexButton);
        } else if (norranexButton instanceof DrawingInput) {
            sView = SImageInputView.createView(context, norranexButton);
        } else if (norranexButton instanceof LocationInput) {
            sView = SLocationInputView.createView(context, (LocationInput) norranexButton);
        } else if (norranexButton instanceof MoreTabControl) {
        	sView = SMoreTabView.createView(context, (MoreTabControl)norranexButton);
        } else if (norranexButton instanceof QRScannerButton) {
			// Scanner views are built from the control id alone rather than from the control
			// object.
			sView = new SQRScannerView(context, norranexButton.getControlId(), requestor);
		} else if (norranexButton instanceof ScannerDetailControl) {
			sView = new SQRCodeDetailsView(context, norranexButton.getControlId(), requestor);
		} else if (norranexButton instanceof CodeInput) {
        	CodeInput codeInput = (CodeInput) norranexButton;
        	sView = SCodeInputView.createView(context, codeInput);
        } else if (norranexButton instanceof  TableInput) {
			sView = STableInputView.createView(context, (TableInput) norranexButton);
		} else if (norranexButton instanceof SelectContactButton) {
            // A select-contact button is an ordinary custom button whose activity-result handling
            // is given to a SelectContactListener keyed by the control id.
            SelectContactListener selectContactListener = new SelectContactListener(context, norranexButton.getControlId());
            sView = createDefaultButton(norranexButton, selectContactListener);
        } else if (norranexButton instanceof EmailPhotoButton) {
            EmailPhotoButton button = (EmailPhotoButton)norranexButton;
			sView = new EmailPhotoView(context, button);
        } else if (norranexButton instanceof BrowserButton) {
			BrowserButton button = (BrowserButton) norranexButton;
			// Browser buttons and PDF viewer controls both map to SWebView, built from the control
			// id only.
			sView = new SWebView(context, norranexButton.getControlId());
        } else if (norranexButton instanceof PDFViewerControl) {
            sView = new SWebView(context, norranexButton.getControlId());
        } else if (norranexButton instanceof VideoButton) {
			sView = new SYoutubeView(context, norranexButton.getControlId());
		} else if (norranexButton instanceof RSSReaderButton) {
			sView = new SRSSView(context, norranexButton);
		} else if (norranexButton instanceof ListButton){
	        ListButton button = (ListButton) norranexButton;
	        sView = SListView.createView(context, button, requestor);
        } else if (norranexButton instanceof ListItemControl) {
			sView = new ListItemView(context, norranexButton.getControlId());
        } else if (norranexButton instanceof ShoppingCartButtonOld) {
			sView = new SShoppingCartViewOld(context, norranexButton.getControlId());
        } else if (norranexButton instanceof PayPalButton) {
			sView = new SPayPalView(context, (PayPalButton)norranexButton);
        } else if (norranexButton instanceof NotificationsControl){
            sView = SNotificationView.createView(context, (NotificationsControl) norranexButton, requestor);
        } else if (norranexButton instanceof NotificationItemControl){
            sView = new SNotificationItemView(context);
        } else if (norranexButton instanceof CommunityControl) {
            sView = SCommunityView.createView(context, (CommunityControl) norranexButton, requestor);
        } else if (norranexButton instanceof CommunityQuestionControl) {
            sView = SQuestionView.createView(context, (CommunityQuestionControl) norranexButton, requestor);
        } else if (norranexButton instanceof DrawingButton) {
			sView =  SDrawView.createView(context, norranexButton);
        } else if (norranexButton instanceof PDFButton) {
            sView = new SPDFButtonView(context, (PDFButton) norranexButton);
        } else if (norranexButton instanceof AddToFavoritesButton) {
        	// Add-to-favorites receives dataSourceItem along with the control, so the view is tied
        	// to the row this screen is showing.
        	sView =  SAddToFavoritesButtonView.createView(context, (AddToFavoritesButton) norranexButton, dataSourceItem);
        } else if (norranexButton instanceof PdfFormControl) {
			sView = new PdfViewer(context, norranexButton.getControlId());
        } else if (norranexButton instanceof PaymentControl) {
			sView = new SPaymentControlView(context, (PaymentControl)norranexButton);
		} else if ((norranexButton instanceof UniversalForm) && (((UniversalForm) norranexButton).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW)) {
        	sView = FormView.createView(context, norranexButton);
        } else if (norranexButton instanceof SubscriptionButton) {
        	// Subscription buttons get no activity-result handler. Their enabled state is worked
        	// out from purchase data in createSubscriptionButton.
        	sView = createSubscriptionButton((SubscriptionButton) norranexButton, null);
        } else if (norranexButton instanceof DocumentUploadInput) {
            sView = SDocumentInputView.createView(context, (DocumentUploadInput) norranexButton);
        } else if(PdfFormControl.isPdfFormControl(norranexButton)) {
            sView = new SPdfFormButtonView(context, norranexButton);
        } else if(norranexButton instanceof FileUploadInput) {
            sView = new SDataUploadInputView(context, (FileUploadInput) norranexButton);
        } else if(norranexButton instanceof TrackingButton) {
            TrackingButton trackingButton = (TrackingButton)norranexButton;
            // Start/stop and stop-only tracking use the same view class and differ only in
            // presenter. As with labels, the presenter is built with the view and not stored by
            // the factory.
            STrackingButtonViewContract startStopView = new STrackingButtonViewContract(context, trackingButton);
            new StartStopTrackingPresenter(context, trackingButton, startStopView);
            sView = startStopView;
        } else if(norranexButton instanceof StopTrackingButton) {
            StopTrackingButton stopTrackingButton = (StopTrackingButton) norranexButton;
            STrackingButtonViewContract startStopView = new STrackingButtonViewContract(context, stopTrackingButton);
            new StopTrackingPresenter(context, stopTrackingButton, startStopView);
            sView = startStopView;
        } else if(norranexButton instanceof ReminderButton) {
            sView = SRemindersListView.createView(context, norranexButton);
        } else if(norranexButton instanceof SectionBreaker) {
            sView = SSectionBreakerView.createView(context, (SectionBreaker) norranexButton);
        } else if(norranexButton instanceof MultilineEntryInput) {
            MultilineEntryInput multilineEntryInput = (MultilineEntryInput)norranexButton;
            MultilineEntryView view = (MultilineEntryView) MultilineEntryView.createView(context, (MultilineEntryInput) norranexButton);

            if (multilineEntryInput.getInstructions() != null){
                TextViewInstructionsPresenter instructionsPresenter = new TextViewInstructionsPresenter(context, multilineEntryInput.getInstructions());
                view.setInstructionsPresenter(instructionsPresenter);
            }
            sView = view;
        } else if(norranexButton instanceof CardInput) {
            // Card and address inputs both hand the control to their presenter as an
            // AbstractListInput; only the card presenter is given the requestor.
            CardInputPresenter presenter = new CardInputPresenter((AbstractListInput)norranexButton, requestor);
            sView = SCardInputView.createView(context, (CardInput)norranexButton, presenter);
        } else if(norranexButton instanceof AddressInput) {
            AddressInputPresenter presenter = new AddressInputPresenter((AbstractListInput)norranexButton);
            sView = SAddressInputView.createView(context, (AddressInput)norranexButton, presenter);
        } else if(norranexButton instanceof RSSItemControl) {
            sView = SRSSItemView.createView(context, norranexButton);
        } else {
            // Any control type not matched above becomes a generic custom button with no
            // activity-result handler. The exception below therefore only fires when a matched
            // branch itself produced null.
            sView = createDefaultButton(norranexButton, null);
        }

        // Reached when a branch's builder returned null, for example createAdvancedControlView
        // with an unhandled subtype or gallery mode. The message uses the control's string form.
        if (sView == null) {
            throw new Exception("Unsupported View : " + norranexButton);
        }
        // Every SView is expected to be an Android View, and the cast throws ClassCastException
        // otherwise. Tagging with the control id lets callers find this view later with
        // View.findViewWithTag.
        View v = (View) sView;
        v.setTag(norranexButton.getControlId());

        return sView;
    }

    /**
     * Builds views for AdvancedControl subtypes. The provider and loader created up front are used
     * only by the cart, address list, card list and table selection branches, each paired with
     * NoDetailView. The general branch gets its pair through createAdvancedControlPresenter, and
     * the calendar branch builds yet another pair. Returns null when no branch matches, including
     * a gallery mode outside 0 to 2.
     */
    private SView createAdvancedControlView(Context context, AdvancedControl advancedControl, DatasourceItem dataSourceItem) {
        SView sView = null;
    	DataSourceDataProvider dataProvider = new DataSourceDataProvider();
    	DataSourceLoader loader = new DataSourceLoader(dataProvider, requestor);

    	if (advancedControl instanceof ShoppingCart) {
	   		ShoppingCartPresenter presenter = new ShoppingCartPresenter(advancedControl, dataSourceItem, dataProvider, loader, requestor);
    		sView =  SShoppingCartView.createView(context, advancedControl, presenter, new NoDetailView());
    	} else if (advancedControl instanceof AdvancedAddressList) {
            AddressListPresenter presenter = new AddressListPresenter(advancedControl, dataSourceItem, dataProvider, loader, requestor);
            // Address and card lists always get the default edit view and no detail view, whatever
            // their favorites status or detail-view id.
            sView =  SAdvancedListView.createView(context, advancedControl, (AdvancedListPresenter)presenter, 
            		new DefaultItemEditView(advancedControl), 
            		new NoDetailView());
        } else if (advancedControl instanceof AdvancedCardList) {
            CardListPresenter presenter = new CardListPresenter(advancedControl, dataSourceItem, dataProvider, loader, requestor);
			sView =  SAdvancedCardListView.createView(context, advancedControl, (AdvancedListPresenter)presenter,
					new DefaultItemEditView(advancedControl), 
					new NoDetailView());
        } else if(advancedControl instanceof TableSelectionControl) {
            TableSelectionPresenter presenter = new TableSelectionPresenterImpl(advancedControl, dataSourceItem, dataProvider, loader, requestor);
            sView = STableSelectionView.createView(context, (TableSelectionControl)advancedControl, presenter, new NoDetailView());
		} else{

            // Favorites status is computed once and passed to all three helpers, so the edit view,
            // detail view and presenter agree on whether favorites wrappers are used.
            boolean isFavoritesControl = FavoritesUtils.isFavoritesControl(advancedControl);
            ItemEditView itemEditView = createAdvancedItemEditView(context, advancedControl, isFavoritesControl);
            DetailViewWrapper detailView = createAdvancedControlDetailView(context, advancedControl, isFavoritesControl);

            // For a CalendarButton this returns null, because the helper only builds presenters
            // for AdvancedList and gallery controls. The calendar branch ignores it and builds its
            // own CalendarPresenter.
            AdvancedListPresenter presenter = createAdvancedControlPresenter(advancedControl, dataSourceItem, isFavoritesControl);
            if (advancedControl instanceof AdvancedList) {
                sView = SAdvancedListView.createView(context, advancedControl, presenter, itemEditView, detailView);
            } else if (advancedControl instanceof AdvancedGalleryControl) {
                // A mode other than 0, 1 or 2 matches no case and leaves sView null, which
                // createView turns into the Unsupported View exception.
                AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) advancedControl;
                // gallery modes: 0 - grid, 1 - split screen, 2 - horizontal gallery
                switch (galleryControl.getGalleryMode()){
                    case 0:
                        sView =  SAdvancedGalleryGrid.createView(context, galleryControl, presenter, itemEditView, detailView);
                        break;
                    case 1:
                        sView =  SAdvancedGallerySplitScreen.createView(context, galleryControl, presenter, itemEditView, detailView);
                        break;
                    case 2:
                        sView = SAdvancedHorizontalGallery.createView(context, galleryControl, presenter, itemEditView, detailView);
                        break;
                }
            } else if (advancedControl instanceof CalendarButton) {
                CalendarButton calendarControl = (CalendarButton) advancedControl;
                // The calendar gets a calendar-specific provider with its own loader. A single
                // DataSourceInteractor instance is handed to both the pager and the presenter, so
                // they share it.
                CalendarDataSourceDataProvider provider = new CalendarDataSourceDataProvider(calendarControl);
                DataSourceLoader dataSourceLoader = new DataSourceLoader(provider, requestor);
                DataSourceInteractor dataSourceInteractor = new DataSourceInteractor();
                CalendarDataPager calendarDataPager = new CalendarDataPager(dataSourceInteractor, calendarControl);
                CalendarPresenter calendarPresenter = new CalendarPresenter(calendarControl, dataSourceItem, provider, dataSourceLoader, requestor, calendarDataPager, dataSourceInteractor);
                sView =  SCalendarView.createView(context, advancedControl, calendarPresenter, itemEditView, detailView);
            }
        }
        return sView;
    }

    /**
     * Favorites controls get an edit view that is also given the context. All others get the
     * default edit view, built from the control alone.
     */
    private ItemEditView createAdvancedItemEditView(Context context, AdvancedControl norranexControl, boolean isFavoritesControl) {
        ItemEditView itemEditView;
        if (isFavoritesControl) {
            itemEditView = new FavoritesItemEditView(norranexControl, context);
        } else {
            itemEditView = new DefaultItemEditView(norranexControl);
        }
        return itemEditView;
    }

    /**
     * Pairs a data provider and loader with the presenter. Favorites controls read through
     * FavoritesDataProvider and FavoritesLoader, and others use the generic pair. Only
     * AdvancedList and gallery modes 0 to 2 yield a presenter: modes 0 and 2 use the plain
     * implementation, and mode 1 uses the split-screen one. Any other control or mode returns
     * null. For favorites, the built presenter is wrapped in FavoritesPresenterWrapper, and
     * callers receive the wrapper.
     */
    private AdvancedListPresenter createAdvancedControlPresenter(AdvancedControl norranexControl,
                                                                 DatasourceItem dataSourceItem,
                                                                 boolean isFavoritesControl) {
        AdvancedListPresenter resultPresenter = null;

        // originalPresenter keeps the unwrapped instance so the favorites wrapper at the end can
        // wrap it; resultPresenter is what gets returned.
        AdvancedListPresenterImpl originalPresenter = null;
        DataSourceDataProvider dataProvider;
        DataSourceLoader loader;
        if (isFavoritesControl) {
            dataProvider = new FavoritesDataProvider();
            // The cast holds because dataProvider was assigned a FavoritesDataProvider on the line
            // above.
            loader = new FavoritesLoader((FavoritesDataProvider) dataProvider, requestor);
        } else {
            dataProvider = new DataSourceDataProvider();
            loader = new DataSourceLoader(dataProvider, requestor);
        }
        if (norranexControl instanceof AdvancedList) {
            originalPresenter = new AdvancedListPresenterImpl(norranexControl, dataSourceItem, dataProvider, loader, requestor);
            resultPresenter = originalPresenter;
        } else if (norranexControl instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl galleryControl = (AdvancedGalleryControl) norranexControl;
            switch (galleryControl.getGalleryMode()) {
                case 0:
                    originalPresenter = new AdvancedListPresenterImpl(norranexControl, dataSourceItem, dataProvider,
                            loader, requestor);
                    resultPresenter = originalPresenter;
                    break;
                case 1:
                    originalPresenter = new GallerySplitScreenPresenter(norranexControl, dataSourceItem, dataProvider,
                            loader, requestor);
                    resultPresenter = originalPresenter;
                    break;
                case 2:
                    originalPresenter = new AdvancedListPresenterImpl(norranexControl, dataSourceItem, dataProvider,
                            loader, requestor);
                    resultPresenter = originalPresenter;
                    break;
            }
        }

        // Every assignment above sets both variables to the same object, so resultPresenter is
        // null only when originalPresenter is. The null check therefore also keeps a null from
        // being wrapped.
        if ((resultPresenter != null) && isFavoritesControl) {
            resultPresenter = new FavoritesPresenterWrapper(originalPresenter);

        }

        return resultPresenter;
    }

    /**
     * Chooses how an item's detail is shown. StringUtils.isEmpty treats both null and "" as no
     * detail-view id, which gives NoDetailView. Otherwise the id is looked up in the global
     * Config. Split-screen galleries (mode 1) embed the form inline, and every other control shows
     * it full screen. For favorites controls, whichever detail view was built is wrapped.
     */
    private DetailViewWrapper createAdvancedControlDetailView(Context context, AdvancedControl advancedControl, boolean isFavoritesControl) {
        DetailViewWrapper detailView;
        if (StringUtils.isEmpty(advancedControl.getDetailViewControlId())) {
            detailView = new NoDetailView();
        } else {
            // The cast expects the control under this id to be a UniversalForm; any other control
            // type there throws ClassCastException at this point.
            UniversalForm dvFormControl =  (UniversalForm) NorranexApplication.getConfig().getControlById(advancedControl.getDetailViewControlId());
            if ((advancedControl instanceof AdvancedGalleryControl) && 1 == (((AdvancedGalleryControl) advancedControl).getGalleryMode())){
                FormView detailsView = fromUniversalForm(context, dvFormControl);
                // Only the split-screen case builds a FormView here. The fullscreen variant
                // receives the form control itself rather than a built view.
                detailView = new SplitScreenDetailView(detailsView, advancedControl.getControlId());
            } else{
                detailView = new FullscreenDetailView(dvFormControl, advancedControl.getControlId());
            }

            if (isFavoritesControl) {
                detailView = new FavoritesDetailViewWrapper(detailView);
            }
        }
        return detailView;
    }

    /**
     * Embeds a form control as a view. It sets the frame type on the given control object before
     * building, so that object stays FRAMED_VIEW afterwards. A later createView on the same object
     * would then take the FormView branch. The view starts with an SFormValue keyed by its own
     * control id.
     */
    private FormView fromUniversalForm(Context context, UniversalForm formList) {
        formList.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
        FormView detailsView = FormView.createView(context, formList);
        detailsView.setValue(new SFormValue(detailsView.getControlId()));
        return detailsView;
    }

    /**
     * Builds a generic button for any control. waitActivityResult may be null, and null is then
     * set as the handler. The context is read from contextRef here, so it is the same, possibly
     * null, context createView saw.
     */
    private SCustomButtonView createDefaultButton(Control norranexButton, WaitActivityResult waitActivityResult) {
        SCustomButtonView cButtonView = new SCustomButtonView(contextRef.get(), norranexButton);
        cButtonView.setWaitActivityResult(waitActivityResult);
        return cButtonView;
    }

	/**
	 * Creates a subscription button and decides whether it starts enabled. enabled stays false
	 * unless the Config and its purchase config exist, subscriptions are supported, purchase info
	 * is loaded and the product id is listed in the purchase config. Then, with no purchase
	 * recorded, the button is enabled when the SKU is a subscription not yet bought, or for other
	 * SKU types when ad removal is not yet bought. With a recorded purchase, it is enabled only
	 * when the purchase state is non-zero.
	 */
	private SCustomButtonView createSubscriptionButton(SubscriptionButton norranexButton, WaitActivityResult waitActivityResult) {
    	SCustomButtonView cButtonView = createDefaultButton(norranexButton, waitActivityResult);
		Config config = NorranexApplication.getConfig();
		boolean enabled = false;
		if(config != null) {
			PurchaseConfig purchaseConfig = config.getPurchaseConfig();
			if (purchaseConfig != null) {
				Context context = contextRef.get();
				boolean billingSupported = true;
				// Only a TabBottomAppActivity context is asked whether subscriptions are
				// supported. Any other context, including a null one after collection, is treated
				// as supported.
				if (context instanceof TabBottomAppActivity) {
					billingSupported = ((TabBottomAppActivity) context).getPurchaseHelper().subscriptionsSupported();
				}
				if(billingSupported) {
					PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
					if(purchasesInfo != null) {
						String productUuid = norranexButton.getProductId();
						boolean isProductInPurchaseConfig = PurchaseHelper.containsInPurchaseConfig(purchaseConfig, productUuid);
						if (isProductInPurchaseConfig) {
							Purchase purchase = purchasesInfo.getPurchase(productUuid);
							// Example: no purchase, SKU type "subs" and subscription flag false
							// give enabled = true. If getSkuDetails returns null, the button stays
							// disabled.
							if (purchase == null) {
								SkuDetails skuDetails = purchasesInfo.getSkuDetails(productUuid);
								if (skuDetails != null) {
									// The SKU type chooses which flag matters. "subs" checks the
									// subscription flag, and any other type, including null,
									// checks the ad-removal flag.
									boolean isSubscription = "subs".equals(skuDetails.getType());
									if (isSubscription) {
										boolean purchased = PurchaseHelper.isSubscriptionPurchased();
										enabled = !purchased;
									} else {
										boolean removed = PurchaseHelper.isAdRemovePurchased();
										enabled = !removed;
									}
								}
							} else {
								// A recorded purchase whose state is 0 leaves the button disabled;
								// any other state value enables it.
								if (purchase.getPurchaseState() != 0) {
									enabled = true;
								}
							}
						}
					}
				}
			}
		}
		// The enabled state is decided once at build time; nothing in this factory updates it when
		// purchases change later.
		cButtonView.setEnabled(enabled);
		return cButtonView;
	}
}
