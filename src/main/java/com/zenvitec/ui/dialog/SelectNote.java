package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;

import java.util.ArrayList;

/**
 * ノートを1冊選ぶ (別のノートのページを足すとき)。除くノートの他の、この端末のノートを表題で並べる。
 * 選ぶと DocumentID (と DriveID) に入れて閉じる。取消では null のまま。
 */
public class SelectNote extends UiDialog {

	public String DocumentID;
	public String DriveID;

	private ArrayList<String> _excludeIds = new ArrayList<String>();
	private final ArrayList<String> _ids = new ArrayList<String>();

	public SelectNote() {
	}

	public SelectNote(int titleId, ArrayList<String> excludeIds) {
		mTitleId = titleId;
		if (excludeIds != null) {
			_excludeIds = excludeIds;
		}
	}

	/** 編集中のノート (一覧に出さない) */
	public void setEdittingDocId(String docId) {
		if (docId != null && !_excludeIds.contains(docId)) {
			_excludeIds.add(docId);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_select_note;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.findViewById(R.id.ui_dialog_done).setVisibility(View.INVISIBLE);

		ArrayList<String> titles = new ArrayList<String>();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		for (String id : CabinetUtils.getDocumentIDs(CabinetTreeItem.createAsAllNote(), null)) {
			if (_excludeIds.contains(id)) {
				continue;
			}
			DmDocumentMetaData info = dm.getDocumentInfo(id);
			_ids.add(id);
			titles.add((info != null && info.getTitle() != null) ? info.getTitle() : id);
		}
		ListView list = (ListView)dlg.findViewById(R.id.select_note_list);
		list.setEmptyView(dlg.findViewById(R.id.select_note_empty));
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DocumentID = _ids.get(position);
				DriveID = null;
				onDone(view);
			}
		});
		return dlg;
	}
}
