/*
 * Two Robolectric tests that load a one-tab config through FormTestSupport, start
 * TabBottomAppActivity and drive a single control. The capture test follows the control's click to
 * the started intent, answers it with a temp file and checks the bytes the input keeps. The player
 * test reads the cued id and checks the intent that full screen starts.
 */
package com.solrafen.norranex.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.values.SVideoValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Video on the app's screen: a video input keeps the video the camera app captured, and a
 * YouTube control cues its video, which full screen opens in YouTube.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {

    @Test
    public void aVideoInputKeepsTheCapturedVideo() throws Exception {
        // maxDuration 30 in the control's JSON is what the duration-limit extra is checked against
        // below.
        FormTestSupport.load(FormTestSupport.config("", "{\"tabType\": \"UniversalFormTab\", \"tabId\": \"report\","
                + " \"tabName\": \"Report\", \"title\": \"Report\", \"controls\": [{\"controlType\": \"VideoInput\","
                + " \"controlId\": \"clip\", " + FormTestSupport.frame(10, 120) + ", \"maxDuration\": 30, \"quality\": \"high\"}]}"));
        // CAMERA is granted on the application before the activity is built, so the click below
        // runs with the permission already held.
        shadowOf(NorranexApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SVideoInputView input = AppStarter.findVisible(AppStarter.currentFormView(activity), SVideoInputView.class);

        input.performClick();
        // The started intent is needed again below, because receiveResult matches the answer to
        // it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        // The default 0 would show that the extra is missing rather than a wrong limit.
        assertEquals(30, started.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));

        // the camera app answers with the video it recorded
        File captured = File.createTempFile("captured", ".mp4");
        byte[] video = "a recorded video".getBytes(StandardCharsets.UTF_8);
        Files.write(captured.toPath(), video);
        // The result carries only a file Uri, so the input has to take the video from the file's
        // contents.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(captured)));
        // Delivers the queued result to the activity; idle() then runs whatever work the input
        // posts to handle it.
        activity.forceSendActivityResults();
        AppStarter.idle();

        SVideoValue value = input.getValue();
        assertFalse(value.isEmpty());
        // Compares contents rather than paths, so the input may keep its own copy of the file.
        assertArrayEquals(video, Files.readAllBytes(new File(value.getPath()).toPath()));
    }

    @Test
    public void aYouTubeControlCuesItsVideo() throws Exception {
        FormTestSupport.load(FormTestSupport.config("", "{\"tabType\": \"Custom\", \"tabId\": \"intro\","
                + " \"tabName\": \"Intro\", \"title\": \"Intro\", \"controls\": [{\"controlType\": \"VideoButton\","
                + " \"controlId\": \"intro\", " + FormTestSupport.frame(10, 200) + ","
                + " \"YouTubeUrl\": \"https://www.youtube.com/watch?v=dQw4w9WgXcQ\"}]}"));
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        SYoutubeView youtube = AppStarter.findVisible(activity.getWindow().getDecorView(), SYoutubeView.class);
        assertNotNull("the tab shows the YouTube player", youtube);
        // The control's text value is the id taken from the configured watch URL's v parameter.
        assertEquals("dQw4w9WgXcQ", youtube.getValue().getTextValue());

        // the player's full-screen button opens the cued video in YouTube
        youtube.player.setFullscreen(true);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The started intent uses the http form of the URL with a #t=0 position, not the https URL
        // from the config.
        assertEquals("http://www.youtube.com/watch?v=dQw4w9WgXcQ#t=0", opened.getDataString());
    }
}
