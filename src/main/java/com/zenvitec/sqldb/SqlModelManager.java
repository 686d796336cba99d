/*
 * Keeps every model reachable from the root or the undo log in an id map, and gathers rows to
 * write and ids to delete as SqlModel reports attachments, detachments and changes.
 * ensureSavedToStateData flushes both in one transaction. Edits run between beginEdit and endEdit:
 * each recorded change appends a record to the open step, and endEdit returns the step if it holds
 * any. addUndo then appends it to the log and moves the position stored on the log model. undo and
 * redo replay one step with recording off. Attachments are stored in chunks apart from the model
 * rows. Most public methods lock this object.
 */
package com.zenvitec.sqldb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.df.model.ModelModuleInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * SQLite の .state ファイルに保存するモデルストア。
 * <p>
 * テーブル info(key, value) にルートとアンドゥ履歴のモデル ID、model(id, kind, parent, children, props)
 * にモデル 1 つずつ、attachment(ticket, seq, data) に添付ファイルを分割して持つ。
 * アンドゥ履歴もモデルの木（$undolog の子が 1 段ずつの $undo、その子が変更記録）として同じ表に保存する。
 * 変更記録は $set（プロパティ）と $child（子の挿入・削除）で、どちらも適用するたびに
 * 「木にある方」と「記録にある方」を入れ替えるので、アンドゥは逆順、リドゥは正順に同じ処理を行う。
 */
class SqlModelManager implements IModelManager {
	/**
	 * Kinds of the two record models made by newRecord and replayed by toggle.
	 */
	static final String REC_SET = "$set";
	static final String REC_CHILD = "$child";
	private static final String KIND_STEP = "$undo";
	private static final String KIND_LOG = "$undolog";
	/**
	 * Stored under the info key format; load rejects any other value.
	 */
	private static final String FORMAT = "1";
	/**
	 * addUndo drops the oldest step once the log holds more than this.
	 */
	private static final int MAX_UNDO = 100;
	/**
	 * 262144 bytes per attachment row.
	 */
	private static final int CHUNK_SIZE = 256 * 1024;

	private final File _file;
	/**
	 * null after close; checkOpen guards every database use.
	 */
	private SQLiteDatabase _db;
	private SqlModel _root;
	private SqlModel _log;
	/**
	 * Resolves ids in load, property decoding and undo replay, and refuses duplicate ids in
	 * createModel.
	 */
	private final HashMap<String, SqlModel> _models = new HashMap<String, SqlModel>();	// 木と履歴にあるモデル
	/**
	 * Models whose rows must be rewritten, each held once, in order.
	 */
	private final LinkedHashSet<SqlModel> _dirty = new LinkedHashSet<SqlModel>();
	/**
	 * Row ids to delete at the next save; reattaching a model takes its id out again.
	 */
	private final HashSet<String> _deleted = new HashSet<String>();
	/**
	 * Nesting count of beginEdit; only the outermost pair opens and closes a step.
	 */
	private int _editDepth = 0;
	/**
	 * Collects records while an edit is open; undo and redo refuse to run while it is set.
	 */
	private SqlModel _step = null;
	/**
	 * True during replay, so newRecord makes no records then.
	 */
	private boolean _replaying = false;

	SqlModelManager(File file, SQLiteDatabase db) {
		_file = file;
		_db = db;
	}

	/** 新しいストアの表とルートを作る */
	void initialize(String rootKind) {
		// This layout must match what load, write and the attachment methods query.
		_db.execSQL("CREATE TABLE info (key TEXT PRIMARY KEY, value TEXT)");
		_db.execSQL("CREATE TABLE model (id TEXT PRIMARY KEY, kind TEXT NOT NULL, parent TEXT, children TEXT, props BLOB)");
		_db.execSQL("CREATE TABLE attachment (ticket TEXT NOT NULL, seq INTEGER NOT NULL, data BLOB, PRIMARY KEY (ticket, seq))");
		_root = new SqlModel(this, newId(), rootKind, true);
		_log = new SqlModel(this, newId(), KIND_LOG, true);
		// attached registers both models and marks them dirty, so the save below writes their
		// rows.
		attached(_root, SqlModel.TREE);
		attached(_log, SqlModel.LOG);
		putInfo("format", FORMAT);
		putInfo("root", _root.getId());
		putInfo("log", _log.getId());
		ensureSavedToStateData(null);
	}

