/*
 * Replaces PdfRenderer on the Robolectric device by reading the whole file as text, counting page
 * objects with a regex and taking the page size from the first MediaBox found. openPage calls the
 * real PdfRenderer.Page constructor, which Robolectric routes to the nested Page shadow. That
 * shadow looks up the renderer's shadow and reports its shared width and height, so every page has
 * the same size and renders nothing.
 */
package com.belsatro.studio;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's PDF renderer (android.graphics.pdf.PdfRenderer), which Robolectric's device does not
 * have: a plain stand-in that counts the document's pages (its "/Type /Page" objects) and hands
 * out blank pages the size of the first MediaBox. Used by the start command (StartApp) and the
 * tests that show a PDF, with {@link Page} for its pages.
 */
@Implements(PdfRenderer.class)
public class PdfRendererOnThisDevice {

    /**
     * The \b stops "/Type /Pages" tree nodes from counting, since the "s" after "Page" leaves no
     * word boundary.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    /**
     * The groups are x1, y1, x2 and y2; the last group stops at "]", so "[0 0 595 842]" yields
     * 842.
     */
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+([^\\s\\]]+)");

    @RealObject
    private PdfRenderer renderer;
    private ParcelFileDescriptor input;
    private int pageCount;
    /**
     * US Letter in points, kept when no MediaBox matches.
     */
    private int width = 612;
    private int height = 792;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // ISO-8859-1 maps each byte to one char, so binary streams never fail to decode.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
        for (Matcher page = PAGE.matcher(pdf); page.find(); ) pageCount++;
        Matcher box = MEDIA_BOX.matcher(pdf);
        if (box.find()) {
            // Differences are truncated toward zero: [0 0 595.28 841.89] gives 595 by 841. A
            // non-numeric entry throws NumberFormatException.
            width = (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1)));
            height = (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)));
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // A file with no page objects has pageCount 0, so every index is rejected.
        if (index < 0 || index >= pageCount) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException ignored) {
            // closed quietly, as on the device
        }
    }

    /** A blank page of the document. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {

        private PdfRendererOnThisDevice document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // Shadow.extract reaches the renderer's shadow, where the size parsed in its
            // constructor lives.
            this.document = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return document.width;
        }

        @Implementation
        protected int getHeight() {
            return document.height;
        }

        /**
         * The destination bitmap is left exactly as the caller passed it.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // blank: nothing drawn
        }

        @Implementation
        protected void close() {
        }
    }
}
