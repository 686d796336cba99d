/*
 * Flattens a list of root folders into this ArrayAdapter's rows, one row per item you can see, by
 * walking each root depth-first and going into an item's children only when its unique path is in
 * the expanded set. A parallel list records each row's depth, and getView turns that depth into
 * the row's left indent. The expanded set is read from NtUserDefaults in the constructor and
 * written back only when saveTreeExpandedState is called. Every change to expansion calls rebuild,
 * which refills the rows, clears the cached views and resets the drag target. getView caches each
 * row view by path, so onDuringDrag, getDropPosition and onStopDrag can find the row that shows
 * the drop mark.
 */
package com.zenvitec.ui.cabinet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.nt.NtUserDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * フォルダツリーの項目を開いた分だけ一列に並べるアダプタ (TreeView 用)。
 * 行のビューは getTreeItemView、子は getChildObjects で受け取る。開いている項目は
 * getUniquePath で覚え、saveTreeExpandedState で NtUserDefaults に残す。
 * ドラッグ中は落とし先の行に挿入線 (上・下) か下地の色を出す。
 */
public abstract class TreeAdapter<T extends CabinetTreeItem> extends ArrayAdapter<T> {

	/**
	 * Preference key that holds the list of expanded unique paths. The constructor reads it and
	 * saveTreeExpandedState writes it.
	 */
	static final String EXPANDED_STATE_KEY = "CabinetTreeExpandedState";
	private static final int DROP_HIGHLIGHT_COLOR = 0x663F8EFC;

	private final List<T> _roots;
	/**
	 * Unique paths of open items. Insertion order is kept, so the saved list has a stable order,
	 * and a path that is already present is not added twice.
	 */
	private final Set<String> _expanded = new LinkedHashSet<String>();
	/**
	 * Parallel to the adapter's rows: entry i is the depth of row i. It is cleared and refilled
	 * only together with the rows in rebuild and addVisible.
	 */
	private final List<Integer> _levels = new ArrayList<Integer>();
	/**
	 * Row views keyed by unique path, filled only by getView calls that have a parent. Cleared on
	 * every rebuild because the rows change.
	 */
	private final Map<String, View> _views = new HashMap<String, View>();
	/**
	 * Row index of the current drop target, or -1 for none; itemAt turns -1 into null.
	 */
	private int _dragTarget = -1;
	/**
	 * Drop zone of the target row: 0 above, 1 into, 2 below, or -1 for none.
	 */
	private int _dropZone = -1;

	public TreeAdapter(Context context, int resource, List<T> roots) {
		// The adapter starts with an empty list; rebuild fills the rows.
		super(context, resource, new ArrayList<T>());
		// Copies the roots, so later changes to the caller's list do not change the tree.
		_roots = new ArrayList<T>(roots);
		Object saved = NtUserDefaults.getInstance().getListValue(EXPANDED_STATE_KEY);
		if (saved instanceof List) {
			// Each saved element is turned into a string with String.valueOf, so a null element
			// becomes the text "null".
			for (Object path : (List<?>)saved) {
				_expanded.add(String.valueOf(path));
			}
		} else {
			// 初めてはマイノートを開いておく
			_expanded.add(CabinetTreeItem.createAsLocalRoot().getUniquePath());
		}
		// This runs the subclass's getChildObjects while the constructor is still running, before
		// the subclass's own fields are initialised.
		rebuild();
	}

	/** item の子 (並び順) */
	public abstract List<CabinetTreeItem> getChildObjects(T item);

	/** item の行のビュー。isExpand は開いているか */
	public abstract View getTreeItemView(T item, boolean isExpand, int position);

	/*------------------------------------------------------------------------*/

	public int getItemCount() {
		return getCount();
	}

	/** position の項目 (範囲外なら null) */
	public Object getTarget(int position) {
		return itemAt(position);
	}

	private T itemAt(int position) {
		// Out-of-range positions, including the -1 of "no drag target", give null.
		return (position >= 0 && position < getCount()) ? getItem(position) : null;
	}