	/** 既存のストアを読む（プロパティは後で読む） */
	void load() throws IOException {
		// A missing info row reads as null and fails this check too.
		if (!FORMAT.equals(getInfo("format"))) {
			throw new IOException("unknown model store format");
		}
		HashMap<String, String> parents = new HashMap<String, String>();
		HashMap<String, String> children = new HashMap<String, String>();
		// Props are not read here; each model starts unloaded and reads its blob on first access.
		Cursor c = _db.rawQuery("SELECT id, kind, parent, children FROM model", null);
		try {
			while (c.moveToNext()) {
				String id = c.getString(0);
				_models.put(id, new SqlModel(this, id, c.getString(1), false));
				parents.put(id, c.getString(2));
				children.put(id, c.getString(3));
			}
		} finally {
			c.close();
		}
		for (SqlModel m : _models.values()) {
			String list = children.get(m.getId());
			if (list != null && list.length() > 0) {
				// Ordered child ids; an empty string means no children, and an id with no row
				// means the file is damaged.
				for (String id : list.split(",")) {
					SqlModel child = _models.get(id);
					if (child == null) {
						throw new IOException("damaged model store: missing child " + id);
					}
					m._children.add(child);
				}
			}
			String parentId = parents.get(m.getId());
			// An unknown parent id becomes a null parent, so the sweep below drops that model
			// unless it is the root or the log.
			m._parent = (parentId == null) ? null : _models.get(parentId);
		}
		_root = _models.get(getInfo("root"));
		_log = _models.get(getInfo("log"));
		if (_root == null || _log == null) {
			throw new IOException("damaged model store: no root");
		}
		// 木・履歴のどちらにもつながらない行は捨てる
		int limit = _models.size();
		// Each walk is capped at the model count so a parent cycle cannot loop forever. A row
		// whose chain ends at some other parentless model is removed and queued for deletion at
		// the next save.
		for (SqlModel m : new ArrayList<SqlModel>(_models.values())) {
			SqlModel top = m;
			for (int i = 0; top._parent != null && i < limit; i++) {
				top = top._parent;
			}
			if (top == _root) {
				m._state = SqlModel.TREE;
			} else if (top == _log) {
				m._state = SqlModel.LOG;
			} else {
				_models.remove(m.getId());
				_deleted.add(m.getId());
			}
		}
	}

