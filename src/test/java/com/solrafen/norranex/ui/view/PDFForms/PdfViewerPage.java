/*
 * Answers the pdfviewer page's URLs in Robolectric tests. loadUrl reads the PDF at the bridge's
 * getPdfPath and reports to the interface registered as "Android": a page count for preload.html,
 * or that page's fields for index.html. Later "javascript:" calls go to run(). The PDF is read by
 * regex passes over its text: objects() maps object numbers to bodies, pages() walks the page tree
 * from the catalog, and readFields() builds one JSON field per AcroForm widget. An index.html load
 * must come first, because it fills the fields map that run() and tap() read and update, so a
 * setFieldValue change is what a later tap sends.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF form's web page (assets/pdfviewer/preload.html and index.html, a pdf.js page
 * that the first commit does not hold, and that no WebView under Robolectric could run): a WebView
 * shadow that answers the page's URLs and the app's "javascript:" calls through the "Android" interface
 * the app registers (PreloadJsInterface, WebAppInterface), as the page does.
 * <p>
 * The document is read from the path the app hands out (getPdfPath): page count and the AcroForm's
 * fields, from a PDF whose objects are not compressed. A field's JSON is PdfField's; coordinates are in
 * points from the page's top left. {@link #tap} is the user tapping a field of the page.
 * <p>
 * Use with {@code @Config(shadows = PdfViewerPage.class)}; other WebViews are left to ShadowWebView.
 */
@Implements(WebView.class)
public class PdfViewerPage extends ShadowWebView {

    private static final String PAGE_URL = "file:///android_asset/pdfviewer/";
    /** Calls that only draw: the stand-in draws nothing. */
    private static final List<String> DRAWING = Arrays.asList("resumeRender", "pauseRender", "zoomIn", "zoomOut", "setSelected");

    /**
     * Captures an object's number and its body up to the next endobj; only objects of generation 0
     * match, and the body match is lazy so each object stops at its own endobj.
     */
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+0\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+0\\s+R");
    /**
     * Must match the whole script: a possibly dotted function name, then everything inside the
     * outer parentheses as one argument text, with an optional trailing semicolon.
     */
    private static final Pattern CALL = Pattern.compile("([\\w.]+)\\((.*)\\);?", Pattern.DOTALL);
    /**
     * The arguments of a reportResult call: a quoted request id, then a call of a function with no
     * arguments whose name is checked in run().
     */
    private static final Pattern RESULT_CALL = Pattern.compile("\"(.*)\", (\\w+)\\(\\)");
    /**
     * Button flags of a field's Ff value: 32768 marks a radio group, 65536 a push button; a button
     * with neither is a check box.
     */
    private static final int RADIO = 1 << 15;
    private static final int PUSH_BUTTON = 1 << 16;

