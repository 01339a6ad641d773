/*
 * Drives MainActivity through create, start and resume, lets its queued work run for a set time,
 * then paints the activity window and any dialog still showing into one bitmap so the saved image
 * matches what a user would see.
 */
package com.sylenia.ultrasoftvpn;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylenia.ultrasoftvpn.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The app's start: launches MainActivity as the launcher does, runs it for a few seconds, prints
 * what the screen shows and writes target/screenshot.png. It sets no installer, so the licence
 * check answers as for any install not made by the store.
 * Run: mvn test -Dtest=AppStart -Dremote.config=stubs/remote-config.json
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The run time comes from the start.seconds system property in seconds, defaulting to 8,
        // so the loopers are advanced 8 × 1000 = 8000 ms unless overridden.
        AppHost.runLoopers(Long.getLong("start.seconds", 8) * 1000);
        System.out.println(AppHost.screen(activity));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a decor that was never measured would
        // give zero width or height and createBitmap would throw.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            // A dialog has its own window, so it is drawn over the activity, shifted by half the
            // size difference to sit centred; a 1080-wide screen and an 880-wide dialog give a
            // shift of 100.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        // The file is written relative to the working directory, so the target folder must already
        // exist there.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
