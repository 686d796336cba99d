/*
 * Background-image picker with two modes, chosen by setIsSheet before showing. In sheet mode, the
 * list is wrapped with a no-image entry first and an other-image entry last, and a pick stores a
 * UiPaperSettingsParam in the command context. In cover mode, only library images are listed, and
 * a pick builds cover-page parameters on top of a sheet template. Layout and opacity for the sheet
 * result come from the params given to setBgImageParams.
 */
package com.zenvitec.ui.library.bgimage;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.library.LibraryGridDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 背景画像のライブラリ。
 * 用紙の背景 (setIsSheet(true)): 「画像なし」、ライブラリの画像、「ほかの画像」(PaperBackground) から選び、
 *   CMD_PAPER_BACK_SETTING_DONE (ExtData "UiPaperSettingsParam") を送る。
 * 表紙 (setIsSheet(false)): ライブラリの画像を表紙にしてノートの先頭に入れる:
 *   CMD_COVER_SELECT_AND_INSERT_DONE (ExtData "UiPaperSettingsParam", "sheetChangeType" AddCover,
 *   "storageFile" 表紙ページの元の用紙, "coverParam" 表紙ページの作り方)。
 */
public class LibraryBgImageViewDialog extends LibraryGridDialog {

	static final String ID_NO_IMAGE = "#none";
	static final String ID_OTHER_IMAGE = "#other";
	/** 既定の用紙 (新しいノートと同じ) */
	static final String DEFAULT_SHEET_ID = "com.zenvitec.noteanytime.sheet.system001.001";

	/**
	 * Defaults to sheet mode; it also decides the title chosen by configurePage.
	 */
	private boolean _isSheet = true;
	private NtPageController.BGImageParams _bgImageParams;

	public void setIsSheet(boolean isSheet) {
		_isSheet = isSheet;
	}

	/** 今のページの背景 (並べ方と不透明度を引き継ぐ) */
	public void setBgImageParams(NtPageController.BGImageParams params) {
		_bgImageParams = params;
	}

	/** 用紙の背景か表紙かに合わせて見出しを決める */
	public void configurePage() {
		mTitleId = _isSheet ? R.string.SheetBackGround_Title : R.string.Cover_Title;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A title already set, for example through setTitleId, is kept; only an unset one is
		// derived from the mode.
		if (mTitleId == 0) {
			configurePage();
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected List<Item> loadItems() {
		List<Item> items = new ArrayList<Item>();
		if (_isSheet) {
			items.add(new Item(ID_NO_IMAGE, getString(R.string.SheetBackGround_NoImage), null, R.drawable.library_no_image));
		}
		items.addAll(itemsOf(LbLibraryBgImageManager.getInstance()));
		if (_isSheet) {
			items.add(new Item(ID_OTHER_IMAGE, getString(R.string.SheetBackGround_Other), null, R.drawable.library_other_image));
		}
		return items;
	}

	@Override
	protected void onItemSelected(Item item) {
		Activity activity = getActivity();
		// Without params, the picked image is tiled at full opacity.
		UnBGImageUnit.Style layout = (_bgImageParams != null && _bgImageParams.Style != null) ? _bgImageParams.Style : UnBGImageUnit.Style.TILED;
		float opacity = (_bgImageParams != null) ? _bgImageParams.Opacity : 1f;

		if (ID_OTHER_IMAGE.equals(item.entityId)) {
			PaperBackground dlg = new PaperBackground();
			dlg.setCurrent(layout, opacity);
			// The activity was captured before this dialog closes, and the follow-up
			// PaperBackground dialog is shown from it with the same layout and opacity.
			onDone((View)null);
			dlg.show(activity.getFragmentManager(), PaperBackground.TAG);
			return;
		}

		UiPaperSettingsParam param = new UiPaperSettingsParam();
		param.bgImageLayout = layout;
		param.bgImageOpacity = opacity;
		File file = null;
		if (!ID_NO_IMAGE.equals(item.entityId)) {
			file = LbLibraryBgImageManager.getInstance().getLibraryFile(item.entityId);
			// A library image with no file leaves the dialog open and sends nothing.
			if (file == null) {
				return;
			}
			param.bgImageUsed = true;
			param.bgImageUri = Uri.fromFile(file).toString();
		}
		// A context passed in by the caller is reused, so any extra data it already holds goes
		// along with the command.
		CmContext context = (mCmContext != null) ? mCmContext : new CmContext();
		context.setExtData("UiPaperSettingsParam", param);
		onDone((View)null);

		if (_isSheet) {
			NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_PAPER_BACK_SETTING_DONE, context);
			return;
		}
		// 表紙: 既定の用紙の上に画像を敷いたページを作る
		NtPageController.BGImageParams cover = new NtPageController.BGImageParams();
		cover.ImageBlob = ImageUtils.createImageBlobFromUri(activity, Uri.fromFile(file), null);
		if (cover.ImageBlob == null) {
			CmLog.error("LibraryBgImageViewDialog: cannot read " + file);
			return;
		}
		cover.Style = UnBGImageUnit.Style.TILED;
		cover.Opacity = 1f;
		cover.Color = null;
		cover.ColorOpacity = 1f;
		NtPageController.CreateModelParams coverParam = new NtPageController.CreateModelParams();
		coverParam.bgImageParams = cover;
		// The sheet under the cover is the most recently used one, falling back to the default id
		// when that id has no template file.
		String sheetId = NtUserDefaults.getInstance().getStringValue("MostRecentUsedSheetId", DEFAULT_SHEET_ID);
		File sheet = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(sheetId);
		if (sheet == null) {
			sheet = LbLibrarySheetTemplateManager.getInstance().getLibrarySheetTemplateFile(DEFAULT_SHEET_ID);
		}
		context.setExtData("sheetChangeType", LibrarySheetViewDialog.SheetChangeType.AddCover);
		context.setExtData("storageFile", sheet);
		context.setExtData("coverParam", coverParam);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_COVER_SELECT_AND_INSERT_DONE, context);
	}
}
