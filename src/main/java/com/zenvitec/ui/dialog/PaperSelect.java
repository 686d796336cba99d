/*
 * Lets the user choose the paper size, its orientation and the print size. The caller seeds the
 * current sizes with set_paperSize and set_printSize, and they are also kept as the "current"
 * choices. onDone turns the chosen preset or the current size to the chosen orientation and
 * derives the print size. It then closes the dialog and sends itself as the command payload, and
 * the receiver reads the results through the two getters.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.SizeF;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.common.UiRadioGroup;

/**
 * 用紙の大きさ。用紙と印刷の大きさ (ポイント, 1/72 インチ) を選び、
 * 完了で CMD_PAPER_SIZE_SETTING_DONE (ExtData "PaperSizeSettings" にこのダイアログ) を送る。
 * どのページに当てるかは受け取った側が尋ねる。
 */
public class PaperSelect extends UiDialog {

	/** 用紙の一覧 (縦向きの幅と高さ)。先頭は「今のまま」 */
	static final float[][] SIZES = {
		null,
		{ 595f, 842f },		// A4
		{ 420f, 595f },		// A5
		{ 516f, 729f },		// B5
		{ 612f, 792f },		// Letter
	};

	/**
	 * A4 until set_paperSize is called; the print size below works the same way with
	 * set_printSize.
	 */
	private SizeF _paperSize = new SizeF(SIZES[1][0], SIZES[1][1]);
	private SizeF _printSize = new SizeF(SIZES[1][0], SIZES[1][1]);
	/**
	 * The sizes as passed in, used by the first paper choice and the second print choice; null
	 * when never set.
	 */
	private SizeF _orgPaperSize;
	private SizeF _orgPrintSize;
	private UiRadioGroup _paper;
	private UiRadioGroup _orientation;
	private UiRadioGroup _print;

	public void set_paperSize(Number width, Number height) {
		_paperSize = new SizeF(width.floatValue(), height.floatValue());
		_orgPaperSize = _paperSize;
	}

	public void set_printSize(Number width, Number height) {
		_printSize = new SizeF(width.floatValue(), height.floatValue());
		_orgPrintSize = _printSize;
	}

	public SizeF get_paperSize() {
		return _paperSize;
	}

	public SizeF get_printSize() {
		return _printSize;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_paper_select;
		mTitleId = R.string.PaperSize_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_paper = (UiRadioGroup)dlg.findViewById(R.id.paper_size);
		_orientation = (UiRadioGroup)dlg.findViewById(R.id.paper_orientation);
		_print = (UiRadioGroup)dlg.findViewById(R.id.paper_print_size);
		_paper.setCurrentButtonIndex(0);
		// Starts as landscape only when the current width exceeds its height; a square page counts
		// as portrait.
		_orientation.setCurrentButtonIndex(_paperSize.width > _paperSize.height ? 1 : 0);
		_print.setCurrentButtonIndex(0);
		((TextView)dlg.findViewById(R.id.paper_current)).setText(
				getResources().getString(R.string.PaperSize_Current, Math.round(_paperSize.width), Math.round(_paperSize.height)));
		return dlg;
	}

	@Override
	public void onDone(View view) {
		// A -1 from an empty selection counts as the first choice.
		int p = Math.max(0, _paper.getCurrentButtonIndex());
		boolean landscape = (_orientation.getCurrentButtonIndex() == 1);
		// Choice 0 keeps the original size; without one it falls back to A4, since Math.max(1, p)
		// never reads the null SIZES[0].
		SizeF paper = (p == 0 && _orgPaperSize != null) ? _orgPaperSize : sized(SIZES[Math.max(1, p)]);
		_paperSize = oriented(paper, landscape);
		// 印刷: 0 用紙と同じ / 1 今のまま
		if (_print.getCurrentButtonIndex() == 1 && _orgPrintSize != null) {
			// The current print size is turned to match the paper's orientation, so 842 by 595
			// becomes 595 by 842 for portrait.
			_printSize = oriented(_orgPrintSize, landscape);
		} else {
			// Otherwise the print size copies the final paper size, already turned.
			_printSize = new SizeF(_paperSize.width, _paperSize.height);
		}
		super.onDone(view);
		CmContext context = new CmContext();
		// The receiver reads the results through get_paperSize and get_printSize of this dialog.
		context.setExtData("PaperSizeSettings", this);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_PAPER_SIZE_SETTING_DONE, context);
	}

	private static SizeF sized(float[] wh) {
		return new SizeF(wh[0], wh[1]);
	}

	private static SizeF oriented(SizeF size, boolean landscape) {
		// Rebuilds the size from its short and long sides, so the input's own orientation does not
		// matter: A4 595 by 842 turned landscape gives 842 by 595.
		float shortSide = Math.min(size.width, size.height);
		float longSide = Math.max(size.width, size.height);
		return landscape ? new SizeF(longSide, shortSide) : new SizeF(shortSide, longSide);
	}
}
