/*
 * Sheet template picker. It lists the sheet library and, on a pick, updates the template's use
 * date, puts its id and file into the command context, and sends CMD_APPLY_SHEETTEMPLATE after
 * closing.
 */
package com.zenvitec.ui.library.sheet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.LibraryGridDialog;

import java.io.File;
import java.util.List;

/**
 * 用紙 (シートテンプレート) の一覧。選ぶと CMD_APPLY_SHEETTEMPLATE を送る
 * (ExtData "entityId", "storageFile"。受け取った CmContext の "sheetChangeType" はそのまま:
 * なければ今のページの用紙を変え、AddPage ならその用紙のページを足す)。
 */
public class LibrarySheetViewDialog extends LibraryGridDialog {

	public enum SheetChangeType {
		AddPage,
		AddCover,
		ChangeCover
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mTitleId == 0) {
			mTitleId = R.string.Library_Sheet_Title;
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected List<Item> loadItems() {
		return itemsOf(LbLibrarySheetTemplateManager.getInstance());
	}

	@Override
	protected void onItemSelected(Item item) {
		LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();
		File file = manager.getLibrarySheetTemplateFile(item.entityId);
		// A template with no file leaves the dialog open and sends nothing.
		if (file == null) {
			return;
		}
		manager.updateSheetTemplateUseDate(item.entityId);
		// The caller's context is reused, so its sheetChangeType, if any, reaches the command
		// unchanged; a fresh context carries no change type.
		CmContext context = (mCmContext != null) ? mCmContext : new CmContext();
		context.setExtData("entityId", item.entityId);
		context.setExtData("storageFile", file);
		onDone((View)null);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_APPLY_SHEETTEMPLATE, context);
	}
}
