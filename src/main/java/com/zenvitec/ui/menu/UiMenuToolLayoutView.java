/*
 * Builds a one-row toolbar of hover buttons inside a custom menu, one button per tool id from the
 * Kigyo list, filtered by full-screen mode and by tablet size. The constructor runs init, which
 * calls makepallet to create the buttons, tag each with its FxId and enable it from the current
 * activity's FxManager. onMeasure sums the child widths, with a floor of six 40dp slots, at a
 * fixed 48dp height. onLayout places the buttons left to right, pushes the last child to the right
 * edge and resizes _pallet, whose bottom edge onDraw marks with a 1dp line. A click closes the
 * menu first, then maps the button's tag to an editor command or to showing or hiding the editor
 * bars.
 */
package com.zenvitec.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.UiHoverButton;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

public class UiMenuToolLayoutView extends ViewGroup implements View.OnClickListener {
	// para.
	static int MARGIN = 10; //
	final int MARGIN_L = 4; // dip
	final int MARGIN_T = 4; // dip
	final int MARGIN_R = 8; // dip
	final int MARGIN_B = 8; // dip

	// view.
	Paint _paint;
	/**
	 * Bounds of the separator line: makepallet sets its width from the buttons, then onLayout
	 * overwrites it with the view's own size.
	 */
	Rect _pallet; //
	boolean m_needlayout = false;
	Rect _anchor = new Rect();
	Rect _tmpRect = new Rect();
	boolean m_forFullScreen = false;

	// tools.
	FxManagerDef.FxId[] _tools = { 
			FxId.FXUIID_ZOOM_ENTRE_PAPER, 
			FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH,
			FxId.FXUIID_SHOW_SEARCH_TEXT_BAR,
			FxId.FXUIID_HIDE_BAR,
			FxId.FXUIID_SHOW_BAR,
			FxId.FXUIID_HELP_MODE };

	// #Kigyo
	FxManagerDef.FxId[] _tools_kigyo = { 
			FxId.FXUIID_ZOOM_ENTRE_PAPER, 
			FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH,
			FxId.FXUIID_SHOW_SEARCH_TEXT_BAR,
			FxId.FXUIID_VC_NAVIGATION,
			FxId.FXUIID_HIDE_BAR,
			FxId.FXUIID_SHOW_BAR,
			FxId.FXUIID_HELP_MODE
		};

	// temporary var.
	Context _context;
	CustomMenuView _menubase;
	/**
	 * Read once at construction and passed as "AnchorView" data when the navigation command runs.
	 */
	View _anchorView;

	public UiMenuToolLayoutView(Context context, CustomMenuView menubase,
			boolean forFullScreen) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// A ViewGroup skips onDraw by default, so without this the separator line would never be
		// drawn.
		setWillNotDraw(false);
		_context = context;
		_menubase = menubase;
		m_forFullScreen = forFullScreen;
		_anchorView = menubase.getAnchorView();
		// init.
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	// ============================================================
	// init
	// ============================================================
	void init() {
		// ---------------------------------------
		// view sizes.
		// ---------------------------------------
		if (_pallet == null) {
			// Default 80x40dp size, used only if no rectangle exists yet; makepallet then replaces
			// the right edge.
			_pallet = new Rect(0, 0, (int) CmUtils.dipToPx(80),
					(int) CmUtils.dipToPx(40));
		}

		makepallet();

		// ---------------------------------------
		// for draw.
		// ---------------------------------------
		_paint = new Paint();
		float w = CmUtils.dipToPx(1);
		_paint.setColor(Color.argb(255, 210, 210, 210));
		_paint.setStrokeWidth(w);
	}

	// ============================================================
	// onDraw.
	// ============================================================
	@Override
	protected void onDraw(Canvas canvas) {
		// The line sits 1dp above the bottom edge so the whole stroke falls inside the view.
		final float k = CmUtils.dipToPx(1);
		canvas.drawLine(0, _pallet.bottom - k, _pallet.right, _pallet.bottom
				- k, _paint);
	}

	// ============================================================
	// onLayout.
	// ============================================================
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cnt = getChildCount();
		// With no children, _pallet keeps the width makepallet gave it.
		if (cnt == 0)
			return;

		// ---------------------------------------
		// do layout.
		// ---------------------------------------
		int x, y, w, h;

