/*
 * One node of the store's model tree: a kind, an id, an ordered list of child models and a lazily
 * loaded property map whose values may themselves be models owned by this node. The public
 * mutators first move a model out of its old owner, then change the tree through rawInsert,
 * rawRemove or rawPut. While an edit is open they also add a $child or $set record through the
 * manager so the change can be undone. The raw methods never record; they keep _parent and _state
 * in step and report every move and change to the manager, which tracks rows to write or delete.
 * Property access and mutators lock the manager object.
 */
package com.zenvitec.sqldb;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQLite ストアのモデル。プロパティは初めて使うときに読み込む。
 */
class SqlModel implements IModel {
	/**
	 * Only TREE and LOG models are registered with the manager and saved.
	 */
	static final int DETACHED = 0;	// どこにもつながっていない
	static final int TREE = 1;		// ルートの木にある
	static final int LOG = 2;		// アンドゥ情報の中にある

	final SqlModelManager _manager;
	private final String _id;
	private final String _kind;
	/**
	 * Set both for a child in _children and for a model held as a property value; indexInParent
	 * tells the two apart.
	 */
	SqlModel _parent = null;
	/**
	 * Order matters: it is saved as the children column, and undo records name the following
	 * sibling to restore a position.
	 */
	final ArrayList<SqlModel> _children = new ArrayList<SqlModel>();
	/**
	 * Once loaded, values may include SqlModel instances owned by this model, kept in insertion
	 * order.
	 */
	LinkedHashMap<String, Object> _props;	// null = 未読み込み
	/**
	 * Set by the manager in attached and detached; newRecord records changes only for models in
	 * TREE.
	 */
	int _state = DETACHED;
	/**
	 * Last known position in the parent's child list, checked before each use.
	 */
	private int _indexHint = 0;

	/**
	 * loaded is true for models made in memory (empty map) and false for rows read by load, whose
	 * properties come from the database on first access.
	 */
	SqlModel(SqlModelManager manager, String id, String kind, boolean loaded) {
		_manager = manager;
		_id = id;
		_kind = kind;
		_props = loaded ? new LinkedHashMap<String, Object>() : null;
	}

