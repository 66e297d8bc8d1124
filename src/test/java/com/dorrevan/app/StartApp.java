/*
 * Starts a local web-service server on port 0 and commits its base URL to the default preferences
 * before the activity is built, so the activity can read that URL while it is set up. The activity
 * is then driven to resumed, the main looper is drained, and the window's decor view is drawn into
 * a bitmap that is written out as a PNG. Last, the view tree is walked for visible texts and the
 * server is stopped.
 */
package com.dorrevan.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;
import webservices.LocalWebServices;

/**
 * The README's start command (not a test of the suite): builds an activity to resumed under
 * Robolectric, writes a PNG of its window under target/start and prints the texts it shows.
 * The activity is MainActivity, or the class named by -Dactivity=... The web services it calls are
 * answered by the local stand-in server (stubs/webservices).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "com.dorrevan.app.MainActivity");
        // Loaded with the test's own class loader, which under Robolectric is the sandbox loader,
        // so the class is the instrumented one that buildActivity can run.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name, true, getClass().getClassLoader());
        LocalWebServices server = new LocalWebServices(0, new InputStreamReader(LocalWebServices.class.getResourceAsStream("places.csv")));
        // commit() writes synchronously, so the URL is already stored when setup() runs below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppSettings.SERVICE_BASE_URL_KEY, server.getBaseUrl()).commit();
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has a width or height of 0, and createBitmap rejects
        // zero sizes, so the clamp yields a 1x1 image instead of an exception.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, with one file per simple class name,
        // replaced on every run.
        File png = new File("target/start/" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + "; window saved to " + png.getAbsolutePath());
        printTexts(root);
        server.stop();
    }

    /**
     * Walks depth-first, parent before children. A view that is not VISIBLE hides its whole
     * subtree, empty texts are skipped, and every line gets the same two-space indent whatever its
     * depth.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
