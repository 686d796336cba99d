/*
 * Runs editor tool, ink, object, paper, note-setting, send, voice, menu and bar jobs, each in a
 * fresh EditorActivity built by openEditor from an intent with no command. The activity, its
 * controller and the window controller are kept in fields and shared by every helper. Input is
 * simulated: touches are sent to the activity's root view, Ctrl shortcuts go to onKeyDown, and
 * buttons, menu rows and dialog items are found by id, fragment tag, view tag or visible caption
 * and clicked. After each step the main looper is drained with idle, or polled with waitFor when
 * the result arrives later. Results are checked on the current page's drawing-unit model, the
 * window's document, user defaults, started intents or written files. The tool choice, the app
 * clipboard, user defaults and the library are JVM-wide, so tests reset or install what they rely
 * on.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.ns.NsCollaboDeviceInfo;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.NsCollaboManagerTest;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.stubs.CollaboServer;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.LibraryGridDialog;
import com.zenvitec.ui.menu.UiMenuToolLayoutView;
import com.zenvitec.un.draw2.unit.DrObjects;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.time.Duration;
import java.util.concurrent.Callable;

/** 編集画面のジョブ E16-E42: ツール、インク、オブジェクト、用紙、ノートの設定、送る、音声、メニュー、バー */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorToolsJobsTest {
	/**
	 * Keeps the activity alive for the whole test so the tests can pause or recreate it.
	 */
	private ActivityController<EditorActivity> _controller;
	private EditorActivity _activity;
	/**
	 * This is read once the note is prepared and then used for all commands and model checks.
	 */
	private NtEditorWindowController _window;

	@Before
	public void openEditor() {
		// The flag is set before the activity is built so the views are created with it;
		// closeEditor puts it back to true.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		// The empty intent carries no command, so the editor opens whatever note it picks on its
		// own.
		_controller = Robolectric.buildActivity(EditorActivity.class, new Intent()).setup();
		_activity = _controller.get();
		// getInstance can still be null right after setup, so the null check comes before
		// isNotePrepared.
		waitFor(() -> NtEditorWindowController.getInstance() != null && NtEditorWindowController.getInstance().isNotePrepared());
		_window = NtEditorWindowController.getInstance();
	}

	@After
	public void closeEditor() {
		// Both the texture-view flag and the current tool are static, so they are reset here so
		// that later tests start from the same state.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = true;
		NtInkManager.setTool(NtInkManager.TOOL_PEN);
	}

	static void waitFor(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// The condition is checked before any idle, so a condition that is already true
			// returns at once.
			while (!done.call()) {
				// A timeout throws AssertionError, which is an Error, not an Exception, so it
				// passes the catch below unchanged.
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Moving the looper clock 50 ms per round lets delayed posts run, not only tasks
				// due now.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Exceptions thrown by the condition are wrapped so tests need no throws clause.
			throw new AssertionError(e);
		}
	}

	private void idle() {
		// This runs only tasks that are due now; the clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void exec(NtCommand command, CmContext options) {
		_window.getCommandManager().execCommand(command, options);
		idle();
	}

	private DrUnUnitController drawUnit() {
		// The cast only holds while the current page's root unit is a drawing unit.
		return (DrUnUnitController)_window.getMainSheet().getCurrentPage().getCurrentRootUnitController();
	}

	private View viewport() {
		return _activity._rootView;
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0; only action and position matter to the
		// editor here.
		MotionEvent ev = MotionEvent.obtain(0, 0, action, x, y, 0);
		viewport().dispatchTouchEvent(ev);
		// The event is recycled after dispatch because obtain draws it from a shared pool.
		ev.recycle();
		idle();
	}

	/** 見えている所の中ほどを横に引く */
	private void stroke() {
		View v = viewport();
		// For a 400 px wide view, this draws from x = 100 to x = 300 at mid height, with moves
		// every 10 px (21 of them).
		float y = v.getHeight() / 2f, x0 = v.getWidth() / 4f, x1 = v.getWidth() * 3 / 4f;
		touch(MotionEvent.ACTION_DOWN, x0, y);
		for (float x = x0; x <= x1; x += 10) {
			touch(MotionEvent.ACTION_MOVE, x, y);
		}
		touch(MotionEvent.ACTION_UP, x1, y);
	}

	private static View findText(View root, String text) {
		// contentEquals compares the characters, so text with spans still matches; hidden views
		// are skipped so only a visible caption is found.
		if (root instanceof TextView && text.contentEquals(((TextView)root).getText()) && root.isShown()) {
			return root;
		}
		// The search is depth-first, and the first match in child order wins.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				View found = findText(((ViewGroup)root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void clickText(String text) {
		View v = findText(_activity.getWindow().getDecorView(), text);
		// The caption is the failure message, so a missing item names itself.
		assertNotNull(text, v);
		v.performClick();
		idle();
	}

	private void selectTool(String caption) {
		// The detail window is opened only when the caption is not shown or the window is closed,
		// so a window that is already open is not toggled shut.
		if (findText(_activity.getWindow().getDecorView(), caption) == null || !_activity.isDetailWindowOpen()) {
			_activity.findViewById(R.id.editor_bottombar_dwindow).performClick();
			idle();
		}
		// 3 段目がツールの列 (題、モード、ツール)
		View tools = ((ViewGroup)_activity.getFragmentManager().findFragmentByTag("DetailWindow").getView()).getChildAt(2);
		// Searching only inside the tool row avoids clicking the same caption in the title or mode
		// rows.
		View v = findText(tools, caption);
		assertNotNull(caption, v);
		v.performClick();
		idle();
	}

	/** E16: 詳細ウィンドウのペン・消しゴム・選択でツールが変わり、ペンモードになる */
	@Test
	public void e16_toolChoiceFromTheDetailWindow() {
		selectTool(_activity.getString(R.string.Editor_Tool_Eraser));
		assertEquals(NtInkManager.TOOL_ERASER, NtInkManager.getTool());
		// Picking the eraser also puts the sheet in pen mode.
		assertEquals(NtNoteController.NoteMode.PEN, _window.getMainSheet().getNoteMode());
		selectTool(_activity.getString(R.string.Fx_TEXT_CTX_SELECT));
		assertEquals(NtInkManager.TOOL_SELECT, NtInkManager.getTool());
		selectTool(_activity.getString(R.string.Menu_Mode_Pen));
		assertEquals(NtInkManager.TOOL_PEN, NtInkManager.getTool());
	}

	/** E17: ペンで引いた線が保存され、消しゴムで消える */
	@Test
	public void e17_drawAndEraseAStroke() {
		// The pen style is set before the pen is chosen.
		NtPenStyle pen = new NtPenStyle();
		pen.lineWidth = 6;
		NtInkManager.setCurrentPenStyle(pen);
		selectTool(_activity.getString(R.string.Menu_Mode_Pen));
		stroke();
		// The stroke must be the first and only child of the drawing unit.
		IModel first = drawUnit().getModel().getFirstChild();
		assertNotNull(first);
		assertEquals(DrObjects.KIND_STROKE, first.getKind());
		selectTool(_activity.getString(R.string.Editor_Tool_Eraser));
		View v = viewport();
		// The eraser drags vertically through the centre, from 30 px above to 30 px below,
		// crossing the horizontal stroke, which spans from a quarter to three-quarters of the
		// width.
		touch(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f - 30);
		touch(MotionEvent.ACTION_MOVE, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f + 30);
		assertNull(drawUnit().getModel().getFirstChild());
	}

	private android.app.Dialog dialog(String tag) {
		// Dialog fragments can appear after the triggering idle, so their tags are polled.
		waitFor(() -> _activity.getFragmentManager().findFragmentByTag(tag) != null);
		return ((android.app.DialogFragment)_activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** E25: ライブラリの部品を選ぶと、その部品のオブジェクトが頁に置かれる */
	@Test
	public void e25_libraryPartIsPutOnThePage() {
		// 同梱の部品「赤いタグ」は四角が1つある頁
		installLibrary();
		// The drawing unit is taken before the part is placed, and the page must start empty.
		DrUnUnitController unit = drawUnit();
		String id = RED_TAG;
		assertNull(unit.getModel().getFirstChild());

		exec(NtCommand.CMD_PUTIN_PARTS, null);
		GridView grid = (GridView)dialog("NtEditorWindowController#handlePutInParts").findViewById(R.id.library_grid);
		// The grid order is not fixed, so the part is found by its entityId; with duplicates, the
		// last match wins.
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (id.equals(((LibraryGridDialog.Item)grid.getAdapter().getItem(i)).entityId)) {
				position = i;
			}
		}
		assertTrue(position >= 0);
		// Passing null as the view is enough because the listener reads the position.
		grid.performItemClick(null, position, position);
		idle();
		IModel placed = unit.getModel().getFirstChild();
		assertNotNull(placed);
		assertEquals("rectangle", placed.getPropertyAsString(DrObjects.PROP_SHAPE_TYPE));
	}

	/** E26: 図形の一覧で四角を選ぶと、頁に四角が置かれる */
	@Test
	public void e26_shapeFromTheShapeList() {
		exec(NtCommand.CMD_PUTIN_SHAPE, null);
		GridView grid = (GridView)dialog("NtEditorWindowController#handlePutInShape").findViewById(R.id.shape_grid);
		// Position 2 of the shape grid gives the rectangle that the assertion below checks.
		grid.performItemClick(null, 2, 2);
		idle();
		IModel placed = drawUnit().getModel().getFirstChild();
		assertNotNull(placed);
		assertEquals(DrObjects.KIND_SHAPE, placed.getKind());
		assertEquals("rectangle", placed.getPropertyAsString(DrObjects.PROP_SHAPE_TYPE));
	}

	private void ctrl(int keyCode) {
		// Only a key-down with META_CTRL_ON is sent; the editor acts on it without a key-up.
		_activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
		idle();
	}

	private int objectCount() {
		// This counts only top-level objects, so a group counts as one.
		return drawUnit().getModel().getChildCount();
	}

	/** 選択ツールで画面の隅から隅まで囲む */
	private void selectAll() {
		// The select tool drags across the view; the 2 px inset keeps the touches inside the
		// view's bounds.
		selectTool(_activity.getString(R.string.Fx_TEXT_CTX_SELECT));
		View v = viewport();
		touch(MotionEvent.ACTION_DOWN, 2, 2);
		// A middle move makes the drag look like a real swipe before it reaches the far corner.
		touch(MotionEvent.ACTION_MOVE, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(MotionEvent.ACTION_MOVE, v.getWidth() - 2, v.getHeight() - 2);
		touch(MotionEvent.ACTION_UP, v.getWidth() - 2, v.getHeight() - 2);
	}

	/** E20: 選んだ図形を Ctrl+C / Ctrl+V で写し、Ctrl+X で切り取る */
	@Test
	public void e20_copyPasteAndCutObjects() {
		drawUnit().addShape("rectangle", new NtPenStyle());
		selectAll();
		// Copy then paste adds a second object next to the first: 1 + 1 = 2.
		ctrl(KeyEvent.KEYCODE_C);
		ctrl(KeyEvent.KEYCODE_V);
		assertEquals(2, objectCount());
		selectAll();
		// Both objects are selected again, so cut removes both and leaves 0.
		ctrl(KeyEvent.KEYCODE_X);
		assertEquals(0, objectCount());
		// Pasting after the cut puts both objects back.
		ctrl(KeyEvent.KEYCODE_V);
		assertEquals(2, objectCount());
	}

	/** E20: アプリのクリップボードが空のとき、ほかのアプリで写した文字を Ctrl+V で貼るとテキストユニットになる */
	@Test
	public void e20_pasteTextCopiedInAnotherApp() throws Exception {
		// ほかの試験が写したオブジェクトが残っていれば空にする (アプリのクリップボードは JVM に一つ)
		ReflectionHelpers.setStaticField(Class.forName("com.zenvitec.un.draw2.unit.DrClipboard"), "_items", new ArrayList<Object>());
		((ClipboardManager)_activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", "from another app"));
		// With the app clipboard emptied above, Ctrl+V falls back to the system clipboard's plain
		// text.
		ctrl(KeyEvent.KEYCODE_V);
		IModel text = drawUnit().getModel().getFirstChild();
		// The pasted text becomes a text unit, not a drawing object.
		assertEquals(NtFactoryMaps.KIND_TEXT_UNIT, text.getKind());
		assertEquals("from another app", text.getPropertyAsString("text"));
	}

	/** E21: Ctrl+Z で消え、Ctrl+Y で戻る */
	@Test
	public void e21_undoAndRedo() {
		// Adding one shape is undone as one step, taking the count from 1 to 0, and redo brings
		// back 1.
		drawUnit().addShape("triangle", new NtPenStyle());
		ctrl(KeyEvent.KEYCODE_Z);
		assertEquals(0, objectCount());
		ctrl(KeyEvent.KEYCODE_Y);
		assertEquals(1, objectCount());
	}

	/** 結果を返した後、画像が置かれるのを待つ */
	private void expectImage() {
		// Images are placed after the result is handled, so the count is polled and not read at
		// once.
		waitFor(() -> objectCount() == 1);
		assertEquals(DrObjects.KIND_IMAGE, drawUnit().getModel().getFirstChild().getKind());
	}

	private static Bitmap picture() {
		// A small solid red ARGB bitmap is enough for an image object; its size is 40 x 30.
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		return b;
	}

	private static File pictureFile(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value does not change the output.
			picture().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** E22: ギャラリーから選んだ画像が頁に置かれる */
	@Test
	public void e22_imageFromTheGallery() throws Exception {
		exec(NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
		// The gallery request is wrapped in a chooser, and the real pick intent is in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(_activity).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File file = pictureFile(new File(_activity.getCacheDir(), "pick.png"));
		// The result has to be delivered for the chooser intent that was started, with the picked
		// file's URI as data.
		shadowOf(_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		expectImage();
	}

	/** E23: カメラで撮った写真 (EXTRA_OUTPUT のファイル) が頁に置かれる */
	@Test
	public void e23_photoFromTheCamera() throws Exception {
		exec(NtCommand.CMD_TAKE_A_PICTURE, null);
		Intent camera = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The editor picks the output location and passes it in EXTRA_OUTPUT.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo is written to that path before the result arrives; the result data is null, so
		// the editor has to read the file.
		pictureFile(new File(out.getPath()));
		shadowOf(_activity).receiveResult(camera, Activity.RESULT_OK, null);
		expectImage();
	}

	/** E24: ウェブページの画面で取り込んだ画像が頁に置かれる */
	@Test
	public void e24_webPageCapture() {
		exec(NtCommand.CMD_READ_WEBPAGE, null);
		Intent web = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(WebPageActivity.class.getName(), web.getComponent().getClassName());
		// The capture is handed over through a static field on WebPageActivity, so it is set
		// before the result is delivered.
		WebPageActivity.capturedBlob = ImageUtils.createBlobFromBitmap(picture(), Bitmap.CompressFormat.PNG, 100);
		// The result sends back the same "url" extra the request carried.
		shadowOf(_activity).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("url", web.getStringExtra("url")));
		expectImage();
	}

	/** E27: 選んだ2つの図形を、選択のメニューの操作でグループにする。一つだけを選んでいると整列は出ない */
	@Test
	public void e27_groupTwoObjectsFromTheSelectionMenu() {
		drawUnit().addShape("rectangle", new NtPenStyle());
		drawUnit().addShape("ellipse", new NtPenStyle());
		selectAll();
		// Tapping inside a selection of two objects opens the selection menu, which includes the
		// order menu.
		tapSelection();
		assertNotNull(findText(_activity.getWindow().getDecorView(), _activity.getString(R.string.Fx_ORDER_MENU)));
		clickText(_activity.getString(R.string.Fx_OPERATION_MENU));
		clickText(_activity.getString(R.string.Fx_GROUPING));
		// Grouping replaces the two objects with a single group object.
		assertEquals(1, objectCount());
		assertEquals(DrObjects.KIND_GROUP, drawUnit().getModel().getFirstChild().getKind());
		// Tapping again now selects just the group, which changes the menu items shown.
		tapSelection();
		assertNotNull(findText(_activity.getWindow().getDecorView(), _activity.getString(R.string.Fx_CUT)));
		assertNull(findText(_activity.getWindow().getDecorView(), _activity.getString(R.string.Fx_ORDER_MENU)));
	}

	/** 選択の中を押す (選択のメニューが出る) */
	private void tapSelection() {
		View v = viewport();
		touch(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		// touch has already idled; this extra idle lets the menu that the tap posts appear.
		idle();
	}

	/** E29: 用紙の大きさで A5 横を選び、今の頁に当てる */
	@Test
	public void e29_paperSizeOfTheCurrentPage() {
		exec(NtCommand.CMD_PAPER_SIZE_SETTING, null);
		android.app.Dialog dlg = dialog("PaperSelect");
		((UiRadioGroup)dlg.findViewById(R.id.paper_size)).setCurrentButtonIndex(2);
		((UiRadioGroup)dlg.findViewById(R.id.paper_orientation)).setCurrentButtonIndex(1);
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// The confirm dialog asks where to apply the size, and row 1 applies it to the current
		// page.
		AlertDialog confirm = (AlertDialog)dialog("PaperSelect_Confirm");
		confirm.getListView().performItemClick(null, 1, 1);
		// 595 x 420 are the A5 landscape sizes in points, which the page must report once the
		// change is done.
		waitFor(() -> _window.getMainSheet().getCurrentPage().getPaperWidth() == 595f);
		assertEquals(420f, _window.getMainSheet().getCurrentPage().getPaperHeight(), 0.01);
	}

	/** 送り出された Intent (アクティビティかアプリから) を待つ */
	private Intent startedIntent() {
		// A one-element array lets the lambda pass the intent out.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			found[0] = shadowOf(_activity).getNextStartedActivity();
			if (found[0] == null) {
				// Some sends start from the application context, so its queue is checked when the
				// activity's queue is empty.
				found[0] = shadowOf(_activity.getApplication()).getNextStartedActivity();
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** E34: 送る (アプリへ) で PDF を選ぶと、PDF のファイルを付けた ACTION_SEND が出る */
	@Test
	public void e34_sendAsPdf() {
		exec(NtCommand.CMD_SEND_TARGET_SERVICE_APPLICATION, null);
		android.app.Dialog dlg = dialog("SendDialog");
		dlg.findViewById(R.id.send_type_pdf).performClick();
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		Intent chooser = startedIntent();
		// The send can come wrapped in a chooser or bare; both cases are handled.
		Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		// The PDF is attached as EXTRA_STREAM.
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertNotNull(stream);
	}

	/** E35: アルバムに保存 (この頁) で、頁の JPEG が写真のフォルダにできる */
	@Test
	public void e35_saveThePageToTheAlbum() {
		drawUnit().addShape("rectangle", new NtPenStyle());
		// Clearing the title makes the saved file take a date-and-time name.
		_window.getDocument().getDocumentEditor().setMetaData("title", null);	// 表題の無いノートは日時の名前になる
		File dir = CmUtils.getPictureDir();
		int before = jpegs(dir);
		exec(NtCommand.CMD_SEND_TARGET_SERVICE_ALBUM, null);
		android.app.Dialog dlg = dialog("SendDialog");
		dlg.findViewById(R.id.send_page_current).performClick();
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// Exactly one new JPEG is expected in the picture folder.
		waitFor(() -> jpegs(dir) == before + 1);
	}

	private static int jpegs(File dir) {
		// A missing folder, or one that cannot be listed, counts as zero JPEGs.
		File[] files = (dir != null) ? dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jpg")) : null;
		return (files != null) ? files.length : 0;
	}

	/** E36: 「共有」ボタンのメニューの印刷でノートを PDF にして端末の印刷に渡す (誤りの知らせは出ない) */
	@Test
	public void e36_printAsPdf() {
		_activity.findViewById(R.id.editor_commandbar_btn_share).performClick();
		idle();
		clickText(_activity.getString(R.string.SendWindow_Print));
		// The print path writes a PDF under the temporary data folder; exactly one non-empty PDF
		// is expected.
		waitFor(() -> pdfs(CmUtils.getTemporaryDataDirectory()) == 1);
		idle();
		android.app.Dialog shown = ShadowDialog.getLatestDialog();
		// A shown dialog at this point would be an error notice, so either no dialog exists or it
		// is not showing.
		assertTrue(shown == null || !shown.isShowing());
	}

	private static int pdfs(File dir) {
		int n = 0;
		File[] files = dir.listFiles();
		// listFiles gives null for unreadable folders, and an empty array stands in so the loop
		// runs zero times.
		for (File f : (files != null) ? files : new File[0]) {
			// Subfolders are counted recursively, and zero-length PDFs are not counted.
			n += f.isDirectory() ? pdfs(f) : (f.getName().endsWith(".pdf") && f.length() > 0 ? 1 : 0);
		}
		return n;
	}

	/** E32: ノートの設定で題と頭書きを変えると、ノートに入る */
	@Test
	public void e32_noteSettingsTitleAndHeader() {
		exec(NtCommand.CMD_DOCUMENT_SETTING2, null);
		android.app.Dialog dlg = dialog("DocumentSettings2");
		((EditText)dlg.findViewById(R.id.docsettings_title)).setText("Trip plan");
		((EditText)dlg.findViewById(R.id.docsettings_header)).setText("Team A");
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// The title reaches the document later, so it is polled; the header is then read from the
		// document settings.
		waitFor(() -> "Trip plan".equals(_window.getDocument().getDocumentTitle()));
		assertEquals("Team A", _window.getDocument().getDocumentEditor().getDocumentSettings().getHeader());
	}

	private static <T extends View> T findView(View root, Class<T> cls, Object tag) {
		// A null tag matches any view; otherwise the view's tag must be equal to the given tag.
		// Hidden views never match.
		if (cls.isInstance(root) && root.isShown() && (tag == null || tag.equals(root.getTag()))) {
			return cls.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				T found = findView(((ViewGroup)root).getChildAt(i), cls, tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** E41: バーを隠すと「バーを出す」ボタンが出て、その全画面メニューの「バーを出す」でバーが戻る */
	@Test
	public void e41_hideAndShowTheBars() {
		Fragment actionBar = _activity.getFragmentManager().findFragmentById(R.id.actionbar);
		// The action bar fragment must be hidden by the command.
		exec(NtCommand.CMD_HIDE_BAR, null);
		assertTrue(actionBar.isHidden());
		// While the bars are hidden, the hover layer shows a show-bar button.
		View showBar = _activity.getHover().getShowBarBtn();
		assertTrue(showBar.isShown());
		showBar.performClick();
		idle();
		View root = _activity.getWindow().getDecorView();
		// The button opens a tool menu layout, and the item is found inside it by its FxId tag.
		UiMenuToolLayoutView tools = findView(root, UiMenuToolLayoutView.class, null);
		assertNotNull(tools);
		findView(tools, View.class, FxManagerDef.FxId.FXUIID_SHOW_BAR).performClick();
		idle();
		assertFalse(actionBar.isHidden());
		// Once the bars are back, the show-bar button is no longer visible.
		assertFalse(showBar.isShown());
	}

	/** E42: システムの設定で高解像度の画像を切ると、ユーザー設定に残る */
	@Test
	public void e42_systemOptionIsSaved() {
		exec(NtCommand.CMD_SYSTEM_OPTION, null);
		// The system options dialog is found by its fragment tag.
		android.app.Dialog dlg = dialog("SystemOption");
		((CompoundButton)dlg.findViewById(R.id.switch_generatehdimage)).setChecked(false);
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// The default passed is true, so false can only come from a stored value.
		assertFalse(NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true));
		// User defaults outlive the test, so the value is put back for later tests.
		NtUserDefaults.getInstance().setValue("GenerateHDImage", true);
	}

	/** テキストモードにして画面の中ほどを押し、できたテキストユニットに打つ */
	private void typeText(String text) {
		((ViewGroup)_activity.findViewById(R.id.editor_modebar)).getChildAt(2).performClick();
		// Child 2 of the mode bar is the text-mode button, as the next assertion checks.
		idle();
		assertEquals(NtNoteController.NoteMode.TEXT, _window.getMainSheet().getNoteMode());
		View v = viewport();
		// Tapping at a third of the height, not the centre, places the unit in a spot that
		// selectAll and tapSelection in other tests do not depend on.
		touch(MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 3f);
		touch(MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 3f);
		// The text unit and its focus come after the tap is handled, so focus is polled.
		waitFor(() -> UnTextUnit.getFocusedTextUnit() != null);
		((EditText)UnTextUnit.getFocusedTextUnit().getViewForSoftInput()).append(text);
		// Moving the clock 1 second lets the typed text reach the model.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** E18: テキストモードで押した所にテキストユニットができ、打った文字がノートに入る */
	@Test
	public void e18_typeATextUnit() {
		typeText("Agenda");
		IModel text = drawUnit().getModel().getFirstChild();
		assertEquals(NtFactoryMaps.KIND_TEXT_UNIT, text.getKind());
		assertEquals("Agenda", text.getPropertyAsString("text"));
	}

	/**
	 * E19: 文字と図形を選んで押したメニューの「文字を線に」で、テキストユニットが線に置き換わる。
	 * インクを文字にする認識は入っていないので、その項目は出ない
	 */
	@Test
	public void e19_textToInkFromTheSelectionMenu() {
		typeText("Ok");
		// The rectangle makes the selection hold both text and a shape.
		drawUnit().addShape("rectangle", new NtPenStyle());
		selectAll();
		tapSelection();
		clickText(_activity.getString(R.string.Fx_OPERATION_MENU));
		// Ink-to-text recognition is absent, so its menu item must not be shown.
		assertNull(findText(_activity.getWindow().getDecorView(), _activity.getString(R.string.Fx_EDIT_CONVERTTEXT_TOFONT)));
		clickText(_activity.getString(R.string.Fx_EDIT_CONVERTTEXT_TOSTROKE));
		// findKind searches the whole tree, so no text unit may remain at any depth.
		assertNull(findKind(drawUnit().getModel(), NtFactoryMaps.KIND_TEXT_UNIT));
		assertNotNull(findKind(drawUnit().getModel(), DrObjects.KIND_STROKE));
	}

	/** 同梱の背景画像が入るのを待つ */
	private static void waitForLibraryImages() {
		installLibrary();
		// The bundled background images may be added after setup, so their list is polled until it
		// is not empty.
		waitFor(() -> !LibraryGridDialog.itemsOf(LbLibraryBgImageManager.getInstance()).isEmpty());
	}

	/**
	 * 同梱のライブラリ (部品、背景画像、用紙)。起動の作業 (NtStartup) は JVM で一度しか走らないので、
	 * 3 秒待っても無ければ (後の試験の新しいデータの場所) 起動の作業と同じく入れる。
	 */
	private static void installLibrary() {
		long end = System.currentTimeMillis() + 3000;
		// Polls up to 3 seconds for the red tag part; the looper clock moves so that any pending
		// startup work can finish.
		while (!LbLibraryItemManager.getInstance().existsItem(RED_TAG) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Each setup call must return true, or the test fails here.
		if (!LbLibraryItemManager.getInstance().existsItem(RED_TAG)) {
			assertTrue(LbLibraryItemManager.getInstance().setupSystemItem(false, true));
			assertTrue(LbLibraryBgImageManager.getInstance().setupSystemItem(false));
			assertTrue(LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		}
		// The version keys are set in every case, whether the library was just installed or
		// already there.
		ud.setValue("LibraryItemVersion", 4);
		ud.setValue("LibraryBgImageVersion", 4);
		ud.setValue("LibraryTemplateVersion", 4);
	}

	/**
	 * This entity ID is used both to tell whether the bundled items are installed and to find that
	 * part in the parts grid.
	 */
	private static final String RED_TAG = "com.zenvitec.noteforbiz.item.system001.001";

	/** 開いたライブラリの一覧で、entityId が # で始まらない最初の項目を押す */
	private void pickLibraryImage(String tag) {
		GridView grid = (GridView)dialog(tag).findViewById(R.id.library_grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (!((LibraryGridDialog.Item)grid.getAdapter().getItem(i)).entityId.startsWith("#")) {
				grid.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when every item's entityId starts with "#".
		throw new AssertionError("no library image");
	}

	/** E28: 表紙をライブラリの画像から選ぶと、画像を敷いた頁が先頭に入る */
	@Test
	public void e28_frontCoverFromTheLibrary() {
		NtNoteController note = _window.getMainSheet();
		// The new note starts with one page, so a second page can only be the cover.
		assertEquals(1, note.getNumberOfPages());
		waitForLibraryImages();
		exec(NtCommand.CMD_COVER_SELECT_AND_INSERT, null);
		pickLibraryImage("LibraryBgImageViewDialog");
		// The cover goes in at index 0 and carries the picked image as its background.
		waitFor(() -> note.getNumberOfPages() == 2);
		assertNotNull(note.getPage(0).getBackgroundImageParams().ImageBlob);
	}

	/** E30: 用紙の背景にライブラリの画像を選び、今の頁に当てる */
	@Test
	public void e30_paperBackgroundImage() {
		waitForLibraryImages();
		exec(NtCommand.CMD_PAPER_BACK_SETTING, null);
		pickLibraryImage("LibraryBgImageViewDialog");
		((AlertDialog)dialog("PaperBackSettings_Confirm")).getListView().performItemClick(null, 1, 1);
		NtPageController page = _window.getMainSheet().getCurrentPage();
		// Both the params and their blob are polled because the image is set after the dialog
		// closes.
		waitFor(() -> page.getBackgroundImageParams() != null && page.getBackgroundImageParams().ImageBlob != null);
	}

	private static IModel findKind(IModel parent, String kind) {
		// The search is depth-first in pre-order and returns the first match; the parent itself is
		// never tested.
		for (IModel c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			IModel found = kind.equals(c.getKind()) ? c : findKind(c, kind);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** E31: PDF を背景にした頁で、メインメニューの PDF の位置に「合わせる」を選ぶと背景に残る */
	@Test
	public void e31_pdfBackgroundLocation() throws Exception {
		// 取り込んだ PDF の頁と同じく、背景に1頁の PDF を持たせる
		File pdfFile = new File(_activity.getCacheDir(), "bg.pdf");
		// A single page of the red bitmap is written at 300 x 400, then saved and closed before it
		// is attached.
		NtPrintPDF pdf = new NtPrintPDF(pdfFile);
		pdf.addPage(picture(), 300, 400);
		pdf.save();
		pdf.close();
		IModel bg = findKind(_window.getMainSheet().getCurrentPage().getModel(), NtFactoryMaps.KIND_BG_IMAGE);
		// The PDF is added to the model as an attachment, and its reference is stored in the
		// background's "pdf" property.
		bg.setProperty("pdf", bg.getModelManager().addAttachment(pdfFile));
		assertTrue(_window.getMainSheet().getCurrentPage().isBackgroundPDF());
		// The main menu button is found by its FxId tag, not by id.
		findView(_activity.getWindow().getDecorView(), View.class, FxManagerDef.FxId.FXUIID_MAIN_MENU).performClick();
		idle();
		clickText(_activity.getString(R.string.Fx_PDF_LOCATION));
		((AlertDialog)dialog("PdfLocation")).getListView().performItemClick(null, 2, 2);
		idle();
		assertEquals("fit", bg.getPropertyAsString("pdfLocation"));
	}

	/** E37: 設定を埋め込んだ .atdoc の書き出し (デバッグのメニュー): 符号の画面、ファイルの画面の後にファイルができる */
	@Test
	public void e37_exportAtdocWithEmbeddedSettings() {
		// The export runs through doCommand, as a popup menu item would.
		_activity.doCommand(PopupCommand.EXPORT_POISONOUS_MUSHROOM);
		// The first dialog is accepted with its defaults.
		dialog("PoisonousMushroomCreatorDialog").findViewById(R.id.ui_dialog_done).performClick();
		idle();
		android.app.Dialog files = dialog("UiFileSelectDialog");
		((EditText)files.findViewById(R.id.file_select_name)).setText("exported");
		files.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// 選んだフォルダは次の書き出しのために残る
		File out = new File(NtUserDefaults.getInstance().getStringValue("LastAtdocDir", null), "exported.atdoc");
		// The folder comes from the LastAtdocDir user default that the file dialog writes, so the
		// file is looked up there.
		waitFor(() -> out.isFile() && out.length() > 0);
	}

	/** E38: 音声のパレットの「録音」で録り始め、もう一度押すと止めてノートに残る */
	@Test
	public void e38_recordVoiceIntoTheNote() {
		// The permission is granted first; without it, recording would not start.
		shadowOf(_activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		UiTinyPalletViewGroup pallet = _activity.getHover().getTinyPallet();
		// The first palette child starts recording on the first press and stops it on the second.
		pallet.getChildAt(0).performClick();
		idle();
		assertEquals(VcRecorder.VC_RECORDING_STATUS.RECORDING, VcRecorder.getSharedInstance().getRecordingStatus());
		// The clock moves 2 seconds so the recording has length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		pallet.getChildAt(0).performClick();
		idle();
		// The saved recording is attached under the document's root model.
		waitFor(() -> VcRecordingsManager.hasRecordings(_window.getDocument().getModelManager().getRootModel()));
	}

	/** E33: 今のノートからテンプレートを作ると、テンプレートのノートが開く */
	@Test
	public void e33_noteTemplateFromTheCurrentNote() {
		drawUnit().addShape("ellipse", new NtPenStyle());
		// The note ID is kept so the wait below can tell when a different note has opened.
		String noteId = _window.getDocument().getDocumentEditor().getDocumentID();
		exec(NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT, null);
		// The template reuses the note settings dialog, where the title is set.
		android.app.Dialog dlg = dialog("DocumentSettings2");
		((EditText)dlg.findViewById(R.id.docsettings_title)).setText("Minutes");
		dlg.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared()
			&& !noteId.equals(NtEditorWindowController.getInstance().getDocument().getDocumentEditor().getDocumentID()));
		String templateId = NtEditorWindowController.getInstance().getDocument().getDocumentEditor().getDocumentID();
		// The note that opens is registered with the template flag set.
		assertTrue(DmDocumentManager.getInstance().getDocumentInfo(templateId).getTemplateFlg());
	}

	/** E40: 「追加」のメニューで「図形を入れる」を押すと図形の一覧が開く */
	@Test
	public void e40_addMenuOpensTheShapeList() {
		// The new-document button in the command bar opens the add menu.
		_activity.findViewById(R.id.editor_commandbar_btn_newdoc).performClick();
		idle();
		clickText(_activity.getString(R.string.Fx_PUTIN_SHAPE));
		// The shape list opened from the menu is the same dialog fragment that e26 opens by
		// command.
		assertTrue(dialog("NtEditorWindowController#handlePutInShape").isShowing());
	}

	/** E39: サインインしていなければ、共同編集のノートを作ると利用者の登録を求める知らせが出る */
	@Test
	public void e39_collaborationNeedsASignedInUser() {
		// This test relies on no user being signed in; the other e39 test clears the user info
		// when it ends.
		exec(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The notice is found by its caption in the newest dialog's window.
		assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), _activity.getString(R.string.NsCollabo_NeedCabinetUser)));
	}

	/** E39/F2: サインインしていれば、共同編集のノートを作るとこの端末を登録し、スタンドインにルームを作って入る */
	@Test
	public void e39_newSharedNoteRegistersTheDeviceAndCreatesTheRoom() throws Exception {
		// Port 0 starts the local CollaboServer on a free port, and its base URL is read back.
		CollaboServer server = CollaboServer.start(0);
		// The system property points NsCollaboURLConnection at the local server for this test
		// only.
		System.setProperty(NsCollaboURLConnection.SERVER_PROPERTY, server.getBaseURL());
		try {
			server.addUser("u1", "owner@example.com", "pw1");
			NsCollaboManagerTest.signIn("u1", "owner@example.com", "pw1");
			// The stroke gives the note content before it is shared.
			stroke();
			String title = _window.getDocument().getDocumentTitle();
			exec(NtCommand.CMD_COLLABO_NEW_DOCUMENT, null);
			// The room has to exist and its title has to equal the note's title.
			waitFor(() -> NsCollaboManager.getInstance().roomId() != null && title.equals(NsCollaboManager.getInstance().roomInfo().optString("title")));
			assertTrue(NsCollaboDeviceInfo.getInstance().valid());
			assertTrue(_window.getDocument().isCollabo());
			// ほかの参加者からのタグの指示は、描いている間は待ち、描き終わるとノートに入る
			IModel root = _window.getDocument().getDocumentEditor().getModelManager().getRootModel();
			// While the user is drawing, incoming directions are held back.
			_window.userDrawingStart();
			_window.getDocument().getDirectionManager().dispatch("TagManagerHandler", Collections.<String, Object>singletonMap("tags", Arrays.asList("shared")));
			// The tag direction must not reach the model yet.
			assertNull(root.getPropertyAsObject("docTags"));
			_window.resetUserDrawing();
			// resetUserDrawing applies the held direction, so the tags show up at once.
			assertEquals(Arrays.asList("shared"), root.getPropertyAsObject("docTags"));
		} finally {
			// Leaving the room, clearing the signed-in user and the server property, and stopping
			// the server keep later tests signed out and offline.
			NsCollaboManager.getInstance().leaveRoom();
			CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
			System.clearProperty(NsCollaboURLConnection.SERVER_PROPERTY);
			server.stop();
		}
	}
}
