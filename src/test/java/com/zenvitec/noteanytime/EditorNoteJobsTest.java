/*
 * Drives EditorActivity under Robolectric through note-level jobs: opening, creating, copying,
 * recreating, finishing, autosave restore, history switching, shared text, page navigation,
 * page-list editing, link jumps, zoom and search. Most tests first build saved notes through the
 * DmDocumentManager singleton with savedNote. They then start the activity with an intent whose
 * "command" extra picks the job, and poll the main looper until NtEditorWindowController reports
 * the note prepared. Commands go through the window controller's command manager via exec. Results
 * are read back from the main sheet, from views such as the page label, or by reopening the saved
 * document with savedPages. The document manager, window controller and MRU list are JVM-wide
 * singletons shared by every test here, so setUp calls the document manager initializer before
 * each one.
 */
package com.zenvitec.noteanytime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.dm.DmDocumentManagerOpenMode;
import com.zenvitec.un.text.UnTextUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** エディタのノートの仕事 (E1-E15): 起動はアクティビティのインテントとコマンドから */
@RunWith(RobolectricTestRunner.class)
public class EditorNoteJobsTest {

	@Before
	public void setUp() {
		// This is a static flag, so the value set here also stays in force for later tests; it is
		// set before any activity is built.
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		DmDocumentManagerInitializer.doInitialize();
	}

