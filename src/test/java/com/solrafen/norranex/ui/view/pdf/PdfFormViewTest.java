package com.solrafen.norranex.ui.view.pdf;

import android.os.Looper;
import android.widget.EditText;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.PDFForms.PdfFormJobsTest;
import com.solrafen.norranex.ui.view.form.FormView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A form with viewAsPdf and a pdfTemplate is shown as its PDF page (fetched from the template's URL)
 * with an overlay on it for each control that has a pdfFrame; what is typed into a text overlay
 * becomes the form's value.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFormViewTest {

    private HttpServer templates;

    @After
    public void tearDown() {
        AppStarter.stop();
        templates.stop(0);
    }

    @Test
    public void theFormShowsItsPdfPageWithAnOverlayPerControl() throws Exception {
        byte[] pdf = PdfFormJobsTest.inspectionForm();
        templates = FormTestSupport.serve("application/pdf", pdf);
        String url = "http://127.0.0.1:" + templates.getAddress().getPort() + "/timesheet.pdf";

        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config("",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"sheet\", \"tabName\": \"Sheet\", \"title\": \"Sheet\","
                + " \"showMessages\": 0, \"actions\": [], \"viewAsPdf\": true, \"pdfTemplate\": \"" + url + "\","
                + " \"pagination\": 1, \"controlPages\": [{\"formTitle\": \"One\", \"pdfCanvas\": {\"width\": 612, \"height\": 792},"
                + " \"controls\": [{\"controlType\": \"TextInput\", \"controlId\": \"worker\", " + FormTestSupport.frame(10, 30) + ","
                + "  \"pdfFrame\": {\"top\": 72, \"left\": 50, \"width\": 250, \"height\": 20}, \"scrollable\": \"0\","
                + "  \"name\": \"worker\", \"parameterName\": \"worker\", \"dataType\": \"text\", \"placeHolder\": \"worker\"},"
                + " {\"controlType\": \"BooleanInput\", \"controlId\": \"overtime\", " + FormTestSupport.frame(50, 30) + ","
                + "  \"pdfFrame\": {\"top\": 112, \"left\": 50, \"width\": 20, \"height\": 20},"
                + "  \"name\": \"overtime\", \"parameterName\": \"overtime\", \"yesLabel\": \"Yes\", \"noLabel\": \"No\","
                + "  \"yesValue\": \"1\", \"noValue\": \"0\"}]}]}"));
        FormView form = AppStarter.currentFormView(activity);
        assertNotNull("the tab shows the form", form);
        NorranexPdfFormView pdfView = AppStarter.findVisible(form, NorranexPdfFormView.class);
        assertNotNull("the form is shown as its PDF", pdfView);
        assertNotNull(pdfView.getBinder("worker"));
        assertNotNull(pdfView.getBinder("overtime"));

        // the text overlay's box shows once the page is loaded
        AppStarter.idleUntil("the PDF page is loaded", () -> AppStarter.findVisible(pdfView, EditText.class) != null);
        EditText worker = AppStarter.findVisible(pdfView, EditText.class);
        // the page is fitted into the view in the template's 612 x 792 proportions
        assertEquals(612f / 792f, pdfView.getPdfView().getOptimalPageWidth() / pdfView.getPdfView().getOptimalPageHeight(), 0.01);

        worker.setText("Ann Lee");
        // the form's input tells its change 700 ms after the text changes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ann Lee", form.getValue().getValueByControlId("worker").getTextValue());
    }
}
