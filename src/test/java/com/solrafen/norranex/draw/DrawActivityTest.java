/*
 * Runs DrawActivity under Robolectric with native graphics, so saved pictures hold real pixels
 * that can be checked. Each test builds the activity from an intent, and drawAndSave draws one
 * horizontal line through the middle of the DrawView with touch events, then picks Save from the
 * options menu. The result intent's image_uri extra is read as a file path, and the PNG in that
 * file is decoded. The tests check the picture's proportions and colours, its transparent
 * background, the brush extras returned with the result, and that the picture takes the view's own
 * size when the intent gives no size.
 */
package com.solrafen.norranex.draw;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.solrafen.norranex.draw.view.DrawView;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.storage.StorageConfiguration;
import com.solrafen.norranex.ui.activities.DrawActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawing input's screen: opened with the extras DrawListener (or JsApi.draw) gives it, drawn on and saved,
 * it returns the picture's file and the brush as SImageInputView reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    /**
     * Set in setUp and used as the context for every intent built in the tests.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The storage provider is initialised before any activity is built in a test.
        InternalStorageProvider.getInstance().init(new StorageConfiguration.Builder(app).build());
    }

    // what DrawListener.getIntentDraw puts for an empty drawing input
    private Intent drawingInputIntent(boolean transparent) {
        Intent intent = new Intent(app, DrawActivity.class);
        // The 300 by 200 size gives a width-to-height ratio of 1.5, which the first test checks on
        // the saved picture.
        intent.putExtra("src_width", 300);
        intent.putExtra("src_height", 200);
        intent.putExtra("control_id", "drawing1");
        // Stroke width and brush colour are both expected back unchanged in the result intent.
        intent.putExtra("stroke_width", 6.0f);
        intent.putExtra("brush_color", Color.RED);
        intent.putExtra("is_share_enabled", false);
        intent.putExtra("transparent_drawing", transparent);
        return intent;
    }

    private static void settle() {
        // Advances the main looper by one second of fake time so posted work such as layout runs;
        // views report a size of zero until this has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws a line across the middle of the drawing, then chooses Save in the menu; gives the saved picture. */
    private Bitmap drawAndSave(DrawActivity activity) throws IOException {
        settle();
        // The DrawView is taken to be the first child of the content frame; the cast fails if the
        // activity lays it out differently.
        DrawView drawView = (DrawView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int y = drawView.getHeight() / 2;
        // All events share down time t, and each event time is one millisecond later than the
        // last, as one continuous gesture would have.
        long t = SystemClock.uptimeMillis();
        // The line runs from x = 10 to width - 10, so it passes through the horizontal centre that
        // the tests probe.
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, drawView.getWidth() / 2, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_MOVE, drawView.getWidth() - 10, y, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 3, MotionEvent.ACTION_UP, drawView.getWidth() - 10, y, 0));
        settle();

        // The options menu is built by hand with RoboMenu; if no item is titled Save, save stays
        // null and is still passed to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem save = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Save".contentEquals(menu.getItem(i).getTitle())) {
                save = menu.getItem(i);
            }
        }
        activity.onOptionsItemSelected(save);

        ShadowActivity shadow = shadowOf(activity);
        // Saving must both finish the activity and set RESULT_OK before the file is read.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The extra is used directly as a file path, not parsed as a URI.
        File file = new File(shadow.getResultIntent().getExtras().getString("image_uri"));
        assertTrue(file.isFile());
        byte[] png = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /**
     * With the brush set to red on a page that is not transparent, the middle pixel lies on the
     * line and the pixel a quarter of the way down shows the white background.
     */
    @Test
    public void savedDrawingComesBackWithItsBrush() throws IOException {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, drawingInputIntent(false)).setup().get();
        Bitmap picture = drawAndSave(activity);

        // the picture keeps the input's proportions, the line is drawn in the input's brush colour on white
        assertEquals(1.5, (double) picture.getWidth() / picture.getHeight(), 0.05);
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60);
        assertEquals(Color.WHITE, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4));

        Intent result = shadowOf(activity).getResultIntent();
        // A delta of zero requires the exact float that was sent.
        assertEquals(6.0f, result.getExtras().getFloat("stroke_width"), 0.0f);
        assertEquals(Color.RED, result.getExtras().getInt("brush_color"));
    }

    /**
     * With transparent_drawing set, the line stays fully opaque while the background pixel a
     * quarter of the way down has alpha 0.
     */
    @Test
    public void transparentDrawingKeepsTheBackgroundClear() throws IOException {
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, drawingInputIntent(true)).setup().get();
        Bitmap picture = drawAndSave(activity);

        assertEquals(255, Color.alpha(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));
        assertEquals(0, Color.alpha(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 4)));
    }

    @Test
    public void openedFromTheWebApiItDrawsOnTheWholeScreen() throws IOException {
        // JsApi.draw gives no picture size
        Intent intent = new Intent(app, DrawActivity.class);
        // isForm is sent as a string, not a boolean.
        intent.putExtra("isForResult", true);
        intent.putExtra("isForm", "false");
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class, intent).setup().get();
        settle();
        // Taken after settle so its width and height are laid out; they are compared with the
        // picture's size below.
        DrawView drawView = (DrawView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap picture = drawAndSave(activity);

        assertEquals(drawView.getWidth(), picture.getWidth());
        assertEquals(drawView.getHeight(), picture.getHeight());
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        // OR-ing with 0xFF000000 forces alpha to 255, so only the red, green and blue parts must
        // be zero, which means the line is black.
        assertEquals(Color.BLACK, middle | 0xFF000000);
    }
}
