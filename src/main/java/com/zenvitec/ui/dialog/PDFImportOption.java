/*
 * Asks the user, from a worker thread, how a PDF should be imported, and blocks that thread until
 * they answer. setPdfImportOption fills a new dialog with the first page's size and image, posts
 * show to the main looper, and waits on a one-shot latch that onDismiss releases. onCreateDialog
 * starts every radio group at its first choice and draws the preview, and the rotation group
 * redraws it on each change. onDone copies the three choices into the caller's options object and
 * marks it accepted. The blocked call then returns that same object, or null when the dialog
 * closed any other way.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtPDFImportOptions;
import com.zenvitec.nt.NtPDFImportOptions.NtPDFImportOptionLocation;
import com.zenvitec.nt.NtPDFImportOptions.NtPDFImportOptionRotation;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.common.UiRadioGroup;

import java.util.concurrent.CountDownLatch;

/**
 * PDF を取り込むときの選択: ページの回転、用紙の上の置き方、片面か両面か (両面では偶数ページで左右が入れ替わる)。
 * 1ページ目の画像を見せて選ばせる。
 */
public class PDFImportOption extends UiDialog {

	static final String TAG = "PDFImportOption";

	/**
	 * Indexed by the rotation button's position, so button 2 maps to the 180-degree entry; the
	 * button order in the layout must match this array.
	 */
	static final NtPDFImportOptionRotation[] ROTATIONS = {
		NtPDFImportOptionRotation.NtPDFImportOptionRotation0,
		NtPDFImportOptionRotation.NtPDFImportOptionRotation90,
		NtPDFImportOptionRotation.NtPDFImportOptionRotation180,
		NtPDFImportOptionRotation.NtPDFImportOptionRotation270,
	};
	/**
	 * Indexed by the location button's position in the same way, so button 0 keeps the page where
	 * it is.
	 */
	static final NtPDFImportOptionLocation[] LOCATIONS = {
		NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs,
		NtPDFImportOptionLocation.NtPDFImportOptionLocationLeft,
		NtPDFImportOptionLocation.NtPDFImportOptionLocationCenter,
		NtPDFImportOptionLocation.NtPDFImportOptionLocationRight,
	};

	private NtPDFImportOptions _options;
	private float _pageW;
	private float _pageH;
	private Bitmap _page;
	/**
	 * Set only by onDone and read by the waiting thread once the latch opens.
	 */
	private boolean _accepted = false;
	/**
	 * Count of one, so each dialog instance serves a single call; onDismiss releases it whether
	 * the user finished or cancelled.
	 */
	private final CountDownLatch _closed = new CountDownLatch(1);
	private Dialog _dlg;

	/**
	 * ダイアログで選ばせ、選んだものを options に入れて返す。取消なら null。
	 * 答えを待つので UI スレッド以外から呼ぶこと。
	 * @param pageW, pageH 1ページ目の大きさ, page その画像
	 */
	public static NtPDFImportOptions setPdfImportOption(NtPDFImportOptions options, float pageW, float pageH, Bitmap page) throws InterruptedException {
		final Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		// Awaiting on the main thread would block the very thread that has to show the dialog, so
		// that case is refused before anything is shown.
		if (activity == null || Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("PDFImportOption: no activity or called on the UI thread");
		}
		final PDFImportOption dlg = new PDFImportOption();
		dlg._options = options;
		dlg._pageW = pageW;
		dlg._pageH = pageH;
		dlg._page = page;
		// The dialog must be shown on the main thread; this thread only hands the work over and
		// then waits.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dlg.show(activity.getFragmentManager(), TAG);
			}
		});
		dlg._closed.await();
		// The options passed in are changed in place and returned; null means onDone never ran.
		return dlg._accepted ? options : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_pdf_import_option;
		mTitleId = R.string.PDFImport_Title;
		setModal(true);
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;
		((TextView)dlg.findViewById(R.id.pdfimport_pagesize)).setText(
				getResources().getString(R.string.PDFImport_PageSize, Math.round(_pageW), Math.round(_pageH)));
		UiRadioGroup rotation = (UiRadioGroup)dlg.findViewById(R.id.pdfimport_rotation);
		rotation.setCurrentButtonIndex(0);
		// The listener is attached after the initial selection, so selecting index 0 does not fire
		// it; the explicit showPreview(0) below draws the first preview instead.
		rotation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showPreview(((UiRadioGroup)group).getCurrentButtonIndex());
			}
		});
		((UiRadioGroup)dlg.findViewById(R.id.pdfimport_location)).setCurrentButtonIndex(0);
		((UiRadioGroup)dlg.findViewById(R.id.pdfimport_sides)).setCurrentButtonIndex(0);
		showPreview(0);
		return dlg;
	}

	// 1ページ目を選んだ向きに回して見せる
	private void showPreview(int rotationIndex) {
		ImageView preview = (ImageView)_dlg.findViewById(R.id.pdfimport_preview);
		if (_page == null) {
			return;
		}
		Matrix m = new Matrix();
		// Each index adds a quarter turn, so index 3 gives 270 degrees; a -1 from an empty
		// selection is clamped to no rotation.
		m.postRotate(90 * Math.max(0, rotationIndex));
		// A new rotated copy is made on every change, and the source page bitmap is left as it is.
		preview.setImageBitmap(Bitmap.createBitmap(_page, 0, 0, _page.getWidth(), _page.getHeight(), m, true));
	}

	@Override
	public void onDone(View view) {
		int r = ((UiRadioGroup)_dlg.findViewById(R.id.pdfimport_rotation)).getCurrentButtonIndex();
		int l = ((UiRadioGroup)_dlg.findViewById(R.id.pdfimport_location)).getCurrentButtonIndex();
		int s = ((UiRadioGroup)_dlg.findViewById(R.id.pdfimport_sides)).getCurrentButtonIndex();
		// Clamping turns a missing selection (-1) into the first entry of each array.
		_options.setRotation(ROTATIONS[Math.max(0, r)]);
		_options.setLocation(LOCATIONS[Math.max(0, l)]);
		// Only the second sides button means two-sided; any other index, including no selection,
		// gives one-sided.
		_options.setTwoSided(s == 1);
		_accepted = true;
		super.onDone(view);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		_closed.countDown();
	}
}
