/*
 * Lists a note's link jumps (remembered places) and acts on them through editor commands.
 * initializeList binds to a note's NtLinkJumpManager as a change listener and loads its jumps;
 * later size changes reload the list on the UI thread. The next and previous helpers step through
 * the list from the current row. Tapping a row runs CMD_JUMP_JUMP, and the multi-select buttons
 * add, move or delete jumps by index. destroy unregisters the listener.
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;

import java.util.ArrayList;
import java.util.List;

/**
 * リンクジャンプの一覧 (E13): 覚えた場所と、その頁。タップでその場所へ (CMD_JUMP_JUMP)。
 * 今の行から前後へ戻る・進む。複数選択で場所を覚える (今の場所を足す)・場所を決め直す・削除。
 * T は行の型 (リンクジャンプ)。
 */
public class NtJumpList<T extends NtLinkJumpManager.LinkJump> extends NtItemList<T> implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
	/**
	 * The note whose jump manager this list listens to, or null when unbound.
	 */
	private NtNoteController _note = null;

	/** 一覧をノート note のリンクジャンプにする。selected は今の行 (無ければ -1) */
	public void initializeList(NtNoteController note, int selected) {
		// The listener is registered only when the note changes, so calling this again for the
		// same note just reloads and adds no duplicate listener.
		if (_note != note) {
			unbind();
			_note = note;
			// A note without a jump manager is still bound, and it shows an empty list.
			if (note.getLinkJumpManager() != null) {
				note.getLinkJumpManager().addListener(this);
			}
		}
		reload(selected);
	}

	private void unbind() {
		if (_note != null && _note.getLinkJumpManager() != null) {
			_note.getLinkJumpManager().removeListener(this);
		}
		_note = null;
	}

	@SuppressWarnings("unchecked")
	private void reload(int selected) {
		List<T> jumps = new ArrayList<T>();
		NtLinkJumpManager manager = (_note != null) ? _note.getLinkJumpManager() : null;
		// The loop stops at once when there is no manager, which gives an empty list.
		for (int i = 0; manager != null && i < manager.getCount(); i++) {
			// The manager returns the base LinkJump type, and each one is cast to the row type T.
			jumps.add((T)manager.getLinkJump(i));
		}
		setItems(jumps, selected);
	}

	@Override
	public void sizeChanged() {
		// Listener calls may come from any thread, so the reload is posted to the UI thread.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				// 今の行が無くなっていれば選択なし
				reload(getSelectedIndex());
			}
		});
	}

	/** タブの文字: ジャンプの数 */
	public void updateTabLabel(NtNoteController note, TextView label) {
		if (label == null) {
			return;
		}
		NtLinkJumpManager manager = (note != null) ? note.getLinkJumpManager() : null;
		// Uses the count from the given note's manager, not from the bound note, and shows 0 when
		// there is none.
		label.setText(label.getResources().getString(R.string.Editor_Jump_Label, (manager != null) ? manager.getCount() : 0));
	}

	/** 今の行の次 (無ければ -1) */
	public int getNextLinkJump() {
		// With no current row this gives 0, the first row. For example, row 2 of 3 gives 3, which
		// is not below 3, so the result is -1.
		int next = getSelectedIndex() + 1;
		return (next < getItemCount()) ? next : -1;
	}

	/** 今の行の前 (無ければ -1)。今の行が無ければ最後の行 */
	public int getPrevLinkJump() {
		// With 4 rows and no current row this returns 3, the last row. From row 0 it returns -1;
		// with no rows at all it also returns -1.
		int selected = getSelectedIndex();
		if (selected < 0) {
			return getItemCount() - 1;
		}
		return selected - 1;
	}

	public boolean haveNext() {
		return getNextLinkJump() >= 0;
	}

	public boolean havePrev() {
		return getPrevLinkJump() >= 0;
	}

	@Override
	public void destroy() {
		// The listener is removed before the rows are cleared, so a late size change cannot refill
		// the list.
		unbind();
		super.destroy();
	}

	//------------------------------------------------------------------------

	@Override
	protected String getItemLabel(int index, T item) {
		// A page ID not found in the note gives -1. That prints as page 0.
		int page = (_note != null) ? _note.indexOfPageId(item.pageId) : -1;
		return getString(R.string.Editor_Jump_Item, index + 1, page + 1);
	}

	@Override
	protected Bitmap getItemImage(int index, T item) {
		return null;
	}

	@Override
	protected int getItemMarks(int index, T item) {
		return 0;
	}

	@Override
	protected void onItemPicked(int index) {
		CmContext options = new CmContext();
		// The list position is passed as the jump index, so the list order must match the
		// manager's order.
		options.setExtData("index", index);
		exec(NtCommand.CMD_JUMP_JUMP, options);
	}

	@Override
	protected void addActions(LinearLayout actions) {
		addAction(actions, R.string.Editor_Jump_Add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding a place does not depend on the marks. The list is refreshed later through
				// the manager's size change.
				exec(NtCommand.CMD_MEMORY_LOCATION, null);
				setMultiSelectMode(false);
			}
		});
		addAction(actions, R.string.Editor_List_Move, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the lowest marked index is moved. Any other marks are discarded along with
				// the mode.
				ArrayList<Integer> marked = getSelectedItemIndexes();
				if (!marked.isEmpty()) {
					CmContext options = new CmContext();
					options.setExtData("index", marked.get(0));
					exec(NtCommand.CMD_MOVE_JUMP, options);
				}
				setMultiSelectMode(false);
			}
		});
		addAction(actions, R.string.Editor_List_Delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 後ろから消す (番号がずれないように)
				ArrayList<Integer> marked = getSelectedItemIndexes();
				// Deletes from the highest index down, so the earlier indexes stay valid. For
				// example, marks [1,3] delete 3 first, then 1.
				for (int i = marked.size() - 1; i >= 0; i--) {
					CmContext options = new CmContext();
					options.setExtData("index", marked.get(i));
					exec(NtCommand.CMD_DELETE_JUMP, options);
				}
				setMultiSelectMode(false);
			}
		});
	}
}
