/*
 * Bridges a WebView that renders a PDF form in JavaScript with the native side. Outgoing calls are
 * built as script text and run through javascript: URLs, while the page calls back into the
 * annotated methods under the name "Android". Most callbacks decode their JSON, update a shared
 * SparseArray of fields keyed by field id, and forward the event to a WebAppListener on the view's
 * UI thread via post. Autofill values are given at construction and are applied once the page
 * reports its loaded fields. Requests that need an answer register a handler keyed by script text,
 * which reportResult later looks up and removes.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.annotation.SuppressLint;
import android.os.ConditionVariable;
import android.util.SparseArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.config.controls.PdfFormDataMapping;
import com.solrafen.norranex.interfaces.AsyncHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class WebAppInterface {

    private static final String TAG = WebAppInterface.class.getSimpleName();
    /**
     * Must match the object name used in the script text built by callForResult.
     */
    private final String INTERFACE_NAME = "Android";
    /**
     * Values to autofill, keyed by field name and read by fillValues.
     */
    private final Map<String, String> values;
    private final Map<String, PdfFormDataMapping> mapping;
    private WebView pdfView;

    /**
     * Pending result handlers keyed by the unescaped script text; there is one entry per text, so
     * a second callForResult with the same text before a reply replaces the first handler.
     */
    private Map<String, AsyncHandler<String>> handlersMap = new HashMap<String, AsyncHandler<String>>();
    /**
     * Known fields by fieldId; a later put with the same id replaces the earlier field.
     */
    private SparseArray<PdfField> fields = new SparseArray<>();
    private ConditionVariable resultSyncObject = new ConditionVariable();
    private WebAppListener webAppListener;

    @SuppressLint("AddJavascriptInterface")
    WebAppInterface(WebView pdfView, Map<String, PdfFormDataMapping> mapping,
            Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.pdfView = pdfView;
        // Exposes the annotated methods of this object to page scripts as window.Android, which
        // becomes available to a page once it is loaded after this call.
        pdfView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void setFieldValue(PdfField itemOptions, String value) {
        // The field id goes in as raw text while the value is quoted, so field 7 with value abc
        // gives setFieldValue(7, "abc");
        String fn = "setFieldValue(" + itemOptions.fieldId + ", " + toJsString(value) + ");";
        callJavascript(fn);
    }

    private static String toJsString(String value) {
        return new Gson().toJson(String.valueOf(value)).replace("%", "\\u0025");
    }

    public void autoFillField(PdfField itemOptions, String value) {
        // Checkbox values arrive as "true" or anything else and are translated into the field's
        // own on or off value before sending.
        if (itemOptions.itemType == FieldType.CHECKBOX) {
            if (Objects.equal("true", value)) {
                value = itemOptions.enableValue;
            } else {
                value = itemOptions.disableValue;
            }
        } else if (itemOptions.itemType == FieldType.RADIO) {
            // A radio button is filled only when the stored value equals its enable value, so
            // among buttons sharing a name only the matching one is sent and the others are
            // skipped.
            if (!Objects.equal(value, itemOptions.enableValue)) {
                return;
            }
        }
        String fn = "autoFillField(" + itemOptions.fieldId + ", " + toJsString(value) + ");";
        callJavascript(fn);
    }

    public void callJavascript(String function) {
        // Newlines are escaped so a multi-line script stays on one line inside the URL.
        final String preparedFunction = prepareJsFunction(function);
        final String call = "javascript:" + preparedFunction;
        pdfView.loadUrl(call);
    }

    public void callForResult(String function, final AsyncHandler<String> handler) {
        final String preparedFunction = prepareJsFunction(function);

        // The JS side decodes the escaped string back to the original function text
        final String call = "Android.reportResult(\"" + preparedFunction + "\", " + preparedFunction + ")";
        // Registered under the original text, which is what the page passes back as the first
        // argument of reportResult.
        handlersMap.put(function, handler);
        callJavascript(call);
    }

    public String prepareJsFunction(String function) {
        // Only newlines are escaped; all other characters pass through unchanged.
        return function.replace("\n", "\\n");
    }

    @JavascriptInterface
    public void handleTap(final int x, final int y) {
        if (webAppListener != null) {
            // Bridge methods are called on a WebView background thread, so listener work is posted
            // to the view's UI thread; when no listener is set, the event is dropped.
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.newFieldRequest(x, y);
                }
            });
        }
    }

    @JavascriptInterface
    public String getMappedFields() {
        // Serialises the whole mapping as a JSON object keyed the same way as the map.
        String json = new Gson().toJson(this.mapping);
        return json;
    }

    @JavascriptInterface
    public void scaleChanged(final float minScale, final float scale, final float maxScale) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.scaleChanged(minScale, scale, maxScale);
                }
            });
        }
    }

    @JavascriptInterface
    public String getLocalString(String id, String defaultString) {
        // The id is ignored, and the page always gets its own default text back.
        return defaultString;
    }

    @JavascriptInterface
    public void requestChangeValue(String itemOptionsJson) {
        // The field is recorded before the listener runs, so getFields already includes it when
        // the value request is handled.
        final PdfField itemOptions = PdfField.fromJson(itemOptionsJson);
        addField(itemOptions);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.requestValue(itemOptions);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportResult(String function, final String result) {
        // A result with no pending handler is ignored, and the entry is removed so each handler
        // gets at most one result.
        if (handlersMap.containsKey(function)) {
            final AsyncHandler<String> handler = handlersMap.get(function);
            handlersMap.remove(function);
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    handler.onSuccess(result);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportProgress(final String progressJsonString) {
        // Expects a JSON object with integer total and loaded members, such as
        // {"total":10,"loaded":3}.
        JsonObject progressJson = new JsonParser().parse(progressJsonString).getAsJsonObject();
        final int total = progressJson.get("total").getAsInt();
        final int loaded = progressJson.get("loaded").getAsInt();
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.renderProgress(total, loaded);
                }
            });
        }
    }

    @JavascriptInterface
    public String getPdfPath() {
        String path = "";
        if(webAppListener != null) {
            // Runs the listener on the calling bridge thread rather than posting, because the path
            // has to be returned to the page; without a listener an empty string is returned.
            path = webAppListener.pathRequested();
        }
        return path;
    }

    @JavascriptInterface
    public void setCurrentField(String itemOptions) {
        // A blank argument yields a null field, which still reaches the listener so it can clear
        // its current field.
        final PdfField field = StringUtils.isNotBlank(itemOptions) ? PdfField.fromJson(itemOptions) : null;
        if(field != null) {
            addField(field);
        }
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.setCurrentField(field);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportFieldChanged(final boolean isChanged, String fieldOptions) {
        final PdfField options = StringUtils.isNotBlank(fieldOptions) ? PdfField.fromJson(fieldOptions) : null;
        if(options != null) {
            addField(options);
        }
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportFieldChanged(isChanged, options);
                }
            });
        }
    }

    @JavascriptInterface
    public boolean reportPdfInfo(String value) {
        final PdfInfo pdfInfo = PdfInfo.fromJson(value);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportPdfInfo(pdfInfo);
                }
            });
        }
        // Returns the negation of isAnythingPermitted to the page, while the listener receives the
        // info asynchronously, after this value has already been returned.
        return !pdfInfo.permissions.isAnythingPermitted();
    }

    @JavascriptInterface
    public void requestPassword(final String callbackMethod) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    // The callback method name is passed through unchanged for the listener to
                    // call back into the page.
                    webAppListener.requestPassword(callbackMethod);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportDocumentLoaded(final String fieldsString) {
        if (webAppListener != null) {
            // The whole step, including storing the fields and autofilling, runs only when a
            // listener is set.
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    // Parsing runs on the UI thread; the array holds one JSON object per field,
                    // and elements that PdfField.fromJson turns into null are skipped.
                    JsonArray fieldsArray = new JsonParser().parse(fieldsString).getAsJsonArray();
                    for (JsonElement jsonElement : fieldsArray) {
                        PdfField field = PdfField.fromJson(jsonElement.getAsJsonObject());
                        if (field != null) {
                            fields.put(field.fieldId, field);
                        }
                    }
                    // Values are pushed after all fields are stored, so every field with a
                    // matching name is found, and before the listener learns that the document is
                    // loaded.
                    fillValues();
                    webAppListener.onDocumentLoaded();
                }
            });
        }
    }

    private void fillValues() {
        // Compares each value key against every field name, so a name shared by several fields
        // fills each of them, and keys with no matching field are ignored.
        for(String fieldValueKey : values.keySet()) {
            for(int i = 0; i < fields.size(); i++) {
                PdfField pdfField = fields.valueAt(i);
                if(pdfField.name.equals(fieldValueKey)) {
                    String value = values.get(fieldValueKey);
                    autoFillField(pdfField, value);
                }
            }
        }
    }

    @JavascriptInterface
    public void reportError(final String error) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.reportError(error);
                }
            });
        }
    }

    @JavascriptInterface
    public void notifyFieldAdded(String fieldJson) {
        final PdfField field = StringUtils.isNotBlank(fieldJson) ? PdfField.fromJson(fieldJson) : null;
        if(field != null) {
            addField(field);
        }
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.fieldAdded(field);
                }
            });
        }
    }

    @JavascriptInterface
    public void reportStateRestored() {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.stateRestored();
                }
            });
        }
    }

    @JavascriptInterface
    public void reportFieldRemoved(int id) {
        // Removing an unknown id leaves the array unchanged.
        fields.remove(id);
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is told of a change with no field, since the removed field is
                    // no longer available.
                    webAppListener.reportFieldChanged(true, null);
                }
            });
        }
    }

    @JavascriptInterface
    public void interactionWithField(final boolean isInteracted) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.interactionWithField(isInteracted);
                }
            });
        }
    }

    @JavascriptInterface
    public void pageSizeChanged(final int pageNumber, final float oldWidth, final float oldHeight, final float newWidth, final float newHeight) {
        if (webAppListener != null) {
            pdfView.post(new Runnable() {
                @Override
                public void run() {
                    webAppListener.pageSizeChanged(pageNumber, oldWidth, oldHeight, newWidth, newHeight);
                }
            });
        }
    }

    public void setWebAppListener(WebAppListener webAppListener) {
        this.webAppListener = webAppListener;
    }

    public List<PdfField> getFields() {
        List<PdfField> fieldsList = new ArrayList<>();
        // SparseArray keeps its keys sorted, so the list comes out in ascending field id order;
        // for example, ids 5, 2 and 9 give 2, 5, 9.
        for(int i = 0; i < fields.size(); i++) {
            int key = fields.keyAt(i);
            PdfField field = fields.get(key);
            fieldsList.add(field);
        }
        return fieldsList;
    }

    public void setFields(List<PdfField> fields) {
        // Replaces the stored fields rather than merging; a null list leaves no fields, and for
        // duplicate ids the last one is kept.
        this.fields.clear();
        if(fields != null) {
            for (PdfField field : fields) {
                this.fields.put(field.fieldId, field);
            }
        }
    }

    protected  void addField(PdfField pdfField) {
        // Null input is ignored.
        if (pdfField != null) {
            fields.put(pdfField.fieldId, pdfField);
        }
    }

    /**
     * Callbacks the bridge delivers to the hosting view; every one except pathRequested is called
     * on the UI thread.
     */
    interface WebAppListener {
        String pathRequested();

        void newFieldRequest(int x, int y);

        void scaleChanged(float minScale, float scale, float maxScale);

        void requestValue(PdfField itemOptions);

        void renderProgress(int total, int loaded);

        void setCurrentField(PdfField currentField);

        void reportFieldChanged(boolean operationResult, PdfField currentField);

        void reportPdfInfo(PdfInfo pdfInfo);

        void requestPassword(String callbackMethod);

        void onDocumentLoaded();

        void stateRestored();

        void reportError(String error);

        void fieldAdded(PdfField field);

        void interactionWithField(boolean show);

        void pageSizeChanged(int pageNumber, float oldWidth, float oldHeight, float newWidth, float newHeight);
    }
}
