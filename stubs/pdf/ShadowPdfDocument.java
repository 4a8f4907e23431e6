/*
 * Stand-in for Android's PDF renderer (the natives behind android.graphics.pdf.PdfDocument), which
 * Robolectric does not provide. Registered by tests with @Config(shadows = ShadowPdfDocument.class).
 * It draws nothing: each page gets a no-op canvas, and writeTo writes a valid PDF of blank pages of
 * the sizes that were started.
 */
package pdf;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static long nextDocument = 1;
    private static final Map<Long, List<int[]>> pages = new HashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (pages) {
            pages.put(nextDocument, new ArrayList<>());
            return nextDocument++;
        }
    }

    /**
     * Only the width and height are kept and the content rectangle arguments are ignored, whereas
     * Android's PdfDocument confines page drawing to that rectangle.
     */
    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        synchronized (pages) {
            pages.get(document).add(new int[] {pageWidth, pageHeight});
        }
        return document;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    /**
     * The chunk buffer, which Android uses to copy the output, is ignored here; the whole file is
     * built in memory and written in one call.
     */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<int[]> sizes;
        synchronized (pages) {
            sizes = new ArrayList<>(pages.get(document));
        }
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < sizes.size(); i++) kids.append(3 + i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.size() + " >>");
        for (int[] size : sizes) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] >>");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Implementation
    protected void nativeClose(long document) {
        synchronized (pages) {
            pages.remove(document);
        }
    }
}