	private String getInfo(String key) {
		// null when the key has no row.
		Cursor c = _db.rawQuery("SELECT value FROM info WHERE key=?", new String[] { key });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private void putInfo(String key, String value) {
		ContentValues v = new ContentValues();
		v.put("key", key);
		v.put("value", value);
		// Replaces any existing row with the same key.
		_db.insertWithOnConflict("info", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static String newId() {
		// UUID strings contain no comma, so they fit the comma-joined children column.
		return UUID.randomUUID().toString();
	}

	private void checkOpen() {
		if (_db == null) {
			throw new IllegalStateException("model store is closed: " + _file);
		}
	}

	SqlModel check(IModel model) {
		// Rejects null, other IModel types and models from another store.
		if (!(model instanceof SqlModel) || ((SqlModel)model)._manager != this) {
			throw new IllegalArgumentException("model of another store: " + model);
		}
		return (SqlModel)model;
	}

	//------------------------------------------------------------------------
	// モデルの出入り
	//------------------------------------------------------------------------
	/** m 以下が state の場所に入った */
	void attached(SqlModel m, int state) {
		// Sets the state on m and its subtree; only a non-DETACHED state registers the models,
		// cancels their pending deletion and marks them dirty.
		m._state = state;
		if (state != SqlModel.DETACHED) {
			_models.put(m.getId(), m);
			_deleted.remove(m.getId());
			_dirty.add(m);
		}
		for (SqlModel child : m._children) {
			attached(child, state);
		}
		// Models held in properties are reached only when the properties are already loaded;
		// nothing is read from the database here.
		if (m._props != null) {
			for (Object v : m._props.values()) {
				if (v instanceof SqlModel) {
					attached((SqlModel)v, state);
				}
			}
		}
	}

	/** m 以下がどこにもつながらなくなった（ストアからは消える） */
	void detached(SqlModel m) {
		// A subtree that is already detached is skipped.
		if (m._state == SqlModel.DETACHED) {
			return;
		}
		// props() may load from the database to find models held as values.
		for (Object v : m.props().values()) {
			if (v instanceof SqlModel) {
				detached((SqlModel)v);
			}
		}
		for (SqlModel child : m._children) {
			detached(child);
		}
		m._state = SqlModel.DETACHED;
		_models.remove(m.getId());
		_dirty.remove(m);
		// The row is deleted at the next save unless the model is attached again first.
		_deleted.add(m.getId());
	}

	void changed(SqlModel m) {
		// Changes to unattached models are not tracked.
		if (m._state != SqlModel.DETACHED) {
			_dirty.add(m);
		}
	}

	synchronized void loadProperties(SqlModel m) {
		// Loads at most once per model.
		if (m._props != null) {
			return;
		}
		checkOpen();
		Cursor c = _db.rawQuery("SELECT props FROM model WHERE id=?", new String[] { m.getId() });
		try {
			byte[] data = c.moveToFirst() ? c.getBlob(0) : null;
			// A missing row or null blob gives an empty map. References in the blob resolve
			// through the id map, so the models they name must already be registered.
			m._props = (data == null) ? new java.util.LinkedHashMap<String, Object>() : SqlValues.decode(data, new SqlValues.Resolver() {
				@Override
				public SqlModel resolve(String id) throws IOException {
					SqlModel ref = _models.get(id);
					if (ref == null) {
						throw new IOException("damaged model store: missing model " + id);
					}
					return ref;
				}
			});
		} catch (IOException ex) {
			// Decoding errors reach property readers as IllegalStateException.
			throw new IllegalStateException(ex);
		} finally {
			c.close();
		}
	}

	/** すべてのモデルのプロパティを読み込んでおく（閉じた後も使えるように） */
	synchronized void touchModels() {
		// Skipped once closed; iterating a copy lets loading run while the map is in use.
		if (_db != null) {
			for (SqlModel m : new ArrayList<SqlModel>(_models.values())) {
				m.props();
			}
		}
	}

	//------------------------------------------------------------------------
	// IModelManager
	//------------------------------------------------------------------------
	@Override
	public IModel getRootModel() {
		return _root;
	}

	@Override
	public IModel createModel(String kind) {
		return createModel(kind, null);
	}

	@Override
	public synchronized IModel createModel(String kind, String id) {
		// Only registered ids count as in use; a detached model with the same id is not seen.
		if (id != null && _models.containsKey(id)) {
			throw new IllegalArgumentException("model id in use: " + id);
		}
		// The new model is unattached, with an empty loaded map, until it is placed in the tree.
		return new SqlModel(this, (id == null) ? newId() : id, kind, true);
	}

	@Override
	public synchronized void beginEdit() {
		// Example: begin, begin, end, end opens one step on the first begin and returns it on the
		// last end.
		if (_editDepth++ == 0) {
			_step = new SqlModel(this, newId(), KIND_STEP, true);
		}
	}

	@Override
	public synchronized IModel endEdit() {
		if (_editDepth == 0) {
			throw new IllegalStateException("endEdit without beginEdit");
		}
		if (--_editDepth > 0) {
			return null;
		}
		SqlModel step = _step;
		_step = null;
		// A step with no records gives null, so nothing is added to the log.
		return (step.getChildCount() > 0) ? step : null;
	}

	/** 編集中なら target への変更を記録するモデルを作って返す */
	SqlModel newRecord(SqlModel target, String kind) {
		// No record is made when no edit is open, during replay, or for targets outside the tree,
		// such as models still being built.
		if (_step == null || _replaying || target._state != SqlModel.TREE) {
			return null;
		}
		SqlModel rec = new SqlModel(this, newId(), kind, true);
		// Records keep the order in which they were made; undo walks them backwards and redo
		// forwards.
		_step.rawInsert(rec, _step._children.size());
		return rec;
	}

	@Override
	public synchronized void addUndo(IModel undo) {
		SqlModel step = check(undo);
		// Only a step fresh from endEdit qualifies; a step already in the log has the log as its
		// parent.
		if (!KIND_STEP.equals(step.getKind()) || step._parent != null) {
			throw new IllegalArgumentException("not an undo step from endEdit: " + undo);
		}
		List<SqlModel> steps = _log._children;
		// The redo tail goes first. Example: five steps at position 3 lose indices 4 and 3, the
		// new step takes index 3, and the position becomes 4.
		for (int i = steps.size() - 1; i >= position(); i--) {
			_log.rawRemove(steps.get(i));
		}
		_log.rawInsert(step, steps.size());
		// With 101 steps, index 0 is removed.
		while (steps.size() > MAX_UNDO) {
			_log.rawRemove(steps.get(0));
		}
		// After adding, the position always equals the step count.
		_log.rawPut("position", steps.size());
		// checkUndoVersion later compares this value with the current undo version.
		_log.rawPut("version", ModelModuleInfo.getDefaultModelModuleInfo().getUndoVersion());
	}

	private int position() {
		// A log with no position property counts as position 0.
		return _log.getPropertyAsInt("position", 0);
	}

	@Override
	public synchronized boolean canUndo() {
		return position() > 0;
	}

	@Override
	public synchronized boolean canRedo() {
		return position() < _log.getChildCount();
	}

	@Override
	public synchronized void undo() {
		// Refused while an edit is open, so a half-built step cannot mix with replay.
		if (!canUndo() || _step != null) {
			throw new IllegalStateException("cannot undo now");
		}
		int pos = position() - 1;
		SqlModel step = _log._children.get(pos);
		_replaying = true;
		try {
			// Reverse order takes back later changes before the earlier ones they built on.
			for (int i = step._children.size() - 1; i >= 0; i--) {
				toggle(step._children.get(i));
			}
		} finally {
			// The flag is cleared even if a record fails; the position is then left unchanged.
			_replaying = false;
		}
		_log.rawPut("position", pos);
	}

	@Override
	public synchronized void redo() {
		if (!canRedo() || _step != null) {
			throw new IllegalStateException("cannot redo now");
		}
		int pos = position();
		SqlModel step = _log._children.get(pos);
		_replaying = true;
		try {
			for (int i = 0; i < step._children.size(); i++) {
				toggle(step._children.get(i));
			}
		} finally {
			_replaying = false;
		}
		_log.rawPut("position", pos + 1);
	}

	/** 変更記録を 1 つ適用する（木の状態と記録の状態を入れ替える） */
	private void toggle(SqlModel rec) {
		if (REC_SET.equals(rec.getKind())) {
			// The value parked in the record goes into the property, and the property's current
			// value is parked in its place, so applying the same record twice restores the start.
			SqlModel target = find(rec.getPropertyAsString("target"));
			Object other = rec.rawPut("value", null);
			String otherId = rec.getPropertyAsString("valueId");
			// When the record has an id but no value entry, the model is found by id and taken
			// from its current owner without recording.
			if (other == null && otherId != null) {
				SqlModel m = find(otherId);
				m.detachFromOwner(false);
				other = m;
			}
			// rawPut with null removes the property, which takes back a property that did not
			// exist before.
			Object current = target.rawPut(rec.getPropertyAsString("name"), other);
			rec.storeValue(current);
		} else {
			SqlModel node = (SqlModel)rec.getPropertyAsModel("slot");
			if (node == null) {
				node = find(rec.getPropertyAsString("node"));
			}
			// A node in the tree is taken out and parked in slot; a parked node is put back before
			// its recorded next sibling, or appended when there was none.
			if (node._state == SqlModel.TREE) {
				node.detachFromOwner(false);
				rec.rawPut("slot", node);
			} else {
				node.detachFromOwner(false);
				SqlModel parent = find(rec.getPropertyAsString("parent"));
				String before = rec.getPropertyAsString("before");
				// before must still be a child of parent at replay time, or find or rawInsert
				// throws.
				int index = (before == null) ? parent._children.size() : find(before).indexInParent();
				parent.rawInsert(node, index);
			}
		}
	}

	private SqlModel find(String id) {
		SqlModel m = (id == null) ? null : _models.get(id);
		// A missing id means the undo history no longer matches the tree.
		if (m == null) {
			throw new IllegalStateException("undo information refers to a missing model: " + id);
		}
		return m;
	}

	@Override
	public synchronized void clearAllUndo() {
		// Steps are removed from last to first; their records become unregistered and their rows
		// are deleted at the next save.
		while (_log._children.size() > 0) {
			_log.rawRemove(_log._children.get(_log._children.size() - 1));
		}
		// Null removes both values; the position then reads as 0, and checkUndoVersion passes
		// because the log is empty.
		_log.rawPut("position", null);
		_log.rawPut("version", null);
	}

	@Override
	public synchronized boolean checkUndoVersion() {
		// An empty log passes whatever the stored version is.
		return _log.getChildCount() == 0
			|| ModelModuleInfo.getDefaultModelModuleInfo().getUndoVersion().equals(_log.getPropertyAsString("version"));
	}

	//------------------------------------------------------------------------
	// 保存
	//------------------------------------------------------------------------
	@Override
	public synchronized void ensureSavedToStateData(ModelManagerSaveContext context) {
		checkOpen();
		// Deletes and writes commit together. If any fails, endTransaction rolls back and the
		// pending sets stay for a later save.
		_db.beginTransaction();
		try {
			for (String id : _deleted) {
				_db.delete("model", "id=?", new String[] { id });
			}
			for (SqlModel m : _dirty) {
				write(m);
			}
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}
		// Reached only after a committed transaction.
		_deleted.clear();
		_dirty.clear();
	}

	private void write(SqlModel m) {
		ContentValues v = new ContentValues();
		v.put("kind", m.getKind());
		// The parent is stored for models held in properties too, so load can reconnect them and
		// the sweep keeps them.
		v.put("parent", (m._parent == null) ? null : m._parent.getId());
		StringBuilder children = new StringBuilder();
		for (SqlModel child : m._children) {
			if (children.length() > 0) {
				children.append(',');
			}
			children.append(child.getId());
		}
		v.put("children", children.toString());
		// Unloaded properties are left out, so the update keeps the stored blob.
		if (m._props != null) {
			v.put("props", SqlValues.encode(m._props));
		}
		// Update first; zero rows updated means a new model, which is then inserted with its id.
		if (_db.update("model", v, "id=?", new String[] { m.getId() }) == 0) {
			v.put("id", m.getId());
			_db.insertOrThrow("model", null, v);
		}
	}

	@Override
	public synchronized void cleanup(ModelManagerCleanupContext context) {
		// Any string anywhere in a registered model's properties, undo records included, counts as
		// a reference; this loads all properties and may read the database.
		HashSet<String> used = new HashSet<String>();
		for (SqlModel m : new ArrayList<SqlModel>(_models.values())) {
			collectStrings(m.props().values(), used);
		}
		for (String ticket : getAttachmentTickets()) {
			// Example: tickets t1 and t2 are stored and only t1 appears in a property, so t2's
			// chunks are deleted.
			if (!used.contains(ticket)) {
				removeAttachment(ticket);
			}
		}
	}

	private static void collectStrings(Collection<?> values, Set<String> out) {
		for (Object v : values) {
			if (v instanceof String) {
				out.add((String)v);
			} else if (v instanceof List) {
				// Nested lists and map values are searched; map keys are not.
				collectStrings((List<?>)v, out);
			} else if (v instanceof Map) {
				collectStrings(((Map<?, ?>)v).values(), out);
			}
		}
	}

	@Override
	public synchronized void close() {
		// A second close does nothing; an open edit is discarded.
		if (_db != null) {
			_db.close();
			_db = null;
			_step = null;
			_editDepth = 0;
			SqlModelCreator.closed(this);
		}
	}

	//------------------------------------------------------------------------
	// 添付ファイル
	//------------------------------------------------------------------------
	@Override
	public synchronized Set<String> getAttachmentTickets() {
		checkOpen();
		LinkedHashSet<String> tickets = new LinkedHashSet<String>();
		// One entry per ticket, however many chunks it has.
		Cursor c = _db.rawQuery("SELECT DISTINCT ticket FROM attachment", null);
		try {
			while (c.moveToNext()) {
				tickets.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return tickets;
	}

	@Override
	public String addAttachment(File file) throws IOException {
		// A fresh UUID plus CmUtils.getExtension of the file name; cleanup keeps the attachment
		// only while some property holds this exact string.
		String ticket = newId() + CmUtils.getExtension(file.getName());
		// The stream is closed even if storing fails.
		InputStream in = new FileInputStream(file);
		try {
			putAttachment(ticket, in);
		} finally {
			in.close();
		}
		return ticket;
	}

	@Override
	public synchronized void putAttachment(String ticket, InputStream in) throws IOException {
		checkOpen();
		_db.beginTransaction();
		try {
			// Old chunks of the ticket are removed first, so a second put replaces the data.
			_db.delete("attachment", "ticket=?", new String[] { ticket });
			byte[] buffer = new byte[CHUNK_SIZE];
			int seq = 0;
			int size;
			do {
				size = 0;
				// Reads until the buffer is full or the stream ends, since one read may return
				// fewer bytes.
				for (int n; size < buffer.length && (n = in.read(buffer, size, buffer.length - size)) != -1; ) {
					size += n;
				}
				// Example: 600 KiB gives chunks of 256, 256 and 88 KiB at seq 0 to 2. Exactly 512
				// KiB gives two rows, and the last empty read is not stored. An empty stream still
				// stores one empty row at seq 0, so the ticket exists.
				if (size > 0 || seq == 0) {
					ContentValues v = new ContentValues();
					v.put("ticket", ticket);
					v.put("seq", seq++);
					// copyOf trims the last chunk to its real length.
					v.put("data", Arrays.copyOf(buffer, size));
					_db.insertOrThrow("attachment", null, v);
				}
			} while (size == buffer.length);
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}
	}

	@Override
	public synchronized InputStream openAttachment(final String ticket) {
		checkOpen();
		// The count is read up front; chunks are fetched one by one as the stream advances.
		Cursor c = _db.rawQuery("SELECT COUNT(*) FROM attachment WHERE ticket=?", new String[] { ticket });
		final int count;
		try {
			count = c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
		if (count == 0) {
			// An unknown ticket gives null, not an empty stream.
			return null;
		}
		// 分割した塊を順に読む
		return new SequenceInputStream(new Enumeration<InputStream>() {
			private int _seq = 0;

			@Override
			public boolean hasMoreElements() {
				return _seq < count;
			}

			@Override
			public InputStream nextElement() {
				// Each chunk read takes the manager lock and needs the store open, so reading
				// after close throws.
				return new ByteArrayInputStream(readChunk(ticket, _seq++));
			}
		});
	}

	private synchronized byte[] readChunk(String ticket, int seq) {
		checkOpen();
		Cursor c = _db.rawQuery("SELECT data FROM attachment WHERE ticket=? AND seq=?", new String[] { ticket, String.valueOf(seq) });
		try {
			// A missing chunk reads as empty.
			return c.moveToFirst() ? c.getBlob(0) : new byte[0];
		} finally {
			c.close();
		}
	}

	@Override
	public synchronized void removeAttachment(String ticket) {
		checkOpen();
		// Deletes every chunk of the ticket; an unknown ticket deletes nothing.
		_db.delete("attachment", "ticket=?", new String[] { ticket });
	}
}
