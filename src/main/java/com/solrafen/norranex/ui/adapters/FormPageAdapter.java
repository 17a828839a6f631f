/*
 * Supplies the pages of a form to a ViewPager: each page index builds its configured controls into
 * a positioned layout and binds every created view to the matching entry of the current form
 * value. The result is wrapped in a scroll view unless the page holds a single full-screen
 * control. When the form's control is a PDF form with a template, a PDF overlay view is also built
 * for the page, bound to the page's PDF-framed views, and shown or hidden according to the current
 * mode. The views built for each page are kept so callers can collect them, and are cleared when
 * the pager destroys that page. setFormValue has to be called before any non-empty page is
 * instantiated, because building reads the form value.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.CanvasSettings;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.config.controls.PdfControl;
import com.solrafen.norranex.config.controls.PdfForm;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.interfaces.HasInputHistory;
import com.solrafen.norranex.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.norranex.ui.view.InnerScrollView;
import com.solrafen.norranex.ui.view.LayoutBuilder;
import com.solrafen.norranex.ui.view.LockableScrollView;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SClickable;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.form.FormLayout;
import com.solrafen.norranex.ui.view.pdf.FormMode;
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView;
import com.solrafen.norranex.utils.InputHistoryManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormPageAdapter extends PagerAdapter {

    private static final String TAG = FormPageAdapter.class.getName();

    private List<NorranexPage> pages;
    /**
     * Holds one list of built views per page index, sized in the constructor so instantiateItem
     * can set an entry by position; only pages currently instantiated have non-empty lists.
     */
    private List<List<SView>> visibleViews;
    private SViewFactory sViewFactory;
    private SButtonListener sButtonListener;
    private FormMode mode = FormMode.FORM;
    /**
     * PDF overlay views keyed by page index, present only for live pages of a PDF form.
     */
    private SparseArray<NorranexPdfFormView> pdfViews = new SparseArray<NorranexPdfFormView>();
    private Listener listener;
    private SFormValue formValue;


    public FormPageAdapter(SViewFactory sViewFactory, List<NorranexPage> pages, SButtonListener buttonListener) {
        this.pages = pages;
        visibleViews = new ArrayList<List<SView>>();
        this.sViewFactory = sViewFactory;
        this.sButtonListener = buttonListener;
        // An empty or null page list still gets one slot, so visibleViews always has at least one
        // entry.
        int size = 1;
        if (pages == null || pages.isEmpty()) {
            size = 1;
        } else {
            size = pages.size();
        }
        for (int i = 0;i < size;i++) {
            visibleViews.add(new ArrayList<SView>());
        }
    }

    public FormMode getMode() {
        return mode;
    }

    /**
     * Updates the visibility of every existing PDF view at once; pages built later read the mode
     * in instantiateItem.
     */
    public void switchMode(FormMode form) {
        this.mode = form;
        for (int i = 0; i < pdfViews.size(); i++) {
            NorranexPdfFormView view = pdfViews.valueAt(i);
            if (view != null) {
                view.setVisibility(this.mode == FormMode.PDF ? View.VISIBLE : View.GONE);
            }
        }
    }

    public NorranexPdfFormView getPdfView(int page) {
        return pdfViews.get(page);
    }

    @Override
    public FormLayout instantiateItem(ViewGroup container, final int position) {

        // Fires before the context check, so with a null context the listener sees a start with no
        // matching onPageCreated.
        if (listener != null) {
            listener.onPageCreationStarted(this, position);
        }

        Context containerContext = container.getContext();
        if (containerContext == null) {
            return null;
        }

        final List<SView> viewsOnPage = new ArrayList<SView>();

        FormLayout layout = new FormLayout(containerContext);

        // A position past the page list yields an empty FormLayout that is still added, tagged and
        // tracked.
        if (!pages.isEmpty() && pages.size() > position) {

            NorranexPage norranexPage = pages.get(position);
            List<Control> controls = norranexPage.getControls();
            ExpandableAbsoluteLayout alayout = new ExpandableAbsoluteLayout(containerContext);
            LayoutBuilder.buildLayout(controls, alayout, formValue.getDatasourceItem(), false, sViewFactory, new LayoutBuilder.LayoutBuilderListener() {
                @Override
                public boolean onPreCreated(Control controlData) {
                    return checkButtonOnAllowed(controlData);
                }

                @Override
                public void onViewCreated(Control controlData, SView sView) {
                    // Each view is bound to the form value entry with its control id. That entry
                    // is enabled only when the view is both enabled and visible, and a missing
                    // entry leaves the view with a null value.
                    SValue sValue = formValue.getValueByControlId(controlData.getControlId());
                    if (sValue != null) {
                        sValue.setEnabled(sView.isViewEnabled() && sView.isVisible());
                        sValue.setParentValue(formValue);
                    }
                    sView.setValue(sValue);

                    if (sView instanceof SClickable) {
                        ((SClickable)sView).setSButtonClickListener(sButtonListener);
                    }

                    // Input history is switched on or off per control, and the view is registered
                    // with the history manager only when the control asks for it.
                    if (sView instanceof HasInputHistory && controlData instanceof FormInput) {
                        ((HasInputHistory) sView).setHistoryEnabled(((FormInput) controlData).isSaveInputHistory());
                        if (((FormInput) controlData).isSaveInputHistory())
                            InputHistoryManager.setInputHistory(controlData.getControlId(), (HasInputHistory) sView);
                    }
                    viewsOnPage.add(sView);
                }

                @Override
                public void onBuildStarted() {
                }

                @Override
                public void onBuildFinished() {
                }
            });

            // A page with a single full-screen control goes in directly. All other pages scroll
            // vertically, using the inner scroll view when the form is shown in a framed view.
            boolean isForm = !isFullScreen(controls);
            ViewGroup group = null;
            if (isForm) {
                if (isParentInFramedView()) {
                    group = new InnerScrollView(containerContext);
                } else {
                    group = new LockableScrollView(containerContext);
                }

                // Width matches the scroll view while height wraps the content, so the layout can
                // grow past the screen and scroll.
                group.addView(alayout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.setFormView(group);
            } else {
                layout.setFormView(alayout);
            }

            Config config = NorranexApplication.getConfig();

            // An overlay is built only when the form value's control is a PdfForm with a non-blank
            // template and the page has a canvas size.
            Control control = config.getControlById(getFormValue().getControlId());
            if (control instanceof PdfForm) {
                String pdf = ((PdfForm) control).getPdfTemplate();
                if (pdf != null && StringUtils.isNotBlank(pdf)) {
                    NorranexPdfFormView pdfView = new NorranexPdfFormView(container.getContext());
                    CanvasSettings canvas = norranexPage.getCanvas();
                    if (canvas != null) {
                        pdfView.setWidth((int) canvas.getWidth());
                        pdfView.setHeight((int) canvas.getHeight());
                        // Only views whose control is a PdfControl with a PDF frame are bound to
                        // the overlay.
                        for (SView sView : viewsOnPage) {
                            final Control controlById = config.getControlById(sView.getControlId());
                            if (controlById instanceof PdfControl) {
                                PdfControl pdfControl = (PdfControl) controlById;
                                if (pdfControl.getPdfFrame() != null) {
                                    pdfView.bind(sView, pdfControl).syncOverlay();
                                }
                            }
                        }

                        // In form mode the overlay is built but hidden, so switchMode can show it
                        // later without rebuilding the page.
                        if (mode == FormMode.FORM) {
                            pdfView.setVisibility(View.GONE);
                        }
                        pdfViews.put(position, pdfView);
                        layout.setPdfView(pdfView);
                        pdfView.loadPage(pdf, position);
                    }
                }
            }


        }

        container.addView(layout);

        // Replaces this page's entry; the position must fall within the slot count fixed at
        // construction.
        visibleViews.set(position, viewsOnPage);

        layout.setTag(position);
        if (listener != null) {
            listener.onPageCreated(this, position, layout);
        }
        return layout;
    }

    /**
     * True only when the page has exactly one control and it is of full-screen type.
     */
    private boolean isFullScreen(List<Control> controls) {
        return controls.size() == 1 && controls.get(0).getControlType() == ControlType.FULL_SCREEN;
    }

    /**
     * Stays false when the form value's control is not a UniversalForm.
     */
    private boolean isParentInFramedView() {
        boolean isParentFramed = false;

        Config config = NorranexApplication.getConfig();
        Control control = config.getControlById(formValue.getControlId());
        if (control instanceof UniversalForm) {
            if (((UniversalForm)control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
                isParentFramed = true;
            } else {
                isParentFramed = false;
            }
        }

        return isParentFramed;
    }

    /**
     * Recycles and forgets the page's PDF view and empties its view list, so getVisibleViews stops
     * returning those views while the slot itself stays.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
        NorranexPdfFormView pdfView = pdfViews.get(position);
        if (pdfView != null) {
            pdfView.recycle();
            pdfViews.remove(position);
        }
        visibleViews.get(position).clear();
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page layout itself as the key, so the page view matches only
        // its own layout.
        return view.equals(o);
    }

    /**
     * Users without user info count as "anonymous"; a control with no allowed-type settings is
     * allowed for every user type.
     */
    public static boolean checkButtonOnAllowed(Control norranexButton) {
        String userType = "anonymous";
        if (NorranexApplication.getInstance().getUserInfo() != null) {
            userType = NorranexApplication.getInstance().getUserInfo().getUserType();
        }
        UserTypeSettings allowedUserTypes = norranexButton.getAllowedUserTypes();
        return (allowedUserTypes == null ||
                allowedUserTypes.isTypeAllowed(userType));
    }

    /**
     * Joins the views of all live pages in page order; destroyed pages contribute nothing.
     */
    public List<SView> getVisibleViews () {
        List<SView> result = new ArrayList<SView>();
        for (List<SView> views : visibleViews) {
            result.addAll(views);
        }
        return result;
    }


    public List<SView> getViewsOnPage(int page) {
        // An index past the tracked pages gives an empty, unmodifiable list instead of throwing.
        return visibleViews.size() > page ? visibleViews.get(page) : Collections.<SView>emptyList();
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue currentValue) {
        this.formValue = currentValue;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks around instantiateItem: the start callback fires before building, and the created
     * callback fires after the page is added to the container and tagged.
     */
    public interface Listener {
        public void onPageCreationStarted(FormPageAdapter adapter, int page);
        public void onPageCreated(FormPageAdapter adapter, int page, View view);
    }
}
