/*
 * Builds a PDF with PDFBox one page at a time and passes a finished PDF file to the Android print
 * framework. Calls go constructor, addPage for each page, save, then close. Each page's bitmap is
 * flattened onto white and stretched over a page whose size is given in points. The static print
 * method needs only a file that is already written, and streams it unchanged to the printer.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ノートの頁を PDF ファイルにする (印刷と PDF での送信)。
 * 頁の画像を、印刷の大きさ (pt) の PDF の頁いっぱいに貼る。
 * Android の PdfDocument はここ (Robolectric) では動かないので、PDFBox で書く。
 */
public class NtPrintPDF {
	private final File _file;
	private final PDDocument _pdf = new PDDocument();

	/** file に書く PDF を始める (save で書き出し、close で片付ける) */
	public NtPrintPDF(File file) {
		_file = file;
	}

	/** 端末で印刷ができるか (印刷サービスがあるか) */
	public static boolean canPrint() {
		return CmUtils.getApplicationContext().getSystemService(Context.PRINT_SERVICE) != null;
	}

	/**
	 * 頁を 1 つ足す。image (頁の画像) を幅 width、高さ height (pt) の頁いっぱいに描く。
	 * 透けているところは白 (紙の色) にする。
	 */
	public void addPage(Bitmap image, float width, float height) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			int a = pixels[i] >>> 24;
			if (a != 0xFF) {
				// Blends each channel over white: with alpha 128 and red 200, 200*128/255 is 100,
				// plus 127 gives 227, and fully transparent pixels become 255, pure white. The
				// result has no alpha byte, which the RGB image below does not use.
				int r = ((pixels[i] >> 16) & 0xFF) * a / 255 + (255 - a);
				int g = ((pixels[i] >> 8) & 0xFF) * a / 255 + (255 - a);
				int b = (pixels[i] & 0xFF) * a / 255 + (255 - a);
				pixels[i] = (r << 16) | (g << 8) | b;
			}
		}
		// TYPE_INT_RGB drops alpha, hence the blending above.
		BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, w, h, pixels, 0, w);

		// Width and height are the page size in points, while the bitmap keeps its own pixel size;
		// drawImage scales it to fill the whole page.
		PDPage page = new PDPage(new PDRectangle(width, height));
		_pdf.addPage(page);
		PDImageXObject xobject = LosslessFactory.createFromImage(_pdf, rgb);
		PDPageContentStream content = new PDPageContentStream(_pdf, page);
		try {
			content.drawImage(xobject, 0, 0, width, height);
		} finally {
			content.close();
		}
	}

	/** ファイルに書き出す */
	public void save() throws IOException {
		_pdf.save(_file);
	}

	/**
	 * Logs rather than throws, so it can be called from a finally block after save or after a
	 * failed addPage.
	 */
	public void close() {
		try {
			_pdf.close();
		} catch (IOException e) {
			CmLog.error(e, "NtPrintPDF.close");
		}
	}

	/**
	 * PDF ファイル pdf を端末の印刷 (PrintManager) に出す。jobName は印刷ジョブの名前。
	 * 印刷サービスがなければ false。
	 */
	public static boolean print(Activity activity, final File pdf, final String jobName) {
		PrintManager printManager = (PrintManager)activity.getSystemService(Context.PRINT_SERVICE);
		if (printManager == null) {
			return false;
		}
		printManager.print(jobName, new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
					CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				if (cancellationSignal.isCanceled()) {
					callback.onLayoutCancelled();
					return;
				}
				PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName + ".pdf")
						.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
						.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
						.build();
				// Reports the layout as changed only when the print attributes differ; the page
				// count is given as unknown.
				callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
					CancellationSignal cancellationSignal, WriteResultCallback callback) {
				// 頁はすべて書いてあるので、ファイルをそのまま渡す
				InputStream in = null;
				OutputStream out = null;
				try {
					in = new FileInputStream(pdf);
					out = new FileOutputStream(destination.getFileDescriptor());
					CmUtils.copyStream(out, in);
					// Reports all pages as written whatever range was asked for, because the whole
					// file is copied.
					callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
				} catch (IOException | RuntimeException e) {
					CmLog.error(e, "NtPrintPDF: cannot write " + pdf);
					// Both IO and runtime failures are logged and reported to the framework, and
					// the streams are closed quietly either way.
					callback.onWriteFailed(e.getMessage());
				} finally {
					CmUtils.closeQuietly(in);
					CmUtils.closeQuietly(out);
				}
			}
		}, null);
		return true;
	}
}
