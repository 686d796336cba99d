/*
 * Shows a note's pages as thumbnails numbered from 1, with info and tag marks. It binds to a
 * note's page-changed event, which reloads the page order on the UI thread. Mark sets for pages
 * with recording times and for pages with link jumps are rebuilt in updateMarks and read by page
 * ID in getItemMarks. Decoded thumbnails are cached per page ID against the JPEG array they came
 * from. Row taps and the multi-select buttons run page commands with the page indexes in
 * CmContext.
 */
package com.zenvitec.nt.itemlist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.media.voice.controller.VcRecording;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.ui.HoverCm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 頁の一覧: 頁のサムネイルと番号。タップでその頁へ (CMD_PAGE_JUMP)。
 * 複数選択で印を付けた頁をコピー・切り取り・削除・上下へ移動、表示中の頁の後ろへ貼り付け (E11)。
 * 印: 音声のインデックスがある頁 (情報)、リンクジャンプのある頁 (タグ)。
 * T は行の型 (頁のコントローラ)。
 */
public class NtPageList<T extends NtPageController> extends NtItemList<T> {
	/**
	 * The note whose page events this list receives, or null when unbound.
	 */
	private NtNoteController _note = null;
	/** 頁 ID ごとの、元の JPEG とその画像 */
	private final Map<String, Object> _thumbnailSource = new HashMap<String, Object>();
	/**
	 * Decoded bitmaps by page ID. The entry in _thumbnailSource records which JPEG array each one
	 * was decoded from.
	 */
	private final Map<String, Bitmap> _thumbnails = new HashMap<String, Bitmap>();
	/**
	 * Page IDs of pages with a recording time, shown with the info mark.
	 */
	private final Set<String> _infoPages = new HashSet<String>();
	/**
	 * Page IDs that some link jump points at, shown with the tag mark.
	 */
	private final Set<String> _tagPages = new HashSet<String>();
	/**
	 * Fallback image for pages with no usable thumbnail. It is loaded once and shared by every
	 * such row.
	 */
	private Bitmap _placeholder = null;

