/*
 * Checks that a PDF sent from another app reaches the PDF form. The test first asks the package
 * manager which activities take an ACTION_VIEW intent for a PDF file URI, and requires
 * BaseSplashScreen among them. It then starts the app through that splash screen with the same
 * intent. Last, it checks that a visible PdfViewer holds the file's URI.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.ui.view.PDFForms.PdfViewer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A PDF that another app opens with this one (ACTION_VIEW, application/pdf: the manifest gives
 * it to BaseSplashScreen) opens in the PDF form control that the config names for PDF documents.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFromAnotherAppTest {

    /**
     * documentImport sends application/pdf to controlId "inspection", which is the tabId of the
     * PDFormTab. The Report tab is listed first, so the PDF tab is not the only form the app could
     * show.
     */
    private static final String CONFIG = FormTestSupport.config(
            "\"documentImport\": [{\"mimeType\": \"application/pdf\", \"controlId\": \"inspection\"}],",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\", \"controls\": []},"
                    + "{\"tabType\": \"PDFormTab\", \"tabId\": \"inspection\", \"tabName\": \"Inspection\", \"title\": \"Inspection\","
                    + " \"pdfFormTemplate\": \"\", \"showMessages\": 0, \"actions\": [], \"controls\": []}");

    @After
    public void tearDown() {
        // Ends the app that AppStarter.start launched, so the next test begins without this test's
        // activities.
        AppStarter.stop();
    }

    @Test
    public void aPdfOpenedFromAnotherAppShowsInThePdfForm() throws Exception {
        // The file only has to exist under the app's external cache. The test compares paths and
        // never checks what the viewer renders.
        File pdf = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "inspection.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        List<String> receivers = new ArrayList<>();
        // Resolves the intent against the manifest as Robolectric parsed it. This tests the intent
        // filter apart from the launch below. The receiver names go into the failure message to
        // show what did match.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0)) {
            receivers.add(info.activityInfo.name);
        }
        assertTrue("the app takes PDF documents: " + receivers, receivers.contains(BaseSplashScreen.class.getName()));

        // setClassName makes the intent explicit, with the same data and type. AppStarter then
        // launches BaseSplashScreen itself and hands back the TabBottomAppActivity it leads to.
        TabBottomAppActivity activity = AppStarter.start(CONFIG, view.setClassName(RuntimeEnvironment.getApplication(), BaseSplashScreen.class.getName()));
        PdfViewer viewer = AppStarter.findVisible(activity.getWindow().getDecorView(), PdfViewer.class);
        assertNotNull("the PDF form shows", viewer);
        // The viewer's value must carry the full file URI string, scheme included, not a bare
        // file-system path.
        assertEquals(Uri.fromFile(pdf).toString(), viewer.getValue().getPath());
    }
}
