/*
 * Shows a full-screen overlay that hosts stacked menu panels, and can also show a note thumbnail.
 * Each Show method passes its arguments to open. open closes any earlier menu, stores the
 * listeners, anchor and direction, converts the anchor into this view's coordinates, then builds
 * the root panel with makePanel and places it with placeRoot. _panels works as a stack: a click on
 * a row at level n removes the deeper panels, then either pushes a submenu placed beside its
 * parent by placeSub or hands the choice to select. CloseMenu empties the stack, hides the overlay
 * and then calls the close listener.
 */
package com.zenvitec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.menu.UiMenuToolLayoutView;
import com.zenvitec.ui.menu.UiMenuVersionView;

import java.io.File;
import java.util.ArrayList;

/**
 * 画面全体に重ねるポップアップメニュー。
 * 開いている間はメニューの外側のタップで閉じる。サブメニューは親の横に重ねて開く。
 * 項目を選ぶとメニューを閉じてから MenuEventListener.onSelect を呼ぶ
 * (元に戻す／やり直しの項目だけは閉じずに続けて選べる)。
 */
public class CustomMenuView extends FrameLayout {

	/** アンカーに対してメニューを開く向き */
	public enum MenuDirection {
		MENU_DOWN,
		MENU_UP,
	}

	/**
	 * A panel's index here equals its submenu level; onItemClick trims by it, and placeSub finds
	 * the parent of the newest panel second from the end.
	 */
	private final ArrayList<View> _panels = new ArrayList<View>();	// 開いているパネル (0 が最上位)
	private MenuEventListener _listener;
	private MenuCloseEventListener _closeListener;
	private View _anchorView;
	/**
	 * Anchor rectangle already shifted into this view's coordinates, read later by placeRoot.
	 */
	private final Rect _anchor = new Rect();
	/**
	 * A null direction lets placeRoot choose up or down from where the anchor sits.
	 */
	private MenuDirection _dir;
	/**
	 * True for context menus, which are centred on the anchor instead of being aligned to one of
	 * its edges.
	 */
	private boolean _context;

	public CustomMenuView(Context context) {
		super(context);
		// The overlay stays GONE until something is opened, so it takes no touches while idle.
		setVisibility(GONE);
	}