	/** item の今の行のビュー (まだ作っていなければ null) */
	public View getItemView(T item) {
		return (item != null) ? _views.get(item.getUniquePath()) : null;
	}

	private boolean isExpanded(T item) {
		return _expanded.contains(item.getUniquePath());
	}

	/** item を開く (見えていなくても、親を開いたときに開いて出る) */
	public void expand(T item) {
		// Set.add returns false when the path is already expanded, so no rebuild happens then.
		if (item != null && _expanded.add(item.getUniquePath())) {
			rebuild();
		}
	}

	public void toggleExpand(T item) {
		if (item != null) {
			// If remove returns true the item was open and is now closed; otherwise the path is
			// added. Either way the rows are rebuilt.
			if (!_expanded.remove(item.getUniquePath())) {
				_expanded.add(item.getUniquePath());
			}
			rebuild();
		}
	}

	/** フォルダの構成が変わったとき: 並びを作り直す */
	public void reinitialize() {
		rebuild();
	}

	public void saveTreeExpandedState() {
		NtUserDefaults.getInstance().setValue(EXPANDED_STATE_KEY, new ArrayList<String>(_expanded));
	}

	/**
	 * item を選ぶ。ツリーに見えていなければ false。
	 * 選んだ印は画面側の今のフォルダで決まり、それは後から (UI スレッドに積まれて) 変わるので、描き直しはその後にする。
	 */
	public boolean setSelectedItem(T item) {
		// getPosition finds the item by equals among the visible rows; a hidden item (its parent
		// is closed) gives -1.
		if (item == null || getPosition(item) < 0) {
			return false;
		}
		refreshLater();
		return true;
	}

	/** item の行の状態 (選択・開閉) を描き直す */
	public void updateState(T item) {
		// item is not used: the whole list is redrawn later.
		refreshLater();
	}

