/*
 * Manages tags and, when notes were selected in the note list, assigns tags to those notes. The
 * constructor stores the drive id and the selected document ids in the fragment arguments, so they
 * survive recreation, while the listener is kept only in a field. onCreateDialog builds a
 * read-only list for a drive; otherwise it builds an editable list with add and long-press delete,
 * which becomes checkable when notes were passed. onDone then rewrites each note's tags from the
 * checks. addTag and confirmDeleteTag change the list in place and keep the checks lined up with
 * the names.
 */
package com.zenvitec.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.metadata.DmDocumentMetaDataManager;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.NoteListViewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * タグの管理: タグを足す・消す (長押し)。一覧で選んでいるノートがあれば、チェックしたタグをそのノートに付ける
 * (チェックを外したタグは外す。フォルダのタグはそのまま)。
 * 共有ドライブのタグはフォルダそのものなので、見せるだけ。
 */
public class TagList extends UiDialog {

	/**
	 * These are the argument keys, which must stay the same between the constructor and the
	 * getters that read the values back.
	 */
	private static final String ARG_DRIVE = "TagList.driveId";
	private static final String ARG_DOCS = "TagList.docIds";

	private FolderTreeChangeEventListener _listener;
	private ListView _list;
	private ArrayAdapter<String> _adapter;

	/** 画面の作り直し用 */
	public TagList() {
	}

	/**
	 * When noteList is null, an empty id list is stored, and the dialog then only manages tags
	 * without assigning them.
	 */
	public TagList(String driveID, NoteListViewFragment noteList, FolderTreeChangeEventListener listener) {
		Bundle args = new Bundle();
		args.putString(ARG_DRIVE, driveID);
		args.putStringArrayList(ARG_DOCS, (noteList != null) ? noteList.getSelectedDocumentIds() : new ArrayList<String>());
		setArguments(args);
		_listener = listener;
	}

	/**
	 * A non-empty drive id selects drive mode; a null or empty id means local tags.
	 */
	private boolean isDrive() {
		String driveId = getArguments().getString(ARG_DRIVE);
		return (driveId != null) && !driveId.isEmpty();
	}

