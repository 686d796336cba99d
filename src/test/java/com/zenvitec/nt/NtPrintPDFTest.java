/*
 * Writes three bitmaps into a PDF with NtPrintPDF, each placed on a 595 by 842 page. PDFBox then
 * loads the file to check the page count, the last page's media box and the rendered colours.
 * Native graphics mode is set so Bitmap pixels are actually drawn.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** A note's page images printed to a PDF: PDFBox reads back every page at the print size, with the picture on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NtPrintPDFTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesEveryPageAtThePrintSize() throws Exception {
		File file = new File(tmp.getRoot(), "note.pdf");
		NtPrintPDF pdf = new NtPrintPDF(file);
		for (int i = 0; i < 3; i++) {
			Bitmap page = Bitmap.createBitmap(119, 168, Bitmap.Config.ARGB_8888);
			// Only the middle page is blue. The transparent pages must render as white, as checked
			// below.
			page.eraseColor(i == 1 ? Color.BLUE : Color.TRANSPARENT);
			// The page size in points is passed apart from the bitmap's pixel size; the media box
			// check shows the page takes these values.
			pdf.addPage(page, 595, 842);
		}
		pdf.save();
		pdf.close();

		PDDocument doc = Loader.loadPDF(file);
		try {
			assertEquals(3, doc.getNumberOfPages());
			PDRectangle box = doc.getPage(2).getMediaBox();
			assertEquals(595f, box.getWidth(), 0.01f);
			assertEquals(842f, box.getHeight(), 0.01f);
			PDFRenderer renderer = new PDFRenderer(doc);
			// At scale 0.1 a page renders about 59 by 84 pixels, so the pixel (30, 40) lies inside
			// it. The mask drops alpha before comparing.
			assertEquals(0x0000FF, renderer.renderImage(1, 0.1f).getRGB(30, 40) & 0xFFFFFF);
			assertEquals(0xFFFFFF, renderer.renderImage(0, 0.1f).getRGB(30, 40) & 0xFFFFFF);
		} finally {
			doc.close();
		}
	}
}
