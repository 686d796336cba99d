/*
 * Places and draws one hint balloon over a help view. layout converts the target part's bounds
 * into help-view coordinates, sizes a wrapped message box and puts it on the side opposite the
 * given anchor. drawRect then paints a connector line, the box and the text. layout must run
 * before drawRect and layoutButton, because it builds the text layout and the frame they read.
 * Between those calls, callers may move the frame through frame or setRect, and the button is
 * placed from the frame's current corner.
 */
package com.zenvitec.ui.help;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.flexible.FxItem;
import com.zenvitec.ui.flexible.FxManager.FxAnchorState;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;

/**
 * ヒントヘルプの吹き出し一つ。部品の脇に説明文の枠を置き、枠から部品へ線を引く。
 * 枠の中に案内ページを開くボタンを載せる。
 */
public class HelpItem {

	public FxId fxid;
	public View uiPartView;
	public Rect anchorRect;
	public FxAnchorState anchorState;
	public FxAnchorState anchorStateReal;	// CENTER の部品で実際に置いた側

	private final Rect _frame = new Rect();	// 枠 (ヘルプビューの座標)
	private final Rect _part = new Rect();		// 指す部品 (ヘルプビューの座標)
	private boolean _enabled = true;
	private boolean _layoutFin = false;
	private StaticLayout _text;

	private static final int COLOR_FILL = Color.rgb(255, 250, 205);
	private static final int COLOR_LINE = Color.rgb(230, 120, 0);

	public HelpItem(FxItem item) {
		fxid = item.fxid;
		uiPartView = item.uiPartView;
		anchorRect = item.anchorRect;
		anchorState = item.anchorState;
		anchorStateReal = item.anchorState;
	}

	/**
	 * Sets only the id; uiPartView, anchorRect and both anchor states stay null until the caller
	 * assigns them.
	 */
	public HelpItem(FxId fxid) {
		this.fxid = fxid;
	}

	/** state の側に枠を置く (部品が画面の state 側にあるので、枠はその反対側に出す) */
	public void layout(CustomHelpView view, FxAnchorState state) {
		_enabled = true;
		// This is the part view's origin in help-view coordinates. A non-empty anchorRect is
		// treated as relative to that origin and shifted by it; otherwise the whole view's bounds
		// are used.
		PointF p = CmUtils.transformPoint(new PointF(0, 0), uiPartView, view);
		if (anchorRect != null && !anchorRect.isEmpty()) {
			_part.set(anchorRect);
			_part.offset((int)p.x, (int)p.y);
		} else {
			_part.set((int)p.x, (int)p.y, (int)p.x + uiPartView.getWidth(), (int)p.y + uiPartView.getHeight());
		}

		String msg = HelpController.helpMessage(fxid);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(CmUtils.dipToPx(13));
		int maxw = (int)CmUtils.dipToPx(200);
		// The text width is the measured single-line width plus 1 pixel, capped at 200dp, so short
		// messages get a tight box and long ones wrap. At density 1, a message measuring 150px
		// gives tw = 151. A null message is laid out as an empty string.
		int tw = Math.min(maxw, (int)Math.ceil(paint.measureText(msg != null ? msg : "")) + 1);
		// Math.max(1, tw) keeps the layout width positive when the message is empty.
		_text = StaticLayout.Builder.obtain(msg != null ? msg : "", 0, msg != null ? msg.length() : 0, paint, Math.max(1, tw))
				.setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
		int pad = (int)CmUtils.dipToPx(8);
		// The box is at least 80dp wide, plus 8dp padding on each side; with tw = 151 at density 1
		// that gives 151 + 16 = 167. The height adds a third padding and a 24dp row that
		// layoutButton fills.
		int w = Math.max(tw, (int)CmUtils.dipToPx(80)) + pad * 2;
		int h = _text.getHeight() + pad * 3 + (int)CmUtils.dipToPx(24);	// 下にボタンの段
		int gap = (int)CmUtils.dipToPx(12);

		int x, y;
		// The frame is centred on the part along the shared axis and pushed 12dp clear of it on
		// the other axis. For TOP with w = 167, it starts 83px left of the part's centre and 12px
		// below its bottom. Nothing here clamps the frame to the view bounds.
		switch (state) {
		case TOP:		// 部品が上: 下に出す
			x = _part.centerX() - w / 2;
			y = _part.bottom + gap;
			break;
		case BOTTOM:	// 部品が下: 上に出す
			x = _part.centerX() - w / 2;
			y = _part.top - gap - h;
			break;
		case RIGHT:		// 部品が右: 左に出す
			x = _part.left - gap - w;
			y = _part.centerY() - h / 2;
			break;
		case LEFT:		// 部品が左: 右に出す
			x = _part.right + gap;
			y = _part.centerY() - h / 2;
			break;
		default:		// 部品に重ねる
			x = _part.centerX() - w / 2;
			y = _part.centerY() - h / 2;
			break;
		}
		_frame.set(x, y, x + w, y + h);
	}

	/** 枠。呼び出し側はこれを直接動かしてよい */
	public Rect frame() {
		return _frame;
	}

	public void setRect(Rect rect) {
		_frame.set(rect);
	}

	public void enabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isVisible() {
		return _enabled;
	}

	public boolean layoutFin() {
		return _layoutFin;
	}

	public void layoutFin(boolean fin) {
		_layoutFin = fin;
	}

	/** 枠の右下に案内ページのボタンを置く */
	public View layoutButton(CustomHelpView view) {
		TextView btn = new TextView(view.getContext());
		btn.setText(R.string.Help_Link);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		btn.setTextColor(COLOR_LINE);
		btn.setGravity(Gravity.CENTER);
		btn.setBackgroundResource(R.drawable.help_link_bg);
		int pad = (int)CmUtils.dipToPx(8);
		int bh = (int)CmUtils.dipToPx(24);
		int bw = (int)CmUtils.dipToPx(72);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(bw, bh);
		lp.leftMargin = _frame.right - pad - bw;
		lp.topMargin = _frame.bottom - pad - bh;
		view.addView(btn, lp);
		return btn;
	}

	public void drawRect(Canvas c, Rect r) {
		// Skips items not yet laid out (no text layout) and frames that lie outside the area being
		// redrawn.
		if (_text == null || !Rect.intersects(_frame, r)) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float radius = CmUtils.dipToPx(6);
		// 枠から部品への線
		paint.setColor(COLOR_LINE);
		paint.setStrokeWidth(CmUtils.dipToPx(2));
		// The line starts at the part's centre clamped into the frame, so it leaves from the
		// nearest point on the frame's edge. With frame (0,100)-(160,200) and part centre (80,50),
		// it starts at (80,100). The line is drawn before the box so the box fill covers any
		// overlap, and the dot marks the part's centre.
		float px = Math.max(_frame.left, Math.min(_part.centerX(), _frame.right));
		float py = Math.max(_frame.top, Math.min(_part.centerY(), _frame.bottom));
		c.drawLine(px, py, _part.centerX(), _part.centerY(), paint);
		c.drawCircle(_part.centerX(), _part.centerY(), CmUtils.dipToPx(4), paint);
		// 枠
		RectF rf = new RectF(_frame);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR_FILL);
		c.drawRoundRect(rf, radius, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(COLOR_LINE);
		c.drawRoundRect(rf, radius, radius, paint);
		// 説明文
		float pad = CmUtils.dipToPx(8);
		c.save();
		// The text's top-left is placed at the frame corner plus the same 8dp padding used when
		// sizing the box.
		c.translate(_frame.left + pad, _frame.top + pad);
		_text.draw(c);
		c.restore();
	}
}
