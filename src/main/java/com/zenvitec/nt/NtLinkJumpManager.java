/*
 * Keeps the saved jump locations as a list of maps in the root model's linkJumps property. Each
 * edit works on a fresh copy of that list and stores the whole list back with setProperty. add,
 * remove and removeJumpsOfPages then notify listeners, while set does not, since the count stays
 * the same.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * リンクジャンプ (ノートの中の覚えた場所) の一覧。
 * ルートモデルのプロパティ linkJumps に、場所ごとの Map (頁 ID、頁の座標、倍率) のリストで持つ。
 * 変更をアンドゥに残すには、呼ぶ側が編集 (beginEdit/endEdit) の中で呼ぶ。
 */
public class NtLinkJumpManager {
	/** 一覧の数が変わった (追加・削除・アンドゥ) */
	public interface NtLinkJumpManagerChangeListener {
		void sizeChanged();
	}

	/** 覚えた場所 */
	public static class LinkJump {
		public final String pageId;
		/** 画面の左上に来る頁の座標 */
		public final float x;
		public final float y;
		public final float zoom;

		public LinkJump(String pageId, float x, float y, float zoom) {
			this.pageId = pageId;
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}
	}

	static final String PROP_LINK_JUMPS = "linkJumps";

	private final IModel _rootModel;
	private final List<NtLinkJumpManagerChangeListener> _listeners = new ArrayList<NtLinkJumpManagerChangeListener>();

	public NtLinkJumpManager(IModel rootModel) {
		_rootModel = rootModel;
	}

	public void addListener(NtLinkJumpManagerChangeListener listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void removeListener(NtLinkJumpManagerChangeListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	/** 一覧が変わったことを知らせる (アンドゥの後にも呼ぶ) */
	public void notifySizeChanged() {
		List<NtLinkJumpManagerChangeListener> listeners;
		synchronized (_listeners) {
			// Listeners are called on a snapshot taken outside the lock, so a listener may add or
			// remove listeners.
			listeners = new ArrayList<NtLinkJumpManagerChangeListener>(_listeners);
		}
		for (NtLinkJumpManagerChangeListener listener : listeners) {
			listener.sizeChanged();
		}
	}

	private List<Object> list() {
		List<Object> list = _rootModel.getPropertyAsList(PROP_LINK_JUMPS);
		// Callers always get a new list, which is empty when the property is unset, so edits never
		// touch the stored list in place and take effect only through setProperty.
		return list != null ? new ArrayList<Object>(list) : new ArrayList<Object>();
	}

	public int getCount() {
		return list().size();
	}

	/** 範囲外なら null */
	public LinkJump getLinkJump(int index) {
		List<Object> list = list();
		if (index < 0 || index >= list.size()) {
			return null;
		}
		// Each entry is cast to Map, the form that toMap writes.
		Map<?, ?> m = (Map<?, ?>)list.get(index);
		return new LinkJump(CmUtils.toString(m.get("pageId")),
			(float)CmUtils.toDouble(m.get("x")), (float)CmUtils.toDouble(m.get("y")), (float)CmUtils.toDouble(m.get("zoom")));
	}

	/** 末尾に加える */
	public void add(LinkJump jump) {
		List<Object> list = list();
		list.add(toMap(jump));
		_rootModel.setProperty(PROP_LINK_JUMPS, list);
		notifySizeChanged();
	}

	/** index の場所を置き換える */
	public void set(int index, LinkJump jump) {
		List<Object> list = list();
		if (index >= 0 && index < list.size()) {
			list.set(index, toMap(jump));
			_rootModel.setProperty(PROP_LINK_JUMPS, list);
		}
	}

	public void remove(int index) {
		List<Object> list = list();
		if (index >= 0 && index < list.size()) {
			list.remove(index);
			_rootModel.setProperty(PROP_LINK_JUMPS, list);
			notifySizeChanged();
		}
	}

	/** 頁が無くなった場所を消す */
	public void removeJumpsOfPages(List<String> removedPageIds) {
		List<Object> list = list();
		boolean changed = false;
		// The loop goes from the end so that a removal does not shift the entries still to be
		// checked. Example: with entries for pages A, B, A and A removed, index 2 and then index 0
		// are removed, leaving B.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (removedPageIds.contains(CmUtils.toString(((Map<?, ?>)list.get(i)).get("pageId")))) {
				list.remove(i);
				changed = true;
			}
		}
		// The property is written and listeners are notified only when something was removed.
		if (changed) {
			_rootModel.setProperty(PROP_LINK_JUMPS, list);
			notifySizeChanged();
		}
	}

	private static Map<String, Object> toMap(LinkJump jump) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("pageId", jump.pageId);
		m.put("x", jump.x);
		m.put("y", jump.y);
		m.put("zoom", jump.zoom);
		return m;
	}
}
