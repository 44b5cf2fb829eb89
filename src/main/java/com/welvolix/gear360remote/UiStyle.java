/*
 * Builds the app's screen pieces in code. Each builder appends its view to the given LinearLayout
 * with full width and vertical margins. `dp` converts density-independent sizes to pixels for
 * every builder. Buttons get state-dependent colours, a ripple and a pressed elevation change, and
 * run a Runnable on click. The header banner places a text column beside `CameraArt`, a custom
 * view that paints a camera illustration from ovals and lines.
 */
package com.welvolix.gear360remote;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Small Android-only view helpers; no external UI dependency. */
final class UiStyle {
    /**
     * Multiplies by screen density and rounds, for example 18 dp at density 2.75 gives 49.5, which
     * rounds to 50 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Creates a full-width vertical panel with 18 dp padding, a 24 dp rounded dark fill, a 1 dp
     * border and 10 dp above and below; the caller fills the returned layout.
     */
    static LinearLayout card(Context context, LinearLayout parent) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 18), dp(context, 18), dp(context, 18), dp(context, 18));
        GradientDrawable drawable = shape(context, 0xFF162338, 24);
        drawable.setStroke(dp(context, 1), 0xFF28394E);
        card.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 10), 0, dp(context, 10));
        parent.addView(card, params);
        return card;
    }

    static Button button(Context context, LinearLayout parent, String text, int color,
                         Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setGravity(Gravity.CENTER);
        // setMinHeight sets TextView's minimum and setMinimumHeight sets View's, and both are set
        // so the 68 dp floor holds whichever one applies.
        button.setMinHeight(dp(context, 68));
        button.setMinimumHeight(dp(context, 68));
        button.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        // State lists take the first entry that matches, so the disabled entry must come before
        // the empty catch-all; enabled text gets the dark colour.
        button.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}
        }, new int[]{0xFF9AAEC4, 0xFF102235}));
        GradientDrawable drawable = shape(context, color, 18);
        GradientDrawable disabled = shape(context, 0xFF29394E, 18);
        StateListDrawable states = new StateListDrawable();
        // The same first-match rule applies: disabled first, then the default fill in the caller's
        // colour.
        states.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        states.addState(new int[]{}, drawable);
        // The white mask shape with the same 18 dp radius keeps the ripple inside the rounded
        // corners.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x45FFFFFF), states,
                shape(context, 0xFFFFFFFF, 18)));
        StateListAnimator animator = new StateListAnimator();
        ObjectAnimator pressed = ObjectAnimator.ofFloat(button, "translationZ", dp(context, 1));
        pressed.setDuration(110);
        ObjectAnimator resting = ObjectAnimator.ofFloat(button, "translationZ", dp(context, 4));
        resting.setDuration(180);
        // Only a pressed and enabled button sinks to 1 dp of translationZ in 110 ms; every other
        // state, including a disabled button being pressed, returns to 4 dp in 180 ms.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        animator.addState(new int[]{}, resting);
        button.setStateListAnimator(animator);
        // The Runnable is read when the click happens, so a null action only fails on the first
        // tap.
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(context, 8), 0, dp(context, 8));
        parent.addView(button, params);
        return button;
    }

    /**
     * Adds the header banner, which has a diagonal two-colour gradient, fixed text lines on the
     * left and the camera drawing on the right; it returns nothing because the caller keeps no
     * reference.
     */
    static void hero(Context context, LinearLayout parent) {
        LinearLayout hero = new LinearLayout(context);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(context, 18), dp(context, 20), dp(context, 12), dp(context, 20));
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFF17495A, 0xFF203557});
        background.setCornerRadius(dp(context, 26));
        hero.setBackground(background);
        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView eyebrow = new TextView(context);
        eyebrow.setText("CAPTURE EVERY ANGLE");
        eyebrow.setTextSize(10);
        eyebrow.setLetterSpacing(0.12f);
        eyebrow.setTextColor(0xFF8FF3DF);
        text.addView(eyebrow);
        TextView title = new TextView(context);
        title.setText("Gear 360\nCamera App");
        title.setTextSize(27);
        title.setTextColor(0xFFFFFFFF);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setPadding(0, dp(context, 9), 0, dp(context, 9));
        text.addView(title);
        TextView credit = new TextView(context);
        credit.setText("By Alex Example 2026");
        credit.setTextColor(0xFFC9D8E9);
        credit.setTextSize(13);
        text.addView(credit);
        // Zero width with weight 1 gives the text column all the space left after the drawing's
        // fixed width.
        hero.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        CameraArt art = new CameraArt(context);
        art.setContentDescription("Gear 360 camera on a small tripod illustration");
        // The drawing gets a fixed 98 by 150 dp box; onDraw stretches its own grid to whatever
        // size it receives.
        hero.addView(art, new LinearLayout.LayoutParams(
                dp(context, 98), dp(context, 150)));
        parent.addView(hero, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Vector drawing of a Gear 360 camera on short tripod legs. */
    static final class CameraArt extends View {
        /**
         * One Paint serves both helpers, and each sets its colour before drawing. The stroke width
         * and cap left by `line` do not affect ovals, because the paint keeps its default fill
         * style.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        CameraArt(Context context) { super(context); }

        private void line(Canvas canvas, int color, float width, float ax, float ay,
                          float bx, float by) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(ax, ay, bx, by, paint);
        }

        private void oval(Canvas canvas, int color, float l, float t, float r, float b) {
            paint.setColor(color);
            canvas.drawOval(l, t, r, b, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Drawing uses a 100 by 150 unit grid. On a 196 by 300 px view the scale is 1.96
            // across and 2.0 down, so (50, 96) lands at (98, 192) px.
            canvas.scale(getWidth() / 100f, getHeight() / 150f);
            // Shapes are painted back to front: shadow, tripod legs, post, body, then lens rings
            // from the outside in, a highlight, a seam line and a small red dot, each covering
            // what lies beneath.
            oval(canvas, 0x30000000, 4, 132, 96, 146);
            line(canvas, 0xFF9FB3C5, 9, 50, 96, 18, 135);
            line(canvas, 0xFFC3D2DF, 9, 50, 96, 82, 135);
            line(canvas, 0xFFE1EAF1, 10, 50, 100, 50, 142);
            line(canvas, 0xFF192B40, 11, 50, 75, 50, 100);
            oval(canvas, 0xFFAABECA, 12, 13, 91, 87);
            oval(canvas, 0xFFEEF4F6, 9, 9, 89, 83);
            oval(canvas, 0xFFD5E1E6, 16, 15, 84, 76);
            oval(canvas, 0xFF213348, 22, 20, 79, 75);
            oval(canvas, 0xFF0A1424, 27, 25, 74, 70);
            oval(canvas, 0xFF193D55, 32, 30, 69, 65);
            oval(canvas, 0xFF061321, 36, 34, 65, 62);
            oval(canvas, 0xFF528298, 39, 36, 51, 45);
            oval(canvas, 0xFFADDFE4, 41, 36, 45, 40);
            line(canvas, 0xFF708898, 2, 38, 78, 59, 78);
            oval(canvas, 0xFFE86F67, 68, 14, 72, 18);
            // Undoes the scale so later drawing on this canvas uses plain pixels again.
            canvas.restore();
        }
    }
}