	/**
	 * Page events may arrive off the UI thread, so the reload is posted there before it touches
	 * the rows.
	 */
	private final ICmEventHandler<PageEventContext> _onPageChanged = new ICmEventHandler<PageEventContext>() {
		@Override
		public void invoke(PageEventContext arg) {
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					reload();
				}
			});
		}
	};

	/** 一覧をノート note の頁にする。current は表示中の頁 */
	public void initializeList(NtNoteController note, int current) {
		if (_note != note) {
			unbind();
			_note = note;
			// The handler is registered with this list as its key, which unbind later uses to
			// remove it.
			note.onPageChangedEventListener.add(this, _onPageChanged);
		}
		// Marks are rebuilt before the rows are reloaded, so the first draw already shows them.
		updateMarks();
		reload();
		// The silent selection scrolls to the current page without running CMD_PAGE_JUMP again.
		selectItem(current, true, true);
	}

	private void unbind() {
		if (_note != null) {
			_note.onPageChangedEventListener.remove(this);
			_note = null;
		}
	}

	/** 頁の並びを読み直す (頁の切り替え、追加、削除、移動の後) */
	@SuppressWarnings("unchecked")
	private void reload() {
		if (_note == null) {
			return;
		}
		List<T> pages = new ArrayList<T>();
		for (int i = 0; i < _note.getNumberOfPages(); i++) {
			NtPageController page = _note.getPage(i);
			// Missing pages are skipped, so the list can be shorter than getNumberOfPages.
			if (page != null) {
				pages.add((T)page);
			}
		}
		// The note's current page becomes the current row, or none if it is out of range.
		setItems(pages, _note.getCurrentPageIndex());
	}

	/** タブの文字: 表示中の頁 / 頁の数 */
	public void updateTabLabel(NtNoteController note, TextView label) {
		if (note == null || label == null) {
			return;
		}
		// Both numbers come from the note passed in. For example, page index 2 of 10 shows as 3
		// and 10.
		label.setText(label.getResources().getString(R.string.Editor_Page_Label, note.getCurrentPageIndex() + 1, note.getNumberOfPages()));
	}

	/** 音声のインデックスの印を付け直す (pageId が null なら全部の頁) */
	public void updateInfoIcon(String pageId) {
		// Rebuilds both mark sets for the whole note, then redraws every row.
		updateMarks();
		refreshRows();
	}

	/** リンクジャンプの印を付け直す (pageId が null なら全部の頁) */
	public void updateTagIcon(String pageId) {
		updateMarks();
		refreshRows();
	}

	private void updateMarks() {
		_infoPages.clear();
		_tagPages.clear();
		if (_note == null) {
			return;
		}
		VcRecordingsController recordings = _note.getRecordingsController();
		// A page gets the info mark when any recording has a time of 0 or more for it. The inner
		// loop stops at the first such recording.
		for (int i = 0; recordings != null && i < _note.getNumberOfPages(); i++) {
			for (VcRecording recording : recordings.getRecordings()) {
				if (recording.getTimeOfPage(i) >= 0) {
					_infoPages.add(_note.getPage(i).getModel().getId());
					break;
				}
			}
		}
		NtLinkJumpManager jumps = _note.getLinkJumpManager();
		for (int i = 0; jumps != null && i < jumps.getCount(); i++) {
			NtLinkJumpManager.LinkJump jump = jumps.getLinkJump(i);
			// Jumps without a page ID mark nothing.
			if (jump != null && jump.pageId != null) {
				_tagPages.add(jump.pageId);
			}
		}
	}

	@Override
	public void destroy() {
		unbind();
		// The caches are cleared so that bitmaps from this note are not shown for another note.
		_thumbnails.clear();
		_thumbnailSource.clear();
		super.destroy();
	}

	//------------------------------------------------------------------------

	@Override
	protected String getItemLabel(int index, T item) {
		return Integer.toString(index + 1);
	}

	@Override
	protected Bitmap getItemImage(int index, T item) {
		// Thumbnails are keyed by the page model's ID, so they follow a page when it moves.
		String id = item.getModel().getId();
		Object jpeg = item.getModel().getPropertyAsObject(NtPageController.PROP_THUMBNAIL);
		if (jpeg instanceof byte[]) {
			// 同じ JPEG なら前に作った画像を使う
			if (_thumbnailSource.get(id) != jpeg) {
				byte[] bytes = (byte[])jpeg;
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				// If decoding fails, any earlier bitmap for the page is still returned; otherwise
				// the placeholder is used.
				if (bitmap != null) {
					_thumbnails.put(id, bitmap);
					_thumbnailSource.put(id, jpeg);
				}
			}
			Bitmap bitmap = _thumbnails.get(id);
			if (bitmap != null) {
				return bitmap;
			}
		}
		if (_placeholder == null) {
			_placeholder = HoverCm.getRealSizeImage(R.drawable.editor_page_placeholder);
		}
		return _placeholder;
	}

	@Override
	protected int getItemMarks(int index, T item) {
		String id = item.getModel().getId();
		// Combines the two sets as bits. For example, a page in both sets gets 3.
		return (_infoPages.contains(id) ? MARK_INFO : 0) | (_tagPages.contains(id) ? MARK_TAG : 0);
	}

	@Override
	protected void onItemPicked(int index) {
		CmContext options = new CmContext();
		options.setExtData("index", index);
		exec(NtCommand.CMD_PAGE_JUMP, options);
	}

	@Override
	protected void addActions(LinearLayout actions) {
		// The second argument is used only by moves, so copy, cut and delete pass 0.
		addAction(actions, R.string.Editor_List_Copy, pagesAction(NtCommand.CMD_PAGE_COPY, 0));
		addAction(actions, R.string.Editor_List_Cut, pagesAction(NtCommand.CMD_PAGE_CUT, 0));
		addAction(actions, R.string.Editor_List_Paste, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paste sends no page list and works without any marks.
				exec(NtCommand.CMD_PAGE_PASTE, null);
				setMultiSelectMode(false);
			}
		});
		addAction(actions, R.string.Editor_List_Delete, pagesAction(NtCommand.CMD_PAGE_DELETE, 0));
		addAction(actions, R.string.Editor_List_MoveUp, pagesAction(NtCommand.CMD_PAGE_MOVE, -1));
		addAction(actions, R.string.Editor_List_MoveDown, pagesAction(NtCommand.CMD_PAGE_MOVE, 1));
	}

	/** 印の頁に command。移動なら先頭の頁を shift だけずらした位置へ */
	private View.OnClickListener pagesAction(final NtCommand command, final int shift) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<Integer> pages = getSelectedItemIndexes();
				if (pages.isEmpty()) {
					return;
				}
				CmContext options = new CmContext();
				options.setExtData("pages", pages);
				if (command == NtCommand.CMD_PAGE_MOVE) {
					// rest is the highest valid start for the moved block. For example, with 10
					// pages, marks [8,9] moved down give min(8, 9), which is 8; marks [0,1] moved
					// up give max(0, -1), which is 0.
					int rest = getItemCount() - pages.size();
					options.setExtData("to", Math.max(0, Math.min(rest, pages.get(0) + shift)));
				}
				exec(command, options);
				setMultiSelectMode(false);
			}
		};
	}
}
