/*
 * Builds a minimal PDF in memory. Object 1 is the catalog, object 2 the page tree whose kids are
 * objects 3 onward, and one page object follows for each page. After them come a cross-reference
 * table of each object's offset and a trailer that points at object 1. The file is written as
 * US-ASCII, so the character offsets counted in the builder are also byte offsets.
 */
package com.rentevio.microcoursefactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a plain PDF of its own: the given number of empty pages, 200 x 300 points each.
 */
final class Pdf {
    private Pdf() {
    }

    static File write(File file, int pages) throws IOException {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        // For 2 pages, the kids read "3 0 R 4 0 R ", matching the numbers the page objects get
        // below.
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // The offset is taken before appending, so it points at the start of "n 0 obj".
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        // The table has one entry per object plus entry 0, the head of the free list. For 2 pages
        // that makes 5 entries.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        // Each entry is exactly 20 bytes: a 10-digit offset, a space, the 5-digit generation, a
        // space, "n", a space and a newline.
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }
}
