/*
 * Runs a drawing unit whose child models are the drawable objects; a sprite instruction paints
 * them through a DrPainter on every repaint, then draws the live stroke, selection frame and
 * rubber band on top. Touches come through one static listener shared by all units, which picks
 * the on-stage unit at ACTION_DOWN; onTouch then drives a gesture state kept in fields by
 * touchDown, touchMove and touchUp, and cancelGesture resets it. The selection is held as model
 * ids and resolved against the current children on each read. Each edit runs between beginEdit and
 * endEdit in a finally block, giving one undo step, and menu commands arrive through
 * performCommand.
 */
package com.zenvitec.un.draw2.unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.model.IModel;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.sprite.Graphics;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocumentTemplate;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtSearchTextWordChangeEventContext;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.UnTextUnit;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 描画ユニット: 頁 (レイヤ) のインク・図形・画像と、子のユニット (テキストユニット) を持つ。
 * オブジェクトはモデルの子 (DrObjects)。スプライトは描くたびにモデルを順に描く
 * (アンドゥなどでモデルが変わっても描き直せばそのとおりになる)。
 * Viewport に付くと、ペン・消しゴム・選択 (NtInkManager のツール) のタッチを受ける。
 */
public class DrUnUnitController extends NtUnitController {
	/** 整列 (選択したオブジェクトの外接矩形に合わせる。ADJUST は等間隔に並べる) */
	public enum Align {
		/**
		 * The order must match the CMD_ORDER_* commands, because alignOf maps a command to a value
		 * by its ordinal offset.
		 */
		LEFT, RIGHT, HORIZONTAL_CENTER, TOP, BOTTOM, VERTICAL_CENTER, HORIZONTAL_ADJUST, VERTICAL_ADJUST
	}

	/** タッチの許容範囲・消しゴムの半径 (画面の px) */
	private static final float TOUCH_SLOP = 8;
	/**
	 * Converted to unit length through viewLength on each use, so the eraser keeps the same size
	 * on screen at any zoom.
	 */
	private static final float ERASER_RADIUS = 10;

	/**
	 * NONE is idle, DRAW collects points, ERASE removes strokes, MOVE drags the selection, RUBBER
	 * draws a selection band, and PASS leaves the rest of the touch to the viewport.
	 */
	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_DRAW = 1;
	private static final int GESTURE_ERASE = 2;
	private static final int GESTURE_MOVE = 3;
	private static final int GESTURE_RUBBER = 4;
	private static final int GESTURE_PASS = 5;

	/** 生きている描画ユニット (新しいものが後) */
	private static final List<DrUnUnitController> _units = new CopyOnWriteArrayList<DrUnUnitController>();

