/*
 * Tests the document upload input of a one-control form. It writes a small file into Robolectric's
 * external storage directory, starts the app on that form and grants the storage permission. It
 * then clicks the input, picks the file through FormTestSupport.pickFile, and checks that the
 * input's value path equals the file's absolute path.
 */
package com.solrafen.norranex.ui.view;

import android.Manifest;
import android.os.Environment;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The document upload input of a form: with the storage permission granted, it lists the device's
 * files, and the picked one becomes the input's value.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentInputTest {

    @After
    public void tearDown() {
        AppStarter.stop();
    }

    @Test
    public void aPickedDocumentBecomesTheInputsValue() throws Exception {
        // The file is written before the app starts, so it is present when the input lists
        // storage.
        File document = new File(Environment.getExternalStorageDirectory(), "timesheet.txt");
        Files.write(document.toPath(), "40 hours".getBytes());
        TabBottomAppActivity activity = AppStarter.start(FormTestSupport.config("",
                "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
                        + " \"controls\": [{\"controlType\": \"DocumentUploadInput\", \"controlId\": \"sheet\","
                        + " " + FormTestSupport.frame(10, 60) + ", \"documentType\": \"any\"}]}"));
        // The permission is granted before the click that opens the file list.
        shadowOf(NorranexApplication.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SDocumentInputView input = AppStarter.findVisible(AppStarter.currentFormView(activity), SDocumentInputView.class);

        input.performClick();
        // Idling lets the picker opened by the click come up before a file is picked.
        AppStarter.idle();
        FormTestSupport.pickFile(document);

        assertEquals(document.getAbsolutePath(), input.getValue().getPath());
    }
}
