/*
 * Keeps the recently used notes as a lazily created singleton list. It is loaded from user
 * defaults on first use and saved back after each change to its items. Opening a note matches
 * items by source ID, while removing or selecting one matches by docId. The selection and the tab
 * counts live only in memory. Changes happen under the instance lock, and handlers are called
 * afterwards, outside it, on a copy of the listener list.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 最近使ったノートの一覧 (エディタの履歴バー)。新しく開いたノートは先頭に加わる。
 * 一覧はユーザー設定 (MRUDocList) に保存し、選択中の項目はメモリにだけ持つ。
 */
public class NtMRUDocList {
	/** addUsedDoc で、ノートをどこから開いたか */
	public enum FeedFrom {
		/** 一覧にある項目の記録をそのまま使う */
		KEEP_CURRENT,
		/** 端末のノート */
		LOCAL,
		/** 共有ドライブのノート (端末にあるのは一時的な写し) */
		SDRIVE
	}

	/** 一覧の変化を受ける (呼んだスレッドで呼ぶ) */
	public interface IMruEventHandler {
		void onMruItemOpened(NtMRUDocList mru, Item item);
		void onMruItemAppended(NtMRUDocList mru, Item item);
		void onMruItemDeleted(NtMRUDocList mru, String removedDocId);
		void onMruItemMoved(NtMRUDocList mru, Item item, int from, int to);
		void onMruItemStatusChanged(NtMRUDocList mru, Item item, boolean changeContents);
		void onMruMultiItemEvent(NtMRUDocList mru, boolean begin);
	}

	/**
	 * Holds the fields shared by list items and open requests. Only the read-only flag can change
	 * after construction.
	 */
	public static class ItemBase {
		protected final String _docId;
		protected final String _driveId;
		protected boolean _readOnly;

		ItemBase(String driveId, String docId, boolean readOnly) {
			_driveId = driveId;
			_docId = docId;
			_readOnly = readOnly;
		}

		/** 開き直すときの ID (共有ドライブのノートならドライブ上の ID) */
		public String docId() {
			return _docId;
		}

		/** 端末のノートなら null */
		public String driveId() {
			return _driveId;
		}

		public boolean isReadOnly() {
			return _readOnly;
		}
	}

	/** 開くノートの指定 (一覧の項目ではない) */
	public static class MinItem extends ItemBase {
		public MinItem(String driveId, String docId, boolean readOnly) {
			super(driveId, docId, readOnly);
		}
	}

	/** 一覧の項目 */
	public static class Item extends ItemBase {
		/**
		 * _srcDocId is the key addUsedDoc matches on. _fromSDrive decides hasLocalId, and in
		 * addUsedDoc it decides whether docId takes the source ID.
		 */
		private final String _srcDocId;
		private final boolean _fromSDrive;
		/**
		 * updateInfo or load fills these fields, and save writes them out with the item.
		 */
		private String _title;
		private boolean _share;
		private boolean _template;

		Item(String driveId, String docId, String srcDocId, boolean readOnly, boolean fromSDrive) {
			super(driveId, docId, readOnly);
			_srcDocId = srcDocId;
			_fromSDrive = fromSDrive;
		}

		/** 元のノートの ID */
		public String srcDocId() {
			return _srcDocId;
		}

		/** 端末のノートとして開き直せるなら true (共有ドライブから開いたものは false) */
		public boolean hasLocalId() {
			return !_fromSDrive;
		}
	}

	/** 項目の表示用の情報 */
	public static class DocInfo {
		public String DocTitle;
		public boolean IsKindOfShare;
		public boolean IsKindOfTemplate;

		public DocInfo() {
			clear();
		}

		public void clear() {
			DocTitle = "";
			IsKindOfShare = false;
			IsKindOfTemplate = false;
		}
	}

	private static final String KEY_MRU = "MRUDocList";
	private static NtMRUDocList _instance = null;

	/**
	 * Index 0 is the newest entry, and null items are never added.
	 */
	private final List<Item> _items = new ArrayList<Item>();
	private final List<IMruEventHandler> _handlers = new ArrayList<IMruEventHandler>();
	private Item _currentSelection = null;
	/**
	 * setTabCount and setMaxTabCount keep the tab count between 0 and _maxTabCount.
	 */
	private int _tabCount = 1;
	private int _maxTabCount = 1;

	private NtMRUDocList() {
		load();
	}

	/**
	 * The instance is created on the first call, and the constructor reads the saved list, so user
	 * defaults must be available by then.
	 */
	public static synchronized NtMRUDocList getInstance() {
		if (_instance == null) {
			_instance = new NtMRUDocList();
		}
		return _instance;
	}