	private void refreshLater() {
		// 二度積むと、今 UI スレッドに積まれている処理 (今のフォルダの切り替え) の後になる
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				}, 0);
			}
		}, 0);
	}

	/**
	 * Rows come out in depth-first order. Example: an open root with children A (open, with child
	 * A1) and B gives root at depth 0, A at 1, A1 at 2 and B at 1.
	 */
	private void rebuild() {
		// 一つずつ知らせない (notifyDataSetChanged で元に戻るので毎回)
		setNotifyOnChange(false);
		clear();
		_levels.clear();
		_views.clear();
		// Row indices change on a rebuild, so the old drop target no longer points to the right
		// row.
		_dragTarget = -1;
		for (T root : _roots) {
			addVisible(root, 0);
			// 共有ドライブの親は、ドライブか招待があるときだけマイノートの後に出す
			if (root.getType() == CabinetTreeItem.Type.LOCAL_ROOT) {
				@SuppressWarnings("unchecked")
				T drives = (T)CabinetTreeItem.createAsSharedDriveRoot();
				if (!getChildObjects(drives).isEmpty()) {
					addVisible(drives, 0);
				}
			}
		}
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	private void addVisible(T item, int level) {
		// Each add is paired with one level entry, which keeps _levels the same length as the
		// rows.
		add(item);
		_levels.add(level);
		if (isExpanded(item)) {
			for (CabinetTreeItem child : getChildObjects(item)) {
				addVisible((T)child, level + 1);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		View view = getTreeItemView(item, isExpanded(item), position);
		// Replaces all padding: left = depth × FOLDER_TREE_INDENT_WIDTH (depth 2 gives twice the
		// indent), with top, right and bottom set to 0.
		view.setPadding(_levels.get(position) * CabinetDef.FOLDER_TREE_INDENT_WIDTH, 0, 0, 0);
		// parent の無い呼び出し (TreeView の幅の見積もり) では覚えない
		if (parent != null) {
			_views.put(item.getUniquePath(), view);
			// Draws the mark only on the row that is the drag target and clears it from every
			// other row it draws.
			showDropMark(view, (position == _dragTarget) ? _dropZone : -1);
		}
		return view;
	}

	/*------------------------------------------------------------------------*/
	/*    ドラッグ                                                            */
	/*------------------------------------------------------------------------*/

	/**
	 * 落とし先の行のどこか: 0 = 上 3 分の 1 (その前へ), 1 = 真ん中 (その中へ), 2 = 下 3 分の 1 (その後へ)。
	 * y は TreeView の中の座標。
	 */
	public int getDropPosition(int x, int y) {
		// Reads _dragTarget, so onDuringDrag must set it before calling this method. x is not
		// used.
		T target = itemAt(_dragTarget);
		View view = getItemView(target);
		if (view == null || view.getHeight() <= 0) {
			// With no laid-out row for the target, the drop goes into the item (zone 1).
			return 1;
		}
		int rel = y - view.getTop();
		int h = view.getHeight();
		if (rel < h / 3) {
			return 0;
		}
		// Uses integer thirds. With h = 90: rel below 30 gives 0, rel above 60 gives 2, and 30 to
		// 60 gives 1.
		return (rel > h * 2 / 3) ? 2 : 1;
	}

	/**
	 * ドラッグ中: positionTo の行に印を出す。isDisplayLine (フォルダのドラッグ) なら行の上下で挿入線、
	 * 真ん中なら下地の色。フォルダは別のドライブへは動かせないので印を出さない。
	 */
	public void onDuringDrag(int positionTo, int y, boolean isDisplayLine, String fromDriveId) {
		// Removes the old mark and resets the target first, so on a return below no row is left
		// marked.
		clearDropMark();
		T target = itemAt(positionTo);
		if (target == null) {
			return;
		}
		// The drive check runs only for line drags (folders); other drags can mark a row on any
		// drive.
		if (isDisplayLine && !sameDrive(target.getDriveId(), fromDriveId)) {
			return;
		}
		_dragTarget = positionTo;
		// When there is no insertion line, the drop always goes into the target (zone 1).
		_dropZone = isDisplayLine ? getDropPosition(0, y) : 1;
		showDropMark(getItemView(target), _dropZone);
	}

	/** 印だけ消す。落とし先の行は、この後 FolderTreeViewFragment が getDropPosition で聞くので残す */
	public void onStopDrag() {
		// Only the mark and _dropZone are cleared; _dragTarget stays set.
		showDropMark(getItemView(itemAt(_dragTarget)), -1);
		_dropZone = -1;
	}

	private void clearDropMark() {
		T target = itemAt(_dragTarget);
		if (target != null) {
			showDropMark(getItemView(target), -1);
		}
		_dragTarget = -1;
		_dropZone = -1;
	}

	private static void showDropMark(View row, int zone) {
		if (row == null) {
			return;
		}
		// The line views are found by the tags that FolderTreeViewFragment defines. A row without
		// them just gets no line.
		View upper = row.findViewWithTag(FolderTreeViewFragment.UPPER_LINE_TAG);
		View under = row.findViewWithTag(FolderTreeViewFragment.UNDER_LINE_TAG);
		if (upper != null) {
			upper.setVisibility((zone == 0) ? View.VISIBLE : View.INVISIBLE);
		}
		if (under != null) {
			if (under.getLayoutParams() instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams)under.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.LEFT;
			}
			under.setVisibility((zone == 2) ? View.VISIBLE : View.INVISIBLE);
		}
		// Colour 0 clears the row's background to transparent when the row is not an "into"
		// target.
		row.setBackgroundColor((zone == 1) ? DROP_HIGHLIGHT_COLOR : 0);
	}

	private static boolean sameDrive(String a, String b) {
		boolean localA = (a == null) || a.isEmpty();
		boolean localB = (b == null) || b.isEmpty();
		// Null and empty both count as the local drive. Examples: (null, "") gives true, ("d1",
		// "d1") gives true, ("d1", null) gives false.
		return (localA && localB) || (!localA && a.equals(b));
	}
}
