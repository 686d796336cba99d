/*
 * Drives the cabinet screens the way a user does, under Robolectric: it starts MainActivity or
 * NoteListViewActivity, clicks views, runs commands and answers dialogs. It checks the folder
 * tree, note list, search, sort, tags, menus, options, widget shortcuts, drag and drop, and the
 * start-up sign-in guide. Helpers find views by their visible text, create notes in named folders
 * through DmDocumentManager, open the tree's long-press menu and send raw touch events for drags.
 * setUp clears NtStartup's singleton before each test. start, dialog, treeMenu and dragNote drain
 * the main looper, so posted work has run before the asserts.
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
import android.app.Dialog;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.cs.CsCloudServiceContext;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.SysInfoStub;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.stubs.CloudServer;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.ImportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Collections;
import java.util.Map;

/** Jobs A2, B1-B16: the cabinet started as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class CabinetJobsTest {

	@Before
	public void setUp() throws ReflectiveOperationException {
		// Robolectric は TextureView を描かない
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		// 起動時の準備はプロセスに一度: テストごとに新しいアプリのフォルダなので、新しいプロセスとして始める
		Field startup = NtStartup.class.getDeclaredField("_instance");
		startup.setAccessible(true);
		// The field is static, so it is set with a null target object.
		startup.set(null, null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through its start-up lifecycle, and the idle that follows runs
		// whatever it posted before the activity is returned.
		T act = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return act;
	}

	static MainActivity cabinet() {
		return start(MainActivity.class, null);
	}

	/** 画面に見えている文字 */
	static String texts(View view) {
		// Depth-first, it appends the text of each visible TextView followed by '|' and skips
		// hidden subtrees. A tree showing "All notes" and then "Trash" gives "All notes|Trash|",
		// so asserts can look for "label|" to match the end of a label.
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			sb.append(((TextView)view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup)view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** 文字 text を出している View */
	static View findText(View v, String text) {
		// Returns the first visible TextView, depth-first, whose whole text equals the given text,
		// or null. Because the match is exact, "B8" does not find "B8to". A hidden container hides
		// everything under it.
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView && text.equals(((TextView)v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View r = findText(((ViewGroup)v).getChildAt(i), text);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	static Dialog dialog(Activity act, String tag) {
		// Idling first lets a fragment committed by the preceding click or command attach. The tag
		// is the assertion message when no fragment has that tag.
		idle();
		DialogFragment f = (DialogFragment)act.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		return f.getDialog();
	}

	/** ツリーの行を長押しして (選ぶ、もう一度でメニュー) 出たメニュー */
	static View treeMenu(Activity act, String label) {
		// The row is the label's parent view. The second long press looks the tree and the label
		// up again instead of reusing the first views, so it acts on the row shown after the first
		// press was handled.
		View tree = act.findViewById(R.id.cabinet_folder_tree_view);
		((View)findText(tree, label).getParent()).performLongClick();
		idle();
		((View)findText(act.findViewById(R.id.cabinet_folder_tree_view), label).getParent()).performLongClick();
		idle();
		// The menu is found by id in the whole activity, not inside the tree.
		return act.findViewById(R.id.CustomMenuView);
	}

	/** フォルダを作り、そこにノートを保存する */
	static String newNoteIn(String folder, String title) {
		// The folder's path is "/" + folder + "/" and its tag list is just the folder name. The
		// folder is created only if it is missing, so repeated calls for one folder add notes to
		// it. Each note is an MIMETYPE_ATDOC document titled through its metadata, closed with
		// Save, and its id is returned.
		DmDocumentManager dm = DmDocumentManager.getInstance();
		ArrayList<Object> tags = new ArrayList<Object>(Arrays.asList(folder));
		if (!FolderTreeViewFragment.existsFolder(CabinetTreeItem.createAsFolder("/" + folder + "/", null))) {
			dm.createFolder(TdFolderInfoBean.beanWithTagsList(tags));
		}
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(tags, DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		String docId = editor.getDocumentID();
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		return docId;
	}

	/** A2: MainActivity runs the start-up itself and shows the folder tree. */
	@Test
	public void a2_cabinetStartsFromMainActivity() {
		MainActivity act = cabinet();
		assertNotNull(NtStartup.getInstance());
		String screen = texts(act.findViewById(R.id.cabinet_folder_tree_view));
		// The tree must show the three fixed entries; the screen text is the failure message.
		assertTrue(screen, screen.contains("All notes|") && screen.contains("My notes|") && screen.contains("Trash|"));
	}

	/** B1 (phone): the tree alone; the list button opens NoteListViewActivity with the note list. */
	@Test
	public void b1_phoneTreeAloneListButtonOpensNoteList() {
		MainActivity act = cabinet();
		// With the default qualifiers, the phone layout, MainActivity holds no note list fragment.
		assertNull(MainActivity.getNoteListViewFragment(act));
		act.findViewById(R.id.cabinet_list_button).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(NoteListViewActivity.class.getName(), next.getComponent().getClassName());
		NoteListViewActivity list = start(NoteListViewActivity.class, next);
		assertNotNull(MainActivity.getNoteListViewFragment(list));
	}

	/** B1 (tablet): the tree beside the note list. */
	@Test
	@Config(qualifiers = "large")
	public void b1_tabletTreeBesideNoteList() {
		MainActivity act = cabinet();
		assertNotNull(act.findViewById(R.id.cabinet_folder_tree_view));
		assertNotNull(MainActivity.getNoteListViewFragment(act));
		assertTrue(MainActivity.getNoteListViewFragment(act).isVisible());
	}

	/** B3: the folder's notes are listed with their title; a tap opens the note in the editor. */
	@Test
	public void b3_noteListShowsTheFolderAndTapOpensTheEditor() {
		MainActivity cab = cabinet();
		String docId = newNoteIn("B3", "my b3 note");
		// The current folder is set through the cabinet activity before the list activity starts,
		// which then lists that folder.
		FolderTreeViewFragment.setCurrentFolder(cab, CabinetTreeItem.createAsFolder("/B3/", null));
		NoteListViewActivity act = start(NoteListViewActivity.class, null);
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		// The B3 folder holds exactly the one note just created.
		assertEquals(1, list.getAdapter().getCount());
		// getView with a null convert view builds a fresh row off-screen for reading its text and
		// clicking it.
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(texts(row), texts(row).contains("my b3 note|"));
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		idle();
		Intent edit = shadowOf(act).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(EditorActivity.CMD_EditNote, edit.getStringExtra(EditorActivity.Key_Command));
		// The editor intent carries the edit command and the id of the tapped note.
		assertEquals(docId, edit.getStringExtra(EditorActivity.Key_DocID));
	}

	/** B16: back from the editor the folder holding the note opens, the clipboard is cleared and, after the third new note, the promotion shows. */
	@Test
	@Config(qualifiers = "large")
	public void b16_returnFromEditorOpensTheNotesFolder() throws Exception {
		SysInfoStub.start();
		try {
			SysInfoStub.fetch();	// プロモーションのページは sysinfo から
			MainActivity cab = cabinet();
			String docId = newNoteIn("B16", "back");
			FolderTreeViewFragment.setCurrentFolder(cab, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
			// The clipboard holds the note before the return, so the test can see it cleared
			// afterwards.
			NtCabinetClipboard.setData(2, 0, docId, null, null);
			// Resetting the counter and then counting three new notes makes exactly three,
			// whatever earlier tests counted.
			PromotionDialogManager.Instance().debugSetCounter(0);
			for (int i = 0; i < 3; i++) {
				PromotionDialogManager.Instance().countupNewDocumentCount();	// キャビネットの新しいノート (B9)
			}
			// These extras make MainActivity start as it does when the editor returns, with the
			// note id under both keys.
			Intent back = new Intent().putExtra("fromEditorActivity", docId).putExtra("docId", docId);
			MainActivity act = start(MainActivity.class, back);
			// The current folder moves from the root, set above, to the note's folder.
			assertEquals("/B16/", FolderTreeViewFragment.getCurrentFolder().getAbsPath());
			assertFalse(NtCabinetClipboard.hasData());
			assertNotNull(act.getFragmentManager().findFragmentByTag("PromotionDialog"));
		} finally {
			// The sysinfo server is stopped even when an assertion fails.
			SysInfoStub.stop();
		}
	}

	/** B4: search by title through the search command, then clear the search. */
	@Test
	@Config(qualifiers = "large")
	public void b4_searchByTitleAndClear() {
		MainActivity act = cabinet();
		newNoteIn("B4", "red apple");
		newNoteIn("B4", "green pear");
		FolderTreeViewFragment.setCurrentFolder(act, CabinetTreeItem.createAsFolder("/B4/", null));
		// The idle lets the note list refresh for the new folder before its count is read.
		idle();
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		assertEquals(2, list.getAdapter().getCount());
		act.getCommandManager().execCommand(NtCommand.CMD_CABINET_SEARCHING_STRING, null);
		// The search command shows its dialog as the "SearchString" fragment.
		Dialog d = dialog(act, "SearchString");
		((EditText)d.findViewById(R.id.search_title_text)).setText("apple");
		d.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		// The list is looked up again, so the asserts read the view that the activity holds after
		// the search.
		list = (ListView)act.findViewById(R.id.note_list_view);
		assertEquals(1, list.getAdapter().getCount());
		// The one remaining row is the note whose title contains "apple".
		assertNotNull(findText(list.getAdapter().getView(0, null, list), "red apple"));
		act.getCommandManager().execCommand(NtCommand.CMD_CABINET_SEARCHING_RELEASE, null);
		idle();
		// Releasing the search brings back both notes.
		assertEquals(2, ((ListView)act.findViewById(R.id.note_list_view)).getAdapter().getCount());
	}

	/** B7: the create-folder command makes the folder and the tree shows it; deleting a folder can move its notes up. */
	@Test
	@Config(qualifiers = "large")
	public void b7_createFolderShowsInTheTree() {
		// The note is created before the cabinet starts, so the folder is already in the tree at
		// launch.
		String docId = newNoteIn("B7del", "moves up");
		MainActivity act = cabinet();
		findText(treeMenu(act, "B7del"), act.getString(R.string.Cabinet_ContextMenu_Delete)).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();	// 上のフォルダへ移す
		idle();
		// The neutral button deleted the folder without trashing its note.
		assertFalse(FolderTreeViewFragment.existsFolder(CabinetTreeItem.createAsFolder("/B7del/", null)));
		// The moved note ends with no folder tag and is not in the trash, as the assertion below
		// also checks.
		assertTrue(DmDocumentManager.getInstance().getTagIdListForDocument(docId).isEmpty());
		assertFalse(DmDocumentManager.getInstance().getDocumentInfo(docId).isTrash());

		FolderTreeViewFragment.setCurrentFolder(act, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		// The make-folder command, run at the root, shows the "CreateFolder" dialog that names the
		// new folder.
		act.getCommandManager().execCommand(NtCommand.CMD_CABINET_MAKE_FOLDER, null);
		Dialog d = dialog(act, "CreateFolder");
		((EditText)d.findViewById(R.id.name_input_text)).setText("Projects");
		d.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		assertTrue(FolderTreeViewFragment.existsFolder(CabinetTreeItem.createAsFolder("/Projects/", null)));
		// The new folder must show in the tree, not just exist in storage; the tree's text is the
		// failure message.
		assertNotNull(texts(act.findViewById(R.id.cabinet_folder_tree_view)), findText(act.findViewById(R.id.cabinet_folder_tree_view), "Projects"));
	}

	/** B7: drag the selected folder by its icon onto another folder's top edge: it moves before that folder. */
	@Test
	@Config(qualifiers = "large")
	public void b7_dragFolderOntoTopEdgeReorders() {
		newNoteIn("Travel", "t");
		newNoteIn("Archive", "a");
		MainActivity act = cabinet();
		// Archive becomes the selected folder, so its icon can start a drag.
		FolderTreeViewFragment.setCurrentFolder(act, CabinetTreeItem.createAsFolder("/Archive/", null));
		idle();
		View tree = act.findViewById(R.id.cabinet_folder_tree_view);
		// The icon is found by position: the second child of the second child of Archive's row. A
		// change in the row layout moves it.
		View icon = ((ViewGroup)((ViewGroup)findText(tree, "Archive").getParent()).getChildAt(1)).getChildAt(1);
		View travel = (View)findText(tree, "Travel").getParent().getParent();
		// The down event is placed 5 pixels inside the icon, in coordinates relative to the tree,
		// taken from the two on-screen positions.
		int[] t0 = new int[2], i0 = new int[2];
		tree.getLocationOnScreen(t0);
		icon.getLocationOnScreen(i0);
		long t = SystemClock.uptimeMillis();
		tree.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, i0[0] - t0[0] + 5, i0[1] - t0[1] + 5, 0));
		for (int action : new int[] {MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Every move and the up land at x 5, two pixels below the top of Travel's row, which
			// is the row's top edge. All events share one timestamp.
			tree.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, travel.getTop() + 2, 0));
		}
		idle();
		String screen = texts(act.findViewById(R.id.cabinet_folder_tree_view));
		// Archive's label must now come before Travel's in the tree text.
		assertTrue(screen, screen.indexOf("Archive|") < screen.indexOf("Travel|"));
	}

	/** B16 (phone): the editor returns to a new note list, or to the one under it (singleTop); either opens the note's folder. */
	@Test
	public void b16_phoneReturnToTheNoteList() {
		MainActivity cab = cabinet();
		String docId = newNoteIn("B16p", "back");
		FolderTreeViewFragment.setCurrentFolder(cab, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		NtCabinetClipboard.setData(2, 0, docId, null, null);
		// A fresh list activity started with the editor's return extras.
		start(NoteListViewActivity.class, new Intent().putExtra("fromEditorActivity", docId).putExtra("docId", docId));
		assertEquals("/B16p/", FolderTreeViewFragment.getCurrentFolder().getAbsPath());
		assertFalse(NtCabinetClipboard.hasData());
		// Setting the root again lets the singleTop case below show its own move to the note's
		// folder.
		FolderTreeViewFragment.setCurrentFolder(cab, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		org.robolectric.android.controller.ActivityController<NoteListViewActivity> list = Robolectric.buildActivity(NoteListViewActivity.class).setup();
		NtCabinetClipboard.setData(2, 0, docId, null, null);
		// newIntent hands the same extras to an already created list activity, as a singleTop
		// return does.
		list.newIntent(new Intent().putExtra("fromEditorActivity", docId).putExtra("docId", docId));
		idle();
		assertEquals("/B16p/", FolderTreeViewFragment.getCurrentFolder().getAbsPath());
		assertFalse(NtCabinetClipboard.hasData());
	}

	/** B9: new note picks a template from the library and opens the editor in the current folder. */
	@Test
	@Config(qualifiers = "large")
	public void b9_newNoteFromTheLibraryOpensTheEditor() {
		MainActivity act = cabinet();
		newNoteIn("B9", "x");
		CabinetTreeItem folder = CabinetTreeItem.createAsFolder("/B9/", null);
		FolderTreeViewFragment.setCurrentFolder(act, folder);
		// The NewDocumentCount value read before the command must go up by exactly one.
		int before = NtUserDefaults.getInstance().getIntValue("NewDocumentCount", 0);
		act.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCUMENT, null);
		// The new-document command shows the library dialog as a fragment with this tag, and its
		// grid lists the templates.
		GridView grid = (GridView)dialog(act, "NoteListViewFragment#showLibraryViewDialog").findViewById(R.id.library_grid);
		assertTrue(grid.getAdapter().getCount() > 0);
		// Clicking position 0 with a null view picks the first template.
		grid.performItemClick(null, 0, 0);
		Intent edit = shadowOf(act).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(EditorActivity.CMD_CopyFromTemplate, edit.getStringExtra(EditorActivity.Key_Command));
		// The tag lists are compared by their string forms, so the editor must receive the current
		// folder's tags in the same order.
		assertEquals(String.valueOf(folder.getTagsObject()), String.valueOf(edit.getCharSequenceArrayListExtra(EditorActivity.Key_Tags)));
		assertEquals(before + 1, NtUserDefaults.getInstance().getIntValue("NewDocumentCount", 0));
	}

	/** B14: the help button shows the hint help overlay. */
	@Test
	public void b14_helpButtonShowsTheHintHelp() {
		MainActivity act = cabinet();
		act.findViewById(R.id.cabinet_commandbar_btn_help).performClick();
		// Waits up to 10 seconds of real time, advancing the main looper 500 ms per turn with no
		// sleep, until some hint help is visible. The assert after the loop fails if the time ran
		// out.
		long end = System.currentTimeMillis() + 10000;
		while (act.getFxManager().getHintHelpVisibleList().length == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		}
		assertTrue(act.getFxManager().getHintHelpVisibleList().length > 0);
	}

	/** B15: the add menu lists its items without the inhibited ones; an item runs its command. */
	@Test
	@Config(qualifiers = "large")
	public void b15_addMenuHidesInhibitedItemsAndRunsTheChosenOne() {
		MainActivity act = cabinet();
		FolderTreeViewFragment.setCurrentFolder(act, FolderTreeViewFragment.CABINET_ROOT_FOLDER_INFO);
		act.findViewById(R.id.cabinet_commandbar_btn_addmenu).performClick();
		idle();
		View menu = act.findViewById(R.id.CustomMenuView);
		assertNotNull(texts(menu), findText(menu, act.getString(R.string.Fx_NEW_DOCUMENT)));
		// Inhibited items such as the shared-drive entries must be absent from the add menu.
		assertNull(findText(menu, act.getString(R.string.Fx_CABINET_SD_MAKE_DRIVE)));
		assertNull(findText(menu, act.getString(R.string.Fx_CABINET_SD_ADD_MEMBER)));
		findText(menu, act.getString(R.string.Fx_CABINET_MAKE_FOLDER)).performClick();
		// Clicking the make-folder item runs its command, which shows the "CreateFolder" dialog.
		assertNotNull(dialog(act, "CreateFolder"));
	}

	/** B2: tap selects a folder and lists its notes; the arrow expands/collapses; the handles close/open the panel. */
	@Test
	@Config(qualifiers = "large")
	public void b2_folderTreeSelectExpandAndPanel() {
		newNoteIn("B2", "in b2");
		// Adds B2/Sub so that B2 has a child for the arrow to expand or collapse.
		DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("B2", "Sub"))));
		MainActivity act = cabinet();
		View tree = act.findViewById(R.id.cabinet_folder_tree_view);
		((View)findText(tree, "B2").getParent()).performClick();
		idle();
		// Clicking B2's row, the label's parent, selects B2, and its note is listed.
		assertEquals("/B2/", FolderTreeViewFragment.getCurrentFolder().getAbsPath());
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		assertNotNull(findText(list.getAdapter().getView(0, null, list), "in b2"));

		// The arrow is the first child of the row.
		View arrow = ((ViewGroup)findText(tree, "B2").getParent()).getChildAt(0);
		// The tree's starting state is read first, so the test passes whether the arrow expands or
		// collapses.
		boolean shown = findText(tree, "Sub") != null;
		arrow.performClick();
		idle();
		assertEquals(!shown, findText(act.findViewById(R.id.cabinet_folder_tree_view), "Sub") != null);

		act.findViewById(R.id.cabinet_close_handle).performClick();
		idle();
		// The close handle sets the tree to GONE, and the open handle makes it visible again.
		assertEquals(View.GONE, act.findViewById(R.id.cabinet_folder_tree_view).getVisibility());
		act.findViewById(R.id.cabinet_open_handle).performClick();
		idle();
		assertEquals(View.VISIBLE, act.findViewById(R.id.cabinet_folder_tree_view).getVisibility());
	}

	/** B11: bulk export/import is gated by the CabinetExport feature (gold, unpaid here): the folder menu leaves it out. */
	@Test
	@Config(qualifiers = "large")
	public void b11_bulkExportImportFollowTheFeatureGate() {
		newNoteIn("B11", "n");
		MainActivity act = cabinet();
		View menu = treeMenu(act, "B11");
		assertNotNull(texts(menu), findText(menu, act.getString(R.string.Cabinet_ContextMenu_Delete)));
		// The feature check runs without asserting its own result. The menu's export and import
		// items must simply match it.
		boolean gold = NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport);
		assertEquals(gold, findText(menu, act.getString(R.string.Menu_ExportNote)) != null);
		assertEquals(gold, findText(menu, act.getString(R.string.Menu_ImportNote)) != null);
	}

	/** B12: with the widget placed, the folder menu adds the folder to the widget and removes it again. */
	@Test
	@Config(qualifiers = "large")
	public void b12_widgetShortcutAddAndRemove() {
		newNoteIn("B12", "n");
		// Placing a widget instance of ShortcutWidgetProvider lets the folder menu offer the
		// add-to-widget entry.
		shadowOf(AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()))
				.createWidget(ShortcutWidgetProvider.class, R.layout.widget_shortcuts);
		MainActivity act = cabinet();
		findText(treeMenu(act, "B12"), act.getString(R.string.ContextMenu_AddToWidget)).performClick();
		idle();
		// The folder is now recorded in the widget under kind "Folder" and its path.
		assertTrue(ShortcutManager.isInWidget("Folder", "/B12/"));
		((View)findText(act.findViewById(R.id.cabinet_folder_tree_view), "B12").getParent()).performLongClick();
		idle();
		// The row is still selected from treeMenu, so the single long press just before this
		// reopens the menu, now offering removal.
		findText(act.findViewById(R.id.CustomMenuView), act.getString(R.string.ContextMenu_RemoveFromWidget)).performClick();
		idle();
		assertFalse(ShortcutManager.isInWidget("Folder", "/B12/"));
	}

	/** B13: every option the system option dialog shows is saved and read back when it opens again. */
	@Test
	public void b13_systemOptionsAreSavedAndReadBack() {
		MainActivity act = cabinet();
		act.findViewById(R.id.cabinet_system_button).performClick();
		Dialog d = dialog(act, "SystemOption");
		Map<Integer, String> changed = new LinkedHashMap<Integer, String>();
		// change flips each visible, enabled control once and records its new state by view id.
		change(d.getWindow().getDecorView(), changed);
		// At least four controls must have been changed for the round trip to mean anything.
		assertTrue(changed.size() >= 4);
		d.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		act.findViewById(R.id.cabinet_system_button).performClick();
		Map<Integer, String> shown = new LinkedHashMap<Integer, String>();
		state(dialog(act, "SystemOption").getWindow().getDecorView(), shown);
		for (Map.Entry<Integer, String> e : changed.entrySet()) {
			// Each changed control must reopen with the state it was saved with. The failure
			// message is the id's resource entry name, which throws if the id has none.
			assertEquals(act.getResources().getResourceEntryName(e.getKey()), e.getValue(), shown.get(e.getKey()));
		}
		// the long-press time comes back at the step it was saved at (step 5 is 0.7 s)
		Dialog again = dialog(act, "SystemOption");
		((CompoundButton)again.findViewById(R.id.switch_drawlongpress)).setChecked(true);
		((SeekBar)again.findViewById(R.id.seekbar_drawtime)).setProgress(5);
		again.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		act.findViewById(R.id.cabinet_system_button).performClick();
		assertEquals(5, ((SeekBar)dialog(act, "SystemOption").findViewById(R.id.seekbar_drawtime)).getProgress());
	}

	/** 見えているスイッチ・ラジオ・シークバーを一つずつ変え、その値を覚える */
	private static void change(View v, Map<Integer, String> changed) {
		// A hidden or disabled view is skipped together with its subtree, so controls under a
		// disabled container stay as they are.
		if (v.getVisibility() != View.VISIBLE || !v.isEnabled()) {
			return;
		}
		// A radio button inside a RadioGroup is not toggled by itself. A UiRadioGroup is changed
		// as a whole in the next branch.
		if (v instanceof CompoundButton && !(v.getParent() instanceof RadioGroup)) {
			((CompoundButton)v).toggle();
		} else if (v instanceof UiRadioGroup) {
			UiRadioGroup g = (UiRadioGroup)v;
			// Only CompoundButton children count. With fewer than two there is nothing to switch
			// to, so the group is left unrecorded.
			int n = 0;
			for (int i = 0; i < g.getChildCount(); i++) {
				n += (g.getChildAt(i) instanceof CompoundButton) ? 1 : 0;
			}
			if (n < 2) {
				return;
			}
			// The index moves to the next button and wraps: with three buttons, index 2 becomes 0.
			g.setCurrentButtonIndex((g.getCurrentButtonIndex() + 1) % n);
		} else if (v instanceof SeekBar) {
			SeekBar b = (SeekBar)v;
			// Progress 1 becomes 2, and any other value becomes 1, so the value always changes.
			b.setProgress(b.getProgress() == 1 ? 2 : 1);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				change(((ViewGroup)v).getChildAt(i), changed);
			}
			// A container is only walked; it has no state of its own to record.
			return;
		} else {
			return;
		}
		// Only the control just changed is recorded, under its id.
		state(v, changed);
	}

	private static void state(View v, Map<Integer, String> out) {
		// The UiRadioGroup branch comes first and does not descend into the group, so its buttons
		// are never recorded separately. Entries are keyed by id, so two controls with the same id
		// overwrite each other.
		if (v instanceof UiRadioGroup) {
			out.put(v.getId(), "index " + ((UiRadioGroup)v).getCurrentButtonIndex());
		} else if (v instanceof CompoundButton && !(v.getParent() instanceof RadioGroup)) {
			out.put(v.getId(), "checked " + ((CompoundButton)v).isChecked());
		} else if (v instanceof SeekBar) {
			out.put(v.getId(), "progress " + ((SeekBar)v).getProgress());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				state(((ViewGroup)v).getChildAt(i), out);
			}
		}
	}

	/** B5: the sort button sorts the note list by the key and order chosen. */
	@Test
	@Config(qualifiers = "large")
	public void b5_sortButtonSortsTheList() {
		newNoteIn("B5", "b");
		newNoteIn("B5", "c");
		newNoteIn("B5", "a");
		MainActivity act = cabinet();
		FolderTreeViewFragment.setCurrentFolder(act, CabinetTreeItem.createAsFolder("/B5/", null));
		idle();
		// The sort button shows the "SortList" dialog, whose key and order groups are set by
		// index.
		act.findViewById(R.id.note_list_sort_button).performClick();
		Dialog d = dialog(act, "SortList");
		((UiRadioGroup)d.findViewById(R.id.sort_list_key)).setCurrentButtonIndex(3);	// 表題
		((UiRadioGroup)d.findViewById(R.id.sort_list_order)).setCurrentButtonIndex(1);	// 昇順
		d.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		StringBuilder order = new StringBuilder();
		// Concatenates the title of each row, read from note_item_title, in list order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			order.append(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.note_item_title)).getText());
		}
		// Notes created as b, c, a must list as "abc" after the title sort.
		assertEquals("abc", order.toString());
	}

	/** B6: the tag list adds a tag and puts it on the selected note. */
	@Test
	@Config(qualifiers = "large")
	public void b6_tagListTagsTheSelectedNote() {
		String docId = newNoteIn("B6", "tag me");
		MainActivity act = cabinet();
		FolderTreeViewFragment.setCurrentFolder(act, CabinetTreeItem.createAsFolder("/B6/", null));
		idle();
		// Turns on multi-select, so the item click that follows selects the note for the tag
		// command instead of opening it.
		act.findViewById(R.id.cabinet_multiselect_button).performClick();
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		list.performItemClick(null, 0, 0);
		act.getCommandManager().execCommand(NtCommand.CMD_CABINET_TAG_EDIT, null);
		Dialog d = dialog(act, "TagList");
		((EditText)d.findViewById(R.id.tag_list_new_name)).setText("urgent");
		// The add button creates the typed tag, and done applies it to the selected note.
		d.findViewById(R.id.tag_list_add).performClick();
		d.findViewById(R.id.ui_dialog_done).performClick();
		idle();
		assertTrue(String.valueOf(DmDocumentManager.getInstance().getTagIdListForDocument(docId)),
				DmDocumentManager.getInstance().getTagIdListForDocument(docId).contains("urgent"));
	}

	/** B10: the command menu's import PDF opens the file picker; the file chosen goes to ImportActivity. */
	@Test
	@Config(qualifiers = "large")
	public void b10_importPdfThroughThePicker() throws Exception {
		MainActivity act = cabinet();
		File dir = new File(act.getCacheDir(), "b10");
		dir.mkdirs();
		File pdf = new File(dir, "doc.pdf");
		pdf.createNewFile();
		// LastPdfDir points the file picker at the directory holding doc.pdf.
		NtUserDefaults.getInstance().setValue("LastPdfDir", dir.getPath());
		act.findViewById(R.id.cabinet_anytime_button).performClick();
		idle();
		View menu = act.findViewById(R.id.CustomMenuView);
		// The import entry opens a submenu inside the same CustomMenuView, so the same view is
		// searched for the PDF item.
		findText(menu, act.getString(R.string.Fx_IMPORT_FILE_MENU)).performClick();
		idle();
		findText(menu, act.getString(R.string.Fx_IMPORT_PDF)).performClick();
		ListView files = (ListView)dialog(act, "UiFileSelectDialog").findViewById(R.id.file_select_list);
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			// Items are matched by their string form, and every row equal to "doc.pdf" is clicked.
			if ("doc.pdf".equals(String.valueOf(files.getAdapter().getItem(i)))) {
				files.performItemClick(null, i, i);
			}
		}
		idle();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(ImportActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		// ImportActivity gets a VIEW intent whose data path is the chosen file.
		assertEquals(pdf.getPath(), next.getData().getPath());
	}

	/** 一覧の position 行を長押しして、ツリーの label の行へ動かして離す */
	static void dragNote(MainActivity act, int position, String label) {
		ListView list = (ListView)act.findViewById(R.id.note_list_view);
		// getChildAt counts visible child views, so it matches the adapter position only while the
		// list is scrolled to the top.
		View row = list.getChildAt(position);
		int[] from = new int[2];
		row.getLocationOnScreen(from);
		View target = (View)findText(act.findViewById(R.id.cabinet_folder_tree_view), label).getParent();
		int[] to = new int[2];
		target.getLocationOnScreen(to);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0] + 5, from[1] + 5, 0));
		// The long-click listener is called directly between the down and move events instead of
		// waiting for a long-press timeout.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		// The move and the up land 5 pixels in from the left of the target row and halfway down
		// it.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, to[0] + 5, to[1] + target.getHeight() / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, to[0] + 5, to[1] + target.getHeight() / 2, 0));
		idle();
	}

	static int notesIn(CabinetTreeItem folder) {
		// Counts the document ids that CabinetUtils returns for the folder, with null as the
		// second argument.
		return CabinetUtils.getDocumentIDs(folder, null).size();
	}

	/** B8: drag a note onto another folder and copy it; drag it onto the trash; empty the trash. */
	@Test
	@Config(qualifiers = "large")
	public void b8_copyNoteDropOnTrashAndEmptyTrash() throws Exception {
		newNoteIn("B8", "drag me");
		DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("B8to"))));
		final CabinetTreeItem to = CabinetTreeItem.createAsFolder("/B8to/", null);
		final CabinetTreeItem trash = CabinetTreeItem.createAsRecycleBin();
		MainActivity act = cabinet();
		FolderTreeViewFragment.setCurrentFolder(act, CabinetTreeItem.createAsFolder("/B8/", null));
		idle();
		dragNote(act, 0, "B8to");
		// Dropping on a folder shows a menu, and its copy entry copies the note.
		findText(act.findViewById(R.id.CustomMenuView), act.getString(R.string.ContextMenu_Copy)).performClick();
		// EditorNoteJobsTest.waitFor polls until the copy shows up in B8to.
		EditorNoteJobsTest.waitFor(() -> notesIn(to) == 1);
		idle();
		// The copy leaves the original in B8.
		assertEquals(1, notesIn(CabinetTreeItem.createAsFolder("/B8/", null)));

		// The trash count is read first, because notes from other activity may already be in the
		// trash.
		int trashed = notesIn(trash);
		dragNote(act, 0, "Trash");
		((AlertDialog)dialog(act, "FolderTree_dropToTrash")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(trashed + 1, notesIn(trash));
		assertEquals(0, notesIn(CabinetTreeItem.createAsFolder("/B8/", null)));

		((View)findText(act.findViewById(R.id.cabinet_folder_tree_view), "Trash").getParent()).performClick();
		idle();
		act.findViewById(R.id.note_list_empty_trash_button).performClick();
		idle();
		// Emptying asks for confirmation, and the positive button clears the trash.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, notesIn(trash));
	}

	/**
	 * A3: the start-up sign-in guide asks the cloud for maintenance info: under maintenance it carries on at once,
	 * otherwise it offers the sign-in page and carries on when that closes. (StartupActivity calls it after
	 * the licence check, which the licence stand-in always refuses, so the guide is started here directly.)
	 */
	@Test
	public void a3_startupSignInGuideAsksTheCloudThenCarriesOn() throws Exception {
		CloudServer server = CloudServer.start(0);
		// The cloud calls go to the server started here, and the session and stored user info are
		// cleared so that nobody is signed in.
		CsCloudServiceContext.getInstance().setRestHost(server.getBaseURL());
		CsCloudService.clearSession();
		CsDCUserInfoSettings.getInstanceFromSystemSettings().updateUserInfoForSettings(null);
		try {
			// 起動画面がいまの画面 (前のテストの画面が残っていれば外す)
			for (Activity a; (a = UiCurrentActivityManager.getInstance().getCurrentActivity()) != null; ) {
				UiCurrentActivityManager.getInstance().unregisterActivity(a);
			}
			// A plain activity registered as current acts as the start-up screen for the guide.
			Activity startup = Robolectric.buildActivity(Activity.class).setup().get();
			UiCurrentActivityManager.getInstance().registerActivity(startup);
			final List<Boolean> after = Collections.synchronizedList(new ArrayList<Boolean>());
			server.setMaintenance(true, "now");
			CabinetUserUtils.showLoginDlgWithAfterAction(after::add, startup);
			// Under maintenance the callback gets false on the calling thread before the call
			// returns, and no activity is started.
			assertEquals("[false]", after.toString());
			assertNull(shadowOf(startup).getNextStartedActivity());

			after.clear();
			server.setMaintenance(false, null);
			// Without maintenance the guide waits for the sign-in page to close, so it runs on its
			// own thread while this thread idles the looper.
			Thread guide = new Thread(() -> CabinetUserUtils.showLoginDlgWithAfterAction(after::add, startup));
			guide.start();
			Intent page = null;
			// Polls for up to 10 seconds for the guide to start LoginPageActivity.
			for (long end = System.currentTimeMillis() + 10000; page == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				idle();
				page = shadowOf(startup).getNextStartedActivity();
			}
			assertEquals(LoginPageActivity.class.getName(), page.getComponent().getClassName());
			// 「あとで」で閉じる
			org.robolectric.android.controller.ActivityController<LoginPageActivity> login = Robolectric.buildActivity(LoginPageActivity.class, page).setup();
			findText(login.get().getWindow().getDecorView(), login.get().getString(R.string.cloud_login_skip)).performClick();
			// The page is taken through to destroy so that the guide sees it closed.
			login.pause().stop().destroy();
			// Waits up to 10 seconds for the guide thread to finish before reading the callback.
			for (long end = System.currentTimeMillis() + 10000; guide.isAlive() && System.currentTimeMillis() < end; Thread.sleep(20)) {
				idle();
			}
			// Skipping sign-in also reports false.
			assertEquals("[false]", after.toString());
			UiCurrentActivityManager.getInstance().unregisterActivity(startup);
		} finally {
			// The REST host is reset and the server stopped even if an assertion fails.
			CsCloudServiceContext.getInstance().setRestHost(null);
			server.stop();
		}
	}
}
