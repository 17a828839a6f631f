/*
 * Hosts one page of a PDF form in a WebView whose script renders the page and edits its fields,
 * and passes field events between that script and the rest of the app. load() posts a URL with a
 * page query parameter. The WebView's onPageFinished sets documentContentLoaded. The script's
 * onDocumentLoaded callback, or the isPageLoaded() probe made on attach, then calls onPageLoaded,
 * which moves the state to LOADED and drains the afterPageLoaded queue. Until both have happened,
 * canEvaluateJS is false and restoreState, reset and clear are queued, while the field-editing
 * methods call the script directly. Script callbacks reach PageWebAppListener, which updates scale
 * and layout here and forwards field events to the listener set by setWebAppListener.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.ui.view.PDFForms.actions.SetItemValueAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the field-value listener so that a set-item-value action can push a value into this
 * page's script.
 */
class PdfPageView implements SetItemValueAction.FieldValueListener {
    private static final String TAG = PdfPageView.class.getSimpleName();

    /**
     * The declaration order matters: canEvaluateJS and the attach listener compare states with
     * compareTo, so every state from LOADED onward counts as ready for script calls.
     */
    public enum PageState {NOT_LOADED, LOADING_STARTED, LOADED, STATE_RESTORING_STARTED, STATE_RESTORED}

    /**
     * Held by reference and handed to WebAppInterface in init, together with mapping.
     */
    private final Map<String, String> values;

    public interface PageListener {
        public void pageStateChanged(PdfPageView page);

        public void pageScaleChanged(PdfPageView page);
    }


    private final Map<String, PdfFormDataMapping> mapping;
    private int pageNumber;
    private float pixelDensity;
    /**
     * Receives the field events that PageWebAppListener forwards, and it is called without a null
     * check, so it must be set before the script starts reporting events.
     */
    private WebAppInterface.WebAppListener globalListener;
    private PageListener pageListener;

    private String docUrl;
    private PdfWebView pdfView;
    private WebAppInterface jsInterface;
    private View pageView;
    private PageState pageState = PageState.NOT_LOADED;
    private View loadingOverlay;
    /**
     * Holds work deferred until canEvaluateJS is true. onPageLoaded runs it in list order and
     * empties it.
     */
    private List<Runnable> afterPageLoaded = new ArrayList<>();
    /**
     * These three values stay at 1 until the script first reports a scale through scaleChanged.
     */
    private float pageScale = 1f;
    private float minScale = 1f;
    private float maxScale = 1f;
    /**
     * True when the last restoreState call received a non-empty collection.
     */
    private boolean needRestoreState = false;
    /**
     * Set only when the WebView reports that the HTML page has finished. The page still needs the
     * script's own loaded signal before it counts as ready.
     */
    private boolean documentContentLoaded = false;
    private boolean isInteractedWithField = false;


    /**
     * The fields must be assigned before init, because init passes mapping and values to the new
     * WebAppInterface.
     */
    public PdfPageView(ViewGroup parentView, String pdfDocUrl, int pageNumber, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.docUrl = pdfDocUrl;
        this.pageNumber = pageNumber;
        init(parentView);
    }

    /**
     * Set the given field value and fill default of html field.
     */
    public void autoFillField(PdfField itemOptions, String value) {
        Log.d(TAG, "Page " + pageNumber + ". Set value and default for field " + itemOptions.fieldId + " = " + value);
        // Not gated on canEvaluateJS, so it should only be called once the page has loaded.
        jsInterface.autoFillField(itemOptions, value);
    }

    @Override
    public void setFieldValue(PdfField itemOptions, String value) {
        Log.d(TAG, "Page " + pageNumber + ". Set value for field " + itemOptions.fieldId + " = " + value);
        jsInterface.setFieldValue(itemOptions, value);
    }

    public void updateFieldSubtype(PdfField itemOptions) {
        Log.d(TAG, "Page " + pageNumber + ". Set subtype for field " + itemOptions.fieldId + " = " + itemOptions.itemType.subtype);
        // The subtype is wrapped in single quotes to form a JavaScript string literal, and the
        // field id is inserted as written.
        jsInterface.callJavascript("setFieldSubtype(" + itemOptions.fieldId + ", '" + itemOptions.itemType.subtype + "');");
    }

