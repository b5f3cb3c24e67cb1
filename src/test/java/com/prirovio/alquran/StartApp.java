/*
 * A single test whose real output is the printed tree and the saved image. Its only assertion is
 * that the listing is not empty.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app as its host does and prints what the screen shows,
 * saving it as target/screen.png. -Dstart.open=open_list (a home button's id) opens that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void launcherShowsTheHomeScreen() throws Exception {
        Activity shown = Host.launch().get();
        // With the default empty string the test stays on the home screen. getIdentifier returns 0
        // for a name that is not an id in the package.
        String open = System.getProperty("start.open", "");
        if (!open.isEmpty()) {
            shown.findViewById(shown.getResources().getIdentifier(open, "id", shown.getPackageName())).performClick();
            shown = Host.openNext(shown).get();
        }
        View root = shown.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        describe(root, "", text);
        System.out.println("Screen " + shown.getClass().getSimpleName() + ":\n" + text);
        // The bitmap takes the laid-out size of the decor view. The qualifiers give a 360x640dp
        // screen at xhdpi (factor 2), about 720x1280 px. createBitmap throws if either size is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException when target/ does not exist there.
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(text.length() > 0);
    }

    /**
     * Recursive walk that drops an invisible or gone view together with its whole subtree. Views
     * with an app resource id (above 0x7f000000, the app package's range) print their entry name,
     * plus their text if they are TextViews. An unnamed TextView prints only non-empty text. Every
     * other view prints nothing, but its children are still indented two more spaces.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            out.append(indent).append(view.getResources().getResourceEntryName(view.getId()));
            if (view instanceof TextView) {
                out.append(": ").append(((TextView) view).getText());
            }
            out.append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