	public void addEventListener(IMruEventHandler handler) {
		synchronized (_handlers) {
			// Adding a handler that is already registered does nothing, so a handler is never
			// called twice for one event.
			if (!_handlers.contains(handler)) {
				_handlers.add(handler);
			}
		}
	}

	public void removeEventListener(IMruEventHandler handler) {
		synchronized (_handlers) {
			_handlers.remove(handler);
		}
	}

	private List<IMruEventHandler> handlers() {
		synchronized (_handlers) {
			// Returns a copy, so events are sent without holding this lock and handlers may change
			// the listener list.
			return new ArrayList<IMruEventHandler>(_handlers);
		}
	}

	//------------------------------------------------------------------------
	// 一覧

	public synchronized int count() {
		return _items.size();
	}

	/** 範囲外なら null */
	public synchronized Item getMruAt(int index) {
		return (index >= 0 && index < _items.size()) ? _items.get(index) : null;
	}

	/** 無ければ -1 */
	public synchronized int findMruIndex(String docId) {
		for (int i = 0; i < _items.size(); i++) {
			// This matches docId, which for shared-drive items is the source ID rather than the
			// local copy's ID.
			if (_items.get(i).docId().equals(docId)) {
				return i;
			}
		}
		return -1;
	}

	private int findBySource(String srcDocId) {
		for (int i = 0; i < _items.size(); i++) {
			if (_items.get(i).srcDocId().equals(srcDocId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 開いたノートを記録して選択する。一覧に無ければ先頭に加える。
	 * 項目は元のノートの ID (srcDocId) で見分ける。
	 */
	public void addUsedDoc(String driveId, String docId, String srcDocId, boolean readOnly, FeedFrom feedFrom) {
		if (srcDocId == null) {
			srcDocId = docId;
		}
		Item item;
		boolean appended;
		synchronized (this) {
			int index = findBySource(srcDocId);
			Item old = (index >= 0) ? _items.get(index) : null;
			// KEEP_CURRENT keeps the old item's origin, and a note not yet listed counts as local.
			// With any other value, only SDRIVE marks the item as shared-drive.
			boolean fromSDrive = (feedFrom == FeedFrom.KEEP_CURRENT) ? (old != null && old._fromSDrive) : (feedFrom == FeedFrom.SDRIVE);
			// A shared-drive item stores the source ID as its docId. Example: SDRIVE with docId
			// "tmp1" and srcDocId "S1" gives an item whose docId is "S1", while LOCAL with the
			// same IDs keeps docId "tmp1".
			item = new Item(driveId, fromSDrive ? srcDocId : docId, srcDocId, readOnly, fromSDrive);
			// The title and kind flags come from the open document, matched on the docId just
			// opened. If that document is not open, the new item has no title and both flags are
			// false, even when it replaces an existing entry.
			updateInfo(item, docId);
			appended = (old == null);
			// A note not yet listed goes to the top. A listed one is replaced where it stands and
			// keeps its position.
			if (appended) {
				_items.add(0, item);
			} else {
				_items.set(index, item);
			}
			_currentSelection = item;
			save();
		}
		// Handlers are called outside the lock, after the list has been saved.
		for (IMruEventHandler handler : handlers()) {
			if (appended) {
				handler.onMruItemAppended(this, item);
			} else {
				handler.onMruItemOpened(this, item);
			}
		}
	}

	/** 開いているノートの表題と種類を項目に写す */
	private static void updateInfo(Item item, String openDocId) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		NtDocument doc = (window != null) ? window.getDocument() : null;
		if (doc != null && openDocId != null && openDocId.equals(doc.getDocumentID())) {
			item._title = doc.getDocumentTitle();
			item._share = doc.isCollabo();
			item._template = doc.getDocumentTemplate();
		}
	}

	public void removeUsedDoc(String docId) {
		synchronized (this) {
			int index = findMruIndex(docId);
			if (index < 0) {
				return;
			}
			Item item = _items.remove(index);
			// Removing the selected item also clears the selection, so the selection does not
			// point at the removed item.
			if (_currentSelection == item) {
				_currentSelection = null;
			}
			save();
		}
		for (IMruEventHandler handler : handlers()) {
			handler.onMruItemDeleted(this, docId);
		}
	}

	public void moveMru(int from, int to) {
		Item item;
		synchronized (this) {
			// Equal or out-of-range indexes change nothing and send no event.
			if (from == to || from < 0 || to < 0 || from >= _items.size() || to >= _items.size()) {
				return;
			}
			// to is an index into the list after the removal. Example: [A, B, C] with from 0 and
			// to 2 gives [B, C, A].
			item = _items.remove(from);
			_items.add(to, item);
			save();
		}
		for (IMruEventHandler handler : handlers()) {
			handler.onMruItemMoved(this, item, from, to);
		}
	}

	public void setReadOnly(Item item, boolean readOnly) {
		synchronized (this) {
			// An unchanged flag means no save and no event. Otherwise handlers are called with
			// changeContents set to false.
			if (item._readOnly == readOnly) {
				return;
			}
			item._readOnly = readOnly;
			save();
		}
		for (IMruEventHandler handler : handlers()) {
			handler.onMruItemStatusChanged(this, item, false);
		}
	}

	/** 項目の表示用の情報。開いているノートならその値を使い、記録も更新する */
	public void getDocInfo(Item item, DocInfo info) {
		info.clear();
		if (item == null) {
			return;
		}
		synchronized (this) {
			NtEditorWindowController window = NtEditorWindowController.getInstance();
			NtDocument doc = (window != null) ? window.getDocument() : null;
			// Only the selected item is refreshed from the open document, and only when that
			// document has an ID.
			if (doc != null && item == _currentSelection && doc.getDocumentID() != null) {
				updateInfo(item, doc.getDocumentID());
			}
			// An empty or missing title is shown as the localized no-title string.
			info.DocTitle = (item._title != null && item._title.length() > 0) ? item._title : CmUtils.loadString(R.string.Cabinet_NoTitle);
			info.IsKindOfShare = item._share;
			info.IsKindOfTemplate = item._template;
		}
	}

	//------------------------------------------------------------------------
	// 選択

	/** 呼ぶ側の綴りのまま (setCurentSelection)。選択は getCurrentSelection で読む */
	public synchronized void setCurentSelection(Item item) {
		_currentSelection = item;
	}

	/** docId の項目を選択する。無ければ選択を外す */
	public synchronized void setCurentSelection(String docId) {
		// An unknown docId gives index -1, for which getMruAt returns null, so the selection is
		// cleared.
		_currentSelection = getMruAt(findMruIndex(docId));
	}

	public synchronized Item getCurrentSelection() {
		return _currentSelection;
	}

	/** 選択が無ければ -1 */
	public synchronized int getCurrentSelectionIndex() {
		// indexOf(null) returns -1 because the list never holds null, and an item no longer in the
		// list also gives -1.
		return _items.indexOf(_currentSelection);
	}

	public synchronized void resetCurrentSelection() {
		_currentSelection = null;
	}

	//------------------------------------------------------------------------
	// タブの数 (履歴バーの幅で決まる)

	public synchronized int tabCount() {
		return _tabCount;
	}

	/** 最大数を越えない */
	public synchronized void setTabCount(int count) {
		// Example: with a maximum of 3, a count of 5 becomes 3 and a count of -1 becomes 0.
		_tabCount = Math.max(0, Math.min(count, _maxTabCount));
	}

	public synchronized void setMaxTabCount(int count) {
		_maxTabCount = Math.max(0, count);
		// Lowering the maximum also lowers the current count to fit within it.
		_tabCount = Math.min(_tabCount, _maxTabCount);
	}

	//------------------------------------------------------------------------
	// 保存

	private void save() {
		List<Object> list = new ArrayList<Object>();
		for (Item item : _items) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("docId", item._docId);
			m.put("srcDocId", item._srcDocId);
			// A null driveId or title is left out of the map rather than stored as null.
			if (item._driveId != null) {
				m.put("driveId", item._driveId);
			}
			m.put("readOnly", item._readOnly);
			m.put("sdrive", item._fromSDrive);
			if (item._title != null) {
				m.put("title", item._title);
			}
			m.put("share", item._share);
			m.put("template", item._template);
			list.add(m);
		}
		NtUserDefaults.getInstance().setValue(KEY_MRU, list);
	}

	private void load() {
		Object value = NtUserDefaults.getInstance().getListValue(KEY_MRU);
		if (!(value instanceof List)) {
			return;
		}
		for (Object o : (List<?>)value) {
			if (o instanceof Map) {
				Map<?, ?> m = (Map<?, ?>)o;
				String docId = CmUtils.toString(m.get("docId"));
				String srcDocId = CmUtils.toString(m.get("srcDocId"));
				// Entries whose docId converts to null are skipped. A null srcDocId falls back to
				// docId, as it does in addUsedDoc.
				if (docId == null) {
					continue;
				}
				Item item = new Item(CmUtils.toString(m.get("driveId")), docId, srcDocId != null ? srcDocId : docId,
					CmUtils.toBool(m.get("readOnly")), CmUtils.toBool(m.get("sdrive")));
				item._title = CmUtils.toString(m.get("title"));
				item._share = CmUtils.toBool(m.get("share"));
				item._template = CmUtils.toBool(m.get("template"));
				// Items are appended in their stored order, so the first saved entry stays the
				// newest.
				_items.add(item);
			}
		}
	}
}