    public void addUserField(FieldType type, String params) {
        // params is inserted as raw JavaScript source, so the caller must pass a valid script
        // expression, such as a JSON object.
        jsInterface.callJavascript("addUserField('" + type.value + "', " + params + ");");
    }

    public void addMultipleUserFields(FieldType type, String params) {
        jsInterface.callJavascript("addMultipleUserFields('" + type.value + "', " + params + ");");
    }

    public void setFieldOptions(PdfField field, String options) {
        // options is inserted unquoted, so it must already be a valid script expression.
        String function = "setFieldOptions(" + field.fieldId + ", " + options + ");";
        jsInterface.callJavascript(function);
    }

    public void setSelected(PdfField field, boolean selected) {
        jsInterface.callJavascript("setSelected(" + field.fieldId + ", " + selected + ");");
    }

    public void clearField(PdfField field) {
        jsInterface.callJavascript("clearField(" + field.fieldId + ");");
    }

    public void getRadioGroups(AsyncHandler<String> handler) {
        // The handler receives the script's return value asynchronously, as a string.
        jsInterface.callForResult("getRadioGroups()", handler);
    }

    public void removeField(PdfField field) {
        jsInterface.callJavascript("removeField(" + field.fieldId + ");");
    }

    public void setMultiline(PdfField field, boolean isMultiline) {
        jsInterface.callJavascript("setMultiline(" + field.fieldId + ", " + isMultiline + ");");
    }

    public void setFontSize(PdfField field, int fontSize) {
        jsInterface.callJavascript("setFontSize(" + field.fieldId + ", " + fontSize + ");");
    }

