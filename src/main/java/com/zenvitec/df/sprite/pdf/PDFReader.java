/*
 * Opens PDF files into PDFDocument objects and keeps each one it opens, so that release can close
 * them all together.
 */
package com.zenvitec.df.sprite.pdf;

import com.zenvitec.cm.CmLog;

import org.apache.pdfbox.Loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PDF ファイルを開く (PDFBox で読み、描く)。
 */
public class PDFReader {
	static {
		// PDFBox の描画は java.awt を画面なしで使う
		if (System.getProperty("java.awt.headless") == null) {
			// Set only when unset, so a value chosen elsewhere is kept.
			System.setProperty("java.awt.headless", "true");
		}
	}

	private final List<PDFDocument> _documents = new ArrayList<PDFDocument>();

	public PDFReader() {
	}

	/**
	 * @param password 無ければ ""
	 * @return 読めない (PDF でない、壊れている、パスワードが違う) ときは null
	 */
	public PDFDocument createDocument(String path, String password) {
		try {
			// Any failure while loading is logged and reported as null, and the document is not
			// kept.
			PDFDocument document = new PDFDocument(Loader.loadPDF(new File(path), password));
			synchronized (_documents) {
				_documents.add(document);
			}
			return document;
		} catch (Exception ex) {
			CmLog.error(ex, "PDFReader: cannot read " + path);
			return null;
		}
	}

	/** このリーダで開いた文書をすべて閉じる */
	public void release() {
		synchronized (_documents) {
			for (PDFDocument document : _documents) {
				document.close();
			}
			// Closed documents are dropped from the list; the objects stay usable only as closed
			// documents.
			_documents.clear();
		}
	}
}
