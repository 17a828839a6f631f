/*
 * Drives one form submission end to end under Robolectric. The backend and an AWS endpoint server
 * are started, the app is launched with CONFIG, a freshly written PNG is set as the photo input's
 * value, and the send button is clicked. The test then waits until the backend holds the
 * submission and finds in its data a URL under the endpoint server's upload path. It downloads
 * that URL and compares the bytes with the file. tearDown stops the app first and then whichever
 * servers were started.
 */
package com.solrafen.norranex.network.amazon;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.common.io.ByteStreams;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.aws.DynamoDbServer;
import com.solrafen.norranex.backend.BackendServer;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SImageInputView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SImageValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.solrafen.norranex.FormTestSupport.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * The files of a submitted form (here a photo input's picture) go to S3 (the S3 stand-in of the AWS
 * endpoint setting), and the submission sent to the backend holds the file's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {

    /**
     * The bucket label APP_STORAGE and bucket name uploads reappear as the "/uploads/APP_STORAGE/"
     * part of the test's URL pattern, and the photo control's name "photo" as its
     * "/UserImages/photo/" part. The submit button's controlId "send" is the tag the test clicks
     * by.
     */
    private static final String CONFIG = FormTestSupport.config("\"amazonS3Settings\": {\"bucketLabel\": \"APP_STORAGE\","
                    + " \"bucketName\": \"uploads\", \"authenticatedRoleARN\": \"arn:aws:iam::1:role/app\"},",
            "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\", \"tabName\": \"Report\", \"title\": \"Report\","
            + " \"showMessages\": 0, \"actions\": [{\"actionType\": \"email\"}], \"controls\": ["
            + " {\"controlType\": \"PhotoInput\", \"controlId\": \"photo\", " + frame(10, 150) + ","
            + "  \"name\": \"photo\", \"parameterName\": \"photo\", \"allowMemos\": 0},"
            + " {\"controlType\": \"SubmitButton\", \"controlId\": \"send\", " + frame(170, 40) + ", \"title\": \"Send\"}]}");

    /**
     * Both servers stay null until the test starts them, so tearDown null-checks them and a test
     * that fails early still tears down without a NullPointerException.
     */
    private BackendServer backend;
    private DynamoDbServer aws;

    @After
    public void tearDown() {
        AppStarter.stop();
        if (backend != null) {
            backend.stop();
        }
        if (aws != null) {
            aws.stop();
        }
    }

    @Test
    public void theSubmittedPhotoGoesToS3AndItsUrlToTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        backend = FormTestSupport.startBackend(CONFIG);
        // The port is read from the app's own awsEndpoint string, so the app's upload requests
        // reach this server.
        aws = DynamoDbServer.start(Uri.parse(app.getString(R.string.awsEndpoint)).getPort());
        TabBottomAppActivity activity = AppStarter.start(CONFIG);
        // An 8×8 ARGB bitmap compressed as PNG at quality 100 gives a real image file in the app's
        // cache directory; its bytes are what the download must return.
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        FormView form = AppStarter.currentFormView(activity);
        // The value is built as a picked image would be: the file's URI as its path, and marked
        // not empty.
        SImageValue picked = new SImageValue();
        picked.setPath(Uri.fromFile(photo).toString());
        picked.setEmpty(false);
        AppStarter.findVisible(form, SImageInputView.class).setValue(picked);
        ((View) form.findViewWithTag("send")).performClick();
        // Upload and submission do not finish within the click, so the test waits until the
        // backend has recorded at least one submission.
        AppStarter.idleUntil("the backend has the submission", () -> !backend.forms().submissions().isEmpty());

        String data = backend.forms().submissions().get(0).data.toString();
        // Pattern.quote makes the server URL match literally, and each [^"]+ stops at a JSON
        // quote, so the match stays inside one string value of the submission data; the name must
        // end in .png.
        Matcher url = Pattern.compile(Pattern.quote(aws.getUrl()) + "/uploads/APP_STORAGE/[^\"]+/UserImages/photo/[^\"]+\\.png").matcher(data);
        assertTrue(data, url.find());
        // Fetching the matched URL proves the file was stored on the server byte for byte, not
        // only that a URL was written into the submission.
        try (InputStream in = new URL(url.group()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), ByteStreams.toByteArray(in));
        }
    }
}