    /**
     * Start loading pdf file
     */
    public void load() {
        // Posted so that it runs on the view's UI queue. The overlay is shown and the state is set
        // before loading starts, so listeners see LOADING_STARTED first. For page 3, a URL with no
        // query gets "?page=3", and one with a query keeps its parameters and gets "&page=3".
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                Uri.Builder pdfUriBuilder = Uri.parse(docUrl).buildUpon();
                pdfUriBuilder.appendQueryParameter("page", String.valueOf(pageNumber));
                loadingOverlay.setVisibility(View.VISIBLE);
                setPageState(PageState.LOADING_STARTED);
                pdfView.loadUrl(pdfUriBuilder.build().toString());
            }
        });
    }

    public void setWebAppListener(final WebAppInterface.WebAppListener listener) {
        this.globalListener = listener;
    }

    /**
     * Restore state of fields for this page
     */
    public void restoreState(Collection<PdfField> fields) {
        // A copy is taken so that a deferred run uses the fields as they were at call time, even
        // if the caller later changes its collection.
        final List<PdfField> fieldsList = new ArrayList<>(fields);
        needRestoreState = !fields.isEmpty();
        Runnable restoreStateProc = new Runnable() {
            @Override
            public void run() {
                jsInterface.setFields(fieldsList);
                String escapedFieldsString = getStateStringForRestore(fieldsList)
                        .replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\u0025");
                jsInterface.callJavascript("restoreState('" + escapedFieldsString + "');");
            }
        };
        if (canEvaluateJS()) {
            restoreStateProc.run();
        } else {
            // Inserted at the front so that the restore runs before any reset or clear queued
            // earlier.
            afterPageLoaded.add(0, restoreStateProc);
        }
    }

    public View getPageView() {
        return pageView;
    }

    public WebView getPdfView() {
        return pdfView;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public WebAppInterface getJsInterface() {
        return jsInterface;
    }

    public PageState getPageState() {
        return pageState;
    }

    /**
     * Listeners are notified on every call, even when the state does not change.
     */
    private void setPageState(PageState pageState) {
        this.pageState = pageState;
        if (pageListener != null) {
            pageListener.pageStateChanged(this);
        }
    }

    public void zoomIn() {
        jsInterface.callJavascript("zoomIn();");
    }

    public void zoomOut() {
        jsInterface.callJavascript("zoomOut();");
    }

    public List<PdfField> getFields() {
        return jsInterface.getFields();
    }

    /**
     * Destroy the content of web view and web view
     */
    public void destroy() {
        // The inflated layout root must be a ViewGroup, or this cast throws. The WebView is
        // destroyed last and must not be used afterwards.
        ViewGroup pageLayout = (ViewGroup) pageView;
        pageLayout.removeAllViews();
        this.pdfView.removeAllViews();
        this.pdfView.stopLoading();
        this.pdfView.clearFormData();
        this.pdfView.clearHistory();
        this.pdfView.destroy();
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public float getPageScale() {
        return pageScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Reset all form fields( give them default values)
     */
    public void reset() {
        Runnable reset = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("resetFields();");
            }
        };
        if (canEvaluateJS()) {
            reset.run();
        } else {
            // Appended to the end of the queue, so it runs after a queued restore.
            afterPageLoaded.add(reset);
        }
    }

    /**
     * clear all form fields
     */
    public void clear() {
        Runnable clear = new Runnable() {
            @Override
            public void run() {
                jsInterface.callJavascript("clearFields();");
            }
        };
        if (canEvaluateJS()) {
            clear.run();
        } else {
            afterPageLoaded.add(clear);
        }
    }

    public boolean isNeedRestoreState() {
        return needRestoreState;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(final ViewGroup parentView) {
        // Inflated with the parent's layout parameters but not attached. The caller adds
        // getPageView() to a container itself.
        pageView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.pdf_view_pager_item,
                parentView, false);
        pdfView = (PdfWebView) pageView.findViewById(R.id.webView_pdf_content);
        loadingOverlay = pageView.findViewById(R.id.progressOverlay);


        final WebSettings settings = pdfView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // These file-access settings exist only from API 16 on, so older devices keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Remote debugging of the page is turned on only for debuggable builds on API 19 or later.
        if (Build.VERSION.SDK_INT >= 19
                && (parentView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        pdfView.setWebChromeClient(new WebChromeClient());
        pdfView.setWebViewClient(new CustomWebViewClient());
        pdfView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Created after the settings are applied, and using the mapping and values from the
        // constructor.
        jsInterface = new WebAppInterface(pdfView, mapping, values);

        jsInterface.setWebAppListener(new PageWebAppListener());
        pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pdfView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The script is told to resume rendering only when it is ready to take calls.
                // Before that, the call is skipped.
                if (canEvaluateJS()) {
                    jsInterface.callJavascript("resumeRender();");
                }
                if (documentContentLoaded && pageState.compareTo(PageState.LOADED) < 0) {
                    /**
                     * Rendering of a page may finish before pageView is attached to
                     * window, so the document loaded event can be missed. Ask the page
                     * whether it is loaded and call 'onPageLoaded' if so.
                     */
                    jsInterface.callForResult("isPageLoaded()", new AsyncHandler<String>() {

                        @Override
                        public void onSuccess(String result) {
                            // parseBoolean returns true only for "true", ignoring case. Any other
                            // result, including null, leaves the state unchanged.
                            if (Boolean.parseBoolean(result)) {
                                onPageLoaded();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // do nothing
                        }
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (canEvaluateJS()) {
                    // Rendering is paused while the page is off screen, again only if the script
                    // is ready.
                    jsInterface.callJavascript("pauseRender();");
                }
            }
        });
        DisplayMetrics dm = pageView.getContext().getResources().getDisplayMetrics();
        // Used by pageSizeChanged to convert the height the script reports into device pixels.
        pixelDensity = dm.density;
    }

    private boolean canEvaluateJS() {
        // Both conditions must hold: the HTML has finished loading, and the state is LOADED,
        // STATE_RESTORING_STARTED or STATE_RESTORED.
        return documentContentLoaded && pageState.compareTo(PageState.LOADED) >= 0;
    }

    private String getStateStringForRestore(List<PdfField> fields) {
        // restoreState always passes a list, so an empty list gives "[]" rather than the empty
        // string.
        if (fields == null) {
            return "";
        }
        JsonArray array = new JsonArray();
        for (PdfField field : fields) {
            array.add(field.toJson(true));
        }
        return array.toString();
    }

    public void setSelected() {
        // Delegates to fixJBWebViewVisibility, which has an effect only below API 19.
        pdfView.fixJBWebViewVisibility();
    }

    private void onPageLoaded() {
        Log.d(TAG, "Page loaded:" + pageNumber);
        // The state is set before the queue is drained. A queued task that calls reset or clear
        // therefore runs at once instead of adding to the list mid-iteration. Each task is removed
        // after it runs, so a second load signal does not repeat any task.
        setPageState(PageState.LOADED);
        Iterator<Runnable> iterator = afterPageLoaded.iterator();
        while (iterator.hasNext()) {
            iterator.next().run();
            iterator.remove();
        }
        // Layout and hiding the overlay are posted so that they happen on the UI queue, whichever
        // thread calls onPageLoaded.
        pageView.post(new Runnable() {
            @Override
            public void run() {
                pageView.requestLayout();
            }
        });
        loadingOverlay.post(new Runnable() {
            @Override
            public void run() {
                loadingOverlay.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Marks only that the HTML has finished. LOADED comes separately, from the script's
     * onDocumentLoaded.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            documentContentLoaded = true;
            super.onPageFinished(view, url);
        }
    }

    private class PageWebAppListener implements WebAppInterface.WebAppListener {

        @Override
        public void renderProgress(int progress, int total) {

        }

        @Override
        public void scaleChanged(float minScale, float scale, float maxScale) {
            PdfPageView.this.pageScale = scale;
            PdfPageView.this.minScale = minScale;
            PdfPageView.this.maxScale = maxScale;
            if (pageListener != null) {
                pageListener.pageScaleChanged(PdfPageView.this);
            }
            pdfView.setHorizontalScrollBarEnabled(Math.abs(scale - minScale) > 0.01);
            pdfView.requestLayout();
        }

        @Override
        public String pathRequested() {
            return globalListener.pathRequested();
        }

        @Override
        public void reportPdfInfo(PdfInfo pdfInfo) {
            // do nothing
        }

        @Override
        public void reportFieldChanged(boolean needRefresh, PdfField field) {
            // Changes without needRefresh are dropped here and never reach the global listener.
            if (needRefresh) {
                globalListener.reportFieldChanged(needRefresh, field);
            }
        }

        @Override
        public void requestValue(PdfField itemOptions) {
            globalListener.requestValue(itemOptions);
        }

        @Override
        public void requestPassword(String url) {

        }

        @Override
        public void setCurrentField(PdfField pdfField) {
            globalListener.setCurrentField(pdfField);
        }

        @Override
        public void reportError(String message) {
            globalListener.reportError(message);
        }

        @Override
        public void onDocumentLoaded() {
            PdfPageView.this.onPageLoaded();
        }

        @Override
        public void newFieldRequest(int x, int y) {
            globalListener.newFieldRequest(x, y);
        }

        @Override
        public void fieldAdded(PdfField field) {
            globalListener.fieldAdded(field);
        }

        @Override
        public void stateRestored() {
            // This is the only transition to STATE_RESTORED, and it is driven by the script.
            setPageState(PageState.STATE_RESTORED);
        }

        @Override
        public void interactionWithField(boolean interactionState) {
            // The flag is stored as a keyed tag on the WebView, and the view stops acting as a
            // scroll container while a field is in use.
            isInteractedWithField = interactionState;
            pdfView.setTag(-1, interactionState);
            pdfView.setScrollContainer(!interactionState);
        }

        @Override
        public void pageSizeChanged(int pageNum, float width, float height, float pdfViewWidth, final float pdfViewHeight) {
            // Posted so that pageView has been measured. Only pdfViewHeight is used. At density 2,
            // a height of 600 gives 1200 px, which exceeds a measured height of 1000, so the view
            // uses MATCH_PARENT. A height of 400 gives 800 px, which gets an exact height of 800
            // below API 19 and WRAP_CONTENT otherwise.
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    if (pdfViewHeight * pixelDensity > pageView.getMeasuredHeight()) {
                        pdfView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        // Below API 19 set an exact height, otherwise wrap_content
                        if (Build.VERSION.SDK_INT < 19) {
                            pdfView.getLayoutParams().height = (int) Math.ceil(pdfViewHeight * pixelDensity);
                            int desiredWidth = View.MeasureSpec.makeMeasureSpec(pdfView.getWidth(), View.MeasureSpec.AT_MOST);
                            pdfView.measure(desiredWidth, View.MeasureSpec.EXACTLY);
                        } else {
                            pdfView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        }
                    }
                    pdfView.requestLayout();
                }
            });
        }
    }
}
