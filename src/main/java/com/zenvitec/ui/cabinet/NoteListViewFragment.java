/*
 * Lists the notes of the folder held by the base fragment and handles opening, dragging,
 * multi-select, copy or move and emptying the trash from that list. showItem rebuilds the rows:
 * local folders are read on the UI thread through the document manager with the activity's search
 * and sort settings, while shared-drive folders are read on a background thread, filtered by title
 * and sorted here. A serial number drops stale drive results. Rows are replaced only in setItems,
 * which also trims the selection and sync badges to the new rows. After a long press, the list's
 * touch handler sends the note to the tree as a drag if the finger moved, or shows a copy/move
 * menu if it did not.
 */
package com.zenvitec.ui.cabinet;

import static com.zenvitec.ui.PopupCommand.CABINET_COPY_NOTE;
import static com.zenvitec.ui.PopupCommand.CABINET_MOVE_NOTE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.user.NoteListObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * フォルダのノート一覧 (表題・日付・サムネイル)。
 * 並びと絞り込みは MainActivity の条件 (SortList, SearchString, SearchTagList で決めたもの) による。
 * タップでエディタで開き、長押しで動かすとツリーのフォルダやゴミ箱へ落とせる (離すだけならコピー・移動のメニュー)。
 * 複数選択ボタン (cabinet_multiselect_button) で選んだノートはまとめて動かし、TagList でタグを付けられる。
 */
public class NoteListViewFragment extends CabinetNodeViewFragment implements MenuEventListener {

	/** 一覧の行 */
	public static class Item {
		/**
		 * _driveId is null for local notes; openNote uses that to choose between the local editor
		 * and the drive path.
		 */
		final String _docId;
		final String _driveId;
		final String _title;
		final Date _date;
		/**
		 * Null for drive notes, so their rows always show the placeholder image.
		 */
		final File _thumbnail;

		Item(String docId, String driveId, String title, Date date, File thumbnail) {
			_docId = docId;
			_driveId = driveId;
			_title = title;
			_date = date;
			_thumbnail = thumbnail;
		}

		public String getDriveId() {
			return _driveId;
		}
	}

