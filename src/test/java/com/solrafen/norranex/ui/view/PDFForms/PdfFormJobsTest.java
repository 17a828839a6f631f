/*
 * Tests the PDF form tab and the PDF viewer tab from app start, with the form's web page played by
 * the PdfViewerPage shadow. setUp serves a hand-built PDF over a local HttpServer and records its
 * URL, and open starts the form tab on that URL and waits until the PdfViewer lists the fields.
 * The helpers tap a field through the page shadow, type into the text dialog, pick a menu action
 * and render each field as name=value, so the tests chain them and compare the result strings. The
 * submit test also starts a BackendServer on the processorUrl port and reads the submission and
 * the report link back from it.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.backend.Forms;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.fragments.FormFragment;
import com.solrafen.norranex.ui.view.SWebView;
import com.solrafen.norranex.ui.view.customListDialog.CustomListDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the PDF form control, from the app's start: it opens a PDF form of the
 * template's URL and lists its fields, the fields take values, a signature is drawn on a field, and
 * submitting sends the PDF and its data to the backend. The form's web page is played by PdfViewerPage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfViewerPage.class)
public class PdfFormJobsTest {

    /**
     * Serves the PDF bytes during each test and is stopped in tearDown.
     */
    private HttpServer templates;
    private String templateUrl;
    private TabBottomAppActivity activity;

    @Before
    public void setUp() throws IOException {
        byte[] pdf = inspectionForm();
        templates = FormTestSupport.serve("application/pdf", pdf);
        // The URL uses the port this server was given, so open and the viewer test both point at
        // it.
        templateUrl = "http://127.0.0.1:" + templates.getAddress().getPort() + "/inspection.pdf";
    }

    @After
    public void tearDown() {
        AppStarter.stop();
        // Stops at once, with no delay for open exchanges.
        templates.stop(0);
    }

    @Test
    public void theFormControlOpensThePdfAndListsItsFields() {
        PdfViewer viewer = open();
        List<String> fields = new ArrayList<>();
        // The place radio group appears once for each of its two buttons, so five form fields
        // yield six entries.
        for (PdfField field : viewer.getValue().getPdfFormFields()) {
            fields.add(field.name + " " + field.itemType);
        }
        assertEquals("[worker TEXT, overtime CHECKBOX, place RADIO, place RADIO, task DROPDOWN, signature SIGNATURE]",
                fields.toString());
    }

    @Test
    public void textCheckboxRadioAndDropdownFieldsTakeValues() {
        PdfViewer viewer = open();
        type(viewer, "worker", "Ann Lee");
        tap(viewer, "overtime");
        // Tapping a check box or a radio button opens a menu, and its Select action sets the
        // field.
        choose("Select");
        tap(viewer, "place/Office");
        choose("Select");
        // choosing another button of the group takes the choice from the first
        tap(viewer, "place/Home");
        choose("Select");
        tap(viewer, "task");
        // The dropdown opens a CustomListDialog; checking row 1 picks Review, the second of the
        // options Design and Review.
        CustomListDialog options = (CustomListDialog) ShadowAlertDialog.getLatestAlertDialog();
        options.getListView().setItemChecked(1, true);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStarter.idle();

        // overtime takes its on state Yes, and the first place button went back to Off when Home
        // was chosen.
        assertEquals("[worker=Ann Lee, overtime=Yes, place=Off, place=Home, task=Review, signature=]", values(viewer));
    }

    @Test
    public void aSignatureIsDrawnOnItsField() {
        PdfViewer viewer = open();
        tap(viewer, "signature");
        // Edit on the signature menu starts DrawActivity for a result, which is caught here rather
        // than run.
        choose("Edit");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrawActivity.class.getName(), started.intent.getComponent().getClassName());
        // The draw activity is built from the same intent and its menu item 1 is clicked, which
        // must report handled. Its result code and intent are then fed back to the form's
        // activity.
        Activity draw = Robolectric.buildActivity(DrawActivity.class, started.intent).setup().get();
        assertTrue(shadowOf(draw).clickMenuItem(1));
        shadowOf(activity).receiveResult(started.intent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        // Delivers the queued result to the activity's onActivityResult.
        activity.forceSendActivityResults();
        AppStarter.idle();

        // Takes the text after signature= up to the closing bracket, so "[..., signature=/a/b]"
        // gives "/a/b". It must equal the image_uri extra and name an existing file.
        String signature = values(viewer).replaceAll(".*signature=(.*)]", "$1");
        assertEquals(shadowOf(draw).getResultIntent().getStringExtra("image_uri"), signature);
        assertTrue(new File(signature).isFile());
    }

    @Test
    public void submittingSendsThePdfAndItsDataToTheBackend() throws Exception {
        // An empty config object is enough, since only the forms and the report link of this
        // server are used.
        BackendServer server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.processorUrl)).getPort(),
                new JsonObject());
        try {
            PdfViewer viewer = open();
            type(viewer, "worker", "Ann Lee");
            // The form's menu is prepared on a RoboMenu so that the item with id 101 exists before
            // it is selected.
            FormFragment form = (FormFragment) activity.getFragmentManager().findFragmentByTag("mainFragment");
            RoboMenu menu = new RoboMenu(activity);
            form.onPrepareOptionsMenu(menu);
            form.onOptionsItemSelected(menu.findItem(101));
            Forms forms = server.forms();
            // Submitting is asynchronous, so the test idles until the server has recorded the
            // submission.
            AppStarter.idleUntil("the backend has the submission", () -> !forms.submissions().isEmpty());

            Forms.Submission submission = forms.submissions().get(0);
            assertEquals("pdfFormSubmit", submission.command);
            assertEquals("inspection", submission.formId);
            List<String> data = new ArrayList<>();
            for (JsonElement field : submission.data.getAsJsonObject().getAsJsonArray("data")) {
                data.add(field.getAsJsonObject().get("name").getAsString() + "=" + field.getAsJsonObject().get("value").getAsString());
            }
            // the empty signature is left out
            assertEquals("[worker=Ann Lee, overtime=Off, place=Off, place=Off, task=Design]", data.toString());
            // A one-slot array lets the anonymous handler set the result. Either callback fills
            // it, and an error then shows as the exception text in the failing assertion.
            String[] pdf = new String[1];
            NewNorranexRequestor.getSharedInstance().getReportLink(submission.reportId, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String link) {
                    pdf[0] = link;
                }

                @Override
                public void onError(Exception e) {
                    pdf[0] = e.toString();
                }
            });
            AppStarter.idleUntil("the report link", () -> pdf[0] != null);
            assertEquals("the backend holds the form's PDF", templateUrl, pdf[0]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void theViewerControlOpensThePdf() {
        activity = AppStarter.start(FormTestSupport.config("", "{\"tabType\": \"PDFViewerTab\", \"tabId\": \"manual\","
                + " \"tabName\": \"Manual\", \"title\": \"Manual\", \"url\": \"" + templateUrl + "\"}"));
        SWebView viewer = AppStarter.findVisible(activity.getWindow().getDecorView(), SWebView.class);
        assertNotNull("the tab shows the PDF viewer", viewer);
        // The viewer tab loads the PDF through the docs.google.com gview page, with the template
        // URL encoded as a parameter.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(templateUrl), shadowOf(viewer).getLastLoadedUrl());
    }

    /** Opens the app on the PDF form tab and waits until the page has listed the form's fields. */
    private PdfViewer open() {
        // Empty actions and controls leave the PDF form template as the tab's content.
        activity = AppStarter.start(FormTestSupport.config("",
                "{\"tabType\": \"PDFormTab\", \"tabId\": \"inspection\", \"tabName\": \"Inspection\", \"title\": \"Inspection\","
                + " \"showMessages\": 0, \"pdfFormTemplate\": \"" + templateUrl + "\", \"actions\": [], \"controls\": []}"));
        PdfViewer viewer = AppStarter.findVisible(activity.getWindow().getDecorView(), PdfViewer.class);
        assertNotNull("the tab shows the PDF form", viewer);
        // The fields appear only after the page reports them, hence the wait.
        AppStarter.idleUntil("the form lists its fields", () -> !viewer.getValue().getPdfFormFields().isEmpty());
        return viewer;
    }

    /** Taps the field on the form's page. */
    private static void tap(PdfViewer viewer, String field) {
        // PdfViewerPage is the shadow of the PdfWebView. Its tap takes a field name, or
        // name/button for a single radio button such as place/Home.
        PdfViewerPage page = Shadow.extract(AppStarter.findVisible(viewer, PdfWebView.class));
        page.tap(field);
        AppStarter.idle();
    }

    /** Taps the text field and types the text into the dialog it opens. */
    private static void type(PdfViewer viewer, String field, String text) {
        tap(viewer, field);
        // The latest dialog is the text dialog that the tap opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.custom_text_dialog_text)).setText(text);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStarter.idle();
    }

    /** Chooses the action of the field's menu. */
    private static void choose(String action) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Items are compared by their string form; if none matches, the AssertionError names
            // the missing action.
            if (action.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                AppStarter.idle();
                return;
            }
        }
        throw new AssertionError("No action " + action + " in the menu");
    }

    /** "name=value" of each field the form lists. */
    private static String values(PdfViewer viewer) {
        List<String> values = new ArrayList<>();
        for (PdfField field : viewer.getValue().getPdfFormFields()) {
            values.add(field.name + "=" + field.value);
        }
        return values.toString();
    }

    /**
     * A one-page inspection form: a text field, a check box, a radio group of two buttons, a combo box
     * and a signature field.
     */
    public static byte[] inspectionForm() {
        // Appearance entries for a button widget: the on state named by %s and Off both point at
        // object 11, and the widget starts in Off.
        String box = " /AP << /N << /%s 11 0 R /Off 11 0 R >> >> /AS /Off";
        // objects[i] becomes object i+1. The catalog's fields are objects 4, 5, 6, 9 and 10, while
        // the page annotations list the widgets 4, 5, 7, 8, 9 and 10, because object 6 is the
        // place group whose kids are 7 and 8.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [4 0 R 5 0 R 6 0 R 9 0 R 10 0 R] >> >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Annots [4 0 R 5 0 R 7 0 R 8 0 R 9 0 R 10 0 R] >>",
                "<< /Type /Annot /Subtype /Widget /FT /Tx /T (worker) /V () /Rect [50 700 300 720] /P 3 0 R >>",
                "<< /Type /Annot /Subtype /Widget /FT /Btn /T (overtime) /V /Off /Rect [50 660 70 680] /P 3 0 R"
                        + String.format(box, "Yes") + " >>",
                "<< /FT /Btn /Ff 49152 /T (place) /V /Off /Kids [7 0 R 8 0 R] >>",
                "<< /Type /Annot /Subtype /Widget /Parent 6 0 R /Rect [50 620 70 640] /P 3 0 R" + String.format(box, "Office") + " >>",
                "<< /Type /Annot /Subtype /Widget /Parent 6 0 R /Rect [150 620 170 640] /P 3 0 R" + String.format(box, "Home") + " >>",
                "<< /Type /Annot /Subtype /Widget /FT /Ch /Ff 131072 /T (task) /V (Design) /Opt [(Design) (Review)]"
                        + " /Rect [50 580 200 600] /P 3 0 R >>",
                "<< /Type /Annot /Subtype /Widget /FT /Sig /T (signature) /Rect [50 480 250 540] /P 3 0 R >>",
                "<< /Type /XObject /Subtype /Form /BBox [0 0 20 20] /Length 0 >>\nstream\n\nendstream"};
        // offsets records where each object header starts. ISO-8859-1 encodes one byte per
        // character, so these character positions equal the byte offsets the cross-reference table
        // needs.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table starts at object 0, the head of the free list, and then lists the 11 objects,
        // so both its count and the trailer Size are 12.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is a ten-digit zero-padded offset, generation 00000 and n, and it is 20
            // bytes long including the space and the newline.
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        // startxref gives the byte offset where the table begins, recorded in xref before the
        // table was appended.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
