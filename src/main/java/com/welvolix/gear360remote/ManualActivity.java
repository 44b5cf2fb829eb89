/*
 * Copies the bundled manual PDF from assets into the cache directory on a background thread, opens
 * it with PdfRenderer, and shows one page at a time as a bitmap inside a vertical and horizontal
 * scroll view. Opening, rendering each page and closing all run on the single io executor, so the
 * renderer is only touched by one thread, and results return through runOnUiThread. A generation
 * counter drops bitmaps from superseded requests, and the closed flag stops callbacks from
 * touching views after onDestroy. The current page index survives recreation through the
 * saved-instance bundle.
 */
package com.welvolix.gear360remote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Shows the bundled user manual (assets/user-manual.pdf) page by page inside the app.
public class ManualActivity extends Activity {
    /**
     * A single worker runs tasks one at a time in submission order, so the close queued in
     * onDestroy runs only after any render already queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private PdfRenderer pdf;
    private ParcelFileDescriptor descriptor;
    private ImageView image;
    private Button prev;
    private Button next;
    private TextView label;
    /**
     * Zero-based index of the page on screen; it is restored from saved state and clamped once the
     * page count is known.
     */
    private int page = 0;
    /**
     * Stays zero until the PDF has opened; render returns early while it is zero, so taps before
     * loading do nothing.
     */
    private int total = 0;
    /**
     * Incremented on the UI thread for each render request; a finished render whose token no
     * longer matches is recycled instead of shown, so rapid taps display only the last requested
     * page.
     */
    private int generation = 0;
    /**
     * The bitmap currently in the ImageView; it is recycled when replaced and in onDestroy.
     */
    private Bitmap shown;
    /**
     * Kept between 1.0 and 2.0 in steps of 0.5 by the zoom buttons.
     */
    private float zoom = 1.0f;
    /**
     * Set once in onDestroy; every UI callback checks it first so nothing runs against a destroyed
     * screen.
     */
    private volatile boolean closed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            // The restored index may exceed the page count at this point; it is clamped after the
            // PDF reports its page count.
            page = saved.getInt("page", 0);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(16, 16, 16, 16);
        root.setBackgroundColor(0xFF102237);
        setContentView(root);

        label = new TextView(this);
        label.setTextColor(Color.WHITE);
        label.setTextSize(18f);
        label.setText("Loading User's Manual...");
        root.addView(label);