	/**
	 * The target is picked only at ACTION_DOWN and kept for the rest of the sequence, so later
	 * events go to the same unit; a viewport that is not the active unit's gets no handling.
	 */
	private static final View.OnTouchListener _touchListener = new View.OnTouchListener() {
		private DrUnUnitController _target = null;

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				DrUnUnitController active = getActive();
				_target = (active != null && active.viewport() == v) ? active : null;
			}
			return _target != null && _target.onTouch((Viewport)v, ev);
		}
	};

	private final DrPainter _painter = new DrPainter();
	/**
	 * Ids of selected top-level children in no particular order; getSelection returns them in
	 * model order and skips ids that are no longer children.
	 */
	private final List<String> _selection = new ArrayList<String>();

	// 入力中のジェスチャ
	private int _gesture = GESTURE_NONE;
	/**
	 * Growing buffer of x,y pairs for the stroke being drawn; _count is the number of points, so
	 * the used length is twice _count.
	 */
	private float[] _points = null;
	private int _count = 0;
	private NtPenStyle _penStyle = null;
	/**
	 * Unit coordinates of the press in pen mode, but view coordinates in text mode, where it only
	 * measures the tap slop.
	 */
	private final PointF _down = new PointF();
	/**
	 * Drag offset of the selection, applied only while painting until the touch ends and
	 * moveSelection writes it to the models.
	 */
	private float _dx = 0;
	private float _dy = 0;
	private RectF _rubber = null;
	/**
	 * True when the press selected an object that was not selected before, so releasing without a
	 * drag opens neither the menu nor text editing.
	 */
	private boolean _newSelection = false;
	/**
	 * Edit kept open from press to release, so every stroke erased in one gesture is one undo
	 * step.
	 */
	private EditContext _eraseEdit = null;

	public DrUnUnitController() {
		// Painting reads the model anew each time, so any model change shows on the next
		// invalidate.
		getSprite().getGraphics().addInstruction(new Graphics.Instruction() {
			@Override
			public void paint(Canvas canvas) {
				paintObjects(canvas);
			}
		});
	}

	/** 画面に出ている (Viewport のステージにある頁の) 描画ユニット。無ければ null */
	public static DrUnUnitController getActive() {
		// Walks from the newest unit back, so the most recently created unit on stage wins.
		for (int i = _units.size() - 1; i >= 0; i--) {
			DrUnUnitController unit = _units.get(i);
			if (unit.isOnStage()) {
				return unit;
			}
		}
		return null;
	}

	@Override
	public void init(DfDocument document, DfController parent, IModel model, ControllerContext context) {
		super.init(document, parent, model, context);
		// The listener is attached both here and on binding to a window, since the viewport may
		// not exist yet at init.
		_units.add(this);
		listenViewport();
	}

	@Override
	protected void onBindToWindow(IOwnerView ownerView) {
		super.onBindToWindow(ownerView);
		listenViewport();
	}

	/** ノートの Viewport のタッチを受ける (描画ユニットで1つのリスナー) */
	private void listenViewport() {
		Viewport viewport = viewport();
		if (viewport != null) {
			viewport.setOnTouchListener(_touchListener);
		}
	}

	Viewport viewport() {
		DfDocument document = getDocument();
		IOwnerView owner = (document != null) ? document.getOwnerView() : null;
		return (owner != null) ? owner.getViewport() : null;
	}

	@Override
	public void destroyController(ControllerContext context) {
		// Removing the unit first keeps getActive from returning a destroyed controller.
		_units.remove(this);
		_painter.clear();
		super.destroyController(context);
	}

	/** モデルが外から変わった (アンドゥなど): 無くなったものを選択から外して描き直す */
	@Override
	public void reloadFromModel(ControllerContext context) {
		// Any gesture in progress is dropped before the model is reloaded; reselecting the current
		// selection then drops ids that are no longer children.
		cancelGesture();
		select(getSelection());
		super.reloadFromModel(context);
	}

	/** 検索語が変わった: テキストの強調を描き直す */
	@Override
	protected void onEvent(Object event) {
		if (event instanceof NtSearchTextWordChangeEventContext) {
			getSprite().invalidate();
		}
	}

	/** スプライトが Viewport のステージにつながっていれば true */
	boolean isOnStage() {
		return chain() != null;
	}

	/** ステージの子からこのユニットのスプライトまでのスプライト。ステージにつながっていなければ null */
	private List<Sprite> chain() {
		Viewport viewport = viewport();
		List<Sprite> chain = new ArrayList<Sprite>();
		return (viewport != null && findPath(viewport.getStage(), getSprite(), chain)) ? chain : null;
	}

	private static boolean findPath(Sprite from, Sprite target, List<Sprite> path) {
		// Depth-first search that adds each child on the way down and removes it on the way back,
		// so on success the list runs from a stage child down to the target.
		for (Sprite child : from.getChildren()) {
			path.add(child);
			if (child == target || findPath(child, target, path)) {
				return true;
			}
			path.remove(path.size() - 1);
		}
		return false;
	}

	/** Viewport の座標をユニットの座標にする。ステージにつながっていなければ null */
	public PointF viewToUnit(float x, float y) {
		List<Sprite> chain = chain();
		if (chain == null) {
			return null;
		}
		Viewport viewport = viewport();
		// The content offset is added and the point is moved into stage space, then each sprite
		// from the outside in undoes its position and scale.
		PointF offset = viewport.getContentOffset();
		PointF p = viewport.getStage().stageToSprite(new PointF(x + offset.x, y + offset.y));
		for (Sprite s : chain) {
			// A sprite at x 100 with scale 2 maps x 300 to (300 - 100) / 2 = 100.
			p.set((p.x - s.getX()) / s.getScaleX(), (p.y - s.getY()) / s.getScaleY());
		}
		return p;
	}

	/** ユニットの座標を Viewport の座標にする。ステージにつながっていなければ null */
	public PointF unitToView(float x, float y) {
		List<Sprite> chain = chain();
		if (chain == null) {
			return null;
		}
		PointF p = new PointF(x, y);
		// The inverse walk goes from this unit's sprite outward, then applies the stage's scale
		// and position and subtracts the content offset.
		for (int i = chain.size() - 1; i >= 0; i--) {
			Sprite s = chain.get(i);
			p.set(p.x * s.getScaleX() + s.getX(), p.y * s.getScaleY() + s.getY());
		}
		Viewport viewport = viewport();
		Stage stage = viewport.getStage();
		PointF offset = viewport.getContentOffset();
		return new PointF(p.x * stage.getScaleX() + stage.getX() - offset.x, p.y * stage.getScaleY() + stage.getY() - offset.y);
	}

	/** 画面の px をユニットの長さにする */
	private float viewLength(float px) {
		List<Sprite> chain = chain();
		// The scale is the viewport zoom times every horizontal sprite scale on the chain, and 1
		// when off stage: zoom 2 with a page scale of 0.5 turns 8 px into 8 units.
		float scale = (chain != null) ? viewport().getZoom() : 1;
		for (Sprite s : (chain != null) ? chain : new ArrayList<Sprite>()) {
			scale *= s.getScaleX();
		}
		return px / scale;
	}

	//------------------------------------------------------------------------
	// タッチ
	//------------------------------------------------------------------------

	/**
	 * ペンのモードでは、ツール (ペン・消しゴム・選択) のとおりにタッチを受けて true を返す。
	 * テキストのモードでは、押した所のテキストユニットを編集する (無ければ作る)。ドラッグはスクロール。
	 * ほかのモード (表示など) と2本指は false (Viewport がスクロール・ズームする)。
	 */
	boolean onTouch(Viewport viewport, MotionEvent ev) {
		int action = ev.getActionMasked();
		NtNoteController note = getNote();
		// Without a note the unit acts as in pen mode.
		NtNoteController.NoteMode mode = (note != null) ? note.getNoteMode() : NtNoteController.NoteMode.PEN;
		if (mode == NtNoteController.NoteMode.TEXT) {
			return onTextModeTouch(viewport, ev);
		}
		if (action == MotionEvent.ACTION_DOWN) {
			// The mode is decided once per touch at the press; in any mode but pen the whole touch
			// passes to the viewport.
			_gesture = (mode == NtNoteController.NoteMode.PEN) ? GESTURE_NONE : GESTURE_PASS;
		}
		if (_gesture == GESTURE_PASS) {
			return false;
		}
		// A second finger ends the current gesture and passes the rest of the touch on, so the
		// viewport can pinch-zoom.
		if (action == MotionEvent.ACTION_POINTER_DOWN) {
			cancelGesture();
			_gesture = GESTURE_PASS;
			return false;
		}
		PointF p = viewToUnit(ev.getX(), ev.getY());
		// A null point means the unit has left the stage, so the event goes unhandled.
		if (p == null) {
			return false;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDown(p);
			break;
		case MotionEvent.ACTION_MOVE:
			// Historical samples are fed first so that a fast stroke keeps every intermediate
			// point.
			for (int i = 0; i < ev.getHistorySize(); i++) {
				PointF h = viewToUnit(ev.getHistoricalX(i), ev.getHistoricalY(i));
				if (h != null) {
					touchMove(h);
				}
			}
			touchMove(p);
			break;
		case MotionEvent.ACTION_UP:
			// The release position is applied as a last move before the gesture is finished.
			touchMove(p);
			touchUp(p);
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelGesture();
			break;
		}
		getSprite().invalidate();
		return true;
	}

	private boolean onTextModeTouch(Viewport viewport, MotionEvent ev) {
		// The viewport always sees the event, so dragging scrolls even in text mode.
		viewport.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			_down.set(ev.getX(), ev.getY());
			_gesture = GESTURE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Any move beyond the slop in screen pixels, or a second finger, turns the touch into
			// a scroll, and the release then edits no text.
			if (ev.getPointerCount() > 1 || Math.hypot(ev.getX() - _down.x, ev.getY() - _down.y) > TOUCH_SLOP) {
				_gesture = GESTURE_PASS;
			}
			break;
		case MotionEvent.ACTION_UP:
			PointF p = viewToUnit(ev.getX(), ev.getY());
			if (_gesture != GESTURE_PASS && p != null) {
				editTextAt(p);
			}
			_gesture = GESTURE_NONE;
			break;
		}
		return true;
	}

	/** p (ユニットの座標) にあるテキストユニットを編集する。無ければそこに作る */
	public void editTextAt(PointF p) {
		UnTextUnit unit = findTextUnitAt(p.x, p.y);
		if (unit == null) {
			unit = addTextUnit(p, "");
		}
		// Focus goes through the note when there is one; otherwise the unit is told directly that
		// it has focus.
		NtFocusOption option = new NtFocusOption(p, true);
		NtNoteController note = getNote();
		if (note != null) {
			note.requestSetFocus(unit, option);
		} else if (unit != null) {
			unit.onFocusChanged(true, option);
		}
	}

	private void touchDown(PointF p) {
		_down.set(p);
		_dx = 0;
		_dy = 0;
		int tool = NtInkManager.getTool();
		if (tool == NtInkManager.TOOL_PEN) {
			_gesture = GESTURE_DRAW;
			_penStyle = NtInkManager.getCurrentPenStyle();
			// Room for 128 points to start; addPoint doubles it as needed.
			_points = new float[256];
			_count = 0;
			addPoint(p);
			// Starting a stroke drops the selection.
			clearSelection();
		} else if (tool == NtInkManager.TOOL_ERASER) {
			_gesture = GESTURE_ERASE;
			_eraseEdit = beginEdit(null);
			eraseAt(p);
		} else {
			// The topmost hit replaces the selection when it was not already selected. A press on
			// a hit, or inside the current selection's box, starts a move; anything else clears
			// the selection and starts a rubber band.
			IModel hit = hitTest(p.x, p.y, viewLength(TOUCH_SLOP));
			_newSelection = hit != null && !_selection.contains(hit.getId());
			if (_newSelection) {
				select(Collections.singletonList(hit));
			}
			RectF bounds = getSelectionBounds();
			if (bounds != null && (hit != null || bounds.contains(p.x, p.y))) {
				_gesture = GESTURE_MOVE;
			} else {
				clearSelection();
				_gesture = GESTURE_RUBBER;
				_rubber = new RectF(p.x, p.y, p.x, p.y);
			}
		}
	}

	private void touchMove(PointF p) {
		switch (_gesture) {
		case GESTURE_DRAW:
			// At least one point exists, because the press always adds one; a new point is kept
			// only when it lies at least one screen pixel from the last.
			float[] last = { _points[_count * 2 - 2], _points[_count * 2 - 1] };
			if (Math.hypot(p.x - last[0], p.y - last[1]) >= viewLength(1)) {
				addPoint(p);
			}
			break;
		case GESTURE_ERASE:
			eraseAt(p);
			break;
		case GESTURE_MOVE:
			_dx = p.x - _down.x;
			_dy = p.y - _down.y;
			break;
		case GESTURE_RUBBER:
			// The band is normalized, so a drag up or left still gives a valid rectangle.
			_rubber.set(Math.min(_down.x, p.x), Math.min(_down.y, p.y), Math.max(_down.x, p.x), Math.max(_down.y, p.y));
			break;
		}
	}

	private void touchUp(PointF p) {
		int gesture = _gesture;
		_gesture = GESTURE_NONE;
		if (gesture == GESTURE_DRAW) {
			// The buffer is trimmed to the points actually drawn before the stroke model is made.
			float[] points = new float[_count * 2];
			System.arraycopy(_points, 0, points, 0, points.length);
			_points = null;
			addObject(DrObjects.createStroke(getModelManager(), points, _penStyle));
		} else if (gesture == GESTURE_ERASE) {
			endEdit(_eraseEdit);
			_eraseEdit = null;
		} else if (gesture == GESTURE_MOVE) {
			// 動かさずに押したとき: 選んだばかりならそのまま、選んであったものならメニュー (テキストユニットなら編集)
			float slop = viewLength(TOUCH_SLOP);
			List<NtUnitController> units = getSelectedUnitControllers();
			// A drag of the slop or more on either axis moves the selection. A tap on an already
			// selected single text unit edits it, and a tap on any other already selected set
			// opens the menu.
			if (Math.abs(_dx) >= slop || Math.abs(_dy) >= slop) {
				moveSelection(_dx, _dy);
			} else if (!_newSelection && _selection.size() == 1 && units.size() == 1 && units.get(0) instanceof UnTextUnit) {
				editTextAt(p);
			} else if (!_newSelection) {
				showSelectionMenu();
			}
		} else if (gesture == GESTURE_RUBBER) {
			List<IModel> hits = new ArrayList<IModel>();
			// Only top-level children count, and touching the band is enough; full containment is
			// not needed.
			for (IModel m = getModel().getFirstChild(); m != null; m = m.getNextSibling()) {
				RectF r = DrObjects.getBounds(m);
				if (r != null && RectF.intersects(r, _rubber)) {
					hits.add(m);
				}
			}
			_rubber = null;
			select(hits);
		}
	}

	private void cancelGesture() {
		// An erase in progress is closed rather than dropped, so the strokes already removed stay
		// removed as one undo step.
		if (_gesture == GESTURE_ERASE && _eraseEdit != null) {
			endEdit(_eraseEdit);
			_eraseEdit = null;
		}
		_gesture = GESTURE_NONE;
		_points = null;
		_rubber = null;
		_dx = 0;
		_dy = 0;
		getSprite().invalidate();
	}

	private void addPoint(PointF p) {
		// With 256 floats the 128th point fits; the 129th doubles the buffer to 512.
		if (_count * 2 + 2 > _points.length) {
			float[] a = new float[_points.length * 2];
			System.arraycopy(_points, 0, a, 0, _points.length);
			_points = a;
		}
		_points[_count * 2] = p.x;
		_points[_count * 2 + 1] = p.y;
		_count++;
	}

	/** 消しゴム: p に触れるストロークを消す (ジェスチャ全体でアンドゥ1段) */
	private void eraseAt(PointF p) {
		// Only top-level strokes are erased; strokes inside a group stay. Hits are collected first
		// and removed after the sibling walk, so the walk is not changed under it.
		float r = viewLength(ERASER_RADIUS);
		List<IModel> hits = new ArrayList<IModel>();
		for (IModel m = getModel().getFirstChild(); m != null; m = m.getNextSibling()) {
			if (DrObjects.KIND_STROKE.equals(m.getKind()) && DrObjects.hitTest(m, p.x, p.y, r)) {
				hits.add(m);
			}
		}
		for (IModel m : hits) {
			getModel().removeChild(m);
		}
	}

	/** 一番上で (x, y) に当たるオブジェクト。無ければ null */
	public IModel hitTest(float x, float y, float tolerance) {
		// Starts from the last child, which is painted last and so sits on top.
		for (IModel m = getModel().getLastChild(); m != null; m = m.getPreviousSibling()) {
			if (DrObjects.hitTest(m, x, y, tolerance)) {
				return m;
			}
		}
		return null;
	}

	/** (x, y) (ユニットの座標) にあるテキストユニット。無ければ null */
	public UnTextUnit findTextUnitAt(float x, float y) {
		for (IModel m = getModel().getLastChild(); m != null; m = m.getPreviousSibling()) {
			// The first text unit hit from the top is the answer, even when it has no controller.
			if (NtFactoryMaps.KIND_TEXT_UNIT.equals(m.getKind()) && DrObjects.hitTest(m, x, y, 0)) {
				DfController c = findController(m);
				return (c instanceof UnTextUnit) ? (UnTextUnit)c : null;
			}
		}
		return null;
	}

	//------------------------------------------------------------------------
	// 描画
	//------------------------------------------------------------------------

	private void paintObjects(Canvas canvas) {
		boolean moving = _gesture == GESTURE_MOVE;
		// While moving, the selected ids are painted shifted by the current drag offset.
		_painter.paintChildren(canvas, getModel(), moving ? new HashSet<String>(_selection) : null, _dx, _dy);
		float[] points = _points;
		if (_gesture == GESTURE_DRAW && points != null && _count > 0) {
			float[] p = new float[_count * 2];
			System.arraycopy(points, 0, p, 0, p.length);
			// The live stroke is drawn from a trimmed copy of the buffer, without bounds for the
			// paint.
			canvas.drawPath(DrObjects.createStrokePath(p), _penStyle.createLinePaint(null));
		}
		Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
		frame.setStyle(Paint.Style.STROKE);
		frame.setColor(0xff3478f6);
		// Frame width and dash lengths are given in screen pixels and converted, so the frame
		// looks the same at every zoom.
		frame.setStrokeWidth(viewLength(1.5f));
		frame.setPathEffect(new DashPathEffect(new float[] { viewLength(6), viewLength(4) }, 0));
		RectF bounds = getSelectionBounds();
		if (bounds != null) {
			// The frame follows the objects while they are being dragged.
			bounds.offset(moving ? _dx : 0, moving ? _dy : 0);
			canvas.drawRect(bounds, frame);
		}
		RectF rubber = _rubber;
		if (rubber != null) {
			canvas.drawRect(rubber, frame);
		}
	}

	//------------------------------------------------------------------------
	// 選択
	//------------------------------------------------------------------------

	/** 選んでいるオブジェクトのモデル (モデルの順) */
	public List<IModel> getSelection() {
		List<IModel> list = new ArrayList<IModel>();
		for (IModel m = getModel().getFirstChild(); m != null; m = m.getNextSibling()) {
			if (_selection.contains(m.getId())) {
				list.add(m);
			}
		}
		return list;
	}

	public void select(List<IModel> models) {
		_selection.clear();
		for (IModel m : models) {
			// Only direct children can be selected; other models are ignored.
			if (m.getParent() == getModel()) {
				_selection.add(m.getId());
			}
		}
		getSprite().invalidate();
	}

	public void clearSelection() {
		// The sprite is invalidated only when something was actually deselected.
		if (!_selection.isEmpty()) {
			_selection.clear();
			getSprite().invalidate();
		}
	}

	/** 選択の外接矩形。選択が無ければ null */
	public RectF getSelectionBounds() {
		RectF r = null;
		for (IModel m : getSelection()) {
			r = DrObjects.union(r, DrObjects.getBounds(m));
		}
		return r;
	}

	/** 選んだもののうちコントローラを持つユニット (テキストユニットなど) */
	public List<NtUnitController> getSelectedUnitControllers() {
		List<NtUnitController> units = new ArrayList<NtUnitController>();
		for (IModel m : getSelection()) {
			DfController c = findController(m);
			if (c instanceof NtUnitController) {
				units.add((NtUnitController)c);
			}
		}
		return units;
	}

	/** 子のモデルのコントローラ (まだ無ければ作る)。コントローラを持たない種別なら null */
	public DfController findController(IModel model) {
		// The first pass searches the existing child controllers; if none matches by identity or
		// id, the children are restored from the model and searched once more.
		for (int pass = 0; pass < 2; pass++) {
			for (DfController c : getChildren()) {
				if (c.getModel() == model || c.getModel().getId().equals(model.getId())) {
					return c;
				}
			}
			restoreChildren(getControllerContext());
		}
		return null;
	}

	//------------------------------------------------------------------------
	// 編集 (どれもアンドゥ1段)
	//------------------------------------------------------------------------

	/** オブジェクトを一番上に加え、図形・画像なら選ぶ */
	public void addObject(IModel model) {
		addObjects(Collections.singletonList(model));
	}

	private void addObjects(List<IModel> models) {
		EditContext edit = beginEdit(null);
		try {
			for (IModel m : models) {
				getModel().appendChild(m);
			}
		} finally {
			endEdit(edit);
		}
		// Controllers are restored after the edit, so added units such as text units get one.
		restoreChildren(getControllerContext());
		String kind = models.get(0).getKind();
		// A batch of several is always selected; a single object is selected unless it is a stroke
		// or a text unit.
		if (models.size() > 1 || !(DrObjects.KIND_STROKE.equals(kind) || NtFactoryMaps.KIND_TEXT_UNIT.equals(kind))) {
			select(models);
		}
		getSprite().invalidate();
	}

	public void moveSelection(float dx, float dy) {
		EditContext edit = beginEdit(null);
		try {
			for (IModel m : getSelection()) {
				DrObjects.offset(m, dx, dy);
			}
		} finally {
			endEdit(edit);
		}
		getSprite().invalidate();
	}

	public void deleteSelection() {
		List<IModel> selection = getSelection();
		if (selection.isEmpty()) {
			return;
		}
		EditContext edit = beginEdit(null);
		try {
			for (IModel m : selection) {
				getModel().removeChild(m);
			}
		} finally {
			endEdit(edit);
		}
		// The selection is cleared and the children restored, so the deleted units lose their
		// controllers.
		_selection.clear();
		restoreChildren(getControllerContext());
		getSprite().invalidate();
	}

	public void copySelection() {
		List<IModel> selection = getSelection();
		if (selection.isEmpty()) {
			return;
		}
		List<UnTextUnit> texts = new ArrayList<UnTextUnit>();
		for (NtUnitController c : getSelectedUnitControllers()) {
			if (c instanceof UnTextUnit) {
				texts.add((UnTextUnit)c);
			}
		}
		// The text of the selected text units also goes to the system clipboard; without any, only
		// the objects are kept.
		DrClipboard.set(selection, texts.isEmpty() ? null : UnTextUnit.extractTextInTextUnits(new ArrayList<UnTextUnit>(texts)));
	}

	public void cutSelection() {
		copySelection();
		deleteSelection();
	}

	/** クリップボードのオブジェクトを少しずらして貼る。無ければ false */
	public boolean paste() {
		if (DrClipboard.isEmpty()) {
			return false;
		}
		List<IModel> models = DrClipboard.createModels(getModelManager());
		// The offset is 20 screen pixels in unit length, so at zoom 2 the paste lands 10 units
		// right and down.
		float d = viewLength(20);
		for (IModel m : models) {
			DrObjects.offset(m, d, d);
		}
		addObjects(models);
		return true;
	}

	public void bringToFront() {
		List<IModel> selection = getSelection();
		EditContext edit = beginEdit(null);
		try {
			for (IModel m : selection) {
				// Appending in model order keeps the selected objects in the same stacking order
				// relative to each other.
				getModel().appendChild(m);
			}
		} finally {
			endEdit(edit);
		}
		getSprite().invalidate();
	}

	public void sendToBack() {
		List<IModel> selection = getSelection();
		EditContext edit = beginEdit(null);
		try {
			// Each selected object is inserted before the child that was first when the edit
			// began.
			IModel first = getModel().getFirstChild();
			for (IModel m : selection) {
				if (m != first) {
					getModel().insertBefore(first, m);
				}
			}
		} finally {
			endEdit(edit);
		}
		getSprite().invalidate();
	}

	/** 選んだもの (2つ以上) をグループにする */
	public void group() {
		List<IModel> selection = getSelection();
		if (selection.size() < 2) {
			return;
		}
		IModel group = getModelManager().createModel(DrObjects.KIND_GROUP);
		EditContext edit = beginEdit(null);
		try {
			// The group takes the stacking place just after the last selected object, then the
			// selection moves into it in model order.
			getModel().insertBefore(selection.get(selection.size() - 1).getNextSibling(), group);
			for (IModel m : selection) {
				group.appendChild(m);
			}
		} finally {
			endEdit(edit);
		}
		restoreChildren(getControllerContext());
		select(Collections.singletonList(group));
	}

	/** 選んだグループを解く */
	public void ungroup() {
		List<IModel> released = new ArrayList<IModel>();
		EditContext edit = beginEdit(null);
		try {
			for (IModel g : getSelection()) {
				// Selected objects that are not groups stay selected as they are.
				if (!DrObjects.KIND_GROUP.equals(g.getKind())) {
					released.add(g);
					continue;
				}
				// Children are lifted out one at a time in order, each placed before the group,
				// which keeps their stacking; the empty group is then removed.
				while (g.getFirstChild() != null) {
					IModel c = g.getFirstChild();
					getModel().insertBefore(g, c);
					released.add(c);
				}
				getModel().removeChild(g);
			}
		} finally {
			endEdit(edit);
		}
		restoreChildren(getControllerContext());
		select(released);
	}

	public void align(Align align) {
		List<IModel> selection = getSelection();
		RectF all = getSelectionBounds();
		// Aligning needs at least two objects with a box.
		if (selection.size() < 2 || all == null) {
			return;
		}
		EditContext edit = beginEdit(null);
		try {
			if (align == Align.HORIZONTAL_ADJUST || align == Align.VERTICAL_ADJUST) {
				distribute(selection, all, align == Align.HORIZONTAL_ADJUST);
			} else {
				for (IModel m : selection) {
					RectF r = DrObjects.getBounds(m);
					float dx = 0;
					float dy = 0;
					switch (align) {
					// LEFT with a common left of 10 and an object left of 30 gives dx -20.
					case LEFT: dx = all.left - r.left; break;
					case RIGHT: dx = all.right - r.right; break;
					case HORIZONTAL_CENTER: dx = all.centerX() - r.centerX(); break;
					case TOP: dy = all.top - r.top; break;
					case BOTTOM: dy = all.bottom - r.bottom; break;
					default: dy = all.centerY() - r.centerY(); break;
					}
					DrObjects.offset(m, dx, dy);
				}
			}
		} finally {
			endEdit(edit);
		}
		getSprite().invalidate();
	}

	/** 端の2つは動かさず、間を等しくする */
	private static void distribute(List<IModel> selection, RectF all, final boolean horizontal) {
		// Objects are sorted by left or top edge, and the free space is shared equally between
		// neighbours.
		List<IModel> sorted = new ArrayList<IModel>(selection);
		Collections.sort(sorted, new Comparator<IModel>() {
			@Override
			public int compare(IModel a, IModel b) {
				RectF ra = DrObjects.getBounds(a);
				RectF rb = DrObjects.getBounds(b);
				return Float.compare(horizontal ? ra.left : ra.top, horizontal ? rb.left : rb.top);
			}
		});
		float total = 0;
		for (IModel m : sorted) {
			RectF r = DrObjects.getBounds(m);
			total += horizontal ? r.width() : r.height();
		}
		// Over a span of 0 to 100 with widths 10, 20 and 10 the total is 40 and the gap 30, so the
		// lefts become 0, 40 and 90. Overlapping objects give a negative gap.
		float gap = ((horizontal ? all.width() : all.height()) - total) / (sorted.size() - 1);
		float pos = horizontal ? all.left : all.top;
		for (IModel m : sorted) {
			RectF r = DrObjects.getBounds(m);
			DrObjects.offset(m, horizontal ? pos - r.left : 0, horizontal ? 0 : pos - r.top);
			pos += (horizontal ? r.width() : r.height()) + gap;
		}
	}

	/** 選んだストロークと図形の書式を style にする (図形の形は変えない) */
	public void applyStyle(NtPenStyle style) {
		EditContext edit = beginEdit(null);
		try {
			for (IModel m : getSelection()) {
				applyStyle(m, style);
			}
		} finally {
			endEdit(edit);
		}
		getSprite().invalidate();
	}

	private static void applyStyle(IModel m, NtPenStyle style) {
		if (DrObjects.KIND_STROKE.equals(m.getKind()) || DrObjects.KIND_SHAPE.equals(m.getKind())) {
			m.setProperty(DrObjects.PROP_STYLE, style.toMap());
		}
		// Recurses so that strokes and shapes inside groups change as well; images and units are
		// left alone.
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
			applyStyle(c, style);
		}
	}

	/** 図形を見えている範囲の中ほどに置く */
	public void addShape(String shapeType, NtPenStyle style) {
		RectF area = getVisibleArea();
		// The shape is a square one third of the area's shorter side: a 900 by 600 area gives 200.
		float size = Math.min(area.width(), area.height()) / 3;
		float cx = area.centerX();
		float cy = area.centerY();
		IModel m = getModelManager().createModel(DrObjects.KIND_SHAPE);
		m.setProperty(DrObjects.PROP_SHAPE_TYPE, shapeType);
		m.setProperty(DrObjects.PROP_BOUNDS, new float[] { cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2 });
		m.setProperty(DrObjects.PROP_STYLE, style.toMap());
		addObject(m);
	}

	/** ライブラリの部品 (.atdoc の書庫) の頁のオブジェクトを写して置く。読めなければ false */
	public boolean addLibraryParts(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		// The import runs in a temporary model manager whose state file in the cache directory is
		// deleted, and the manager closed, however the import ends.
		File state = new File(CmUtils.getApplicationContext().getCacheDir(), "libraryparts.state");
		IModelManager part = ModelManagerFactory.newModelManager(state, NtDocumentTemplate.KIND_NOTE);
		try {
			if (part == null || CvZippedXMLConvertUtils.importArchivedDoc(file, part, CvZippedXMLKind.Hayabusadoc,
				new HashMap<String, Object>(), null) != CvResult.Import.Success) {
				return false;
			}
			List<IModel> objects = new ArrayList<IModel>();
			collectPartObjects(part.getRootModel(), objects);
			if (objects.isEmpty()) {
				return false;
			}
			// The objects are copied with their attachments into this note's manager, so nothing
			// points back to the temporary one.
			addObjects(DrClipboard.copyModels(objects, getModelManager()));
			return true;
		} finally {
			if (part != null) {
				part.close();
			}
			state.delete();
		}
	}

	/** 頁・レイヤーの中の描画ユニットが持つオブジェクト */
	private static void collectPartObjects(IModel parent, List<IModel> objects) {
		for (IModel c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			String kind = c.getKind();
			if (NtFactoryMaps.KIND_DRAW_UNIT.equals(kind)) {
				// Only direct children of each drawing unit are taken; pages and layers are
				// searched recursively, and other kinds are skipped.
				for (IModel m = c.getFirstChild(); m != null; m = m.getNextSibling()) {
					objects.add(m);
				}
			} else if (NtDocumentTemplate.KIND_PAGE.equals(kind) || NtDocumentTemplate.KIND_LAYER.equals(kind)) {
				collectPartObjects(c, objects);
			}
		}
	}

	/**
	 * 画像を置く。source は Blob / Uri / File / IntentContent。読めなければ false。
	 * 添付は高解像度の設定 (GenerateHDImage) の大きさまでに縮め、見えている範囲に収める。
	 */
	public boolean addImage(Object source) {
		Blob blob = null;
		Context context = CmUtils.getApplicationContext();
		if (source instanceof Blob) {
			blob = (Blob)source;
		} else if (source instanceof IntentContent) {
			blob = ImageUtils.createImageBlobFromUri(context, Uri.fromFile(((IntentContent)source).getFile()), null);
		} else if (source instanceof File) {
			blob = ImageUtils.createImageBlobFromUri(context, Uri.fromFile((File)source), null);
		} else if (source instanceof Uri) {
			blob = ImageUtils.createImageBlobFromUri(context, (Uri)source, null);
		}
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// High resolution is used when no defaults exist or the setting is missing.
		boolean hd = ud == null || ud.getBoolValue("GenerateHDImage", true);
		Bitmap bitmap = ImageUtils.createBitmapFromBlob(blob, AttachmentsManager.getBitmapShortSideSize(hd),
			AttachmentsManager.getBitmapLongSideSize(hd), null);
		if (bitmap == null) {
			return false;
		}
		boolean alpha = bitmap.hasAlpha();
		// Images with alpha are stored as PNG and others as JPEG at quality 90, under a random
		// ticket with the matching extension.
		Blob data = ImageUtils.createBlobFromBitmap(bitmap, alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90);
		String ticket = UUID.randomUUID().toString() + (alpha ? ".png" : ".jpg");
		try {
			getModelManager().putAttachment(ticket, new ByteArrayInputStream(data.getBytes()));
		} catch (IOException e) {
			CmLog.error(e, "DrUnUnitController.addImage");
			return false;
		}
		RectF area = getVisibleArea();
		// The image fits within 80 percent of the visible area and is never enlarged: an 800 by
		// 600 area and a 2000 by 1000 image give scale 0.32, so 640 by 320.
		float scale = Math.min(1, 0.8f * Math.min(area.width() / bitmap.getWidth(), area.height() / bitmap.getHeight()));
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		IModel m = getModelManager().createModel(DrObjects.KIND_IMAGE);
		m.setProperty(DrObjects.PROP_IMAGE, ticket);
		m.setProperty(DrObjects.PROP_BOUNDS, new float[] { area.centerX() - w / 2, area.centerY() - h / 2, area.centerX() + w / 2, area.centerY() + h / 2 });
		addObject(m);
		return true;
	}

	/** テキストユニットを at (ユニットの座標) に作る (ユニットの書式は既定)。作ったユニットを返す */
	public UnTextUnit addTextUnit(PointF at, String text) {
		IModel m = UnTextUnit.createModel(getModelManager(), at, text, getVisibleArea().width());
		addObject(m);
		DfController c = findController(m);
		return (c instanceof UnTextUnit) ? (UnTextUnit)c : null;
	}

	/** 見えている範囲 (ユニットの座標、用紙の中)。画面に出ていなければ用紙 */
	public RectF getVisibleArea() {
		NtPageController page = getPage();
		RectF paper = (page != null) ? new RectF(0, 0, page.getPaperWidth(), page.getPaperHeight())
			: new RectF(0, 0, NtDocumentTemplate.DEFAULT_PAPER_SIZE.width, NtDocumentTemplate.DEFAULT_PAPER_SIZE.height);
		Viewport viewport = viewport();
		// The visible part counts only when the unit is on stage and the viewport has a size; if
		// it does not overlap the paper, the whole paper is used.
		if (isOnStage() && viewport.getWidth() > 0) {
			PointF a = viewToUnit(0, 0);
			PointF b = viewToUnit(viewport.getWidth(), viewport.getHeight());
			RectF r = new RectF(a.x, a.y, b.x, b.y);
			if (r.intersect(paper)) {
				return r;
			}
		}
		return paper;
	}

	//------------------------------------------------------------------------
	// 書き出し
	//------------------------------------------------------------------------

	public boolean canRasterizeSelection() {
		return getSelectionBounds() != null;
	}

	/** 選んだものを白地の JPEG にする (scale 倍)。選択が無ければ null */
	public byte[] rasterizeSelection(float scale) {
		RectF r = getSelectionBounds();
		if (r == null) {
			return null;
		}
		// Each side is at least one pixel: a 100 by 50 selection at scale 2 gives 200 by 100.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(r.width() * scale)), Math.max(1, Math.round(r.height() * scale)),
			Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The white background is needed because JPEG has no alpha; the canvas is then scaled and
		// shifted so the selection's top left lands at the origin.
		canvas.drawColor(Color.WHITE);
		canvas.scale(scale, scale);
		canvas.translate(-r.left, -r.top);
		for (IModel m : getSelection()) {
			_painter.paintObject(canvas, m);
		}
		Blob blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG, 90);
		bitmap.recycle();
		return (blob != null) ? blob.getBytes() : null;
	}

	//------------------------------------------------------------------------
	// コマンド
	//------------------------------------------------------------------------

	/** 描画ユニットのコマンド。ほかは子のユニットに渡す */
	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		// Align commands are checked first, since alignOf covers a whole range of commands.
		Align align = alignOf(command);
		if (align != null) {
			align(align);
			return true;
		}
		switch (command) {
		case CMD_NAV_PENTOOL:
			NtInkManager.setTool(NtInkManager.TOOL_PEN);
			return true;
		case CMD_CUT:
			cutSelection();
			return true;
		case CMD_COPY:
			copySelection();
			return true;
		case CMD_PASTE:
			return paste();
		case CMD_REMOVE:
			deleteSelection();
			return true;
		case CMD_GROUPING:
			group();
			return true;
		case CMD_UNGROUP:
			ungroup();
			return true;
		case CMD_CHANGE_STYLE:
			applyStyle(NtInkManager.getCurrentPenStyle());
			return true;
		case CMD_BRING_TO_FRONT:
			bringToFront();
			return true;
		case CMD_BRING_TO_BACK:
			sendToBack();
			return true;
		case CMD_ADD_TEXT_UNIT:
			return showTextLocation();
		case CMD_INTERNAL_ADD_TEXT_UNIT: {
			Object location = options.getExtData("location");
			// Without a given location the unit goes one tenth in from the top left of the visible
			// area.
			RectF area = getVisibleArea();
			PointF at = (location instanceof PointF) ? (PointF)location
				: new PointF(area.left + area.width() / 10, area.top + area.height() / 10);
			return addTextUnit(at, CmUtils.toString(options.getExtData("insText"))) != null;
		}
		case CMD_ADD_WEB_UNIT:	// 取り込んだウェブページの画像
		case CMD_INTERNAL_ADD_IMAGE_UNIT: {
			Object source = options.getExtData("imageSource");
			boolean added = addImage(source);
			// The image source is disposed, or the file deleted when asked, whether or not the
			// image was added.
			if (source instanceof IntentContent) {
				((IntentContent)source).dispose();
			} else if (source instanceof File && CmUtils.toBool(options.getExtData("deleteFile"))) {
				((File)source).delete();
			}
			return added;
		}
		case CMD_INTERNAL_ADD_SHAPE_UNIT:
			addShape(CmUtils.toString(options.getExtData("shapeType")), (NtPenStyle)options.getExtData("penStyle"));
			return true;
		case CMD_INTERNAL_ADD_LIBRARY_PARTS:
			return addLibraryParts((File)options.getExtData("libraryItemFile"));
		default:
			return super.performCommand(command, options);
		}
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		// Align commands are reported inhibited while fewer than two objects are selected.
		if (alignOf(command) != null) {
			// 整列は二つ以上を選んでいるときだけ
			return _selection.size() < 2;
		}
		switch (command) {
		case CMD_CUT:
		case CMD_COPY:
			// テキストの編集中は、テキストユニットが決める
			return UnTextUnit.getFocusedTextUnit() == null && !canRasterizeSelection();
		case CMD_SAVE_ALBUM_SELECTION:
			return !canRasterizeSelection();
		default:
			return super.processInhibitCommand(command);
		}
	}

	/** 整列のコマンド (CMD_ORDER_*、Align と同じ順) ならその並べ方、ほかは null */
	private static Align alignOf(NtCommand command) {
		// Relies on NtCommand listing the eight order commands together, starting at
		// CMD_ORDER_LEFT, in Align's order: CMD_ORDER_LEFT gives 0 and so LEFT.
		int i = command.ordinal() - NtCommand.CMD_ORDER_LEFT.ordinal();
		return (i >= 0 && i < Align.values().length) ? Align.values()[i] : null;
	}

	/** テキストユニットを置く位置の指定を出す。押した所のユニットを編集する (無ければ作る) */
	private boolean showTextLocation() {
		final NtNoteController note = getNote();
		final INtEditor editor = (note != null) ? note.getDocument().getEditorDelegate() : null;
		if (editor == null) {
			return false;
		}
		// The location view is shown on the UI thread. A tap inside a text unit focuses it, a tap
		// elsewhere edits or creates one through editTextAt, and finishing closes the view.
		CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
				editor.showSetTextUnitLocationView(note, new NtSetTextLocation.NtSetTextLocationListener() {
					@Override
					public void tappedInTextUnit(NtUnitController focusTextUnit, NtFocusOption option) {
						note.requestSetFocus(focusTextUnit, option);
					}

					@Override
					public void tapped(boolean isCanceled) {
						editor.closeSetTextUnitLocationView();
					}

					@Override
					public void createTextUnit(PointF point) {
						editTextAt(point);
					}
				});
			}
		});
		return true;
	}

	/** 選択のメニューに出すコマンド (並びと入れ子は描画のメニュー表 FXUIID_DRAW_MENU が決める) */
	private static final NtCommand[] SELECTION_COMMANDS = { NtCommand.CMD_CUT, NtCommand.CMD_COPY, NtCommand.CMD_PASTE,
		NtCommand.CMD_REMOVE, NtCommand.CMD_GROUPING, NtCommand.CMD_UNGROUP, NtCommand.CMD_CHANGE_STYLE,
		NtCommand.CMD_BRING_TO_FRONT, NtCommand.CMD_BRING_TO_BACK, NtCommand.CMD_EDIT_CONVERTTEXT_TOFONT,
		NtCommand.CMD_EDIT_CONVERTTEXT_TOSTROKE, NtCommand.CMD_ORDER_LEFT, NtCommand.CMD_ORDER_RIGHT,
		NtCommand.CMD_ORDER_HORIZONTAL, NtCommand.CMD_ORDER_TOP, NtCommand.CMD_ORDER_BOTTOM, NtCommand.CMD_ORDER_VERTICAL,
		NtCommand.CMD_ORDER_HORIZONTAL_ADJUST, NtCommand.CMD_ORDER_VERTICAL_ADJUST };

	/** 選択を押したときのメニュー: 今できるコマンド (切り取り、コピー、削除、重なり順、グループ、書式、文字の変換、整列) を描画のメニュー表に沿って出す */
	private void showSelectionMenu() {
		Viewport viewport = viewport();
		NtNoteController note = getNote();
		final NtCommandManager manager = (note != null) ? note.getDocument().getCommandManager() : null;
		if (viewport == null || manager == null || _selection.isEmpty()) {
			return;
		}
		ArrayList<UiMenuItem> items = new ArrayList<UiMenuItem>();
		for (NtCommand command : SELECTION_COMMANDS) {
			// Only commands the command manager reports as surely enabled are offered.
			if (manager.isCommandSurelyEnabled(command)) {
				UiMenuItem item = new UiMenuItem();
				item.set_command(command);
				item.set_caption(FxManagerDef.getTitleText(FxManager.getFxId(command)));
				items.add(item);
			}
		}
		RectF r = getSelectionBounds();
		// The anchor is the selection box turned into view coordinates and then transformed
		// through the viewport.
		PointF a = unitToView(r.left, r.top), b = unitToView(r.right, r.bottom);
		Rect anchor = CmUtils.transformRect(new Rect((int)a.x, (int)a.y, (int)b.x, (int)b.y), viewport, null);
		NtEditorWindowController.ShowContextMenu(FxManagerDef.FxId.FXUIID_DRAW_MENU, items, new MenuEventListener() {
			@Override
			public void onSelect(View view, Object command, Object options) {
				manager.execCommand((NtCommand)command, null);
			}
		}, anchor);
	}
}
