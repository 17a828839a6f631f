package com.solrafen.norranex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the app with its shipped config (assets/config/control.bin) as a user does and shows its first
 * screen: prints the views (type, id name or control id, text) and saves a picture to
 * target/first-screen.png. Not a test of the normal run; start it with
 * mvn -q -B test -Dtest=StartTheApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTheApp {

    @After
    public void tearDown() {
        // Ending the activities after each test keeps them off the event bus for the next start.
        AppStarter.stop();
    }

    @Test
    public void start() throws IOException {
        TabBottomAppActivity activity = AppStarter.start(null);
        assertNotNull("the first screen shows a form", AppStarter.currentFormView(activity));

        View decor = activity.getWindow().getDecorView();
        System.out.println("First screen of \"" + activity.getTitle() + "\":");
        print(decor, 0);

        File png = new File("target/first-screen.png");
        // mkdirs creates the target folder when it is missing.
        png.getParentFile().mkdirs();
        // The size is what layout gave the decor view. A width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture (" + decor.getWidth() + "x" + decor.getHeight() + "): " + png.getAbsolutePath());
    }

    private static void print(View view, int depth) {
        // Hidden views and their subtrees are left out of the print.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (view instanceof SView && ((SView<?>) view).getControlId() != null) {
            line.append(" control=").append(((SView<?>) view).getControlId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), depth + 1);
            }
        }
    }

    private static String idName(View view) {
        // Views without an id print no id name.
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // Ids that are not in the resources, such as generated ones, print as a number.
            return String.valueOf(view.getId());
        }
    }
}