	public CustomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	// ------------------------------------------------------------
	// 表示
	// ------------------------------------------------------------
	public void ShowActionMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, Rect anchor) {
		// With no anchor view and no direction, placeRoot picks the direction from the anchor's
		// vertical position.
		open(items, listener, null, null, anchor, null, false);
	}

	public void ShowActionMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, View anchorView, Rect anchor, MenuDirection dir) {
		open(items, listener, null, anchorView, anchor, dir, false);
	}

	public void ShowContextMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, Rect anchor) {
		open(items, listener, null, null, anchor, null, true);
	}

	public void ShowContextMenu(ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor) {
		open(items, listener, closeListener, null, anchor, null, true);
	}

	/** fxid のコンテキストメニュー表に沿って items から項目を拾い、並べ替えて開く */
	public void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener, Rect anchor) {
		ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
		// FxManager fills menus from items according to fxid; if it adds nothing, open returns
		// without showing anything.
		FxManager.makeContextMenu(menus, fxid, items);
		open(menus, listener, closeListener, null, anchor, null, true);
	}

	/**
	 * ノートのサムネイルを、一覧 (幅 parentViewWidth) の右、行 rect の高さに出す。
	 * サムネイルが無ければ何も出さない。タッチで閉じる。
	 */
	public void ShowThumbView(Rect rect, String docId, int parentViewWidth) {
		// Closing first also fires any pending close listener of the previous menu.
		CloseMenu();
		File file = DmDocumentManager.getInstance().getThumbnailFile(docId);
		// A missing file or an image that cannot be decoded leaves bitmap null, so the overlay
		// stays hidden.
		Bitmap bitmap = (file != null && file.isFile()) ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			return;
		}
		int[] loc = new int[2];
		getLocationInWindow(loc);
		ImageView thumb = new ImageView(getContext());
		thumb.setImageBitmap(bitmap);
		thumb.setBackgroundColor(Color.WHITE);
		// The width is the bitmap's own width, capped by the free space right of the list but
		// never capped below half the area; e.g. area 1200 and list 800 give max(400, 600) = 600,
		// so a 1000-wide bitmap shows 600 wide.
		int w = Math.min(bitmap.getWidth(), Math.max(areaWidth() - parentViewWidth, areaWidth() / 2));
		// Keeps the aspect ratio; multiplying before dividing avoids integer truncation, e.g. 750
		// * 600 / 1000 = 450.
		int h = bitmap.getHeight() * w / bitmap.getWidth();
		setVisibility(VISIBLE);
		bringToFront();
		// Keeping the thumbnail in _panels makes isCurrentPopupVisible true, and lets onTouchEvent
		// and CloseMenu remove it like a menu.
		_panels.add(thumb);
		addView(thumb);
		// parentViewWidth and rect.top are window based, so this view's window offset is
		// subtracted; setPosition then clamps the result into the area.
		setPosition(thumb, parentViewWidth - loc[0], rect.top - loc[1], w, h);
	}

	public View getAnchorView() {
		return _anchorView;
	}

	public boolean isCurrentPopupVisible() {
		return !_panels.isEmpty();
	}

	/**
	 * 開いているメニューを閉じる。
	 * @return 閉じたメニューがあれば true
	 */
	public boolean CloseMenu() {
		if (_panels.isEmpty()) {
			return false;
		}
		removeAllViews();
		_panels.clear();
		setVisibility(GONE);
		// The close listener is read before the fields are cleared and called last, so a listener
		// that opens a new menu from onMenuClosed starts from reset state; _dir and _context are
		// simply overwritten by the next open.
		MenuCloseEventListener close = _closeListener;
		_listener = null;
		_closeListener = null;
		_anchorView = null;
		if (close != null) {
			close.onMenuClosed();
		}
		return true;
	}

	/** 選択なしですべてのメニューを閉じる */
	public void cancelAllMenus() {
		CloseMenu();
	}

	/** 開いている項目のうち command の項目を使用可／不可にする */
	public void notifyEnableCommand(NtCommand command, boolean enabled) {
		for (View panel : _panels) {
			// Depends on the layout from makePanel: a ScrollView whose first child is the list of
			// rows.
			ViewGroup list = (ViewGroup)((ViewGroup)panel).getChildAt(0);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// Rows built by makeRow carry their UiMenuItem as tag; other rows match only if
				// their own tag is a UiMenuItem with this command.
				if (row.getTag() instanceof UiMenuItem && ((UiMenuItem)row.getTag()).get_command() == command) {
					row.setEnabled(enabled);
					// Disabled rows are also drawn at half opacity so the state is visible.
					row.setAlpha(enabled ? 1.0f : 0.5f);
				}
			}
		}
	}

	private void open(ArrayList<UiMenuItem> items, MenuEventListener listener, MenuCloseEventListener closeListener,
			View anchorView, Rect anchor, MenuDirection dir, boolean context) {
		// Closing before storing the new listeners means the old close listener is the one
		// notified.
		CloseMenu();
		// Null or empty items leave the overlay hidden with no listeners stored.
		if (items == null || items.isEmpty()) {
			return;
		}
		_listener = listener;
		_closeListener = closeListener;
		_anchorView = anchorView;
		_dir = dir;
		_context = context;
		// アンカーはウィンドウ座標で来るので自分の座標に直す
		int[] loc = new int[2];
		getLocationInWindow(loc);
		// e.g. an anchor left edge of 300 with this view at window x 100 becomes 200.
		_anchor.set(anchor);
		_anchor.offset(-loc[0], -loc[1]);

		setVisibility(VISIBLE);
		// bringToFront raises the overlay above its siblings so it receives touches first.
		bringToFront();
		View panel = makePanel(items, 0);
		_panels.add(panel);
		addView(panel);
		placeRoot(panel);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// パネルの外側: 閉じてタッチを消費する
		if (_panels.isEmpty()) {
			// With nothing open the event is not consumed and passes on.
			return false;
		}
		// Only ACTION_DOWN closes; returning true keeps that touch from reaching the views
		// underneath.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			CloseMenu();
		}
		return true;
	}

	// ------------------------------------------------------------
	// パネルと行
	// ------------------------------------------------------------
	private View makePanel(ArrayList<UiMenuItem> items, int level) {
		Context ctx = getContext();
		LinearLayout list = new LinearLayout(ctx);
		list.setOrientation(LinearLayout.VERTICAL);
		for (UiMenuItem item : items) {
			// level is captured by each row's click listener so onItemClick knows which deeper
			// panels to remove.
			View row = makeRow(item, level);
			if (row != null) {
				// An item's own view may still sit in an earlier panel, and addView throws for a
				// view that already has a parent.
				if (row.getParent() != null) {
					((ViewGroup)row.getParent()).removeView(row);
				}
				list.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		}
		// The ScrollView lets a panel taller than the area scroll, because measurePanel caps its
		// height at the area height.
		ScrollView panel = new ScrollView(ctx);
		panel.setBackgroundResource(R.drawable.menu_panel_bg);
		panel.addView(list);
		return panel;
	}

	private View makeRow(final UiMenuItem item, final int level) {
		Context ctx = getContext();
		if (item.get_view() != null) {
			// 独自ビューは自分で選択を扱う
			return item.get_view();
		}
		// These kinds get views with no click listener from this method, so they never pass
		// through onItemClick.
		switch (item.get_kind()) {
		case TOOLS:
			return new UiMenuToolLayoutView(ctx, this, false);
		case F_TOOLS:
			return new UiMenuToolLayoutView(ctx, this, true);
		case VERSION_INFO:
			return new UiMenuVersionView(ctx);
		case F_MODES:
			return makeModeRow();
		default:
			break;
		}
		TextView row = new TextView(ctx);
		String caption = item.get_caption();
		// An explicit caption wins; the resource id is used only when the caption is null and the
		// id is nonzero.
		if (caption == null && item.get_captionid() != 0) {
			caption = ctx.getString(item.get_captionid());
		}
		row.setText(caption);
		row.setTextColor(getResources().getColorStateList(R.color.menu_item_text, null));
		row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinHeight((int)CmUtils.dipToPx(44));
		int pad = (int)CmUtils.dipToPx(12);
		row.setPadding(pad, 0, pad, 0);
		row.setCompoundDrawablePadding(pad);
		// The item icon goes at the start; an arrow at the end marks items that open a submenu.
		row.setCompoundDrawablesWithIntrinsicBounds(icon(item), null,
				item.is_haveSubMenu() ? getResources().getDrawable(R.drawable.menu_submenu_arrow, null) : null, null);
		row.setBackgroundResource(R.drawable.menu_item_bg);
		// The tag is how notifyEnableCommand later finds this row by its command.
		row.setTag(item);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(v, item, level);
			}
		});
		return row;
	}

	/** 項目のアイコン: 押下用の画像があれば押している間はそれを出す */
	private Drawable icon(UiMenuItem item) {
		if (item.get_NormalIcon_resid() == 0) {
			return null;
		}
		Drawable normal = getResources().getDrawable(item.get_NormalIcon_resid(), null);
		// With no push icon, or one equal to the normal icon, no state list is needed.
		if (item.get_PushIcon_resid() == 0 || item.get_PushIcon_resid() == item.get_NormalIcon_resid()) {
			return normal;
		}
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(item.get_PushIcon_resid(), null));
		// The empty state set matches every state, so it has to come after the pressed entry;
		// StateListDrawable uses the first match.
		states.addState(new int[] {}, normal);
		return states;
	}

	/** 全画面時のモード切替行: 押したモードへ CMD_SET_NOTEMODE を送る */
	private View makeModeRow() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		// MODES and MODE_CAPTIONS are read with the same index, so they must be the same length.
		for (int i = 0; i < CustomHoverSelectorView.MODES.length; i++) {
			final NtNoteController.NoteMode mode = CustomHoverSelectorView.MODES[i];
			TextView btn = new TextView(getContext());
			btn.setText(CustomHoverSelectorView.MODE_CAPTIONS[i]);
			btn.setGravity(Gravity.CENTER);
			btn.setTextColor(getResources().getColorStateList(R.color.menu_item_text, null));
			btn.setMinHeight((int)CmUtils.dipToPx(44));
			btn.setBackgroundResource(R.drawable.menu_item_bg);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CmContext options = new CmContext();
					options.setExtData("index", mode);
					// close is true here, so the menu is closed before the listener runs.
					select(v, NtCommand.CMD_SET_NOTEMODE, options, true);
				}
			});
			// Zero width with weight 1 splits the row evenly among the mode buttons.
			row.addView(btn, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		return row;
	}

	void onItemClick(View row, UiMenuItem item, int level) {
		// 深い階層のサブメニューを閉じる
		while (_panels.size() > level + 1) {
			removeView(_panels.remove(_panels.size() - 1));
		}
		if (item.is_haveSubMenu()) {
			View panel = makePanel(item.get_menus(), level + 1);
			_panels.add(panel);
			addView(panel);
			placeSub(panel, row);
		} else {
			// Only undo/redo combo items pass close as false, so the menu stays open for repeated
			// presses.
			select(row, item.get_commandObject(), item.get_param(), item.get_kind() != UiMenuItem.MenuKind.UNDO_REDO_COMB);
		}
	}

	private void select(View v, Object command, Object options, boolean close) {
		// The listener is copied before CloseMenu sets _listener to null; without this copy a
		// closing selection would never reach it.
		MenuEventListener listener = _listener;
		if (close) {
			CloseMenu();
		}
		if (listener != null) {
			listener.onSelect(v, command, options);
		}
	}

	// ------------------------------------------------------------
	// 配置
	// ------------------------------------------------------------
	private int areaWidth() {
		// Before the first layout, getWidth is 0, so the screen width is used instead.
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	private int areaHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	private void measurePanel(View panel) {
		// Panels are at most 320dp wide and at most the area's height; AT_MOST lets smaller
		// content shrink to fit.
		int maxw = Math.min(areaWidth(), (int)CmUtils.dipToPx(320));
		panel.measure(MeasureSpec.makeMeasureSpec(maxw, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(areaHeight(), MeasureSpec.AT_MOST));
	}

	private void placeRoot(View panel) {
		measurePanel(panel);
		int w = panel.getMeasuredWidth();
		int h = panel.getMeasuredHeight();
		int x, y;
		if (_context) {
			// コンテキストメニュー: 範囲の中央の下 (入らなければ上)
			x = _anchor.centerX() - w / 2;
			// e.g. area height 1000, anchor bottom 700 and panel height 400 give 1100 > 1000, so
			// the panel opens above at anchor top minus 400.
			y = (_anchor.bottom + h <= areaHeight()) ? _anchor.bottom : _anchor.top - h;
		} else {
			MenuDirection dir = _dir;
			if (dir == null) {
				// Anchors in the upper half open downward; anchors in the lower half open upward.
				dir = (_anchor.centerY() < areaHeight() / 2) ? MenuDirection.MENU_DOWN : MenuDirection.MENU_UP;
			}
			// 右寄りのアンカーではメニューの右端をそろえる
			x = (_anchor.centerX() > areaWidth() / 2) ? _anchor.right - w : _anchor.left;
			y = (dir == MenuDirection.MENU_DOWN) ? _anchor.bottom : _anchor.top - h;
		}
		setPosition(panel, x, y, w, h);
	}

	private void placeSub(View panel, View row) {
		measurePanel(panel);
		int w = panel.getMeasuredWidth();
		int h = panel.getMeasuredHeight();
		// The new panel was just appended, so its parent is second from the end.
		View parent = _panels.get(_panels.size() - 2);
		FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams)parent.getLayoutParams();
		// Starts at the parent's right edge, using the width measured by measurePanel.
		int x = plp.leftMargin + parent.getMeasuredWidth();
		if (x + w > areaWidth()) {
			x = plp.leftMargin - w;	// 右に入らなければ左に開く
		}
		// row.getTop is measured inside the scrolled list, so the parent's scroll is subtracted to
		// line the submenu up with the visible row.
		int y = plp.topMargin + row.getTop() - parent.getScrollY();
		setPosition(panel, x, y, w, h);
	}

	private void setPosition(View panel, int x, int y, int w, int h) {
		// Clamps the panel inside the area; e.g. area 1000, w 300, x 800 becomes 700; a panel
		// wider than the area ends up at 0.
		x = Math.max(0, Math.min(x, areaWidth() - w));
		y = Math.max(0, Math.min(y, areaHeight() - h));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
		lp.leftMargin = x;
		lp.topMargin = y;
		panel.setLayoutParams(lp);
	}
}