	/**
	 * Falls back to an empty list so callers can loop and call isEmpty without checking for null.
	 */
	private ArrayList<String> getDocIds() {
		ArrayList<String> ids = getArguments().getStringArrayList(ARG_DOCS);
		return (ids != null) ? ids : new ArrayList<String>();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_tag_list;
		mTitleId = R.string.TagList_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// After recreation the no-argument constructor leaves _listener null, so the hosting
		// activity is used when it implements the interface.
		if (_listener == null && getActivity() instanceof FolderTreeChangeEventListener) {
			_listener = (FolderTreeChangeEventListener)getActivity();
		}
		TextView info = (TextView)dlg.findViewById(R.id.tag_list_info);
		_list = (ListView)dlg.findViewById(R.id.tag_list_view);
		ArrayList<String> names;
		if (isDrive()) {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(getArguments().getString(ARG_DRIVE));
			// Tags are read from the drive's root folder; when the drive has no document manager,
			// null is passed on to tagNames.
			names = SearchTagList.tagNames((sd != null) ? sd.getTagsInFolder("/") : null);
			// Drive tags can't be added, deleted or checked here: the add row is hidden, the list
			// is disabled, and no listeners are attached.
			dlg.findViewById(R.id.tag_list_add_row).setVisibility(View.GONE);
			info.setText(R.string.TagList_Info_Drive);
			_list.setEnabled(false);
		} else {
			names = SearchTagList.tagNames(DmDocumentManager.getInstance().getTagList());
			info.setText(getDocIds().isEmpty() ? getString(R.string.TagList_Info_NoNote) : getString(R.string.TagList_Info_Notes, getDocIds().size()));
			dlg.findViewById(R.id.tag_list_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name field is looked up at click time from the dialog that is currently
					// shown.
					addTag((EditText)getDialog().findViewById(R.id.tag_list_new_name));
				}
			});
			_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Returning true consumes the long press, so it is not also handled as a
					// normal click.
					confirmDeleteTag(_adapter.getItem(position));
					return true;
				}
			});
		}
		// Checkboxes appear only for local tags with at least one note selected. addTag and onDone
		// test the multiple choice mode set below to find out whether this is the case.
		boolean checkable = !isDrive() && !getDocIds().isEmpty();
		_adapter = new ArrayAdapter<String>(getActivity(),
				checkable ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names);
		_list.setAdapter(_adapter);
		if (checkable) {
			_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Each selected note's tag list is read once here, and a null list is treated as
			// empty.
			List<ArrayList<Object>> docTags = new ArrayList<ArrayList<Object>>();
			for (String docId : getDocIds()) {
				ArrayList<Object> tags = DmDocumentManager.getInstance().getTagIdListForDocument(docId);
				docTags.add((tags != null) ? tags : new ArrayList<Object>());
			}
			// 選んだノートのすべてに付いているタグにチェック
			for (int i = 0; i < names.size(); i++) {
				// A tag is checked only when every selected note carries it, so a tag found on
				// only some notes starts unchecked. Example: notes A{x} and B{x,y} check x but not
				// y, so pressing Done without checking y removes y from B.
				boolean all = true;
				for (ArrayList<Object> tags : docTags) {
					// Elements of the id list are compared with the tag name strings through
					// equals.
					all &= tags.contains(names.get(i));
				}
				_list.setItemChecked(i, all);
			}
		}
		// Restoring after the checks are set lets saved check states win over the computed ones.
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	/**
	 * Rejects a name that is empty, contains "/", or is already listed; the empty and "/" cases
	 * reuse the folder-name error message. The field is cleared only when the tag is added.
	 */
	private void addTag(EditText field) {
		String name = field.getText().toString().trim();
		if (name.isEmpty() || name.contains("/")) {
			field.setError(getString(R.string.CreateFolder_Msg_Invalid_Name));
			return;
		}
		if (_adapter.getPosition(name) >= 0) {
			field.setError(getString(R.string.TagList_Msg_Exists));
			return;
		}
		// The tag is created right away, so Cancel does not remove it; only the assignment to the
		// notes waits for Done.
		TdTagInfoManager.getInstance().createTagInfo(TdTagInfoBean.beanWithTagNameAndColor(name, 0));
		_adapter.add(name);
		if (_list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			// A new name is appended, so its position is the last index, and checking it gives the
			// selected notes the new tag when Done is pressed.
			_list.setItemChecked(_adapter.getCount() - 1, true);
		}
		field.setText(null);
	}

	/**
	 * The deletion happens only on Yes and takes effect at once, whether the dialog is later
	 * closed with Done or Cancel.
	 */
	private void confirmDeleteTag(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.UiAlertDialogTheme);
		builder.setMessage(getString(R.string.TagList_Msg_Delete, name));
		builder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DmDocumentManager.getInstance().deleteTag(name);
				// チェックの位置がずれないように、チェックを名前で覚えて付け直す
				List<String> checked = checkedNames();
				// Removing an item moves later items up one position, but the list's checked
				// positions stay where they were, so checks are saved by name first and then set
				// again. Example: with a, b, c and c checked, deleting a would otherwise leave
				// position 2 checked while only two items remain, and c's check would be lost.
				_adapter.remove(name);
				for (int i = 0; i < _adapter.getCount(); i++) {
					_list.setItemChecked(i, checked.contains(_adapter.getItem(i)));
				}
				// The listener is told of the deletion through onFolderChanged.
				if (_listener != null) {
					_listener.onFolderChanged();
				}
			}
		});
		builder.setNegativeButton(R.string.Msg_NO, null);
		builder.show();
	}

	/**
	 * Turns checked positions into names. Without a choice mode, getCheckedItemPositions returns
	 * null, and the result is then an empty list.
	 */
	private List<String> checkedNames() {
		List<String> names = new ArrayList<String>();
		SparseBooleanArray checked = _list.getCheckedItemPositions();
		for (int i = 0; checked != null && i < _adapter.getCount(); i++) {
			if (checked.get(i)) {
				names.add(_adapter.getItem(i));
			}
		}
		return names;
	}

	@Override
	public void onDone(View view) {
		// Without check mode there is nothing to assign, and the dialog just closes.
		if (_list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			// Every listed name is collected here; only tags in this list can be removed from a
			// note.
			List<String> all = new ArrayList<String>();
			for (int i = 0; i < _adapter.getCount(); i++) {
				all.add(_adapter.getItem(i));
			}
			List<String> checked = checkedNames();
			try {
				DmDocumentManager dm = DmDocumentManager.getInstance();
				for (String docId : getDocIds()) {
					DmDocumentMetaData meta = dm.getDocumentInfo(docId);
					ArrayList<Object> old = dm.getTagIdListForDocument(docId);
					// A note that can't be found, has no tag list, or is in the trash is left
					// unchanged.
					if (meta == null || old == null || meta.isTrash()) {
						continue;
					}
					// フォルダのタグと、この一覧に無いタグはそのまま。一覧のタグはチェックしたものだけ
					ArrayList<Object> tags = TdUtils.getTagNameList(meta.getFolderPath());
					// Example: folder tags [f], old tags [f, x, z], listed names [x, y], and only
					// y checked. z stays because it is not listed, x is dropped because it is
					// unchecked, and y is added, giving [f, z, y]. The contains checks keep
					// duplicates out.
					for (Object tag : old) {
						if (!tags.contains(tag) && !all.contains(tag)) {
							tags.add(tag);
						}
					}
					for (String tag : checked) {
						if (!tags.contains(tag)) {
							tags.add(tag);
						}
					}
					// The folder path is passed along with the tags, and the tag list written
					// starts from that folder's own tags.
					DmDocumentMetaDataManager.getInstance().setTags(docId, tags, meta.getFolderPath());
				}
			} catch (CmException ex) {
				// An error stops the loop, so notes already written keep their new tags and later
				// notes stay unchanged. The error is logged and reported, and the dialog still
				// closes.
				CmLog.error(ex, "[TagList] :: ERROR onDone:");
				CabinetUtils.dmErrorAnalise(getActivity(), ex);
			}
		}
		super.onDone(view);
	}
}
