/*
 * Drives the app like a user and saves what one screen shows. It builds the launcher activity,
 * clicks the list row whose text equals the title string named by the screen property, and builds
 * the activity from the intent that click started. After host.settle() it prints the text of every
 * visible TextView and draws the window's decor view into target/<screen>.png. Everything runs
 * inside the AppHost try-with-resources, so the host is closed even when a step throws.
 */
package com.aldaria.lapoenya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the launcher, taps the screen named by -Dscreen (Audio427212 by default),
 * prints the texts on it and writes target/SCREEN.png. See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio427212");
        try (AppHost host = new AppHost()) {
            Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This assumes the launcher's first content child is a ListView; any other layout
            // fails with a ClassCastException.
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            // The resource is looked up by reflection, for example
            // R.string.Audio427212_activity_title; an unknown screen name throws
            // NoSuchFieldException and fails the test.
            String title = launcher.getString(R.string.class.getField(screen + "_activity_title").getInt(null));
            for (int position = 0; position < list.getCount(); ++position) {
                // Every row equal to the title is clicked, not just the first. If no row matches,
                // no intent is recorded, opened is null, and the next step throws a
                // NullPointerException.
                if (title.equals(list.getItemAtPosition(position))) {
                    list.performItemClick(null, position, position);
                }
            }
            // Robolectric only records the started intent without launching it, so the activity is
            // built by its class name with that intent passed in, which gives it the intent's
            // extras.
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            Activity activity = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            print(root);
            // Both sides are raised to at least 1 because createBitmap rejects a zero width or
            // height, for example when the view was never laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // FileOutputStream does not create folders, so target must already exist.
            try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void print(View view) {
        // Skipping a view that is not VISIBLE also skips all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); ++index) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
