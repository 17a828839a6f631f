/*
 * Each test starts from a fresh DrawView holding one rectangle drawn from (40, 160) to (200, 260),
 * then edits it with the select tool, the delete button, and the undo and redo buttons. Results
 * are read back as pixels: leftSideAt probes the rectangle's left side at y = 210, halfway between
 * its top and bottom. The test drives the view only through the touch and click helpers in
 * DrawViewTestSupport, which settle the looper after each action.
 */
package com.solrafen.norranex.draw.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;

import com.solrafen.draw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.solrafen.norranex.draw.view.DrawViewTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Selecting, moving, deleting, undoing and redoing what was drawn, through the draw view's tool bar and touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewEditTest {

    private DrawView drawView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        drawView = newDrawView(activity);
        chooseTool(drawView, RECTANGLE);
        stroke(drawView, 40, 160, 200, 260);
    }

    /**
     * Probes a point on the rectangle's left side: true at x = 40 where it was drawn, and at 100
     * after a move of 60.
     */
    private boolean leftSideAt(int x) {
        return inked(drawView.getBitmap(), x, 210);
    }

    @Test
    public void selectedShapeMovesWithTheFingerAndUndoRedoMoveIt() {
        chooseTool(drawView, SELECT);
        // The stroke starts at (120, 210), inside the rectangle, and ends 60 pixels to the right,
        // so the left side moves from 40 to 100 and the right side from 200 to 260.
        stroke(drawView, 120, 210, 150, 210, 180, 210);
        assertFalse(leftSideAt(40));
        assertTrue(leftSideAt(100));
        assertTrue(inked(drawView.getBitmap(), 260, 210));

        // Undoing the move puts the left side back at 40, and redoing it moves it to 100 again.
        click(drawView, R.id.undo_button);
        assertTrue(leftSideAt(40));
        assertFalse(leftSideAt(100));

        click(drawView, R.id.redo_button);
        assertFalse(leftSideAt(40));
        assertTrue(leftSideAt(100));
    }

    @Test
    public void deleteButtonErasesTheSelectedShapeAndUndoBringsItBack() {
        chooseTool(drawView, SELECT);
        // A single point is a tap, which selects the rectangle and shows its delete button.
        stroke(drawView, 120, 210);
        View deleteButton = deleteButton(drawView);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());

        // Deleting clears the selection as well, so the button hides along with the shape.
        deleteButton.performClick();
        settle();
        assertFalse(leftSideAt(40));
        assertEquals(View.GONE, deleteButton.getVisibility());

        click(drawView, R.id.undo_button);
        assertTrue(leftSideAt(40));
    }

    @Test
    public void undoRemovesTheLastShapeAndRedoPutsItBack() {
        chooseTool(drawView, LINE);
        // The line at y = 320 is the second undo step; right after it redo has nothing to restore.
        stroke(drawView, 40, 320, 280, 320);
        assertTrue(drawView.findViewById(R.id.undo_button).isEnabled());
        assertFalse(drawView.findViewById(R.id.redo_button).isEnabled());

        // The first undo removes only the line, so the rectangle's left side at (40, 210) stays
        // inked.
        click(drawView, R.id.undo_button);
        Bitmap bitmap = drawView.getBitmap();
        assertFalse(inked(bitmap, 160, 320));
        assertTrue(inked(bitmap, 40, 210));
        assertTrue(drawView.findViewById(R.id.redo_button).isEnabled());

        // The second undo also removes the setUp rectangle, which leaves the drawing with no
        // changes.
        click(drawView, R.id.undo_button);
        assertFalse(leftSideAt(40));
        assertFalse(drawView.hasChanges());

        // Two redos restore both shapes in the order they were drawn.
        click(drawView, R.id.redo_button);
        click(drawView, R.id.redo_button);
        bitmap = drawView.getBitmap();
        assertTrue(inked(bitmap, 160, 320));
        assertTrue(inked(bitmap, 40, 210));
    }

    /**
     * Deleting one shape from a drawing that still holds another must leave hasChanges true.
     */
    @Test
    public void aDrawingStillHasChangesAfterOneOfItsShapesIsDeleted() {
        chooseTool(drawView, LINE);
        stroke(drawView, 40, 320, 280, 320);
        chooseTool(drawView, SELECT);
        stroke(drawView, 120, 210);
        deleteButton(drawView).performClick();
        settle();
        assertFalse(leftSideAt(40));
        assertTrue(inked(drawView.getBitmap(), 160, 320));
        assertTrue("the line is still drawn", drawView.hasChanges());
    }
}
