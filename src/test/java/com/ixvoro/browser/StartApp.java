/*
 * Launches the app's first activity under Robolectric and follows its startup chain to
 * MainActivity. Each activity gets time to settle until it starts another, and the next one is
 * built from that intent. The main screen is then drawn to a PNG and its visible texts are
 * printed. Other test classes reuse settle to let background work post its results.
 */
package com.ixvoro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoro.browser.stubserver.StubServer;
import com.ixvoro.browser.ui.activities.MainActivity;
import com.ixvoro.browser.ui.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The start: runs the app in its host here, Robolectric. Starts the stand-in server in-process (it sets the
 * JVM proxy properties), launches the launcher activity, follows each activity it starts on to MainActivity,
 * writes what the screen shows to target/screen.png and prints the texts on it.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server runs in this process and is stopped in finally, even when the chain fails.
        StubServer server = StubServer.start(0);
        try {
            Activity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            while (!(activity instanceof MainActivity)) {
                Intent next = null;
                // Up to 100 settle rounds of at least 50 ms each, so each activity gets about 5 s
                // or more to start the next one.
                for (int i = 0; i < 100 && next == null; i++) {
                    settle(50);
                    next = shadowOf(activity).getNextStartedActivity();
                }
                if (next == null) {
                    throw new IllegalStateException(activity.getClass().getSimpleName() + " started no activity");
                }
                System.out.println("start: " + activity.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
                // The class comes from the intent's component, so each activity in the chain is
                // built the same way, with the intent that started it.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
            // Gives MainActivity's background loads three seconds to post their results.
            settle(3000);
            View root = activity.getWindow().getDecorView();
            // 720×1280 px matches the configured 360×640 dp at xhdpi, a factor of 2.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target").mkdirs();
            FileOutputStream out = new FileOutputStream("target/screen.png");
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Insertion order keeps the texts in view-tree order and drops repeats.
            Set<String> texts = new LinkedHashSet<String>();
            collect(root, texts);
            System.out.println("screen: target/screen.png; texts shown:");
            for (String text : texts) {
                System.out.println("  " + text);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets background work (HTTP on other threads) finish and runs what it posts to the main thread. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once, even for 0 ms. The idle after the loop runs whatever
        // was posted during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View view, Set<String> texts) {
        // A hidden view skips its whole subtree; only non-blank text is kept, trimmed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
