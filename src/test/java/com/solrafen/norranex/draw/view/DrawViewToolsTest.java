/*
 * Checks the drawing tools one by one on a fresh DrawView: each test picks a tool, strokes with
 * the support helpers and probes the view's bitmap with inked. Shape tools are checked at points
 * on their outline and at points that must stay empty. Text is checked by the inked pixels around
 * the tap point, and the colour test picks red in the colour dialog before it draws. findByTag
 * walks the dialog's view tree to find a colour swatch.
 */
package com.solrafen.norranex.draw.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solrafen.draw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.solrafen.norranex.draw.view.DrawViewTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Each tool of the draw view's tool bar draws what it is for where the finger went.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewToolsTest {

    private DrawView drawView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        drawView = newDrawView(activity);
    }

    @Test
    public void pencilDrawsAlongTheFinger() {
        chooseTool(drawView, PENCIL);
        // The path goes right along y = 150 to x = 160, then down to y = 250, so it has a corner.
        stroke(drawView, 60, 150, 110, 150, 160, 150, 160, 200, 160, 250);

        Bitmap bitmap = drawView.getBitmap();
        assertTrue(inked(bitmap, 85, 150));
        assertTrue(inked(bitmap, 160, 225));
        // The point (110, 225) lies inside the corner, off the finger's path, and so stays blank.
        assertFalse(inked(bitmap, 110, 225));
        assertTrue(drawView.hasChanges());
    }

    @Test
    public void lineRectangleAndEllipseDrawTheirOutlines() {
        chooseTool(drawView, LINE);
        // Only the first and last points count for the line, which runs from (40, 110) to (280,
        // 110); the probe at y = 130 is 20 pixels off it.
        stroke(drawView, 40, 110, 160, 110, 280, 110);
        chooseTool(drawView, RECTANGLE);
        // The box spans the first and last points, (40, 150) and (200, 250); the middle point does
        // not change it.
        stroke(drawView, 40, 150, 160, 200, 200, 250);
        chooseTool(drawView, ELLIPSE);
        // The box runs from (40, 290) to (200, 390), so the centre is (120, 340) and the axes end
        // at x = 40 and 200 and at y = 290.
        stroke(drawView, 40, 290, 160, 330, 200, 390);

        Bitmap bitmap = drawView.getBitmap();
        // line: along it, not beside it
        assertTrue(inked(bitmap, 160, 110));
        assertFalse(inked(bitmap, 160, 130));
        // rectangle: its sides and corner, not its inside
        assertTrue(inked(bitmap, 40, 200));
        assertTrue(inked(bitmap, 120, 150));
        assertTrue(inked(bitmap, 200, 250));
        assertFalse(inked(bitmap, 120, 200));
        // ellipse: the ends of its axes, not its centre nor the corners of its box
        assertTrue(inked(bitmap, 40, 340));
        assertTrue(inked(bitmap, 120, 290));
        assertTrue(inked(bitmap, 200, 340));
        assertFalse(inked(bitmap, 120, 340));
        // The point (44, 294) lies just inside the box's top-left corner, outside the ellipse's
        // curve.
        assertFalse(inked(bitmap, 44, 294));
    }

    @Test
    public void arrowsDrawHeadsAtTheirEnds() {
        chooseTool(drawView, ARROW);
        // The shaft runs from x = 60 to x = 260 at y = 150; the probed wing points sit 25 pixels
        // back from the tip and 25 pixels to either side.
        stroke(drawView, 60, 150, 160, 150, 260, 150);
        chooseTool(drawView, DOUBLE_ARROW);
        stroke(drawView, 60, 300, 160, 300, 260, 300);

        Bitmap bitmap = drawView.getBitmap();
        // arrow: the shaft, and the head's wings at the end only
        assertTrue(inked(bitmap, 160, 150));
        assertTrue(inked(bitmap, 235, 125));
        assertTrue(inked(bitmap, 235, 175));
        // The matching point near the start stays blank, so a single arrow has a head at its end
        // only.
        assertFalse(inked(bitmap, 85, 125));
        // double arrow: wings at both ends
        assertTrue(inked(bitmap, 235, 325));
        // Wings are probed at 25 pixels in from both ends at y = 300.
        assertTrue(inked(bitmap, 85, 275));
        assertTrue(inked(bitmap, 85, 325));
    }

    @Test
    public void textIsWrittenWhereTapped() {
        chooseTool(drawView, TEXT);
        // A single point is a tap, which opens a TextEditView as a child of the draw view.
        stroke(drawView, 60, 200);

        TextEditView textEditView = null;
        for (int i = 0; i < drawView.getChildCount(); i++) {
            if (drawView.getChildAt(i) instanceof TextEditView) {
                textEditView = (TextEditView) drawView.getChildAt(i);
            }
        }
        assertNotNull("a text field opens where tapped", textEditView);
        ((EditText) textEditView.getChildAt(0)).setText("Hello");

        Bitmap bitmap = drawView.getBitmap();
        // The text must leave more than 20 inked pixels in the band from y = 195 to 250 near the
        // tap, and none in the bands above and below it.
        assertTrue(inkedPixels(bitmap, 55, 195, 200, 250) > 20);
        assertEquals(0, inkedPixels(bitmap, 55, 100, 200, 180));
        assertEquals(0, inkedPixels(bitmap, 55, 270, 200, 350));
    }

    @Test
    public void colourPickedInTheDialogIsUsedForTheNextStroke() {
        click(drawView, R.id.color_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The swatch for red is the view whose tag equals Color.RED; the positive button confirms
        // the choice.
        findByTag(dialog.getWindow().getDecorView(), Color.RED).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Color.RED, drawView.getBrushColor());

        chooseTool(drawView, PENCIL);
        stroke(drawView, 60, 150, 160, 150, 260, 150);

        int pixel = drawView.getBitmap().getPixel(160, 150);
        // The pencil picks up the colour chosen in the dialog, so the middle of its stroke reads
        // as red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /**
     * Searches depth first and returns the first view whose tag equals the given one, or null when
     * none does; the tag is compared with equals, so an Integer colour matches a boxed int tag.
     */
    private static View findByTag(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByTag(group.getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