	@Override
	public String getKind() {
		return _kind;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public IModelManager getModelManager() {
		return _manager;
	}

	@Override
	public IModel getParent() {
		return _parent;
	}

	//------------------------------------------------------------------------
	// 子モデル
	//------------------------------------------------------------------------
	@Override
	public int getChildCount() {
		return _children.size();
	}

	@Override
	public IModel getChildAt(int index) {
		return _children.get(index);
	}

	@Override
	public int indexOfChild(IModel child) {
		return _children.indexOf(child);
	}

	@Override
	public IModel getFirstChild() {
		return _children.isEmpty() ? null : _children.get(0);
	}

	@Override
	public IModel getLastChild() {
		return _children.isEmpty() ? null : _children.get(_children.size() - 1);
	}

	@Override
	public IModel getNextSibling() {
		int index = indexInParent();
		// A model held as a property (index -1) and the last child both have no next sibling.
		return (index < 0 || index + 1 >= _parent._children.size()) ? null : _parent._children.get(index + 1);
	}

	@Override
	public IModel getPreviousSibling() {
		int index = indexInParent();
		return (index <= 0) ? null : _parent._children.get(index - 1);
	}

	// 親の子リストでの位置（プロパティ値なら -1）。兄弟をたどるときに速いよう前回の位置を覚える
	int indexInParent() {
		if (_parent == null) {
			return -1;
		}
		ArrayList<SqlModel> siblings = _parent._children;
		// Example: hint 2 with siblings[2] being this returns 2 at once. Otherwise a scan
		// refreshes the hint, and a model held as a property is not found, giving -1.
		if (_indexHint < siblings.size() && siblings.get(_indexHint) == this) {
			return _indexHint;
		}
		_indexHint = siblings.indexOf(this);
		return _indexHint;
	}

	@Override
	public void appendChild(IModel child) {
		// A null reference child means append.
		insertBefore(null, child);
	}

	@Override
	public void insertBefore(IModel refChild, IModel child) {
		synchronized (_manager) {
			SqlModel c = _manager.check(child);
			SqlModel ref = (refChild == null) ? null : _manager.check(refChild);
			// Inserting a model before itself changes nothing.
			if (c == ref) {
				return;
			}
			// ref must sit in this model's child list, not merely be owned as a property.
			if (ref != null && ref._parent != this || ref != null && ref.indexInParent() < 0) {
				throw new IllegalArgumentException("refChild is not a child of this model");
			}
			// Walking up from this model rejects putting a model inside its own subtree, which
			// would make a cycle.
			for (SqlModel m = this; m != null; m = m._parent) {
				if (m == c) {
					throw new IllegalArgumentException("a model cannot be inserted into itself");
				}
			}
			// Detaching with recording lets a move be undone as a removal plus an insertion.
			c.detachFromOwner(true);
			// Taken after detaching, so the index reflects the list without c. Example: children
			// [c, x, ref] become [x, ref], ref has index 1, and c lands between x and ref.
			int index = (ref == null) ? _children.size() : ref.indexInParent();
			rawInsert(c, index);
			// Made after the change. It has no slot, so replaying it finds the node in the tree
			// and takes it out.
			SqlModel rec = _manager.newRecord(this, SqlModelManager.REC_CHILD);
			if (rec != null) {
				rec.rawPut("parent", _id);
				rec.rawPut("node", c._id);
				// No before entry when c was appended last; replay then appends.
				if (index + 1 < _children.size()) {
					rec.rawPut("before", _children.get(index + 1)._id);
				}
			}
		}
	}

	@Override
	public void removeChild(IModel child) {
		synchronized (_manager) {
			SqlModel c = _manager.check(child);
			// Models held as property values are refused even though their _parent is this.
			if (c._parent != this || c.indexInParent() < 0) {
				throw new IllegalArgumentException("not a child of this model");
			}
			removeRecorded(c);
		}
	}

	private void removeRecorded(SqlModel c) {
		int index = c.indexInParent();
		// The following sibling is read before removal so replay can reinsert at the same spot, or
		// at the end when c was last.
		String before = (index + 1 < _children.size()) ? _children.get(index + 1)._id : null;
		rawRemove(c);
		SqlModel rec = _manager.newRecord(this, SqlModelManager.REC_CHILD);
		if (rec != null) {
			rec.rawPut("parent", _id);
			rec.rawPut("node", c._id);
			rec.rawPut("before", before);
			// The removed model is kept in the record's slot, so it stays reachable from the undo
			// step; with no edit open, rec is null and the model is simply detached.
			rec.rawPut("slot", c);
		}
	}

	/** 今の持ち主（親の子リストかプロパティ）から外す。recorded なら編集中の変更として記録する */
	void detachFromOwner(boolean recorded) {
		SqlModel owner = _parent;
		// A model with no owner is left as is.
		if (owner == null) {
			return;
		}
		// If c is in the owner's child list it is removed from there; otherwise it must be one of
		// the owner's property values, found by identity.
		if (indexInParent() >= 0) {
			if (recorded) {
				owner.removeRecorded(this);
			} else {
				owner.rawRemove(this);
			}
			return;
		}
		// Reading owner.props() may load the owner's properties from the database.
		for (Map.Entry<String, Object> e : owner.props().entrySet()) {
			if (e.getValue() == this) {
				if (recorded) {
					// deleteProperty goes through setProperty, which records a $set with this
					// model as the old value.
					owner.deleteProperty(e.getKey());
				} else {
					owner.rawPut(e.getKey(), null);
				}
				return;
			}
		}
	}

	//------------------------------------------------------------------------
	// プロパティ
	//------------------------------------------------------------------------
	LinkedHashMap<String, Object> props() {
		// Loads once, on first use; after the store closes the load throws, so models left
		// unloaded can no longer be read.
		if (_props == null) {
			_manager.loadProperties(this);
		}
		return _props;
	}

	@Override
	public Set<String> getPropertyNames() {
		synchronized (_manager) {
			// A copy, so the caller can keep or change it without touching the model.
			return new LinkedHashSet<String>(props().keySet());
		}
	}

	@Override
	public boolean hasProperty(String name) {
		// True only for a non-null value.
		return getPropertyAsObject(name) != null;
	}

	@Override
	public void setProperty(String name, Object value) {
		synchronized (_manager) {
			// The checks below compare against the result of SqlValues.copy, not the argument
			// itself.
			Object v = SqlValues.copy(value, true);
			if (v instanceof IModel) {
				SqlModel m = _manager.check((IModel)v);
				// A model may not be stored in itself or in one of its ancestors.
				for (SqlModel p = this; p != null; p = p._parent) {
					if (p == m) {
						throw new IllegalArgumentException("a model cannot be set into itself");
					}
				}
				// The same model again, by identity, changes nothing.
				if (props().get(name) == m) {
					return;
				}
				m.detachFromOwner(true);
			} else if (SqlValues.equal(props().get(name), v)) {
				return;
			}
			// The record is made before rawPut and then filled with target, name and the replaced
			// value; toggle later swaps that value back in.
			SqlModel rec = _manager.newRecord(this, SqlModelManager.REC_SET);
			Object old = rawPut(name, v);
			if (rec != null) {
				rec.rawPut("target", _id);
				rec.rawPut("name", name);
				// A replaced model is detached by rawPut and then owned by the record, so it is
				// saved with the step once addUndo puts the step in the log.
				rec.storeValue(old);
			}
		}
	}

	@Override
	public void deleteProperty(String name) {
		synchronized (_manager) {
			// Missing names are ignored; present ones are set to null, which rawPut treats as
			// removal and setProperty records.
			if (props().containsKey(name)) {
				setProperty(name, null);
			}
		}
	}

	/** 変更記録に、いま木に無い方の値を置く（モデルなら ID も） */
	void storeValue(Object value) {
		// valueId keeps a model's id next to the value; toggle falls back to it when the value
		// entry is empty.
		rawPut("valueId", (value instanceof SqlModel) ? ((SqlModel)value)._id : null);
		rawPut("value", value);
	}

	/**
	 * プロパティを記録なしで置き換え、前の値を返す（null で削除）。
	 * 前の値がモデルならそれは外れ、新しい値がモデルならこのモデルのものになる。
	 */
	Object rawPut(String name, Object value) {
		// A null value removes the entry instead of storing null.
		Object old = (value == null) ? props().remove(name) : props().put(name, value);
		// A model that lost its place here becomes unowned and unregistered; a model placed here
		// takes on this model's state.
		if (old instanceof SqlModel) {
			SqlModel m = (SqlModel)old;
			m._parent = null;
			_manager.detached(m);
		}
		if (value instanceof SqlModel) {
			SqlModel m = (SqlModel)value;
			m._parent = this;
			_manager.attached(m, _state);
		}
		// Every raw change marks this model dirty so its row is rewritten at the next save.
		_manager.changed(this);
		return old;
	}

	void rawInsert(SqlModel child, int index) {
		child._parent = this;
		// index must lie between 0 and the list size, or ArrayList.add throws.
		_children.add(index, child);
		// Lets the next indexInParent skip the scan.
		child._indexHint = index;
		_manager.attached(child, _state);
		_manager.changed(this);
	}

	void rawRemove(SqlModel child) {
		// child must be in this list, or the index is -1 and ArrayList.remove throws.
		_children.remove(child.indexInParent());
		child._parent = null;
		_manager.detached(child);
		_manager.changed(this);
	}

	@Override
	public Object getPropertyAsObject(String name) {
		synchronized (_manager) {
			return props().get(name);
		}
	}

	@Override
	public String getPropertyAsString(String name) {
		return getPropertyAsString(name, null);
	}

	@Override
	public String getPropertyAsString(String name, String defaultValue) {
		Object v = getPropertyAsObject(name);
		// Only scalar values convert: Integer 5 gives "5" and true gives "true", while a map, list
		// or model gives the default.
		return (v instanceof String || v instanceof Number || v instanceof Boolean) ? v.toString() : defaultValue;
	}

	@Override
	public boolean getPropertyAsBool(String name, boolean defaultValue) {
		Object v = getPropertyAsObject(name);
		// Example: "TRUE" and "1" give true, "yes" gives false rather than the default, and 0.0
		// gives false. Only other types or a missing value give the default.
		if (v instanceof Boolean) {
			return (Boolean)v;
		}
		if (v instanceof Number) {
			return ((Number)v).doubleValue() != 0;
		}
		if (v instanceof String) {
			return "true".equalsIgnoreCase((String)v) || "1".equals(v);
		}
		return defaultValue;
	}

	@Override
	public int getPropertyAsInt(String name, int defaultValue) {
		Number n = number(getPropertyAsObject(name));
		// Example: the string "2.7" gives 2 here, and "abc" gives the default.
		return (n == null) ? defaultValue : n.intValue();
	}

	@Override
	public long getPropertyAsLong(String name, long defaultValue) {
		Number n = number(getPropertyAsObject(name));
		return (n == null) ? defaultValue : n.longValue();
	}

	@Override
	public float getPropertyAsFloat(String name, float defaultValue) {
		Number n = number(getPropertyAsObject(name));
		return (n == null) ? defaultValue : n.floatValue();
	}

	private static Number number(Object v) {
		if (v instanceof Number) {
			return (Number)v;
		}
		if (v instanceof Boolean) {
			// Booleans count as 1 or 0, so the numeric getters accept them.
			return ((Boolean)v) ? 1 : 0;
		}
		if (v instanceof String) {
			try {
				// Parsed as a double, so "1e3" reads as 1000.
				return Double.valueOf((String)v);
			} catch (NumberFormatException ex) {
				return null;
			}
		}
		return null;
	}

	@Override
	public IModel getPropertyAsModel(String name) {
		Object v = getPropertyAsObject(name);
		// A mismatched type gives null rather than throwing; the dictionary and list getters
		// behave the same way.
		return (v instanceof IModel) ? (IModel)v : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getPropertyAsDictionary(String name) {
		Object v = getPropertyAsObject(name);
		return (v instanceof Map) ? (Map<String, Object>)v : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getPropertyAsList(String name) {
		Object v = getPropertyAsObject(name);
		return (v instanceof List) ? (List<Object>)v : null;
	}

	@Override
	public String toString() {
		return _kind + "#" + _id;
	}
}
