/*
 * Starts a plain AppCompatActivity under Robolectric, which only gets through setup() when an
 * AppCompat theme is in effect. It then checks that the package name and the manifest label read
 * back through the package manager match the expected package and the build's app_name string.
 */
package com.dorrevan.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.pririlix.dorrevan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The build's resources reach Robolectric: an AppCompat screen starts on the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appCompatScreenStartsWithAppResources() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertEquals("com.pririlix.dorrevan", activity.getPackageName());
        assertEquals(activity.getString(R.string.app_name), activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
    }
}