		// ---------------------------------------
		// add left margin.
		// ---------------------------------------
		y = (int) CmUtils.dipToPx(MARGIN_T);
		x = (int) CmUtils.dipToPx(MARGIN_L);

		for (int i = 0; i < cnt; i++) {
			View view = getChildAt(i);

			if (view.getVisibility() == GONE)
				continue;
			// Children that are not UiHoverButton are skipped and keep whatever bounds they had.
			if ((view instanceof UiHoverButton) == false)
				continue;

			UiHoverButton button = (UiHoverButton) view;
			// Uses the button's own layout size rather than its measured size.
			h = button.get_layoutheight();
			w = button.get_layoutwidth();

			// ---------------------------------------------
			// last button is aligned to the right edge.
			// ---------------------------------------------
			if (i == cnt - 1) {
				x = (int) (r - l - w - CmUtils.dipToPx(MARGIN_L));
				view.layout(x, y, x + w, y + h);
				continue;
			}

			// ---------------------------------------------
			// do layout.
			// ---------------------------------------------
			view.layout(x, y, x + w, y + h);
			x += w;

			// ---------------------------------------------
			// add margin.
			// ---------------------------------------------
			if (i == 1 ) {
				x += CmUtils.dipToPx(MARGIN);
			}
		}

		// ---------------------------------------------
		// adjust pallet.
		// ---------------------------------------------
		_pallet.right = r - l;
		_pallet.bottom = b - t;
	}

	// ============================================================
	// onMeasure.
	// ============================================================
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int cnt = getChildCount();
		int tw, w, height;
		height = (int) CmUtils.dipToPx(48);
		tw = 0;

		// ---------------------------------------------
		// do autosize.
		// ---------------------------------------------
		for (int i = 0; i < cnt; i++) {
			View view = getChildAt(i);

			// Every child is measured with the parent's specs, including GONE ones, before the
			// visibility check.
			view.measure(widthMeasureSpec, heightMeasureSpec);
			if (view.getVisibility() == GONE)
				continue;

			w = view.getMeasuredWidth();
			tw += w;
		}

		// 未サイズ調整時は１列にパレット表示
		if (tw < (int) CmUtils.dipToPx(40) * 6) {
			tw = (int) CmUtils.dipToPx(40) * 6;
		}

		// ---------------------------------------------
		// apply.
		// ---------------------------------------------
		setMeasuredDimension(tw, height);
	}

	// ============================================================
	// make pallet.
	// ============================================================
	private void makepallet() {
		// get activity.
		EditorActivity a = (EditorActivity) NtEditorWindowController
				.getCurrentActivity();

		// With no current activity there is no FxManager, and the buttons keep their default
		// enabled state.
		FxManager fxmanager = (a != null) ? a.getFxmanager() : null;
		boolean enable = false;
		int id;
		int rcx = 0, margin = 0;
		// Side length of each square button and of its images.
		int rc = (int) CmUtils.dipToPx(40);
		// Running width, used only to size _pallet; button positions are computed separately in
		// onLayout.
		int x = rcx + margin;

		// ---------------------------------------------
		// make buttons.
		// ---------------------------------------------
		FxManagerDef.FxId[] tool = _tools;
		
		// #Kigyo
		tool = _tools_kigyo;

		for (FxId fxid : tool) {
			id = FxManager.getImage(fxid);

			// Full screen keeps only the two zoom buttons and show-bar. Otherwise show-bar is
			// dropped, plus help on tablets or hide-bar on phones.
			if (m_forFullScreen) {
				if (fxid == FxId.FXUIID_HELP_MODE
						|| fxid == FxId.FXUIID_HIDE_BAR
						|| fxid == FxId.FXUIID_VC_NAVIGATION
						|| fxid == FxId.FXUIID_SHOW_SEARCH_TEXT_BAR) {
					continue;
				}
			} else {
				if (fxid == FxId.FXUIID_SHOW_BAR
						|| (CmUtils.isTabletSize() ? fxid == FxId.FXUIID_HELP_MODE : fxid == FxId.FXUIID_HIDE_BAR))
					continue;
			}

			// Adds a 10dp gap to the running width before these buttons. On a phone outside full
			// screen the five buttons give 5 * 40 + 10 + 10 = 220dp.
			if (fxid == FxId.FXUIID_SHOW_SEARCH_TEXT_BAR
					|| fxid == FxId.FXUIID_HELP_MODE 
					|| fxid == FxId.FXUIID_HIDE_BAR
					|| fxid == FxId.FXUIID_SHOW_BAR) {

//#Kigyo
				x += CmUtils.dipToPx(10);
				}

			// make button.
			UiHoverButton btn = new UiHoverButton(_context);

			// set disable.
			if (fxmanager != null) {
				enable = fxmanager.isEnable(fxid);
				btn.setEnabled(enable);
			}

			// set images.
			Bitmap n = HoverCm.makeImage(rc, rc, id);
			// Half-alpha white passed to build the pressed image from the normal one.
			int color = Color.argb(127, 255, 255, 255);
			Bitmap p = HoverCm.makePushImage(n, color);
			setButtonImage(btn, n, p);

			// do layout.
			btn.setSize(rc, rc);
			btn.setVisibility(VISIBLE);
			btn.setOnClickListener(this);
			// onClick reads the FxId back from this tag to pick the action.
			btn.setTag(fxid);
			addView(btn);

			// In full screen the total is 3 * 40 + 10 = 130dp, since only show-bar adds a gap.
			x += rc;
		}

		// ---------------------------------------------
		// update width.
		// ---------------------------------------------
		_pallet.right = _pallet.left + (x - margin);
	}

	// ============================================================
	// set button image.
	// ============================================================
	private void setButtonImage(UiHoverButton btn, Bitmap n, Bitmap p) {
		// get resources.
		Resources res = CmUtils.getApplicationContext().getResources();

		// make bk drawables.
		StateListDrawable bkDrawable = new StateListDrawable();

		BitmapDrawable normal = new BitmapDrawable(res, n);
		BitmapDrawable push = new BitmapDrawable(res, p);
		// The disabled state reuses the pressed bitmap, so disabled buttons look pressed.
		BitmapDrawable dis = new BitmapDrawable(res, p);

		// StateListDrawable uses the first entry whose states match, so the pressed-and-enabled
		// entry comes first.
		bkDrawable.addState(
				new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled }, push);
		bkDrawable.addState(new int[] { -android.R.attr.state_pressed,
				android.R.attr.state_enabled }, normal);
		bkDrawable.addState(new int[] { -android.R.attr.state_pressed,
				-android.R.attr.state_enabled }, dis);

		// apply.
		btn.setBackgroundDrawable(bkDrawable);
	}

	// ============================================================
	// onClik.
	// ============================================================
	public void onClick(View v) {
		// The menu is closed before the action runs, for every button.
		_menubase.CloseMenu();

		// Every button from makepallet carries an FxId tag; other views would fail this cast.
		FxId fxid = (FxId) v.getTag();

		switch (fxid) {
		case FXUIID_ZOOM_ENTRE_PAPER:			
			ExecCommand(NtCommand.CMD_ZOOM_ENTIRE_PAPER,null);
			break;
		case FXUIID_SHOW_SEARCH_TEXT_BAR:			
			ExecCommand(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR,null);
			break;
		case FXUIID_ZOOM_FIT_PAPER_WIDTH:
			ExecCommand(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH,null);
			break;
		case FXUIID_HIDE_BAR:
			// The bar toggles call the window controller directly instead of going through the
			// command manager.
			NtEditorWindowController.hideEditorBars();
			break;
		case FXUIID_SHOW_BAR:
			NtEditorWindowController.showEditorBars();
			break;
		case FXUIID_HELP_MODE:
			ExecCommand(NtCommand.CMD_HELP_MODE,null);
			break;
		case FXUIID_VC_NAVIGATION:
			// Navigation is the only command given options here: the anchor view captured at
			// construction.
			CmContext option = new CmContext();
			option.setExtData("AnchorView", _anchorView);
			ExecCommand(NtCommand.CMD_VC_NAVIGATION, option);
		    break;
		default:
			break;
		}
	}

	// ============================================================
	// exec ntcommand.
	// ============================================================
	void ExecCommandWithIndex(NtCommand cmd, int index) {
		// make options.
		CmContext options = new CmContext();
		// Wraps the index under the "index" key for the command's options.
		options.setExtData("index", index);

		// exec command.
		ExecCommand(cmd, options);
	}

	void ExecCommand(NtCommand cmd, CmContext options) {
		// With no controller instance, the command is silently dropped.
		NtEditorWindowController window = NtEditorWindowController
				.getInstance();

		if (window != null) {
			NtCommandManager m = window.getCommandManager();
			m.execCommand(cmd, options);
		}
	}

}
