/*
 * Runs a drawing unit inside a real document tree backed by a state file in a temporary folder,
 * and touches it through a 400x400 Viewport. open builds the model manager, the controller factory
 * and the document, then places the unit's sprite on a 400x400 page so that pixels can be read
 * back. The tests draw a stroke and check that it shows and survives reopening, erase it and bring
 * it back with undo, and type text that must be saved and found by a case-insensitive search.
 * reopen saves, tears everything down, and opens again from the same file.
 */
package com.zenvitec.un.draw2.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Rasterizer;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** 描いたインクが出て保存され、消しゴムで消えてアンドゥで戻り、打った文字が保存されて検索で見つかる */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrUnUnitControllerTest {
	/**
	 * Exposes the document's root note controller so the test can take the unit from its first
	 * child.
	 */
	static class Doc extends DfDocument {
		DfNoteController root() {
			return _rootController;
		}
	}

	/**
	 * Each test gets its own folder, so the state file never carries over between tests.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private IModelManager _mm;
	private Doc _doc;
	private Viewport _vp;
	private DrUnUnitController _unit;

	/** ノートに描画ユニット1つ。ユニットのスプライトを 400x400 の頁に載せて Viewport に出す */
	private void open(boolean create) {
		File file = new File(_tmp.getRoot(), "note.state");
		// A new manager starts a note model of kind $freenote; restoring reads back what reopen
		// saved to the same file.
		_mm = create ? ModelManagerFactory.newModelManager(file, "$freenote") : ModelManagerFactory.restoreModelManager(file);
		if (create) {
			// Only a new note gets the drawing unit model; a restored one already holds it.
			_mm.getRootModel().appendChild(_mm.createModel(NtFactoryMaps.KIND_DRAW_UNIT));
		}
		// Every model kind in the note maps to its controller class, including text units, so
		// addTextUnit and restore can build them.
		ControllerFactory factory = new ControllerFactory();
		factory.register("$freenote", DfNoteController.class);
		factory.register(NtFactoryMaps.KIND_DRAW_UNIT, DrUnUnitController.class);
		factory.register(NtFactoryMaps.KIND_TEXT_UNIT, UnTextUnit.class);
		// The static flag is cleared only while the Viewport is built, then set back to true for
		// any later code that reads it.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		_vp = new Viewport(RuntimeEnvironment.getApplication());
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = true;
		// Measuring and laying out at exactly 400x400 gives the Viewport a real size, so touch
		// coordinates and pixels line up with the page.
		_vp.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		_vp.layout(0, 0, 400, 400);
		_doc = new Doc();
		// Only the context and the viewport are provided; addMainView does nothing because the
		// Viewport is laid out by hand.
		_doc.init(new IOwnerView() {
			@Override
			public void addMainView(DfNoteController rootController) {
			}

			@Override
			public Context getAndroidContext() {
				return _vp.getContext();
			}

			@Override
			public Viewport getViewport() {
				return _vp;
			}
		}, _mm, factory, new SettingsFactory(), new SizeF(400, 400), new ControllerContext());
		// The unit is taken from the root's children after binding, as child 0, the drawing unit
		// appended when the note was created.
		_doc.bindToWindow();
		_unit = (DrUnUnitController)_doc.root().getChild(0);
		Sprite page = new Sprite();
		page.setWidth(400);
		page.setHeight(400);
		// The page sprite matches the 400x400 viewport, so page coordinates equal touch and pixel
		// coordinates.
		page.addChild(_unit.getSprite());
		_vp.getStage().addChild(page);
	}

	private void reopen() {
		// Models are saved before the document is destroyed and the manager closed, so open(false)
		// restores the latest state.
		_doc.saveModels();
		_doc.destroy();
		_mm.close();
		open(false);
	}

	private void touch(int action, float x, float y) {
		// The event is dispatched to the Viewport and then recycled; the times and meta state are
		// zero.
		MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
		_vp.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private int pixel(int x, int y) {
		// Each call paints the stage into a new 400x400 rasterizer, so the pixel read reflects the
		// stage at that moment.
		Rasterizer r = new Rasterizer();
		r.setWidth(400);
		r.setHeight(400);
		r.paint(_vp.getStage(), 0, 0, 1, 1);
		return r.getImage().getPixel(x, y);
	}

	/** (50, 200) から (350, 200) へ太さ 6 の黒で引く */
	private void drawLine() {
		NtPenStyle pen = new NtPenStyle();
		pen.lineWidth = 6;
		// A pen of width 6 with no colour set is used; the tests expect its ink to be black.
		NtInkManager.setCurrentPenStyle(pen);
		NtInkManager.setTool(NtInkManager.TOOL_PEN);
		touch(MotionEvent.ACTION_DOWN, 50, 200);
		// Moves every 10 px from 60 to 350, 30 moves in all, so the stroke covers (200, 200).
		for (int x = 60; x <= 350; x += 10) {
			touch(MotionEvent.ACTION_MOVE, x, 200);
		}
		touch(MotionEvent.ACTION_UP, 350, 200);
	}

	@Test
	public void strokeIsShownSavedAndShownAgainOnReopen() {
		open(true);
		drawLine();
		// The unit's first model child must be a stroke, and its ink must show black at the middle
		// of the line.
		assertEquals(DrObjects.KIND_STROKE, _unit.getModel().getFirstChild().getKind());
		assertEquals(Color.BLACK, pixel(200, 200));
		reopen();
		// After reopening, the unit holds exactly one child, the restored stroke, and it still
		// shows on screen.
		assertEquals(1, _unit.getModel().getChildCount());
		assertEquals(Color.BLACK, pixel(200, 200));
	}

	@Test
	public void erasedStrokeIsGoneAndComesBackOnUndo() {
		open(true);
		drawLine();
		NtInkManager.setTool(NtInkManager.TOOL_ERASER);
		// The eraser crosses the line vertically at x 200, from 150 to 250, through the stroke.
		touch(MotionEvent.ACTION_DOWN, 200, 150);
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		touch(MotionEvent.ACTION_UP, 200, 250);
		assertNull(_unit.getModel().getFirstChild());
		// With the stroke gone, the model has no first child and the pixel reads 0, which is fully
		// transparent.
		assertEquals(0, pixel(200, 200));
		// Undo on the model manager restores the erased stroke both in the model and on screen.
		_mm.undo();
		assertEquals(DrObjects.KIND_STROKE, _unit.getModel().getFirstChild().getKind());
		assertEquals(Color.BLACK, pixel(200, 200));
	}

	@Test
	public void typedTextIsSavedAndFoundBySearch() {
		open(true);
		UnTextUnit text = _unit.addTextUnit(new PointF(20, 20), "");
		// Focusing the text unit's input view lets the typed text be appended as a user would type
		// it.
		text.focusToViewForSoftInputAndShowSoftInput(false);
		((EditText)text.getViewForSoftInput()).append("Meeting notes");
		// The looper clock is moved forward one second so the typed text is stored in the model
		// before reopening.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		reopen();
		// Searching for "NOTES" in capitals must find "Meeting notes", so the search ignores case
		// and works on the restored models.
		List<IModel> hits = UnTextUnit.searchText(_mm.getRootModel(), "NOTES");
		assertEquals(1, hits.size());
		assertEquals("Meeting notes", hits.get(0).getPropertyAsString("text"));
	}
}
