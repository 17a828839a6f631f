/*
 * Runs a record-and-play cycle through the app's screen under Robolectric. setUp loads the config
 * and grants the record-audio permission. The test taps the audio input, builds the recorder
 * activity from the intent it starts, records, keeps the record and feeds the recorder's result
 * back to the screen. The kept value is checked against bytes the test itself wrote to the
 * recorder's output file. The same value is then handed to the player, whose play-pause toggle
 * must start and then pause the controller's current session.
 */
package com.solrafen.norranex.soundrecorder;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.solrafen.norranex.AppStarter;
import com.solrafen.norranex.FormTestSupport;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.audio.AudioController;
import com.solrafen.norranex.audio.PlaybackSession;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SAudioInputView;
import com.solrafen.norranex.ui.view.SAudioPLayerView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SAudioValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Audio on a form of the app's screen (TabBottomAppActivity over a parsed config): the audio input
 * records with the sound recorder (NewSoundRecorderActivity, Recorder over MediaRecorder), keeps the
 * record as its value, and the audio player plays it (AudioController over MediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Light background and dark foreground for the player, written in the config's red, green,
     * blue and alpha form.
     */
    private static final String COLOR = "{\"red\": 250, \"green\": 250, \"blue\": 250, \"alpha\": 1}";
    private static final String DARK = "{\"red\": 20, \"green\": 20, \"blue\": 20, \"alpha\": 1}";

    private static final String CONFIG = FormTestSupport.config("",
            " {\"tabType\": \"UniversalFormTab\", \"tabId\": \"note\", \"tabName\": \"Note\", \"title\": \"Note\", \"controls\": ["
            + "   {\"controlType\": \"AudioInput\", \"controlId\": \"voice\", \"frame\": {\"top\": 10, \"left\": 10, \"width\": 300, \"height\": 60},"
            + "    \"maxDuration\": 60, \"quality\": \"medium\"},"
            + "   {\"controlType\": \"AudioPlayer\", \"controlId\": \"player\", \"frame\": {\"top\": 80, \"left\": 10, \"width\": 300, \"height\": 50},"
            + "    \"showStopButton\": 1, \"showSeekBar\": 1, \"showElapsedTime\": 1,"
            + "    \"backgroundColor\": " + COLOR + ", \"foregroundColor\": " + DARK + ", \"transparentBackground\": 0}"
            + "  ]}");

    /**
     * The test writes these bytes into the recorder's output file, and the kept record must hold
     * exactly them.
     */
    private static final byte[] SOUND = "recorded sound".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        NorranexApplication app = (NorranexApplication) RuntimeEnvironment.getApplication();
        FormTestSupport.load(CONFIG);
        // Granted up front, so the recorder activity built later finds the permission already in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void recordsKeepsTheRecordAndPlaysIt() throws Exception {
        TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class).setup().get();
        FormView form = AppStarter.currentFormView(activity);
        assertNotNull("the app shows the form", form);
        SAudioInputView input = AppStarter.findVisible(form, SAudioInputView.class);
        SAudioPLayerView player = AppStarter.findVisible(form, SAudioPLayerView.class);
        assertNotNull(input);
        assertNotNull(player);

        // a tap on the empty input opens the sound recorder
        input.performClick();
        AppStarter.idle();
        // The input starts the recorder for a result; the intent carries the output file URI under
        // the OUTPUT extra, which the test reuses below as the file to write.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the input starts the recorder", started);
        assertEquals(NewSoundRecorderActivity.class.getName(), started.intent.getComponent().getClassName());
        File recordFile = new File(((Uri) started.intent.getParcelableExtra("com.solrafen.norranex.soundrecorder.OUTPUT")).getPath());

        NewSoundRecorderActivity recorder = Robolectric.buildActivity(NewSoundRecorderActivity.class, started.intent).setup().get();
        ImageButton record = (ImageButton) recorder.findViewById(R.id.recordButton);
        View done = recorder.findViewById(R.id.doneButton);
        // The done button stays gone before and during a recording and becomes visible only once a
        // recording has been stopped.
        assertEquals("nothing to keep before a recording", View.GONE, done.getVisibility());
        record.performClick();
        // The record button's image shows the state: the pause icon while recording and the play
        // icon once stopped.
        assertEquals("recording", R.drawable.ic_pause, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, done.getVisibility());
        // what the microphone gives, MediaRecorder writes to the output file
        Files.write(recordFile.toPath(), SOUND);
        Thread.sleep(1100);
        record.performClick();
        assertEquals("stopped with a record", R.drawable.ic_play, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, done.getVisibility());
        done.performClick();
        // Done finishes the recorder with RESULT_OK, and its result intent is what the screen
        // receives next.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // the result comes back to the app's screen and on to the input
        shadowOf(activity).receiveResult(started.intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        activity.forceSendActivityResults();
        AppStarter.idle();
        SAudioValue value = input.getValue();
        assertNotNull(value);
        assertFalse(value.isEmpty());
        File kept = new File(value.getPath());
        assertTrue(kept.exists());
        // Comparing bytes shows that the value's path leads to the recorded content, whether it
        // names the output file or another file holding the same bytes.
        assertArrayEquals(SOUND, Files.readAllBytes(kept.toPath()));

        // the player plays the record
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(value.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.setValue(value);
        ToggleButton playPause = (ToggleButton) player.findViewById(com.norranex_corp.time_reporting.R.id.play_pause_button);
        assertTrue(playPause.isEnabled());
        // Each click toggles the button, and the looper idle lets the controller act on it: the
        // first click starts the current session playing, and the second pauses that same session.
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlaybackSession session = AudioController.getInstance(activity).getCurrentPlaying();
        assertNotNull(session);
        assertTrue("playing", session.isPlaying());
        assertEquals(3000, session.getDuration());
        assertTrue(playPause.isChecked());

        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("paused", session.isPlaying());
        assertFalse(playPause.isChecked());
    }
}
