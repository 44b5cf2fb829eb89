/*
 * The start: launches the real MainActivity under Robolectric, prints what the screen shows and
 * writes a screenshot to target/launch.png. It doubles as the launch-screen test.
 */
package com.welvolix.gear360remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Checks the first screen as a user sees it: the exact setup prompt, which buttons are
     * enabled, and exactly 16 buttons, so adding or hiding a button changes the count.
     */
    @Test public void launchScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        List<String> lines = new ArrayList<>();
        collect(window, lines);
        lines.forEach(System.out::println);
        View content = activity.findViewById(android.R.id.content);
        // The width is fixed at 1080 and the height is unspecified, so the content measures at its
        // full height; the bitmap is sized from that, and layout must run before draw or the views
        // have no size.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, 1080, content.getMeasuredHeight());
        Bitmap shot = Bitmap.createBitmap(1080, content.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(lines.contains("text: One-time setup: choose your original Samsung Gear 360 Manager 1.5.00.1 APK. Only the two verified camera components are kept on this phone."));
        assertTrue(lines.contains("button [enabled]: Import Gear 360 Manager APK"));
        assertTrue(lines.contains("button [disabled]: Take Photo"));
        assertTrue(lines.contains("button [disabled]: Stop Video"));
        assertEquals(16, lines.stream().filter(l -> l.startsWith("button")).count());
    }

    /**
     * A depth-first walk that skips any view that is not VISIBLE, together with its children.
     * Button is checked before TextView because Button extends TextView. A ViewGroup's children
     * are visited only when the view is neither.
     */
    static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            lines.add("button [" + (view.isEnabled() ? "enabled" : "disabled") + "]: " + ((Button) view).getText());
        } else if (view instanceof TextView) {
            lines.add("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), lines);
        }
    }
}
