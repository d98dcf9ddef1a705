/*
 * Runs Main through create, start and resume. It prints the title, the lbNotification text and any
 * alert dialog still showing, then draws the decor view into a same-sized ARGB bitmap saved as
 * PNG. It asserts nothing, so it fails only when a step throws.
 */
package com.fennevan.caralarm;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Pstart): opens Main as Android launches it, prints the text on
 * screen and the dialog shown over it, and writes a PNG of the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("== " + main.getTitle() + " ==");
        System.out.println(((TextView) main.findViewById(R.id.lbNotification)).getText());
        // Gives null when no alert dialog was shown; a dismissed one is skipped by the isShowing
        // check.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shadow = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("[dialog] " + shadow.getTitle() + ": " + shadow.getMessage());
        }
        View root = main.getWindow().getDecorView();
        // NATIVE graphics mode makes draw paint real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