        ScrollView vertical = new ScrollView(this);
        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        horizontal.addView(image);
        vertical.addView(horizontal);
        // Height 0 with weight 1 gives the scroll area all vertical space left between the label
        // and the button rows.
        root.addView(vertical, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout row = new LinearLayout(this);
        root.addView(row);
        // The bounds checks repeat the enabled state of the buttons, so a tap can never move the
        // index outside 0 to total - 1.
        prev = control(row, "Previous", () -> {
            if (page > 0) {
                page--;
                render();
            }
        });
        next = control(row, "Next", () -> {
            if (page + 1 < total) {
                page++;
                render();
            }
        });
        LinearLayout zoomRow = new LinearLayout(this);
        root.addView(zoomRow);
        control(zoomRow, "Zoom Out", () -> {
            // For example, zoom 1.5 becomes 1.0, and a second tap leaves it at 1.0 but still
            // re-renders the page.
            zoom = Math.max(1f, zoom - 0.5f);
            render();
        });
        control(zoomRow, "Zoom In", () -> {
            zoom = Math.min(2f, zoom + 0.5f);
            render();
        });
        control(zoomRow, "Back To App", this::finish);
        // Both stay disabled until the first render sets them from page and total.
        prev.setEnabled(false);
        next.setEnabled(false);

        io.execute(() -> {
            try {
                // PdfRenderer takes a ParcelFileDescriptor, so the asset stream is first copied to
                // a real file, overwriting any earlier copy.
                File local = new File(getCacheDir(), "user-manual.pdf");
                try (InputStream source = getAssets().open("user-manual.pdf"); OutputStream target = new FileOutputStream(local)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = source.read(buffer)) != -1; ) {
                        target.write(buffer, 0, read);
                    }
                }
                // Both fields are assigned on the worker thread and later read only by tasks on
                // the same worker.
                descriptor = ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY);
                pdf = new PdfRenderer(descriptor);
                int pages = pdf.getPageCount();
                runOnUiThread(() -> {
                    // The screen may have been destroyed while the file was copied and opened.
                    if (closed) {
                        return;
                    }
                    total = pages;
                    // For example, a saved index of 9 with a 5-page manual shows index 4.
                    page = Math.min(page, pages - 1);
                    render();
                });
            } catch (Exception e) {
                // Any failure in copying or opening leaves total at zero, so both navigation
                // buttons remain disabled.
                runOnUiThread(() -> {
                    if (!closed) {
                        label.setText("Could Not Open Manual. Please Reopen This Screen.");
                    }
                });
            }
        });
    }

    /**
     * Adds an equal-width button to the row and binds its click to the action; the button is
     * returned so the caller can enable or disable it.
     */
    private Button control(LinearLayout row, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setMinHeight(56);
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void render() {
        if (total == 0 || closed) {
            return;
        }
        // The token and page index are captured now because both fields may change before the
        // worker runs this task.
        int token = ++generation;
        int pageIndex = page;
        // Bitmap width is screen width times zoom, capped at 2160; a 1080-pixel screen at zoom 2
        // gives 2160, and a 1440-pixel screen at zoom 2 is capped from 2880 to 2160.
        int width = Math.min(2160, (int) (getResources().getDisplayMetrics().widthPixels * zoom));
        // The label and buttons update at once, before the bitmap arrives.
        label.setText("User's Manual | Page " + (page + 1) + " Of " + total);
        prev.setEnabled(page > 0);
        next.setEnabled(page + 1 < total);
        io.execute(() -> {
            try (PdfRenderer.Page source = pdf.openPage(pageIndex)) {
                // Height keeps the page aspect ratio and multiplies as long to avoid int overflow;
                // width 1080 on a 612 by 792 page gives 855360 / 612 = 1397 pixels.
                Bitmap bitmap = Bitmap.createBitmap(width, (int) ((long) width * source.getHeight() / source.getWidth()),
                        Bitmap.Config.ARGB_8888);
                // The page is drawn onto an opaque white background instead of a transparent one.
                bitmap.eraseColor(0xFFFFFFFF);
                source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                runOnUiThread(() -> {
                    // A stale or post-destroy result is recycled so its memory is freed right
                    // away.
                    if (closed || token != generation) {
                        bitmap.recycle();
                        return;
                    }
                    image.setImageBitmap(bitmap);
                    image.setContentDescription("User's Manual Page " + (pageIndex + 1));
                    // The previous bitmap is recycled only after the ImageView has switched to the
                    // new one, so the view never draws a recycled bitmap.
                    Bitmap previous = shown;
                    shown = bitmap;
                    if (previous != null) {
                        previous.recycle();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Only the latest request may report an error, so a failed stale render does
                    // not overwrite the label.
                    if (!closed && token == generation) {
                        label.setText("Page Could Not Be Displayed. Try Again.");
                    }
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("page", page);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Set first so that UI callbacks already posted discard their results.
        closed = true;
        // The image is cleared before recycling so the view no longer references the bitmap.
        image.setImageDrawable(null);
        Bitmap previous = shown;
        if (previous != null) {
            previous.recycle();
        }
        // Closing is queued on the worker so it runs after any page render already queued, never
        // while the renderer is in use.
        io.execute(() -> {
            if (pdf != null) {
                pdf.close();
            }
            try {
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (IOException ignored) {
            }
        });
        // Shutdown lets queued tasks, including the close, finish but rejects new ones.
        io.shutdown();
        super.onDestroy();
    }

}