	/** 共有ドライブのノートを手元に用意できたら openDriveDocumentEditor、できなければ onCancel */
	public interface IDriveDocumentEditorOpener {
		/**
		 * editNoteInDrive always passes null for copiedDocID, and passes on the docID, driveID and
		 * read-only flag it was given.
		 */
		void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly);
		void onCancel();
	}

	private final ArrayList<Item> _items = new ArrayList<Item>();
	/**
	 * Selected doc IDs in tap order; the LinkedHashSet keeps that order for
	 * getSelectedDocumentIds, multi-note drags and the clipboard, whose first entry is the first
	 * ID.
	 */
	private final Set<String> _selected = new LinkedHashSet<String>();
	/**
	 * Sync badge per note: true shows upload, false shows download, no entry hides the badge.
	 */
	private final Map<String, Boolean> _syncing = new HashMap<String, Boolean>();
	/**
	 * Decoded thumbnails keyed by doc ID; cleared on every setItems so bitmaps from an earlier
	 * folder are not kept.
	 */
	private final Map<String, Bitmap> _thumbnails = new HashMap<String, Bitmap>();
	private boolean _selectMode;
	/**
	 * Raised by each showItem; a background drive load applies its rows only if the serial still
	 * matches, so a slower earlier load cannot overwrite a newer folder.
	 */
	private int _loadSerial;

	private ItemAdapter _adapter;
	private ListView _listView;
	private TextView _titleView;
	private TextView _emptyView;
	private TextView _searchInfo;
	private View _searchBar;
	private View _newNoteView;
	private View _sortButton;
	private View _emptyTrashButton;
	private View _progress;
	private View _multiSelectButton;

	// ノートのドラッグ
	private Item _dragItem;
	/**
	 * Becomes true once the finger leaves the touch slop after a long press and stays true until
	 * release; ACTION_UP uses it to choose between a drop and the menu.
	 */
	private boolean _dragMoved;
	/**
	 * _downX and _downY hold the raw screen point of the latest ACTION_DOWN, the origin for the
	 * slop test.
	 */
	private float _downX;
	private float _downY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_note_list, container, false);
		_titleView = (TextView)root.findViewById(R.id.note_list_title);
		_emptyView = (TextView)root.findViewById(R.id.note_list_empty);
		_searchBar = root.findViewById(R.id.note_list_search_bar);
		_searchInfo = (TextView)root.findViewById(R.id.note_list_search_info);
		_progress = root.findViewById(R.id.note_list_progress);
		_listView = (ListView)root.findViewById(R.id.note_list_view);
		_adapter = new ItemAdapter();
		_listView.setAdapter(_adapter);

		_newNoteView = root.findViewById(R.id.note_list_new_note);
		_newNoteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execCommand(NtCommand.CMD_NEW_DOCUMENT);
			}
		});
		_sortButton = root.findViewById(R.id.note_list_sort_button);
		_sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				execCommand(NtCommand.CMD_CABINET_SORT_CHG);
			}
		});
		_emptyTrashButton = root.findViewById(R.id.note_list_empty_trash_button);
		_emptyTrashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emptyTrash();
			}
		});
		root.findViewById(R.id.note_list_search_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainActivity.liftSearchCondition(getActivity());
			}
		});

		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item item = _items.get(position);
				if (_selectMode) {
					// Toggle: remove returns false when the ID was not selected, and then it is
					// added instead.
					if (!_selected.remove(item._docId)) {
						_selected.add(item._docId);
					}
					_adapter.notifyDataSetChanged();
				} else {
					openNote(item);
				}
			}
		});
		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 動かせばドラッグ、そのまま離せばメニュー (指を離すまで決めない)
				_dragItem = _items.get(position);
				// Reset on each long press, so the move test starts fresh from the most recent
				// ACTION_DOWN point.
				_dragMoved = false;
				// Redraw so the pressed row turns half-transparent.
				_adapter.notifyDataSetChanged();
				// Returning true consumes the long press, so no item click fires on release.
				return true;
			}
		});
		_listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				// onListTouch's return value decides whether the list still handles the event
				// itself.
				return onListTouch(ev);
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The multi-select button is in the activity's layout, not this fragment's, so it is
		// looked up once the activity exists and may be absent.
		_multiSelectButton = getActivity().findViewById(R.id.cabinet_multiselect_button);
		if (_multiSelectButton != null) {
			_multiSelectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling also clears the selection, as setSelectMode always does.
					setSelectMode(!_selectMode);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// エディタで閉じたノートの保存は戻ったあとに終わることがあるので、その知らせで読み直す
		NoteListObserver.getInstance().onNoteChanged.add(this, new ICmEventHandler<String>() {
			@Override
			public void invoke(String docId) {
				// The changed doc ID is ignored; the whole view is reloaded.
				reloadAllView();
			}
		});
	}

	@Override
	public void onPause() {
		// Paired with the registration in onResume, keyed by this fragment, so no reload is
		// triggered while paused.
		NoteListObserver.getInstance().onNoteChanged.remove(this);
		super.onPause();
	}

	/*------------------------------------------------------------------------*/
	/*    読み込み                                                            */
	/*------------------------------------------------------------------------*/

	@Override
	protected void showItem(final CabinetTreeItem folder) {
		CabinetTreeItem.Type type = folder.getType();
		_titleView.setText(folder.getLabelName());
		// The empty-trash button shows only in the recycle bin.
		_emptyTrashButton.setVisibility((type == CabinetTreeItem.Type.RECYCLE_BIN) ? View.VISIBLE : View.GONE);
		// Enabled states come from the command manager; with no command manager both buttons stay
		// disabled.
		_newNoteView.setEnabled(isCommandEnabled(NtCommand.CMD_NEW_DOCUMENT));
		_sortButton.setEnabled(isCommandEnabled(NtCommand.CMD_CABINET_SORT_CHG));
		showSearchCondition();

		// The serial is raised before either branch, so a local load also voids any drive load
		// still running.
		final int serial = ++_loadSerial;
		if (folder.isSharedDrive()) {
			// ドライブのノートはサーバーから取ってくることがあるので裏で読む
			setItems(new ArrayList<Item>());
			// The old rows were just cleared so the previous folder's notes do not show under the
			// new title; the progress mark stays until the matching load returns.
			beginWaiting();
			CmTaskManager.getInstance().runOnBackground(new Runnable() {
				@Override
				public void run() {
					// loadDriveItems is static and reads only its argument and MainActivity state,
					// so it runs off the UI thread without touching this fragment's fields.
					final List<Item> items = loadDriveItems(folder);
					CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
						@Override
						public void run() {
							// Applied only if no newer showItem has started and the view still
							// exists; a stale result leaves the progress mark for the newer load
							// to clear.
							if (serial == _loadSerial && getView() != null) {
								endWaiting();
								setItems(items);
							}
						}
					});
				}
			});
		} else {
			try {
				// Local folders load on the UI thread, directly into the rows.
				setItems(loadLocalItems(folder));
			} catch (CmException ex) {
				CmLog.error(ex, "[NoteListViewFragment] :: ERROR showItem:");
				CabinetUtils.dmErrorAnalise(getActivity(), ex);
				// On failure the list is shown empty after the error is reported, rather than
				// keeping the previous folder's rows.
				setItems(new ArrayList<Item>());
			}
		}
	}

	/**
	 * Builds one line from each active search part, each with its label and two trailing spaces;
	 * e.g. a title "memo" and tags a and b give title label, memo, tag label, then "a, b". trim
	 * removes the spaces left at the end.
	 */
	private void showSearchCondition() {
		StringBuilder sb = new StringBuilder();
		String title = MainActivity.getSearchTitleString();
		String text = MainActivity.getSearchTextString();
		ArrayList<Object> tags = MainActivity.getSearchTags();
		if (title != null && !title.isEmpty()) {
			sb.append(getString(R.string.Cabinet_Search_Title_Label)).append(' ').append(title).append("  ");
		}
		if (text != null && !text.isEmpty()) {
			sb.append(getString(R.string.Cabinet_Search_Text_Label)).append(' ').append(text).append("  ");
		}
		if (tags != null && !tags.isEmpty()) {
			sb.append(getString(R.string.Cabinet_Search_Tag_Label)).append(' ').append(TextUtils.join(", ", tags));
		}
		if (MainActivity.getSearchNothings()) {
			sb.append(getString(R.string.Cabinet_Search_NoTag_Label));
		}
		_searchInfo.setText(sb.toString().trim());
		// The bar hides only when nothing was appended.
		_searchBar.setVisibility((sb.length() > 0) ? View.VISIBLE : View.GONE);
	}

	/** 並びの条件 (MainActivity が持つ、SortList で選んだもの) */
	private static DmSortCondition sortCondition() {
		DmSortCondition sort = new DmSortCondition();
		sort.setSortKey(MainActivity.getNoteListSortKey());
		sort.setAscending(MainActivity.getNoteListAscending());
		return sort;
	}

	/** 一覧に出す日付: 並びのキーの日付 (表題順なら更新日時) */
	private static Date displayDate(Date create, Date update, Date lastAccess) {
		// "create" and "lastaccess" select those dates; every other key, not only the title key,
		// shows the update date.
		String key = MainActivity.getNoteListSortKey();
		if ("create".equals(key)) {
			return create;
		}
		return "lastaccess".equals(key) ? lastAccess : update;
	}

	/**
	 * Search and sort are handed to CabinetUtils.getDocumentIDs through the condition, and the
	 * order it returns is kept as is.
	 */
	private List<Item> loadLocalItems(CabinetTreeItem folder) {
		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		cond.setTitle(MainActivity.getSearchTitleString());
		cond.setText(MainActivity.getSearchTextString());
		cond.setTags(MainActivity.getSearchTags());
		cond.setNoTag(MainActivity.getSearchNothings());
		cond.setSort(Collections.singletonList(sortCondition()));
		DmDocumentManager dm = DmDocumentManager.getInstance();
		List<Item> items = new ArrayList<Item>();
		for (String docId : CabinetUtils.getDocumentIDs(folder, cond)) {
			DmDocumentMetaData meta = dm.getDocumentInfo(docId);
			// IDs with no metadata are skipped, so there can be fewer rows than IDs.
			if (meta != null) {
				items.add(new Item(docId, null, meta.getTitle(),
						displayDate(meta.getCreate(), meta.getUpdate(), meta.getLastAccess()), dm.getThumbnailFile(docId)));
			}
		}
		return items;
	}

	/** ドライブのノート: 中身を手元に用意してメタデータを読む (バックグラウンドで) */
	private static List<Item> loadDriveItems(CabinetTreeItem folder) {
		final List<Item> items = new ArrayList<Item>();
		// Sort value per item, kept beside the list because Item has no field for it.
		final Map<Item, Object> sortValues = new HashMap<Item, Object>();
		SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(folder.getDriveId());
		// An unknown drive ID yields an empty list.
		if (sd == null) {
			return items;
		}
		final String key = MainActivity.getNoteListSortKey();
		// Only the title search string is read for drive notes.
		final String search = MainActivity.getSearchTitleString();
		final String driveId = folder.getDriveId();
		// Each note's contents are requested with its own canceller; the success block restores
		// the model from the returned file, reads the metadata, filters and records the row, then
		// closes the model.
		for (final String docId : sd.getDocumentIDsInFolder(folder.getAbsPath())) {
			sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
				@Override
				public Void call() throws Exception {
					// The success argument is a map whose "file" entry is the note's local file.
					File file = (File)((Map<?, ?>)getArgument()).get("file");
					IModelManager manager = ModelManagerFactory.restoreModelManager(file);
					// A file that cannot be restored is skipped without logging.
					if (manager == null) {
						return null;
					}
					try {
						NtDocumentEditorForMetaData meta = new NtDocumentEditorForMetaData(manager);
						String title = CmUtils.toString(meta.metaDataForKey("title"));
						// Plain, case-sensitive substring test; e.g. the search "plan" keeps the
						// title "Plan plan" but drops "Plan".
						if (search != null && !search.isEmpty() && (title == null || !title.contains(search))) {
							return null;
						}
						Item item = new Item(docId, driveId, title, displayDate(toDate(meta.metaDataForKey("create")),
								toDate(meta.metaDataForKey("update")), toDate(meta.metaDataForKey("lastaccess"))), null);
						items.add(item);
						// Title order uses the title with null as empty; every other key uses the
						// raw metadata value under that same key name, which may be a number, some
						// other object or null.
						sortValues.put(item, "title".equals(key) ? (title != null ? title : "") : meta.metaDataForKey(key));
					} finally {
						// In finally, so the model is closed even when the title filter returns
						// early from the try.
						manager.close();
					}
					return null;
				}
			}, new SdFailureBlock() {
				@Override
				public Void call() throws Exception {
					CmLog.error("[NoteListViewFragment] :: cannot read the drive note " + docId + ": " + getArgument());
					return null;
				}
			});
		}
		// The direction is read once, and descending is made by negating each comparison.
		final boolean ascending = MainActivity.getNoteListAscending();
		Collections.sort(items, new Comparator<Item>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(Item a, Item b) {
				Object va = sortValues.get(a);
				Object vb = sortValues.get(b);
				int c;
				// Numbers compare by double value, so an Integer 5 and a Double 5.0 are equal.
				if (va instanceof Number && vb instanceof Number) {
					c = Double.compare(((Number)va).doubleValue(), ((Number)vb).doubleValue());
				} else if (va instanceof Comparable && vb != null && va.getClass() == vb.getClass()) {
					c = ((Comparable)va).compareTo(vb);
				} else {
					// In every other case null sorts first, and a non-null a counts as greater;
					// e.g. a title string against null gives 1.
					c = (va == null) ? ((vb == null) ? 0 : -1) : 1;
				}
				// Descending only flips the sign, so null values move to the end.
				return ascending ? c : -c;
			}
		});
		return items;
	}

	private static Date toDate(Object unixTime) {
		// Anything that is not a Number, including null, gives a null date, which the row shows as
		// empty text.
		return (unixTime instanceof Number) ? TimeUtils.unixtime2datetime(((Number)unixTime).doubleValue()) : null;
	}

	/**
	 * Replaces all rows and rebuilds what depends on them: thumbnails are dropped, the selection
	 * keeps only IDs still listed, and sync badges are copied from the activity's doc-to-sync map
	 * for listed notes only.
	 */
	private void setItems(List<Item> items) {
		_items.clear();
		_items.addAll(items);
		_thumbnails.clear();
		Set<String> present = new LinkedHashSet<String>();
		for (Item item : items) {
			present.add(item._docId);
		}
		// E.g. with {A, B} selected and new rows A and C, the selection becomes {A}.
		_selected.retainAll(present);
		_syncing.clear();
		for (Map.Entry<String, Boolean> e : MainActivity._docIdToSyncWay.entrySet()) {
			if (present.contains(e.getKey())) {
				_syncing.put(e.getKey(), e.getValue());
			}
		}
		_emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		_adapter.notifyDataSetChanged();
	}

	/** 複数選択で選んでいるノートの ID */
	public ArrayList<String> getSelectedDocumentIds() {
		// A copy in selection order, so callers cannot change _selected.
		return new ArrayList<String>(_selected);
	}

	private void setSelectMode(boolean selectMode) {
		_selectMode = selectMode;
		// Entering or leaving select mode always starts with nothing selected.
		_selected.clear();
		if (_multiSelectButton != null) {
			_multiSelectButton.setSelected(selectMode);
		}
		_adapter.notifyDataSetChanged();
	}

	/*------------------------------------------------------------------------*/
	/*    ツリーから呼ばれるもの                                              */
	/*------------------------------------------------------------------------*/

	/** フォルダを切り替える間、読み込み中の印を出す */
	public void beginWaiting() {
		if (_progress != null) {
			_progress.setVisibility(View.VISIBLE);
		}
	}

	public void endWaiting() {
		if (_progress != null) {
			_progress.setVisibility(View.GONE);
		}
	}

	/** 新しいノートの置き場 (ヘルプの指す先) */
	public View getNewNoteView() {
		return _newNoteView;
	}

	public void showNoteListSyncInfo(String docId, boolean isUpload) {
		// Notes not in this list are ignored, so no badge is kept for another folder's note.
		if (docId != null && containsDoc(docId)) {
			_syncing.put(docId, isUpload);
			_adapter.notifyDataSetChanged();
		}
	}

	public void hideNoteListSyncInfo(String docId) {
		// Redraw only when a badge was actually removed.
		if (_syncing.remove(docId) != null) {
			_adapter.notifyDataSetChanged();
		}
	}

	private boolean containsDoc(String docId) {
		for (Item item : _items) {
			if (item._docId.equals(docId)) {
				return true;
			}
		}
		return false;
	}

	/** ノートをクリップボードにコピーとして載せる (ツリーで貼り付ける) */
	public static void copyNoteForContextmenu(ArrayList<String> docIds, Object absPath, String driveId) {
		// Differs from moveNoteForContextmenu only in the mode value handed to setClipboard.
		setClipboard(1, docIds, absPath, driveId);
	}

	/** ノートをクリップボードに移動として載せる */
	public static void moveNoteForContextmenu(ArrayList<String> docIds, Object absPath, String driveId) {
		setClipboard(2, docIds, absPath, driveId);
	}

	private static void setClipboard(int mode, ArrayList<String> docIds, Object absPath, String driveId) {
		// Null or empty lists change nothing on the clipboard.
		if (docIds == null || docIds.isEmpty()) {
			return;
		}
		// The first ID goes through setData and the rest are appended to the clipboard's object
		// list; e.g. [A, B, C] sets A, then adds B and C.
		NtCabinetClipboard.setData(2, mode, docIds.get(0), absPath, driveId);
		NtCabinetClipboard.getData()._objectIDs.addAll(docIds.subList(1, docIds.size()));
	}

	/*------------------------------------------------------------------------*/
	/*    開く                                                                */
	/*------------------------------------------------------------------------*/

	private void openNote(final Item item) {
		final Activity activity = getActivity();
		// A note in the recycle bin is never opened; a message is shown instead.
		if (getCabinetTreeItem().getType() == CabinetTreeItem.Type.RECYCLE_BIN) {
			CabinetUtils.showMsgDialog(activity, getString(R.string.Cabinet_Msg_Trash_Note_Open));
		} else if (item._driveId != null) {
			// Drive notes are first made available locally by editNoteInDrive, always read-write
			// from this list.
			editNoteInDrive(activity, item._docId, item._driveId, false, new IDriveDocumentEditorOpener() {
				@Override
				public void openDriveDocumentEditor(String copiedDocID, String docID, String driveID, boolean isReadOnly) {
					startEditor(activity, copiedDocID, docID, driveID, isReadOnly);
				}

				@Override
				public void onCancel() {
					// 開けなかったことは editNoteInDrive が知らせている。一覧はそのまま
					CmLog.info("[NoteListViewFragment] :: the drive note was not opened: " + item._docId);
				}
			});
		} else {
			// Local notes open directly, with no copied ID and no drive.
			startEditor(activity, null, item._docId, null, false);
		}
	}

	/**
	 * All five extras are always put, with nulls for a local note's copied ID and drive ID.
	 */
	private static void startEditor(Activity activity, String copiedDocId, String docId, String driveId, boolean isReadOnly) {
		Intent intent = new Intent(activity, EditorActivity.class);
		intent.putExtra(EditorActivity.Key_Command, EditorActivity.CMD_EditNote);
		intent.putExtra(EditorActivity.Key_DocID, docId);
		intent.putExtra(EditorActivity.Key_DriveID, driveId);
		intent.putExtra(EditorActivity.Key_CopiedDocID, copiedDocId);
		intent.putExtra(EditorActivity.Key_IsReadOnly, isReadOnly);
		activity.startActivity(intent);
	}

	/**
	 * 共有ドライブのノートを手元に用意して (無ければサーバーから取って) opener に渡す。
	 * 取れなければエラーを知らせて onCancel。
	 */
	public static void editNoteInDrive(final Activity activity, final String docId, final String driveId,
			final boolean isReadOnly, final IDriveDocumentEditorOpener opener) {
		final SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
		// A missing document manager is reported as a deleted drive and cancelled at once, before
		// any background work.
		if (sd == null) {
			CabinetUtils.sdErrorAnalize(activity, new SdError(SdErrCode.DriveAlreadyDeletedError));
			opener.onCancel();
			return;
		}
		final CmTaskManager tm = CmTaskManager.getInstance();
		// The fetch starts on a background thread; both outcomes switch back to the UI thread
		// before showing errors or calling the opener.
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
					@Override
					public Void call() throws Exception {
						tm.safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								// copiedDocID is always null on this path.
								opener.openDriveDocumentEditor(null, docId, driveId, isReadOnly);
							}
						});
						return null;
					}
				}, new SdFailureBlock() {
					@Override
					public Void call() throws Exception {
						final SdError error = getArgument();
						tm.safeRunOnUIThreadAsync(new Runnable() {
							@Override
							public void run() {
								CabinetUtils.sdErrorAnalize(activity, error);
								opener.onCancel();
							}
						});
						return null;
					}
				});
			}
		});
	}

	/*------------------------------------------------------------------------*/
	/*    ボタン                                                              */
	/*------------------------------------------------------------------------*/

	private NtCommandManager commandManager() {
		// Works for either host activity; any other host yields null, which turns commands into
		// no-ops and disabled buttons.
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			return ((MainActivity)activity).getCommandManager();
		}
		if (activity instanceof NoteListViewActivity) {
			return ((NoteListViewActivity)activity).getCommandManager();
		}
		return null;
	}

	private void execCommand(NtCommand command) {
		NtCommandManager cm = commandManager();
		if (cm != null) {
			cm.execCommand(command, null);
		}
	}

	private boolean isCommandEnabled(NtCommand command) {
		NtCommandManager cm = commandManager();
		return (cm != null) && cm.isCommandSurelyEnabled(command);
	}

	private void emptyTrash() {
		final Activity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
		builder.setMessage(R.string.Cabinet_Msg_Empty_Trash);
		builder.setPositiveButton(R.string.Msg_YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					DmDocumentManager dm = DmDocumentManager.getInstance();
					// The trash is listed from a new recycle-bin item, independent of the folder
					// this list shows, and with a null condition instead of the search settings.
					for (String docId : CabinetUtils.getDocumentIDs(CabinetTreeItem.createAsRecycleBin(), null)) {
						dm.deleteDocument(docId);
					}
				} catch (CmException ex) {
					CmLog.error(ex, "[NoteListViewFragment] :: ERROR emptyTrash:");
					CabinetUtils.dmErrorAnalise(activity, ex);
				}
				// Resets the tree's deleted-note count, then reloads the cabinet views and this
				// list.
				FolderTreeViewFragment.setDeletedNoteCount(0);
				CabinetUtils.reloadAllView(activity);
				reloadAllView();
			}
		});
		builder.setNegativeButton(R.string.Msg_NO, null);
		// Not cancelable, so the dialog closes only through yes or no.
		builder.setCancelable(false);
		CabinetUtils.showCabinetAlertDialog(activity, builder);
	}

	/*------------------------------------------------------------------------*/
	/*    ドラッグとメニュー                                                  */
	/*------------------------------------------------------------------------*/

	/** 落とす先: ツリー (タブレットで同じ画面にあるとき) */
	private TreeView findTreeView() {
		// The tree is a drop target only when its fragment is found by ID, open, and has a tree
		// view with a drag listener; otherwise drags have no target.
		FolderTreeViewFragment tree = (FolderTreeViewFragment)getFragmentManager().findFragmentById(R.id.folder_tree_view_fragmnet);
		return (tree != null && tree.isOpen && tree._treeView != null && tree._treeView._dragListener != null) ? tree._treeView : null;
	}

	private boolean onListTouch(MotionEvent ev) {
		// The down point is stored even with no drag pending, because the long press that starts a
		// drag arrives after ACTION_DOWN has passed.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			_downX = ev.getRawX();
			_downY = ev.getRawY();
		}
		if (_dragItem == null) {
			// No long press pending: returning false lets the list scroll and click as usual.
			return false;
		}
		TreeView tree = findTreeView();
		int[] loc = new int[2];
		int positionTo = -1;
		int x = 0;
		int y = 0;
		if (tree != null) {
			tree.getLocationOnScreen(loc);
			// Raw screen coordinates are shifted into the tree's own; e.g. a touch at raw y 900
			// with the tree's top at screen y 200 gives y 700.
			y = (int)ev.getRawY() - loc[1];
			// pointToPosition gives -1 when the point is over no row, the same value kept when
			// there is no tree.
			positionTo = tree.pointToPosition((int)ev.getRawX() - loc[0], y);
			// 横スクロールは今の位置のまま
			x = (tree.getParent() instanceof HorizontalScrollView) ? ((View)tree.getParent()).getScrollX() : 0;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Movement beyond the platform's touch slop on either axis marks a drag, and the flag
			// is not cleared until the next long press.
			int slop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			if (Math.abs(ev.getRawX() - _downX) > slop || Math.abs(ev.getRawY() - _downY) > slop) {
				_dragMoved = true;
			}
			if (_dragMoved && tree != null) {
				// Moves are consumed even with no tree, so the list does not scroll under a held
				// note.
				tree._dragListener.onDuringDrag(-1, positionTo, x, y, false, _dragItem);
			}
			return true;
		case MotionEvent.ACTION_UP: {
			// The drag is cleared before calling out, and the redraw restores the row's full
			// opacity.
			Item item = _dragItem;
			_dragItem = null;
			_adapter.notifyDataSetChanged();
			// Moved with a tree: drop the note or selection. Moved with no tree: nothing happens.
			// Not moved: show the copy/move menu.
			if (_dragMoved && tree != null) {
				tree._dragListener.onStopDrag(item._driveId, draggedIds(item), positionTo, x, y);
			} else if (!_dragMoved) {
				showItemContextMenu(item);
			}
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
			_dragItem = null;
			_adapter.notifyDataSetChanged();
			if (tree != null) {
				// Cancel tells the tree to stop with -1 positions and sends no doc IDs.
				tree._dragListener.onStopDrag(-1, -1, x, y);
			}
			return true;
		default:
			// Every other action is consumed while a long press is pending.
			return true;
		}
	}

	/** ドラッグしたノートが選択の中なら選んだものすべて、でなければそれだけ */
	private ArrayList<String> draggedIds(Item item) {
		// Select mode alone is not enough; the pressed note must itself be selected to carry the
		// others.
		if (_selectMode && _selected.contains(item._docId)) {
			return new ArrayList<String>(_selected);
		}
		ArrayList<String> ids = new ArrayList<String>();
		ids.add(item._docId);
		return ids;
	}

	private void showItemContextMenu(Item item) {
		// Only host activities that can show context menus get one; otherwise the long press ends
		// silently.
		if (!(getActivity() instanceof CabinetActivityInterface)) {
			return;
		}
		ArrayList<String> ids = draggedIds(item);
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		menus.add(new UiMenuItem(CABINET_COPY_NOTE, ids, R.string.ContextMenu_Copy));
		// すべてのノートに出ているノートは元のフォルダが一つに決まらないのでコピーだけ
		if (getCabinetTreeItem().getType() != CabinetTreeItem.Type.ALL_NOTE) {
			menus.add(new UiMenuItem(CABINET_MOVE_NOTE, ids, R.string.Cabinet_Folder_Move));
		}
		Rect rect = new Rect();
		// The list index is turned into a child index, since only visible rows are children; e.g.
		// item 12 with first visible 10 is child 2. If that row is not laid out, the whole list's
		// rect anchors the menu.
		int position = _items.indexOf(item) - _listView.getFirstVisiblePosition();
		View row = _listView.getChildAt(position);
		(row != null ? row : _listView).getGlobalVisibleRect(rect);
		((CabinetActivityInterface)getActivity()).ShowContextMenu(menus, this, rect);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onSelect(View view, Object index, Object options) {
		CabinetTreeItem folder = getCabinetTreeItem();
		// Identity test against the PopupCommand constants the menu was built with; options is the
		// ID list stored in that UiMenuItem. The current folder's path and drive go to the
		// clipboard as the source.
		if (index == PopupCommand.CABINET_COPY_NOTE) {
			copyNoteForContextmenu((ArrayList<String>)options, folder.getAbsPath(), folder.getDriveId());
		} else if (index == PopupCommand.CABINET_MOVE_NOTE) {
			moveNoteForContextmenu((ArrayList<String>)options, folder.getAbsPath(), folder.getDriveId());
		}
	}

	/*------------------------------------------------------------------------*/
	/*    行                                                                  */
	/*------------------------------------------------------------------------*/

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _items.size();
		}

		@Override
		public Object getItem(int position) {
			return _items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, so IDs do not follow a note across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are refilled field by field below, including the thumbnail click
			// listener, so every call sets each part of the row.
			View row = (convertView != null) ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.note_list_item, parent, false);
			final Item item = _items.get(position);
			String title = item._title;
			((TextView)row.findViewById(R.id.note_item_title)).setText((title != null && !title.isEmpty()) ? title : getString(R.string.Cabinet_Note_NoTitle));
			((TextView)row.findViewById(R.id.note_item_date)).setText((item._date != null) ? TimeUtils.getDateTimeText(item._date) : "");
			ImageView thumb = (ImageView)row.findViewById(R.id.note_item_thumb);
			Bitmap bitmap = thumbnail(item);
			if (bitmap != null) {
				thumb.setImageBitmap(bitmap);
			} else {
				thumb.setImageResource(R.drawable.note_thumb_none);
			}
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Rect rect = new Rect();
					v.getGlobalVisibleRect(rect);
					if (getActivity() instanceof CabinetActivityInterface) {
						((CabinetActivityInterface)getActivity()).ShowThumbView(rect, item._docId, _listView.getWidth());
					}
				}
			});
			// Check marks show only in select mode; selected state follows _selected.
			row.findViewById(R.id.note_item_check).setVisibility(_selectMode ? View.VISIBLE : View.GONE);
			row.findViewById(R.id.note_item_check).setSelected(_selected.contains(item._docId));
			TextView sync = (TextView)row.findViewById(R.id.note_item_sync);
			Boolean upload = _syncing.get(item._docId);
			// The badge text is set only when shown; a hidden badge keeps whatever text it had.
			sync.setVisibility((upload != null) ? View.VISIBLE : View.GONE);
			if (upload != null) {
				sync.setText(upload ? R.string.Cabinet_Note_Sync_Upload : R.string.Cabinet_Note_Sync_Download);
			}
			// The long-pressed row is drawn at half opacity; identity comparison matches the exact
			// Item object.
			row.setAlpha((item == _dragItem) ? 0.5f : 1.0f);
			return row;
		}
	}

	private Bitmap thumbnail(Item item) {
		// Missing or non-file paths give null and are not cached, so the check repeats on each
		// draw.
		if (item._thumbnail == null || !item._thumbnail.isFile()) {
			return null;
		}
		Bitmap bitmap = _thumbnails.get(item._docId);
		if (bitmap == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
			opts.inSampleSize = 2;
			bitmap = BitmapFactory.decodeFile(item._thumbnail.getPath(), opts);
			// Failed decodes are not cached and are retried the next time the row is drawn.
			if (bitmap != null) {
				_thumbnails.put(item._docId, bitmap);
			}
		}
		return bitmap;
	}
}
