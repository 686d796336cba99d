/*
 * Parts library picker. loadItems flattens the parts of every user, system and download page into
 * one list. A pick records the part's use date and sends its entity id and file to the editor.
 */
package com.zenvitec.ui.library.item;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.zenvitec.cm.CmContext;
import com.zenvitec.dm.impl.metadata.entity.DmLibraryItemMetaData;
import com.zenvitec.lb.LbConstants.LbPageType;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.library.LibraryGridDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ライブラリの部品 (自分で登録したもの、同梱、ダウンロード) の一覧。
 * 選ぶとその部品をページに置く: CMD_INTERNAL_ADD_LIBRARY_PARTS (ExtData "entityId", "libraryItemFile")。
 */
public class LibraryViewDialog extends LibraryGridDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mTitleId = R.string.Library_Title;
		return super.onCreateDialog(savedInstanceState);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Item> loadItems() {
		LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
		List<Item> items = new ArrayList<Item>();
		Set<String> seen = new HashSet<String>();
		for (Object ob : manager.loadPageDataArray()) {
			Map<String, Object> page = (Map<String, Object>)ob;
			Object type = page.get("type");
			// Page types are compared by identity against the three accepted constants; any other
			// page is skipped.
			if (type != LbPageType.LbPageType_USER && type != LbPageType.LbPageType_SYSTEM && type != LbPageType.LbPageType_DOWNLOAD) {
				continue;
			}
			for (Object p : (List<Object>)page.get("partsArray")) {
				Map<String, Object> part = (Map<String, Object>)p;
				String entityId = (String)part.get("entityId");
				// A part listed on several pages appears once, at its first occurrence. Missing
				// metadata leaves the title null, which the grid shows as empty text.
				if (seen.add(entityId)) {
					DmLibraryItemMetaData meta = manager.itemMetaData(entityId);
					items.add(new Item(entityId, (meta != null) ? meta.getName() : null, (String)part.get("imagePath"), 0));
				}
			}
		}
		return items;
	}

	@Override
	protected void onItemSelected(Item item) {
		LbLibraryItemManager manager = LbLibraryItemManager.getInstance();
		// A part no longer in the library is ignored, and the dialog stays open.
		if (!manager.existsItem(item.entityId)) {
			return;
		}
		File file = manager.getLibraryItemFile(item.entityId);
		manager.updateItemUseDate(item.entityId);
		CmContext context = (mCmContext != null) ? mCmContext : new CmContext();
		context.setExtData("entityId", item.entityId);
		context.setExtData("libraryItemFile", file);
		// The dialog closes before the command runs, with the id and file already in the context.
		onDone((View)null);
		NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_INTERNAL_ADD_LIBRARY_PARTS, context);
	}
}
