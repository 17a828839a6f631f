package com.solrafen.norranex.draw.view;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.solrafen.norranex.draw.view.DrawViewTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sign view keeps a signature: in its picture, when it is laid out again at another size, until cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignViewTest {

    @Test
    public void keepsTheSignatureUntilCleared() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawView drawView = newDrawView(activity);
        SignView signView = drawView.getSignView();
        chooseTool(drawView, PENCIL);
        // Points are x,y pairs; (60,180) is the middle of the first segment and (220,220) the
        // middle of the last, so both must be inked.
        stroke(drawView, 40, 200, 80, 160, 120, 240, 160, 160, 200, 240, 240, 200);

        assertTrue(signView.getHasChanges());
        Bitmap signature = signView.getBitmap();
        assertTrue(inked(signature, 60, 180));

        // laid out again at another size (e.g. turned), the picture is made anew from what was drawn
        signView.layout(0, 0, signView.getWidth() - 20, signView.getHeight() - 20);
        Bitmap again = signView.getBitmap();
        // The view was laid out 20 pixels narrower, so the rebuilt picture must be narrower than
        // the one taken before.
        assertTrue(again.getWidth() < signature.getWidth());
        assertTrue(inked(again, 60, 180));
        assertTrue(inked(again, 220, 220));
        // the picture handed out earlier is a copy
        assertTrue(inked(signature, 60, 180));

        signView.clear();
        assertFalse(signView.getHasChanges());
        // Clearing removes the ink at the point the stroke passed through, not only the change
        // flag.
        assertFalse(inked(signView.getBitmap(), 60, 180));
    }
}
