/*
 * New-note picker listing document templates followed by sheet templates. loadItems records in
 * _sources which library each entity id came from, and onItemSelected uses that to find the file
 * and, for sheets, to remember the choice. When the dialog lives in EditorActivity, the result
 * goes to the editor as a command. Otherwise it starts EditorActivity with the template and the
 * current cabinet folder's tags.
 */
package com.zenvitec.ui.library.note;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.lb.LbLibraryContentsManager;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.library.LibraryGridDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新しいノート: ノートテンプレートか、用紙を選んだ白紙のノート。
 * エディターでは CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE (ExtData "entityId", "storageFile") を送り、
 * キャビネットでは今のフォルダのタグを付けてエディターを "copyFromTemplate" で開く。
 * 選んだ用紙は次の「新しいノート」の既定 (MostRecentUsedSheetId) になる。
 */
public class LibraryNoteViewDialog extends LibraryGridDialog {

	/** 項目 (entityId) の入っているライブラリ */
	private final Map<String, LbLibraryContentsManager> _sources = new HashMap<String, LbLibraryContentsManager>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mTitleId == 0) {
			mTitleId = R.string.Library_Note_Title;
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected List<Item> loadItems() {
		List<Item> items = new ArrayList<Item>();
		_sources.clear();
		LbLibraryContentsManager[] managers = { LbLibraryDocumentTemplateManager.getInstance(), LbLibrarySheetTemplateManager.getInstance() };
		for (LbLibraryContentsManager manager : managers) {
			for (Item item : itemsOf(manager)) {
				items.add(item);
				// If the same id is in both libraries, the item is listed twice, but the map keeps
				// the sheet library because it is put last.
				_sources.put(item.entityId, manager);
			}
		}
		return items;
	}

	@Override
	protected void onItemSelected(Item item) {
		LbLibraryContentsManager manager = _sources.get(item.entityId);
		File file = manager.getLibraryFile(item.entityId);
		// A template with no file leaves the dialog open.
		if (file == null) {
			return;
		}
		if (manager == LbLibrarySheetTemplateManager.getInstance()) {
			NtUserDefaults defaults = NtUserDefaults.getInstance();
			defaults.setValue("MostRecentUsedSheetId", item.entityId);
			// Picking a sheet makes it the remembered default and clears the remembered note
			// template.
			defaults.removeValue("MostRecentUsedNoteTemplateId");
			LbLibrarySheetTemplateManager.getInstance().updateSheetTemplateUseDate(item.entityId);
		}
		// The activity is taken before onDone closes the dialog, and both branches below use it.
		Activity activity = getActivity();
		onDone((View)null);

		if (activity instanceof EditorActivity) {
			CmContext context = (mCmContext != null) ? mCmContext : new CmContext();
			context.setExtData("entityId", item.entityId);
			context.setExtData("storageFile", file);
			NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context);
		} else {
			// キャビネット: 今のフォルダに作る
			Intent intent = new Intent(activity, EditorActivity.class);
			intent.putExtra(EditorActivity.Key_Command, EditorActivity.CMD_CopyFromTemplate);
			intent.putExtra(EditorActivity.Key_DocID, item.entityId);
			intent.putExtra(EditorActivity.Key_ContentsFile, file);
			CabinetTreeItem folder = FolderTreeViewFragment.getCurrentFolder();
			if (folder != null && folder.getTagsObject() != null) {
				ArrayList<CharSequence> tags = new ArrayList<CharSequence>();
				for (Object tag : folder.getTagsObject()) {
					// Tags are passed as their string forms. The drive id is added only for a
					// shared-drive folder, and nothing is added when there is no current folder or
					// it has no tags.
					tags.add(String.valueOf(tag));
				}
				intent.putCharSequenceArrayListExtra(EditorActivity.Key_Tags, tags);
				if (folder.isSharedDrive()) {
					intent.putExtra(EditorActivity.Key_DriveID, folder.getDriveId());
				}
			}
			// 新しいノートの数 (編集から戻ったときのプロモーション表示に使う)
			PromotionDialogManager.Instance().countupNewDocumentCount();
			activity.startActivity(intent);
		}
	}
}
