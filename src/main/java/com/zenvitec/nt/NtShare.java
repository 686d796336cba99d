/*
 * Exports a note to a file on a background thread and passes it to a send action: PDF, the current
 * page as JPEG, a text file, or an .atdoc; plain text is sent without a file. Printing also writes
 * a PDF, then hands it to NtPrintPDF on the UI thread. Each export first empties a shared
 * temporary folder, so only the newest file survives. Failures are shown as an error dialog.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.graphics.Bitmap;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.io.IOException;

/**
 * ノートを送る: PDF、今の頁の JPEG、文字列、テキストファイル、.atdoc。印刷 (PDF にして端末の印刷へ)。
 * 書き出しはバックグラウンドで (すでにバックグラウンドならその場で、終わってから戻る) 行い、
 * できたファイルを ISendAction に渡す。既定の ISendAction は ACTION_SEND (NtSendIntent)、
 * ノートをくれたアプリへ送り返すときは呼び出し側が自分の ISendAction を渡す。
 */
public class NtShare {

	/** 書き出したファイルの送り方 */
	public interface ISendAction {
		void sendFile(File file, String mimeType, String subject, String text, String[] addressArray);
	}

	/**
	 * MIME types passed to the send action with each kind of file.
	 */
	public static final String MIME_PDF = "application/pdf";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_ATDOC = "application/vnd.zenvitec.atdoc";

	/** PDF に貼る頁の画像の倍率 (1pt を 2px: A4 で約 144dpi) */
	private static final float PDF_IMAGE_SCALE = 2.0f;
	/** 送るファイルを置くフォルダ (一時データの中)。次に送るときに前のファイルを消す */
	private static final String SHARE_DIR = "share";

	/**
	 * Default send action, used where no caller action is given and always for images and text.
	 */
	private static final ISendAction SEND_BY_INTENT = new ISendAction() {
		@Override
		public void sendFile(File file, String mimeType, String subject, String text, String[] addressArray) {
			NtSendIntent.send(file, mimeType, subject, text, addressArray);
		}
	};

	//------------------------------------------------------------------------
	// PDF

	/** pageRange: null か All なら全頁 (表紙を印刷しない設定なら表紙を除く)、Current なら今の頁 */
	public static void shareAsPdf(NtDocument doc, SendDialog.Page pageRange) {
		shareAsPdf(doc, pageRange, SEND_BY_INTENT);
	}

	public static void shareAsPdf(final NtDocument doc, final SendDialog.Page pageRange, final ISendAction action) {
		// Checked before any work is queued.
		if (!doc.canCreatePdf()) {
			showError(R.string.Share_Msg_NoPrintablePage);
			return;
		}
		export(new Runnable() {
			@Override
			public void run() {
				File file = newShareFile(doc, ".pdf");
				if (file != null && writePdf(doc, pageRange, file)) {
					action.sendFile(file, MIME_PDF, doc.getDocumentTitleForUi(), null, null);
				} else {
					showError(R.string.Share_Msg_Error);
				}
			}
		});
	}