    /**
     * The WebView this shadow belongs to, handed to the client's onPageFinished.
     */
    @RealObject
    private WebView webView;
    /** The fields of the page this view shows, by fieldId; null while it shows no pdfviewer page. */
    private Map<Integer, JsonObject> fields;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Called first so ShadowWebView still records every URL, including the ones this shadow
        // answers itself.
        super.loadUrl(url);
        try {
            if (url.equals(PAGE_URL + "preload.html")) {
                PreloadJsInterface bridge = (PreloadJsInterface) getJavascriptInterface("Android");
                JsonObject info = new JsonObject();
                // Counts the leaves of the page tree, so a document of three pages reports
                // {"numPages":3}.
                info.addProperty("numPages", pages(objects(read(bridge.getPdfPath()))).size());
                bridge.reportPdfInfo(info.toString());
            } else if (url.startsWith(PAGE_URL + "index.html")) {
                WebAppInterface bridge = (WebAppInterface) getJavascriptInterface("Android");
                // The page number comes from the URL's page query parameter; with no such
                // parameter, parseInt(null) throws NumberFormatException.
                int page = Integer.parseInt(Uri.parse(url).getQueryParameter("page"));
                // A LinkedHashMap keeps field order, so tap() meets a radio group's first button
                // before the others.
                fields = new LinkedHashMap<>();
                JsonArray loaded = new JsonArray();
                for (JsonObject field : readFields(read(bridge.getPdfPath()))) {
                    if (field.get("page").getAsInt() == page) {
                        fields.put(field.get("fieldId").getAsInt(), field);
                        loaded.add(field);
                    }
                }
                // The client hears that the page finished before the bridge receives the field
                // list.
                getWebViewClient().onPageFinished(webView, url);
                bridge.reportDocumentLoaded(loaded.toString());
            } else if (url.startsWith("javascript:") && fields != null) {
                run(url.substring("javascript:".length()));
            }
        } catch (IOException e) {
            // loadUrl cannot throw the checked IOException, so it is rethrown unchecked and fails
            // the test that loaded the page.
            throw new IllegalStateException("The page cannot read the document", e);
        }
    }

    /**
     * The user taps the page's field of this name (the group's first button for a radio group), or
     * "name/value" for the button of the group that stands for the value.
     */
    public void tap(String field) {
        // Scans in field order and sends the first match's current JSON, including any value
        // setFieldValue stored. For a group "size" whose buttons have enableValue S and L, "size"
        // picks the S button and "size/L" picks the L button.
        for (JsonObject json : fields.values()) {
            String name = json.get("name").getAsString();
            if (field.equals(name) || json.has("enableValue") && field.equals(name + "/" + json.get("enableValue").getAsString())) {
                ((WebAppInterface) getJavascriptInterface("Android")).requestChangeValue(json.toString());
                return;
            }
        }
        throw new IllegalArgumentException("No field " + field + " on the page");
    }

    private void run(String script) {
        Matcher call = CALL.matcher(script);
        if (!call.matches()) {
            throw new UnsupportedOperationException("The page stand-in cannot run " + script);
        }
        String function = call.group(1);
        WebAppInterface bridge = (WebAppInterface) getJavascriptInterface("Android");
        // Example: setFieldValue(3, "Yes") parses to [3,"Yes"]; field 3's JSON is given value
        // "Yes" and isChanged true, and the updated JSON is reported back as changed.
        if (function.equals("setFieldValue")) {
            JsonArray args = arguments(call.group(2));
            JsonObject field = fields.get(args.get(0).getAsInt());
            field.addProperty("value", args.get(1).getAsString());
            field.addProperty("isChanged", true);
            bridge.reportFieldChanged(true, field.toString());
        } else if (function.equals("Android.reportResult")) {
            Matcher result = RESULT_CALL.matcher(call.group(2));
            // Only isPageLoaded is answered, always with "true" for the quoted request id; any
            // other function is rejected.
            if (!result.matches() || !result.group(2).equals("isPageLoaded")) {
                throw new UnsupportedOperationException("The page stand-in cannot run " + script);
            }
            bridge.reportResult(result.group(1), "true");
        } else if (!DRAWING.contains(function)) {
            throw new UnsupportedOperationException("The page stand-in cannot run " + script);
        }
    }

    private static JsonArray arguments(String text) {
        // Wrapping the comma-separated arguments in brackets lets Gson parse them as one JSON
        // array.
        return new JsonParser().parse("[" + text + "]").getAsJsonArray();
    }

    private static String read(String fileUrl) throws IOException {
        // The PDF path is a file URL. ISO-8859-1 decodes every byte to exactly one char, so binary
        // stream data cannot fail to decode and the regexes see the bytes one for one.
        return new String(Files.readAllBytes(new File(URI.create(fileUrl)).toPath()), StandardCharsets.ISO_8859_1);
    }

    // ---- the document: objects of an uncompressed PDF ----

    private static Map<Integer, String> objects(String pdf) {
        Map<Integer, String> objects = new HashMap<>();
        Matcher matcher = OBJECT.matcher(pdf);
        while (matcher.find()) {
            // If several bodies share a number, the later one in the file replaces the earlier
            // one.
            objects.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
        }
        return objects;
    }

    private static String catalog(Map<Integer, String> objects) {
        for (String object : objects.values()) {
            // Returns the first catalog that HashMap iteration meets, so a document with several
            // catalog objects gets an arbitrary one.
            if (object.matches("(?s).*/Type\\s*/Catalog\\b.*")) {
                return object;
            }
        }
        throw new IllegalArgumentException("The document has no catalog");
    }

    /** The page objects in page order: the leaves of the catalog's page tree. */
    private static List<Integer> pages(Map<Integer, String> objects) {
        List<Integer> pages = new ArrayList<>();
        // The root of the page tree is the object the catalog's /Pages entry refers to.
        addPages(objects, ref(catalog(objects), "Pages"), pages);
        return pages;
    }

    private static void addPages(Map<Integer, String> objects, int node, List<Integer> pages) {
        List<Integer> kids = refs(objects.get(node), "Kids");
        // A node with no /Kids array is taken as a page. Recursing depth-first over Kids in their
        // written order yields the pages in reading order.
        if (kids.isEmpty()) {
            pages.add(node);
        }
        for (int kid : kids) {
            addPages(objects, kid, pages);
        }
    }

    /**
     * One JSON per widget of the AcroForm's fields, with ids in field order: text ("text"), check box
     * ("checkbox"), radio button ("radio", one per button of the group), list or combo box ("dropdown"),
     * push button ("image") and signature ("image", "signature").
     */
    private static List<JsonObject> readFields(String pdf) {
        Map<Integer, String> objects = objects(pdf);
        List<Integer> pages = pages(objects);
        String catalog = catalog(objects);
        // The AcroForm is either written inline in the catalog as a dictionary or reached by
        // reference; the inline form is tried first.
        Matcher inline = Pattern.compile("/AcroForm\\s*<<(.*?)>>", Pattern.DOTALL).matcher(catalog);
        String form = inline.find() ? inline.group(1) : objects.get(ref(catalog, "AcroForm"));
        List<JsonObject> result = new ArrayList<>();
        for (int fieldRef : refs(form, "Fields")) {
            String field = objects.get(fieldRef);
            List<Integer> widgets = refs(field, "Kids");
            // A field with no /Kids is its own single widget. refs() returns a fresh list, so
            // adding to it is allowed.
            if (widgets.isEmpty()) {
                widgets.add(fieldRef);
            }
            for (int widgetRef : widgets) {
                // The id is the count of widgets built so far, so ids run 0, 1, 2… across all
                // pages in field order, and the buttons of a radio group get consecutive ids.
                result.add(widget(objects, pages, field, widgetRef, result.size()));
            }
        }
        return result;
    }

    private static JsonObject widget(Map<Integer, String> objects, List<Integer> pages, String field, int widgetRef, int id) {
        String widget = objects.get(widgetRef);
        // The type, flags, value and name come from the field, while appearance states and the
        // rectangle come from the widget, which for a single-widget field is the same object.
        String type = name(field, "FT");
        String flagBits = value(field, "/Ff\\s+(\\d+)");
        int flags = flagBits == null ? 0 : Integer.parseInt(flagBits);
        String value = value(field, "/V\\s*(\\((?:\\\\.|[^\\\\)])*\\)|/\\w+)");
        // A name value loses its slash (/Yes gives Yes), a literal string is unescaped ((Jane)
        // gives Jane), and no /V gives "".
        value = value == null ? "" : value.startsWith("/") ? value.substring(1) : text(value);

        JsonObject json = new JsonObject();
        json.addProperty("fieldId", id);
        json.addProperty("name", text(value(field, "/T\\s*(\\((?:\\\\.|[^\\\\)])*\\))")));
        json.addProperty("subtype", "");
        if ("Tx".equals(type)) {
            json.addProperty("type", "text");
        } else if ("Sig".equals(type)) {
            json.addProperty("type", "image");
            json.addProperty("subtype", "signature");
        } else if ("Ch".equals(type)) {
            json.addProperty("type", "dropdown");
            json.add("options", options(field));
        } else if ((flags & PUSH_BUTTON) != 0) {
            json.addProperty("type", "image");
        } else {
            json.addProperty("type", (flags & RADIO) != 0 ? "radio" : "checkbox");
            // The on state is the name of the widget's normal appearance that is not Off; if there
            // are several, the last one wins.
            Matcher states = Pattern.compile("/(\\w+)\\s+\\d+\\s+0\\s+R").matcher(value(widget, "/N\\s*<<(.*?)>>"));
            while (states.find()) {
                if (!states.group(1).equals("Off")) {
                    json.addProperty("enableValue", states.group(1));
                }
            }
            json.addProperty("disableValue", "Off");
            // Only the widget whose on state equals the field's value is on. For a group with /V
            // /L and buttons S and L, the S widget gets "Off" and the L widget gets "L".
            value = value.equals(json.get("enableValue").getAsString()) ? value : "Off";
        }
        json.addProperty("value", value);
        json.addProperty("defaultValue", value);

        String[] rect = value(widget, "/Rect\\s*\\[([^\\]]*)\\]").trim().split("\\s+");
        float left = Float.parseFloat(rect[0]);
        float bottom = Float.parseFloat(rect[1]);
        float right = Float.parseFloat(rect[2]);
        float top = Float.parseFloat(rect[3]);
        int page = 0;
        // The loop stops at the first page whose /Annots lists the widget; a widget listed on no
        // page keeps page 0.
        for (int i = 0; i < pages.size() && page == 0; i++) {
            if (refs(objects.get(pages.get(i)), "Annots").contains(widgetRef)) {
                page = i + 1;
            }
        }
        // The top is flipped against that page's MediaBox, or page 1's when the page is 0.
        // Example: MediaBox [0 0 612 792] and Rect [72 700 272 720] give left 72, top 792-720=72,
        // width 200, height 20.
        String[] box = value(objects.get(pages.get(Math.max(page, 1) - 1)), "/MediaBox\\s*\\[([^\\]]*)\\]").trim().split("\\s+");
        json.addProperty("page", page);
        json.addProperty("left", Math.round(left));
        json.addProperty("top", Math.round(Float.parseFloat(box[3]) - top));
        json.addProperty("width", Math.round(right - left));
        json.addProperty("height", Math.round(top - bottom));
        json.addProperty("isUserField", false);
        json.addProperty("isInEditMode", false);
        json.addProperty("canEdit", false);
        json.addProperty("isValid", true);
        json.addProperty("isChanged", false);
        return json;
    }

    /** /Opt: (value) for an option shown as it is, or [(value) (title)]. */
    private static JsonArray options(String field) {
        JsonArray options = new JsonArray();
        // Balances brackets from the first '[' after /Opt, so nested [(value) (title)] pairs stay
        // inside. For /Opt [(A) [(b) (Bee)]] the inner text is "(A) [(b) (Bee)]", which gives A/A
        // and b/Bee.
        int start = field.indexOf('[', field.indexOf("/Opt"));
        int depth = 0;
        int end = start;
        do {
            depth += field.charAt(end) == '[' ? 1 : field.charAt(end) == ']' ? -1 : 0;
            end++;
        } while (depth > 0);
        // A bracketed pair is tried before a lone literal, so a pair is not split into two
        // options.
        Matcher option = Pattern.compile("\\[\\s*(\\(.*?\\))\\s*(\\(.*?\\))\\s*\\]|(\\(.*?\\))")
                .matcher(field.substring(start + 1, end - 1));
        while (option.find()) {
            JsonObject json = new JsonObject();
            json.addProperty("value", text(option.group(3) != null ? option.group(3) : option.group(1)));
            json.addProperty("title", text(option.group(3) != null ? option.group(3) : option.group(2)));
            options.add(json);
        }
        return options;
    }

    private static String value(String dictionary, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(dictionary);
        // Returns the first match's group 1, or null when the dictionary lacks the key; DOTALL
        // lets a value span lines.
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String name(String dictionary, String key) {
        return value(dictionary, "/" + key + "\\s*/(\\w+)");
    }

    private static int ref(String dictionary, String key) {
        // The object number of an indirect reference "/Key n 0 R"; if the key is absent,
        // parseInt(null) throws NumberFormatException.
        return Integer.parseInt(value(dictionary, "/" + key + "\\s+(\\d+)\\s+0\\s+R"));
    }

    private static List<Integer> refs(String dictionary, String key) {
        List<Integer> refs = new ArrayList<>();
        // An absent key gives an empty list, and only generation-0 references in the array are
        // counted.
        String array = value(dictionary, "/" + key + "\\s*\\[([^\\]]*)\\]");
        if (array != null) {
            Matcher matcher = REF.matcher(array);
            while (matcher.find()) {
                refs.add(Integer.parseInt(matcher.group(1)));
            }
        }
        return refs;
    }

    /** A literal string "(...)" as text. */
    private static String text(String literal) {
        // Drops the parentheses and keeps each backslash-escaped character as itself: "(1\)
        // Notes)" gives "1) Notes".
        return literal.substring(1, literal.length() - 1).replaceAll("\\\\(.)", "$1");
    }
}