	/** 主ルーパーを回しながら cond が真になるまで待つ (最大 10 秒) */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		// The deadline is wall-clock time, 10000 ms from the call.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The main looper is drained before each check, so a condition that is already true
			// still runs pending main-thread work once.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) return;
			// fail throws AssertionError, which ends the loop with "timed out".
			if (System.currentTimeMillis() > end) fail("timed out");
			// The short sleep gives background threads time to move forward between polls.
			Thread.sleep(20);
		}
	}

	static ActivityController<EditorActivity> start(Intent intent) throws Exception {
		// setup() drives the activity through create, start and resume before the wait.
		ActivityController<EditorActivity> ctl = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		// The note is loaded after setup returns, so callers get the controller only once
		// isNotePrepared is true; the controller is returned so tests can pause or recreate the
		// activity.
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared());
		return ctl;
	}

	static Intent editorIntent(String command) {
		// Tests use "editNote" together with a "docid" extra, and "newNote" without one.
		return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("command", command);
	}

	/** pages 頁の保存済みノートを作り ID を返す */
	static String savedNote(String title, int pages) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// A new document already holds one page, as e2 shows, so the loop below adds only pages -
		// 1 more.
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(new ArrayList<Object>(), DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		for (int i = 1; i < pages; i++) {
			// For pages = 3 this runs for i = 1 and 2, appending two "$page" models to reach three
			// pages; pages of 0 or 1 append nothing.
			editor.getModelManager().getRootModel().appendChild(editor.getModelManager().createModel("$page"));
		}
		// Closing with Save writes the document before its ID is returned.
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		return editor.getDocumentID();
	}

	static NtNoteController sheet() {
		// This is read fresh on each call because the controller swaps notes during a test.
		return NtEditorWindowController.getInstance().getMainSheet();
	}

	static String pageLabel(EditorActivity a) {
		// The label reads "current / total", for example "2 / 3" when the second of three pages is
		// shown.
		return ((TextView)a.findViewById(R.id.editor_bottombar_pagelist_tab_label)).getText().toString();
	}

	@Test
	public void e1OpenSavedNoteShowsItsPages() throws Exception {
		String id = savedNote("Minutes", 3);
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", id)).get();
		// The window controller must hold the very document whose ID was passed in "docid".
		assertEquals(id, NtEditorWindowController.getInstance().getDocumentID());
		assertEquals(3, sheet().getNumberOfPages());
		assertEquals("1 / 3", pageLabel(a));
		// The title set by savedNote must reach the title view.
		assertEquals("Minutes", ((TextView)a.findViewById(R.id.editor_title_text)).getText().toString());
	}

	@Test
	public void e2NewBlankNoteHasOneEmptyPage() throws Exception {
		EditorActivity a = start(editorIntent("newNote")).get();
		String id = NtEditorWindowController.getInstance().getDocumentID();
		assertNotNull(id);
		// A note made with "newNote" is still marked as new, that is, not yet saved.
		assertTrue(DmDocumentManager.getInstance().isNewOpenDocument(id));
		assertEquals(1, sheet().getNumberOfPages());
		assertEquals("1 / 1", pageLabel(a));
	}

	static void exec(NtCommand command, CmContext options) {
		// execCommand takes a null options context for commands that need no arguments.
		NtEditorWindowController.getInstance().getCommandManager().execCommand(command, options);
		// One idle runs the main-thread work the command posts; work that finishes later still
		// needs waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CmContext opt(String key, Object value) {
		// Each CmContext made here carries a single ext-data entry; callers add more with
		// setExtData, as e11 does with "to".
		CmContext c = new CmContext();
		c.setExtData(key, value);
		return c;
	}

	static String pageId(int index) {
		// Page model IDs stay with a page when it moves, so the tests use them to track pages
		// through copy, move, delete and cut.
		return sheet().getPage(index).getModel().getId();
	}

	/** 保存済みノートの頁数 */
	static int savedPages(String id) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		// The note is opened in Edit mode only to count its root children, one per page.
		NtDocumentEditor editor = (NtDocumentEditor)dm.openDocument(id, DmDocumentManagerOpenMode.Edit);
		try {
			return editor.getModelManager().getRootModel().getChildCount();
		} finally {
			// Closing with Discard in finally means the check never writes the note, and it still
			// closes it if the count throws.
			dm.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
		}
	}

	@Test
	public void e3NewNoteFromTheLastUsedSheet() throws Exception {
		// 初回起動の準備で入る用紙 (NtStartup は JVM で一度しか準備しない)
		com.zenvitec.lb.LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false);
		// The open note has two saved pages, so after the new note opens, its count of 1 can only
		// come from the new document.
		start(editorIntent("editNote").putExtra("docid", savedNote("Old", 2)));
		String before = NtEditorWindowController.getInstance().getDocumentID();
		exec(NtCommand.CMD_NEW_DOCUMENT, null);
		// Both conditions are needed: a changed ID alone can appear before the new note is
		// prepared.
		waitFor(() -> !before.equals(NtEditorWindowController.getInstance().getDocumentID()) && NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(1, sheet().getNumberOfPages());
		// 前のノートは保存済みのまま
		assertEquals(2, savedPages(before));
	}

	@Test
	public void e4DuplicateTheNote() throws Exception {
		String id = savedNote("Plan", 2);
		start(editorIntent("editNote").putExtra("docid", id));
		// The duplicate opens in place of the original note.
		exec(NtCommand.CMD_COPY_CURRENT_DOC, null);
		waitFor(() -> !id.equals(NtEditorWindowController.getInstance().getDocumentID()) && NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(2, sheet().getNumberOfPages());
		// Unlike a "newNote" document, the copy is not marked as new.
		assertFalse(DmDocumentManager.getInstance().isNewOpenDocument(NtEditorWindowController.getInstance().getDocumentID()));
		// The original note must still be registered after the copy.
		assertNotNull(DmDocumentManager.getInstance().getDocumentInfo(id));
	}

	@Test
	public void e5RecreatedActivityKeepsTheNoteAndPage() throws Exception {
		String id = savedNote("Keep", 3);
		ActivityController<EditorActivity> ctl = start(editorIntent("editNote").putExtra("docid", id));
		// Index 1 is zero-based, so this is the second page; after recreate the label must read "2
		// / 3".
		exec(NtCommand.CMD_PAGE_JUMP, opt("index", 1));
		// recreate tears the activity down and builds it again; the note and the current page must
		// survive this.
		ctl.recreate();
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(id, NtEditorWindowController.getInstance().getDocumentID());
		assertEquals(1, sheet().getCurrentPageIndex());
		assertEquals("2 / 3", pageLabel(ctl.get()));
	}

	@Test
	public void e6DoneSavesAndReturnsToCabinetAndSendsBackToTheSourceApp() throws Exception {
		String id = savedNote("Back", 1);
		// srcInfo names the app to send back to and the format to use; it is passed as a
		// Serializable extra.
		Map<String, Object> src = new HashMap<String, Object>();
		src.put("package", "com.example.src");
		src.put("class", "com.example.src.Receiver");
		src.put("sendbackformat", "atdoc");
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", id).putExtra("srcInfo", (java.io.Serializable)src)).get();
		// Adding a page makes the saved note differ from what savedNote wrote, so the page count
		// below shows whether Done saved.
		a.findViewById(R.id.editor_bottombar_pagelist_add).performClick();
		waitFor(() -> sheet().getNumberOfPages() == 2);
		a.findViewById(R.id.editor_commandbar_btn_done).performClick();
		// Started activities are read in order: first the cabinet, which carries the note ID in
		// "fromEditorActivity", then the send-back.
		Intent cabinet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(id, cabinet.getStringExtra("fromEditorActivity"));
		assertTrue(a.isFinishing());
		// CLOSING is a static flag; the saved file is read only after it clears.
		waitFor(() -> !NtDocumentEditor.CLOSING);
		assertEquals(2, savedPages(id));
		Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.zenvitec.note.SENDBACK", back.getAction());
		assertEquals("com.example.src.Receiver", back.getComponent().getClassName());
	}

	@Test
	public void e7AutosaveOnPauseIsRestoredAfterTheProcessDies() throws Exception {
		String id = savedNote("Auto", 1);
		ActivityController<EditorActivity> ctl = start(editorIntent("editNote").putExtra("docid", id));
		// The added page is the change that autosave has to keep.
		ctl.get().findViewById(R.id.editor_bottombar_pagelist_add).performClick();
		waitFor(() -> sheet().getNumberOfPages() == 2);
		// 開いて 2 秒後から自動保存が許される
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		waitFor(() -> !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		// Pausing is what triggers the autosave; the wait then needs both the restore data and an
		// idle task manager.
		ctl.pause();
		waitFor(() -> NtDocumentEditor.isExistRestoreData() && !com.zenvitec.cm.CmTaskManager.getInstance().isBusy());
		// プロセスが落ちた: 引き継ぎの参照は無く、コマンドなしで起動し直す
		java.lang.reflect.Method clear = Class.forName("com.zenvitec.noteanytime.EditorActivity$RetainData").getDeclaredMethod("clearData");
		// clearData is private and static on the nested RetainData class, so reflection opens it
		// and invoke gets a null target.
		clear.setAccessible(true);
		clear.invoke(null);
		// There is no command extra, so the note can only come back through the restore data, with
		// both its pages.
		start(new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)).get();
		assertEquals(id, NtEditorWindowController.getInstance().getDocumentID());
		assertEquals(2, sheet().getNumberOfPages());
	}

	@Test
	public void e8SwitchNoteFromTheHistoryBar() throws Exception {
		String first = savedNote("First", 1), second = savedNote("Second", 2);
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", first)).get();
		// onNewIntent is called directly on the running activity, as when it is brought back with
		// a new intent.
		a.onNewIntent(editorIntent("editNote").putExtra("docid", second));
		waitFor(() -> second.equals(NtEditorWindowController.getInstance().getDocumentID()) && NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(2, sheet().getNumberOfPages());
		NtMRUDocList mru = NtMRUDocList.getInstance();
		// findMruIndex gives the entry's position, and getMruAt gives the entry that the history
		// bar driver selects.
		a._historyBarDriver.selectMe(mru.getMruAt(mru.findMruIndex(first)));
		waitFor(() -> first.equals(NtEditorWindowController.getInstance().getDocumentID()) && NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(1, sheet().getNumberOfPages());
		// 見えているタブの項目を見えない所へ動かす
		mru.moveMru(0, mru.count() - 1);
		// 無くなった共有ドライブのノートは開けず、今のノートのまま
		mru.addUsedDoc("gone-drive", "gone-note", null, false, NtMRUDocList.FeedFrom.SDRIVE);
		// The current selection is set to first, so a failed open has to leave first showing.
		mru.setCurentSelection(first);
		a._historyBarDriver.selectMe(mru.getMruAt(mru.findMruIndex("gone-note")));
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(first, NtEditorWindowController.getInstance().getDocumentID());
		// The MRU list is shared by the JVM, so the fake entry is removed for later tests.
		mru.removeUsedDoc("gone-note");
	}

	@Test
	public void e9SharedTextLandsInTheNote() throws Exception {
		Intent send = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		start(send);
		// The wait requires exactly one matching unit, so the text cannot have landed twice.
		waitFor(() -> UnTextUnit.searchText(sheet().getModel(), "shared").size() == 1);
		// The unit's "text" property holds the whole shared string, not only the searched word.
		assertEquals("shared words", UnTextUnit.searchText(sheet().getModel(), "shared").get(0).getPropertyAsString("text"));
	}

	@Test
	public void e10PrevNextButtonsAndPageTurn() throws Exception {
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", savedNote("Turn", 3))).get();
		View prev = a.findViewById(R.id.editor_bottombar_pagelist_prev), next = a.findViewById(R.id.editor_bottombar_pagelist_next);
		next.performClick();
		waitFor(() -> "2 / 3".equals(pageLabel(a)) && NtEditorWindowController.getInstance().isNotePrepared());
		// めくりはノートの準備中 (バックグラウンドの処理中) には効かない
		EditorTurnPage turn = new EditorTurnPage(a);
		// turnOver returns false while the turn is refused, so waitFor keeps calling it until a
		// turn goes through.
		waitFor(() -> turn.turnOver(true));
		waitFor(() -> "3 / 3".equals(pageLabel(a)) && NtEditorWindowController.getInstance().isNotePrepared());
		assertEquals(2, sheet().getCurrentPageIndex());
		// On the last page there is no next page, so a forward turn returns false.
		assertFalse(turn.turnOver(true));
		prev.performClick();
		waitFor(() -> "2 / 3".equals(pageLabel(a)));
	}

	@Test
	public void e11PageListCopyPasteMoveDeleteCut() throws Exception {
		start(editorIntent("editNote").putExtra("docid", savedNote("List", 3)));
		// The three pages start in the order a, b, c.
		String a = pageId(0), b = pageId(1), c = pageId(2);
		exec(NtCommand.CMD_PAGE_COPY, opt("pages", new ArrayList<Integer>(Arrays.asList(0))));
		exec(NtCommand.CMD_PAGE_JUMP, opt("index", 2));
		// Paste puts the copy after the current page (index 2), giving a, b, c, copy; c stays at
		// index 2.
		exec(NtCommand.CMD_PAGE_PASTE, null);
		assertEquals(4, sheet().getNumberOfPages());
		assertEquals(c, pageId(2));
		String copy = pageId(3);
		CmContext move = opt("pages", new ArrayList<Integer>(Arrays.asList(3)));
		move.setExtData("to", 0);
		// Moving index 3 to index 0 gives copy, a, b, c.
		exec(NtCommand.CMD_PAGE_MOVE, move);
		assertEquals(Arrays.asList(copy, a, b, c), Arrays.asList(pageId(0), pageId(1), pageId(2), pageId(3)));
		exec(NtCommand.CMD_PAGE_DELETE, opt("pages", new ArrayList<Integer>(Arrays.asList(0))));
		// Deleting index 0 leaves a, b, c; cutting the new index 1 (b) leaves a, c.
		exec(NtCommand.CMD_PAGE_CUT, opt("pages", new ArrayList<Integer>(Arrays.asList(1))));
		assertEquals(Arrays.asList(a, c), Arrays.asList(pageId(0), pageId(1)));
		// 切り取りも一回の取り消しで戻る
		exec(NtCommand.CMD_UNDO, null);
		// A single undo brings b back at index 1, so the cut was recorded as one step.
		waitFor(() -> sheet().getNumberOfPages() == 3);
		assertEquals(b, pageId(1));
	}

	@Test
	public void e12AddPagePlainWithAFormAndFromAnotherNote() throws Exception {
		String other = savedNote("Other", 2);
		// The open note has one page, and "other" has two pages for the last step.
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", savedNote("Grow", 1))).get();
		a.findViewById(R.id.editor_bottombar_pagelist_add).performClick();
		waitFor(() -> "2 / 2".equals(pageLabel(a)) && NtEditorWindowController.getInstance().isNotePrepared());
		// 用紙を選んで頁を加える (初回起動の準備で入る用紙)
		assertTrue(com.zenvitec.lb.LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(false));
		// The same version key is also set in EditorToolsJobsTest.installLibrary after its
		// templates are set up.
		com.zenvitec.nt.NtUserDefaults.getInstance().setValue("LibraryTemplateVersion", 4);
		exec(NtCommand.CMD_SELECTFORM_NEW_PAGE, null);
		// The paper dialog is found by its fragment tag, and its first grid item is clicked.
		android.app.DialogFragment dlg = (android.app.DialogFragment)a.getFragmentManager().findFragmentByTag("NtEditorWindowController#handlePaperSelect");
		((android.widget.GridView)dlg.getDialog().findViewById(R.id.library_grid)).performItemClick(null, 0, 0);
		waitFor(() -> sheet().getNumberOfPages() == 3 && NtEditorWindowController.getInstance().isNotePrepared());
		// addPageWithDoc adds both pages of "other", taking the count from 3 to 5.
		sheet().addPageWithDoc(other, null);
		waitFor(() -> sheet().getNumberOfPages() == 5);
	}

	@Test
	public void e13LinkJumpsSetListAndJump() throws Exception {
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", savedNote("Jumps", 3))).get();
		// The first location is stored on page index 0; the second is stored after jumping to
		// index 2.
		exec(NtCommand.CMD_MEMORY_LOCATION, null);
		exec(NtCommand.CMD_PAGE_JUMP, opt("index", 2));
		waitFor(() -> sheet().isReady());
		exec(NtCommand.CMD_MEMORY_LOCATION, null);
		assertEquals(2, sheet().getLinkJumpManager().getCount());
		// 頁 2 から、戻るで最後のリンクジャンプ (頁 3)、もう一度で最初 (頁 1)、進むで頁 3
		exec(NtCommand.CMD_PAGE_JUMP, opt("index", 1));
		// Jumping to index 1 leaves the stored list alone, so prev and next move only between the
		// two stored pages.
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared());
		View prev = a.findViewById(R.id.editor_bottombar_jumplist_prev), next = a.findViewById(R.id.editor_bottombar_jumplist_next);
		prev.performClick();
		waitFor(() -> sheet().getCurrentPageIndex() == 2 && NtEditorWindowController.getInstance().isNotePrepared());
		prev.performClick();
		waitFor(() -> sheet().getCurrentPageIndex() == 0 && NtEditorWindowController.getInstance().isNotePrepared());
		next.performClick();
		waitFor(() -> sheet().getCurrentPageIndex() == 2);
	}

	@Test
	public void e14ZoomCommandsAndTheScrollButton() throws Exception {
		EditorActivity a = start(editorIntent("newNote")).get();
		// A zoom of 3 makes the page larger than the view, so there is room to scroll down.
		sheet().setZoom(3f, false);
		shadowOf(Looper.getMainLooper()).idle();
		// 一押しスクロールの下ボタンで画面の下へ
		assertNotNull(a._scrollButtonManager);
		float y = sheet().getViewport().getContentOffset().y;
		android.view.ViewGroup main = a.findViewById(R.id.main);
		// The scroll button has no id used here, so it is found among the direct children of
		// R.id.main by its caption.
		for (int i = 0; i < main.getChildCount(); i++) {
			View v = main.getChildAt(i);
			if (v instanceof TextView && a.getString(R.string.Editor_Scroll_Down).contentEquals(((TextView)v).getText())) {
				v.performClick();
			}
		}
		// The content offset must grow in y after the click, showing the view moved down.
		assertTrue(sheet().getViewport().getContentOffset().y > y);
		exec(NtCommand.CMD_ZOOM_ENTIRE_PAPER, null);
		float entire = sheet().getZoom();
		// Showing the whole paper needs a zoom below the 3 set above.
		assertTrue(entire < 3f);
		exec(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
		// Fitting the paper width never zooms out further than showing the whole paper.
		assertTrue(sheet().getZoom() >= entire);
	}

	@Test
	public void e15SearchBarFindsTextAndJumpsToItsPage() throws Exception {
		String id = savedNote("Find", 1);
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", id)).get();
		a.findViewById(R.id.editor_bottombar_pagelist_add).performClick();
		// Adding a page moves to it, so the text below is created on the second page (index 1).
		waitFor(() -> sheet().getCurrentPageIndex() == 1 && NtEditorWindowController.getInstance().isNotePrepared());
		sheet().createTextUnitFromPlainText("needle here", null);
		exec(NtCommand.CMD_PAGE_JUMP, opt("index", 0));
		waitFor(() -> sheet().getCurrentPageIndex() == 0 && NtEditorWindowController.getInstance().isNotePrepared());
		exec(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null);
		View bar = a.getSearchTextBar();
		assertEquals(View.VISIBLE, bar.getVisibility());
		((TextView)bar.findViewById(R.id.stb_keyword)).setText("needle");
		// Child 1 of the bar shows the match count as "current/total"; child 3 is used below as
		// the next-match button.
		assertEquals("1/1", ((TextView)((android.view.ViewGroup)bar).getChildAt(1)).getText().toString());
		// 次の一致へ: 二頁目に移る
		((android.view.ViewGroup)bar).getChildAt(3).performClick();
		waitFor(() -> sheet().getCurrentPageIndex() == 1);
	}
}
