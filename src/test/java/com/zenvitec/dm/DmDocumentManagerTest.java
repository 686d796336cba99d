/*
 * Drives the shared DmDocumentManager end to end. setUp initializes it, sets the current folder to
 * the root and creates the folders /A/, /A/B/ and /C/, each given as a tag path. newNote makes a
 * note by opening a new NtDocumentEditor, setting its title and the first page's text, and closing
 * it in Save or Discard mode. The tests then reopen, copy, move, delete, search and restore notes,
 * and check both the editor contents and the folder and tag views the manager reports.
 */
package com.zenvitec.dm;

import static org.junit.Assert.*;

import com.zenvitec.cm.CmException;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.fw.metadata.DmSortCondition;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DmDocumentManagerTest {

	/**
	 * The manager is shared rather than created per test, so every test relies on setUp calling
	 * doInitialize first.
	 */
	private final DmDocumentManager dm = DmDocumentManager.getInstance();

	private static ArrayList<Object> tags(Object... tags) {
		return new ArrayList<Object>(Arrays.asList(tags));
	}

	@Before
	public void setUp() {
		DmDocumentManagerInitializer.doInitialize();
		// The root is given as an empty tag list.
		dm.____setCurrentFolder(tags());
		// Folders are named by tag lists: creating A and then A,B makes B a child of A, which the
		// tests address as /A/B/.
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(tags("A")));
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(tags("A", "B")));
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(tags("C")));
	}

	/** 新しいノートを開き、表題と本文を書いて閉じる */
	private String newNote(ArrayList<Object> tags, String title, String text, DmDocumentManagerCloseMode mode) {
		// openNewDocument returns a more general type, so the result is cast to the note editor;
		// MIMETYPE_ATDOC selects the note format.
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(tags, DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		editor.getModelManager().getRootModel().getFirstChild().setProperty("text", text);
		dm.closeDocument(editor, mode);
		// The id is read after closeDocument, so it stays usable as a lookup key even when Discard
		// has removed a new note.
		return editor.getDocumentID();
	}

	private static String pageText(NtDocumentEditor editor) {
		// A note's body is the text property of the root's first child, the page that newNote
		// writes.
		return editor.getModelManager().getRootModel().getFirstChild().getPropertyAsString("text");
	}

	private List<String> ids(DmDocumentSearchCondition cond) {
		List<String> ids = new ArrayList<String>();
		// Keeps the order searchDocuments returns, so sorting can be checked by comparing lists.
		for (DmDocumentMetaData meta : dm.searchDocuments(cond)) ids.add(meta.getEntityId());
		return ids;
	}

	@Test
	public void savedNoteReopensWithModelAndMetadataAndDiscardLeavesNothing() {
		String id = newNote(tags("A", "B"), "Minutes", "hello", DmDocumentManagerCloseMode.Save);
		// After Save the note no longer counts as newly opened, and its folder is the path built
		// from its tags.
		assertFalse(dm.isNewOpenDocument(id));
		assertEquals("Minutes", dm.getDocumentInfo(id).getTitle());
		assertTrue(dm.existsDocumentInFolder(id, "/A/B/"));

		NtDocumentEditor editor = (NtDocumentEditor)dm.openDocument(id, DmDocumentManagerOpenMode.Edit);
		// Reopening in Edit mode brings back the page text along with the title and the tag list
		// as metadata.
		assertEquals("hello", pageText(editor));
		assertEquals("Minutes", editor.metaDataForKey("title"));
		assertEquals(tags("A", "B"), editor.metaDataForKey("tags"));
		// 変更を破棄すれば保存済みノートはそのまま
		editor.setMetaData("title", "changed");
		editor.getModelManager().getRootModel().getFirstChild().setProperty("text", "changed");
		// Discard drops the unsaved title and text, and editDocument then loads the saved values
		// again.
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Discard);
		editor = (NtDocumentEditor)dm.editDocument(id);
		assertEquals("hello", pageText(editor));
		assertEquals("Minutes", editor.metaDataForKey("title"));
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Discard);

		// 新しいノートを破棄すれば何も残らない
		String discarded = newNote(tags("A"), "gone", "x", DmDocumentManagerCloseMode.Discard);
		// A discarded new note leaves no document info, yet still counts as newly opened.
		assertNull(dm.getDocumentInfo(discarded));
		assertTrue(dm.isNewOpenDocument(discarded));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// Only the one saved note has an entry under files/documents, and the discarded note's
		// editing folder is gone.
		assertEquals(1, new File(files, "documents").list().length);
		assertFalse(new File(files, "editing/" + discarded).exists());

		try {
			// An unknown id makes openDocument throw CmException; fail() is reached only if it
			// returns.
			dm.openDocument("document-none", DmDocumentManagerOpenMode.Edit);
			fail();
		} catch (CmException e) {
			// 無いノートは開けない
		}
	}

	@Test
	public void copiesGetNewIdsWithTheSameContent() {
		String id = newNote(tags("A"), "Original", "content", DmDocumentManagerCloseMode.Save);

		// copyDocument opens the copy under a new id that is already saved, so it stays in /A/
		// even after being closed with Discard.
		NtDocumentEditor copy = (NtDocumentEditor)dm.copyDocument(id);
		assertNotEquals(id, copy.getDocumentID());
		assertFalse(dm.isNewOpenDocument(copy.getDocumentID()));
		assertEquals("content", pageText(copy));
		dm.closeDocument(copy, DmDocumentManagerCloseMode.Discard);
		assertTrue(dm.existsDocumentInFolder(copy.getDocumentID(), "/A/"));

		// copyDocumentAsNew opens an unsaved copy with the given tags, and after Save the copy is
		// found in /C/.
		NtDocumentEditor asNew = (NtDocumentEditor)dm.copyDocumentAsNew(id, tags("C"));
		assertTrue(dm.isNewOpenDocument(asNew.getDocumentID()));
		assertEquals("content", pageText(asNew));
		dm.closeDocument(asNew, DmDocumentManagerCloseMode.Save);
		assertTrue(dm.existsDocumentInFolder(asNew.getDocumentID(), "/C/"));

		// copyDocumentFile copies without opening an editor; /A/B/ then holds exactly one note,
		// because the original and the first copy are in /A/.
		dm.copyDocumentFile(id, tags("A", "B"));
		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		cond.setFolder("/A/B/");
		assertEquals(1, dm.searchDocuments(cond).size());
	}

	@Test
	public void notesAndFoldersMoveAndFoldersAreDeletedAsTheCallerChooses() {
		// Registering red as a tag makes it a plain tag, which getTagsInFolder reports for /A/B/,
		// rather than a folder level.
		TdTagInfoBean red = TdTagInfoBean.beanWithTagNameAndColor("red", 1);
		com.zenvitec.td.manager.TdTagInfoManager.getInstance().createTagInfo(red);
		String n1 = newNote(tags("A", "B", "red"), "n1", "", DmDocumentManagerCloseMode.Save);
		String n2 = newNote(tags("A"), "n2", "", DmDocumentManagerCloseMode.Save);
		assertTrue(dm.existsDocumentInFolder(n1, "/A/B/"));
		assertEquals(tags("red"), dm.getTagsInFolder("/A/B/"));

		// ノートの移動: フォルダのタグが替わり、他のタグは残る
		assertFalse(dm.checkMoveDocument(n2, tags("A"), tags("A")));
		// A move to the same folder A is refused and a move from A to C is allowed; moveDocument
		// swaps the folder tags, so n2 ends with just C.
		assertTrue(dm.checkMoveDocument(n2, tags("A"), tags("C")));
		dm.moveDocument(n2, tags("A"), tags("C"));
		assertEquals(tags("C"), dm.getTagIdListForDocument(n2));

		// フォルダの移動: /A/B/ を /C/ の下へ。ノートも付いていく
		assertFalse(dm.checkMoveFolder(tags("A"), tags("A", "B"), tags()));
		// Moving /A/ into its own child /A/B/ is refused, and moving /A/B/ under /C/ with B as its
		// tags is allowed, which gives /C/B/.
		assertTrue(dm.checkMoveFolder(tags("A", "B"), tags("C"), tags("B")));
		// With true passed here n1 follows the folder: its tags A,B,red become C,B,red.
		dm.moveFolder(tags("A", "B"), tags("C"), tags("B"), true);
		assertTrue(dm.existsDocumentInFolder(n1, "/C/B/"));
		assertEquals(tags("C", "B", "red"), dm.getTagIdListForDocument(n1));

		// 親へ移す削除
		dm.deleteFolderRecursive("/C/B/");
		// deleteFolderRecursive moved n1 up to the parent /C/, dropping B from its tags and
		// keeping red.
		assertTrue(dm.existsDocumentInFolder(n1, "/C/"));
		assertEquals(tags("C", "red"), dm.getTagIdListForDocument(n1));

		// ゴミ箱へ移す削除 (呼び出し側がノートをゴミ箱へ移してから消す)
		assertFalse(dm.hasDocumentInTrash());
		dm.moveToTrash(n1);
		dm.deleteFolderRecursive("/C/");
		assertTrue(dm.hasDocumentInTrash());
		// After /C/ is deleted, n1 is no longer found from the root, while n2, moved into /C/
		// earlier, went up to the root.
		assertFalse(dm.existsDocumentInFolder(n1, "/"));
		assertTrue(dm.existsDocumentInFolder(n2, "/"));

		// deleteFolder はノートをゴミ箱へ
		String n3 = newNote(tags("A"), "n3", "", DmDocumentManagerCloseMode.Save);
		dm.deleteFolder("/A/");
		// deleteFolder, unlike deleteFolderRecursive, keeps n3's info but marks it as in the
		// trash.
		assertTrue(dm.getDocumentInfo(n3).isTrash());
	}

	@Test
	public void searchByTitleTextAndTagSortedByEachKey() throws Exception {
		com.zenvitec.td.manager.TdTagInfoManager.getInstance().createTagInfo(TdTagInfoBean.beanWithTagNameAndColor("red", 1));
		String[] ids = new String[3];
		String[] titles = { "beta plan", "Alpha plan", "gamma" };
		double[] creates = { 300, 100, 200 };
		for (int i = 0; i < 3; i++) {
			// Notes 0 and 2 get the tags A and red and note 1 only A; the mime type is null here.
			NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(i == 1 ? tags("A") : tags("A", "red"), null);
			editor.setMetaData("title", titles[i]);
			// The create values 300, 100 and 200 are set directly, so ascending create order is 1,
			// 2, 0 no matter when each note was made.
			editor.setMetaData("create", creates[i]);
			editor.getModelManager().getRootModel().getFirstChild().setProperty("text", "page " + i);
			dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
			ids[i] = editor.getDocumentID();
			// The short sleep keeps the timestamps of consecutive notes apart, which gives the
			// update order 0, 1, 2 expected below.
			Thread.sleep(5);
		}
		// 最後に開いたのは 1
		dm.closeDocument((NtDocumentEditor)dm.editDocument(ids[1]), DmDocumentManagerCloseMode.Discard);

		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		cond.setFolder("/A/");
		cond.setTitle("PLAN");
		// The title search matches "plan" although it is given as "PLAN", so it finds notes 0 and
		// 1 but not "gamma", and ascending title order puts "Alpha plan" first.
		cond.setSort(Arrays.asList(sort("title", true)));
		assertEquals(Arrays.asList(ids[1], ids[0]), ids(cond));

		cond = new DmDocumentSearchCondition();
		cond.setTags(tags("red"));
		cond.setSort(Arrays.asList(sort("create", false)));
		// The tag red matches notes 0 and 2, and descending create puts 300 before 200.
		assertEquals(Arrays.asList(ids[0], ids[2]), ids(cond));

		cond = new DmDocumentSearchCondition();
		cond.setText("page 2");
		// The text search looks in page text, and only note 2 holds "page 2".
		assertEquals(Arrays.asList(ids[2]), ids(cond));

		// Each row gives a sort key and its expected ascending order, and descending must be the
		// exact reverse; lastaccess ends with note 1 because of the reopen above.
		String[][] expected = {
			{ "title", ids[1], ids[0], ids[2] },
			{ "create", ids[1], ids[2], ids[0] },
			{ "update", ids[0], ids[1], ids[2] },
			{ "lastaccess", ids[0], ids[2], ids[1] },
		};
		for (String[] e : expected) {
			cond = new DmDocumentSearchCondition();
			cond.setSort(Arrays.asList(sort(e[0], true)));
			// The key is passed as the assertion message, so a failure names the sort key.
			assertEquals(e[0], Arrays.asList(e[1], e[2], e[3]), ids(cond));
			cond.setSort(Arrays.asList(sort(e[0], false)));
			assertEquals(e[0], Arrays.asList(e[3], e[2], e[1]), ids(cond));
		}
	}

	private static DmSortCondition sort(String key, boolean ascending) {
		DmSortCondition sort = new DmSortCondition();
		sort.setSortKey(key);
		sort.setAscending(ascending);
		return sort;
	}

	@Test
	public void editingSessionIsRestoredAfterTheActivityIsRecreated() {
		String id = newNote(tags("A"), "Diary", "first", DmDocumentManagerCloseMode.Save);
		NtDocumentEditor editor = (NtDocumentEditor)dm.openDocument(id, DmDocumentManagerOpenMode.Edit);
		editor.setCurrentEditing(true);
		IModel page = editor.getModelManager().getRootModel().getFirstChild();
		page.setProperty("text", "second");
		// Writes the changed page into the state data before the editor closes, which is what lets
		// the restore bring back "second".
		editor.getModelManager().ensureSavedToStateData(new ModelManagerSaveContext());
		// アクティビティ (とプロセス) が無くなる
		editor.close();

		assertTrue(NtDocumentEditor.isExistRestoreData());
		// Restoring fills a fresh editor with the saved session's id, page text and title.
		NtDocumentEditor restored = NtDocumentEditor.restoreCurrentEditing(new NtDocumentEditor());
		assertEquals(id, restored.getDocumentID());
		assertEquals("second", pageText(restored));
		assertEquals("Diary", restored.metaDataForKey("title"));
		dm.closeDocument(restored, DmDocumentManagerCloseMode.Save);

		// Closing the restored note with Save clears the restore data, so the no-argument restore
		// returns null and a reopen shows the saved text.
		assertFalse(NtDocumentEditor.isExistRestoreData());
		assertNull(NtDocumentEditor.restoreCurrentEditing());
		NtDocumentEditor reopened = (NtDocumentEditor)dm.editDocument(id);
		assertEquals("second", pageText(reopened));
		dm.closeDocument(reopened, DmDocumentManagerCloseMode.Discard);
	}
}
