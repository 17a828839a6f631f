package com.solrafen.norranex;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonParser;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.DefaultAppModule;
import com.solrafen.norranex.application.FontsProvider;
import com.solrafen.norranex.application.configloader.AssetsLocalizationsProvider;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Loads a small JSON config into the app the way the loader leaves it (an app module with the parsed
 * config) and shows a form of it in an activity, as FormFragment does: for tests that can't start the
 * whole app yet.
 */
public final class FormTestSupport {

    /**
     * One colour is used for every theme field: components 0 to 255, alpha 1.
     */
    public static final String COLOR = "{\"red\": 250, \"green\": 250, \"blue\": 250, \"alpha\": 1}";

    private FormTestSupport() {
    }

    /**
     * This gives a bare "frame" member with no surrounding braces, to go inside a control's JSON.
     * For example, frame(20, 40) gives top 20, height 40, with left 10 and width 300 fixed.
     */
    public static String frame(int top, int height) {
        return "\"frame\": {\"top\": " + top + ", \"left\": 10, \"width\": 300, \"height\": " + height + "}";
    }

    /** A config with the given extra top-level fields (ending with a comma, or empty) and tabs. */
    public static String config(String extraFields, String tabs) {
        // extraFields must end with a comma, because "theme" follows it directly. An empty
        // dataSources array is added only when extraFields has none of its own.
        return "{"
                + "\"adWhirlApplicationKey\": \"\", \"appDbId\": 42, \"appId\": \"com.example.hours\","
                + "\"appleAppId\": \"\", \"appUrl\": \"\", \"appVersion\": \"3\", \"companyName\": \"Example\","
                + "\"iTunesVersion\": \"1.0\", \"language\": \"en\", \"requestProcessorUrl\": \"http://localhost/processor\","
                + "\"showAds\": \"0\", \"norranexVersion\": \"40\", \"stringsVersion\": \"1\", \"appName\": \"Hours\","
                + "\"canvasSettings\": {\"width\": 320, \"height\": 480},"
                + (extraFields.contains("\"dataSources\"") ? "" : "\"dataSources\": [],")
                + extraFields
                + "\"theme\": {"
                + "  \"viewTheme\": {\"backgroundColor\": " + COLOR + "},"
                + "  \"searchBarTheme\": {\"tintColor\": " + COLOR + "},"
                + "  \"navBarTheme\": {\"tintColor\": " + COLOR + "},"
                + "  \"buttonTheme\": {\"backgroundColor\": " + COLOR + ", \"font\": \"Arial\", \"roundedCorners\": 1},"
                + "  \"tableTheme\": {\"sectionTextColor\": " + COLOR + ", \"cellTheme\": {\"backgroundColor\": " + COLOR
                + "     , \"altBackgroundColor\": " + COLOR + ", \"textColor\": " + COLOR + ", \"detailTextColor\": " + COLOR + "}}"
                + "},"
                + "\"tabs\": [" + tabs + "]}";
    }

    /** Parses the config and makes it the app's config. */
    public static Config load(String configJson) throws Exception {
        NorranexApplication app = (NorranexApplication) RuntimeEnvironment.getApplication();
        // as in a new app process: no submit-queue helper of an earlier test, whose database Robolectric closed
        ReflectionHelpers.setStaticField(FormSubmitTaskHelper.class, "helper", null);
        // The counter goes back to zero together with the helper.
        ReflectionHelpers.<AtomicInteger>getStaticField(FormSubmitTaskHelper.class, "usageCounter").set(0);
        // The 42 here is the same value as config()'s appDbId.
        DefaultAppModule module = new DefaultAppModule(app, NewNorranexRequestor.getSharedInstance(), new AppLoadRequest(42, 2));
        // This provider loads no font files and gives the default typeface for any name.
        module.setFontsProvider(new FontsProvider() {
            @Override
            public void load(Collection<String> fonts) {
            }

            @Override
            public Typeface getTypeFaceOneOf(String... names) {
                return Typeface.DEFAULT;
            }

            @Override
            public void clearMemoryCache() {
            }
        });
        app.setAppModule(module);
        app.setLocalizationProvider(new AssetsLocalizationsProvider(app));
        // The 640x960 rect is the same size that showForm lays the form out at.
        Config config = Config.parse(new Rect(0, 0, 640, 960), configJson);
        module.setConfig(config);
        return config;
    }

    /** Shows the form of the control in the activity and lays it out. */
    public static FormView showForm(Activity activity, String controlId) {
        FormView form = FormView.createView(activity, NorranexApplication.getConfig().getControlById(controlId));
        form.setValue(new SFormValue(controlId));
        activity.setContentView(form, new ViewGroup.LayoutParams(640, 960));
        idle();
        // The form is measured and laid out by hand at 640x960, so its views have real bounds
        // before the test reads them.
        form.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        form.layout(0, 0, 640, 960);
        idle();
        return form;
    }

    /** Starts the backend stand-in at the app's processor URL, serving the config; stop it after the test. */
    public static BackendServer startBackend(String configJson) throws IOException {
        // The port comes from the processorUrl resource. Uri.getPort gives -1 when the URL names
        // none.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.processorUrl)).getPort();
        return BackendServer.start(port, new JsonParser().parse(configJson).getAsJsonObject());
    }

    /** Serves the bytes at every path of a local HTTP server (stop it after the test). */
    public static HttpServer serve(String contentType, byte[] body) throws IOException {
        // Port 0 lets the system pick a free port, which getAddress() then tells. A backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is known, so it is sent as Content-Length. HttpServer treats a length of
            // 0 (an empty body) as chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void idle() {
        // This runs only the main looper's due tasks, unlike AppStarter.idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view in the tree that shows the control. */
    public static View findControl(View view, String controlId) {
        // The search is depth first, with the view itself checked before its children.
        if (view instanceof SView && controlId.equals(((SView<?>) view).getControlId())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findControl(group.getChildAt(i), controlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the text box of the control as the user does, and lets the input tell its change (after 700 ms). */
    public static void type(View root, String controlId, String text) {
        View control = findControl(root, controlId);
        // This is the control itself, or else the first shown EditText under it. It is null if
        // there is none, and then requestFocus throws.
        android.widget.EditText edit = control instanceof android.widget.EditText ? (android.widget.EditText) control
                : AppStarter.findVisible(control, android.widget.EditText.class);
        edit.requestFocus();
        edit.setText(text);
        // The 1 s reaches past the 700 ms delay that the input posts its change with.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Taps the file in the shown file dialog (FileDialog), as the user picks it. */
    public static void pickFile(java.io.File file) {
        android.app.AlertDialog files = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when the file's name is not listed.
        int index = java.util.Arrays.asList(shadowOf(files).getItems()).indexOf(file.getName());
        files.getListView().performItemClick(null, index, index);
        idle();
    }

    /** The texts of the shown text views (labels, buttons, inputs) under the root, depth first. */
    public static java.util.List<String> texts(View root) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof android.widget.TextView) {
                texts.add(((android.widget.TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
