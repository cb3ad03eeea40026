/*
 * Builds the activity named by the manifest's launch intent and lets the host run for 3000. It
 * then draws the window's decor view into a bitmap and saves it as screen.png. Last, it collects
 * the visible text depth-first, writes it to screen.txt and prints it.
 */
package com.ixlerel.dev16586.app790736;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * README's start: serves what the shipped playlist names, launches the manifest's launcher
 * activity, lets it run for a few seconds and writes target/start/screen.png and screen.txt, the
 * text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Host.StartRecorder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Servers.start();
        final Host host = new Host();
        // The activity class is read from the launch intent's component, so the test follows
        // whatever the manifest marks as launcher.
        final Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run(3000);
        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha
        // for the PNG.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File dir = new File("target/start");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final StringBuilder text = new StringBuilder();
        collectText(root, text);
        Files.write(new File(dir, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(text);
    }

    /**
     * Skips a view and its whole subtree unless it is VISIBLE. Each non-empty TextView adds one
     * line, and children are visited in index order, so lines follow the view tree.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
