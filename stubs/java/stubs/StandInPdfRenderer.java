/*
 * Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfRenderer), a Robolectric shadow:
 * the real one is native and cannot run here. It reads the PDF behind the descriptor, takes the
 * page count and each page's size from its page objects and /MediaBox (own or inherited through
 * /Parent), and paints each page as a plain sheet with a frame. Registered in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Reads every numbered object of the PDF text and gives each opened page the size of its
 * /MediaBox, or the nearest one up its /Parent chain; unlike Android, openPage allows a second
 * page while one is open.
 */
@Implements(PdfRenderer.class)
public class StandInPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+0\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+0\\s+R");

    @RealObject private PdfRenderer real;
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // The descriptor stays open: its owner closes it.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> objects = new HashMap<>();
        List<String> pages = new ArrayList<>();
        for (Matcher object = OBJECT.matcher(pdf); object.find(); ) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find()) {
                pages.add(object.group(2));
            }
        }
        for (String page : pages) {
            String node = page;
            Matcher box = MEDIA_BOX.matcher(node);
            // A page without its own /MediaBox inherits the nearest one up its /Parent chain.
            for (int depth = 0; !box.find(); depth++) {
                Matcher parent = PARENT.matcher(node);
                if (depth > 32 || !parent.find() || !objects.containsKey(parent.group(1))) {
                    throw new IOException("page without /MediaBox");
                }
                node = objects.get(parent.group(1));
                box = MEDIA_BOX.matcher(node);
            }
            sizes.add(new int[] {
                    Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))});
        }
        if (sizes.isEmpty()) {
            throw new IOException("not a PDF with pages");
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    /**
     * Does nothing here, so the descriptor stays open and later calls still work; Android's close
     * releases the descriptor and makes later calls throw.
     */
    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class StandInPage {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            int[] size = ((StandInPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
            width = size[0];
            height = size[1];
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        /**
         * Ignores transform and renderMode and paints only a white sheet with a frame, where
         * Android draws the page's content.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            Canvas canvas = new Canvas(destination);
            if (destClip != null) {
                canvas.clipRect(destClip);
            }
            canvas.drawColor(Color.WHITE);
            Paint frame = new Paint();
            frame.setColor(Color.DKGRAY);
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(Math.max(2, destination.getWidth() / 100f));
            canvas.drawRect(0, 0, destination.getWidth(), destination.getHeight(), frame);
        }

        @Implementation
        protected void close() {
        }
    }
}