	/** 印刷: 全頁を PDF にして端末の印刷に出す */
	public static void printDocument(final NtDocument doc) {
		if (!doc.canCreatePdf()) {
			showError(R.string.Share_Msg_NoPrintablePage);
			return;
		}
		export(new Runnable() {
			@Override
			public void run() {
				final File file = newShareFile(doc, ".pdf");
				// Printing always takes every page, minus the cover when the settings say so,
				// since it passes no page range.
				if (file == null || !writePdf(doc, null, file)) {
					showError(R.string.Share_Msg_Error);
					return;
				}
				final String jobName = NtDocument.getDocumentTitleForFileName(doc.getDocumentTitleForUi());
				// PrintManager needs an activity, so the print call is posted to the UI thread; a
				// missing activity or print service shows the error.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
						if (activity == null || !NtPrintPDF.print(activity, file, jobName)) {
							showError(R.string.Share_Msg_Error);
						}
					}
				});
			}
		});
	}

	/** ノートの頁を file に PDF で書く。頁の大きさは印刷の大きさ */
	static boolean writePdf(NtDocument doc, SendDialog.Page pageRange, File file) {
		NtNoteController note = doc.getMainSheet();
		if (note == null || note.getNumberOfPages() == 0) {
			return false;
		}
		// With five pages and a front cover that is not printed, pages 1 to 4 are written; with
		// Current on page 2, only page 2 is written, whatever the cover setting.
		int first = 0;
		int last = note.getNumberOfPages() - 1;
		if (pageRange == SendDialog.Page.Current) {
			first = last = note.getCurrentPageIndex();
		} else {
			NtDocumentSettings settings = (NtDocumentSettings)doc.getDocumentSettingsForType(NtDocumentSettings.SETTINGS_NAME);
			if (settings != null && settings.hasFrontCover() && settings.getNoFrontCoverOnPrinting()) {
				first = 1;
			}
		}
		NtPrintPDF pdf = new NtPrintPDF(file);
		try {
			for (int i = first; i <= last; i++) {
				NtPageController page = note.getPage(i);
				// Snapshots are drawn at twice the print size, so a page of 595 by 842 pt gives a
				// bitmap of 1190 by 1684 px.
				Bitmap image = page.takeSnapshot(PDF_IMAGE_SCALE, doc.isPrivate());
				try {
					pdf.addPage(image, page.getPrintWidth(), page.getPrintHeight());
				} finally {
					// Recycled right after addPage has copied its pixels, even when adding fails.
					image.recycle();
				}
			}
			pdf.save();
			return true;
		} catch (IOException | RuntimeException e) {
			CmLog.error(e, "NtShare: cannot write the PDF " + file);
			return false;
		} finally {
			// Runs on success and failure alike, releasing the PDFBox document.
			pdf.close();
		}
	}

	//------------------------------------------------------------------------
	// 画像・文字列・ノート

	/** 今の頁を JPEG で送る (高画質の設定なら倍の大きさ) */
	public static void shareCurrentPageAsImage(final NtDocument doc) {
		export(new Runnable() {
			@Override
			public void run() {
				File file = newShareFile(doc, ".jpg");
				// The GenerateHDImage preference, on by default, doubles the image size.
				float scale = NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true) ? 2.0f : 1.0f;
				if (file != null && doc.exportCurrentPageAsImage(file, scale)) {
					SEND_BY_INTENT.sendFile(file, MIME_JPEG, doc.getDocumentTitleForUi(), null, null);
				} else {
					showError(R.string.Share_Msg_Error);
				}
			}
		});
	}

	/** 文字列をそのまま送る。subject は件名 (null 可) */
	public static void shareAsText(String text, String subject) {
		if (text == null) {
			return;
		}
		// Sends text with no file, so NtSendIntent adds no stream and grants no permission.
		SEND_BY_INTENT.sendFile(null, MIME_TEXT, subject, text, null);
	}

	/** 文字列をノートの名前のテキストファイル (UTF-8) にして送る */
	public static void shareAsTextFile(final String text, final NtDocument doc) {
		if (text == null) {
			return;
		}
		export(new Runnable() {
			@Override
			public void run() {
				File file = newShareFile(doc, ".txt");
				if (file == null) {
					showError(R.string.Share_Msg_Error);
					return;
				}
				CmUtils.writeStringToFile(file, text, false);
				SEND_BY_INTENT.sendFile(file, MIME_TEXT, doc.getDocumentTitleForUi(), null, null);
			}
		});
	}

	/** ノートを .atdoc にして送る。recordings は録音を含めるか (INCLUDED)、参照だけか (SHARED) */
	public static void shareAsAtdoc(NtDocument doc, VcRecordingsDef.VcConvOption recordings) {
		shareAsAtdoc(doc, recordings, SEND_BY_INTENT);
	}

	public static void shareAsAtdoc(final NtDocument doc, final VcRecordingsDef.VcConvOption recordings, final ISendAction action) {
		export(new Runnable() {
			@Override
			public void run() {
				File file = newShareFile(doc, ".atdoc");
				// Collects a readable error from the export; when it is set, that text is shown
				// instead of the generic error.
				StringBuffer error = new StringBuffer();
				// 自分だけのレイヤは送らない。共有ノートも普通のノートとして書き出す
				if (file != null && doc.exportAsHayabusadoc(file, null, error, null, true, true, recordings)) {
					action.sendFile(file, MIME_ATDOC, doc.getDocumentTitleForUi(), null, null);
				} else if (error.length() > 0) {
					CmUtils.confirmDialog(error.toString(), null, null);
				} else {
					showError(R.string.Share_Msg_Error);
				}
			}
		});
	}

	//------------------------------------------------------------------------

	private static void export(final Runnable runnable) {
		// Runs the job directly when already on a background thread, else queues it; runtime
		// failures are logged and shown as the generic error instead of escaping.
		CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (RuntimeException e) {
					CmLog.error(e, "NtShare: export failed");
					showError(R.string.Share_Msg_Error);
				}
			}
		}, null, null);
	}

	/** 送るファイル (ノートの名前 + ext)。前に送ったファイルは消す。作れなければ null */
	private static File newShareFile(NtDocument doc, String ext) {
		File dir = new File(CmUtils.getTemporaryDataDirectory(), SHARE_DIR);
		// Deletes the whole share folder, which removes any file from an earlier send.
		CmUtils.deleteDirOrFile(dir);
		String name = NtDocument.getDocumentTitleForFileName(doc.getDocumentTitleForUi());
		// The name is the UI title passed through getDocumentTitleForFileName, plus the extension;
		// null comes back when the file can't be made.
		return CmUtils.safeCreateFile(dir, name + ext, CmUtils.CreationOption.REMOVE_EXISTING);
	}

	private static void showError(int messageId) {
		CmUtils.confirmDialog(messageId, 0, null);
	}
}
