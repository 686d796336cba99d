/*
 * Tests the model manager's undo and redo and its save and restore of a model tree, and provides
 * two helpers that other tests use: dump, which turns a tree into a string so trees can be
 * compared, and newNote, which builds a two-page note. Edits are grouped between beginEdit and
 * endEdit, and the record endEdit returns is passed to addUndo to become a single undo step. The
 * save test writes the state data, copies the .state file while the manager is still open, and
 * restores the copy through ModelManagerFactory.
 */
package com.zenvitec.sqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SqlModelManagerTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/** 木を文字列にする（ID は除く） */
	public static String dump(IModel m) {
		// Property names go through a TreeSet so the output does not depend on the order
		// getPropertyNames returns them in. Model values are dumped recursively, and float arrays
		// go through Arrays.toString because an array's own toString shows no contents. For a
		// $stroke with only points set, the result is "$stroke{points=[1.0, 2.0, 3.5];}".
		StringBuilder sb = new StringBuilder(m.getKind()).append('{');
		for (String name : new java.util.TreeSet<String>(m.getPropertyNames())) {
			Object v = m.getPropertyAsObject(name);
			sb.append(name).append('=').append(v instanceof IModel ? dump((IModel)v) : v instanceof float[] ? java.util.Arrays.toString((float[])v) : v).append(';');
		}
		// Children are appended after the properties, following getNextSibling from the first
		// child, so a change in child order changes the string.
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
			sb.append(dump(c));
		}
		return sb.append('}').toString();
	}

	/** ページ 2 枚のノートを作る */
	public static IModelManager newNote(File file) {
		IModelManager mm = ModelManagerFactory.newModelManager(file, "$freenote");
		IModel root = mm.getRootModel();
		root.setProperty("title", "note");
		// A model stored as a property value; the edit test replaces it, so undo has to bring back
		// a model-valued property too.
		root.setProperty("?editstatus", mm.createModel("$editstatus"));
		for (int i = 0; i < 2; i++) {
			IModel page = mm.createModel("$page");
			page.setProperty("number", i);
			IModel stroke = mm.createModel("$stroke");
			// A float[] value; dump prints it through Arrays.toString, so a restored array
			// compares by its contents.
			stroke.setProperty("points", new float[] { 1, 2, 3.5f });
			page.appendChild(stroke);
			root.appendChild(page);
		}
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("platform", "android");
		info.put("screenShort", 1080);
		// A map value gives the tree a property that is neither a model nor a plain value.
		root.setProperty("localInfo", info);
		return mm;
	}

	@Test
	public void editIsOneUndoStepAndRedoGivesSameTree() throws Exception {
		IModelManager mm = newNote(new File(_tmp.getRoot(), "a.state"));
		IModel root = mm.getRootModel();
		String before = dump(root);
		// Building the note in newNote records no undo step, so a fresh note cannot undo.
		assertFalse(mm.canUndo());

		mm.beginEdit();
		IModel first = root.getFirstChild();
		root.removeChild(first);
		// Removing and re-appending the same page within one edit must still undo back to the
		// page's original position.
		root.appendChild(first);                       // 同じ編集の中での移動
		root.getFirstChild().setProperty("number", 7);
		root.deleteProperty("title");
		IModel page = mm.createModel("$page");
		root.insertBefore(root.getFirstChild(), page);
		root.setProperty("?editstatus", mm.createModel("$editstatus2"));
		// Every change since beginEdit goes into this one record, so a single undo restores the
		// dump taken before and leaves canUndo false.
		mm.addUndo(mm.endEdit());
		String after = dump(root);

		mm.undo();
		assertEquals(before, dump(root));
		assertFalse(mm.canUndo());
		assertTrue(mm.canRedo());
		mm.redo();
		assertEquals(after, dump(root));
		mm.close();
	}

	@Test
	public void savedStoreReopensWithSameTreeAndUndo() throws Exception {
		File file = new File(_tmp.getRoot(), "b.state");
		IModelManager mm = newNote(file);
		mm.beginEdit();
		// The last child is the page whose number was set to 1, so undoing after the restore must
		// bring back 1.
		mm.getRootModel().getLastChild().setProperty("number", 9);
		mm.addUndo(mm.endEdit());
		File png = _tmp.newFile("a.png");
		FileOutputStream out = new FileOutputStream(png);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		String ticket = mm.addAttachment(png);
		// Saving writes the tree, the undo history and the attachment into the .state file, so the
		// copy taken next can be opened on its own.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		String tree = dump(mm.getRootModel());
		// 保存後は .state ファイルだけで完結している（開いたままコピーしても読める）
		File copy = new File(_tmp.getRoot(), "copy.state");
		java.nio.file.Files.copy(file.toPath(), copy.toPath());
		mm.close();

		IModelManager again = ModelManagerFactory.restoreModelManager(copy);
		assertEquals(tree, dump(again.getRootModel()));
		// Both the undo version check and canUndo must hold on the restored manager, showing that
		// the saved undo step survived the copy.
		assertTrue(again.checkUndoVersion());
		assertTrue(again.canUndo());
		// The ticket from addAttachment stays valid in the restored manager. The stream yields 1,
		// 2 and 3, then -1 for end of stream.
		java.io.InputStream in = again.openAttachment(ticket);
		assertEquals(1, in.read());
		assertEquals(2, in.read());
		assertEquals(3, in.read());
		assertEquals(-1, in.read());
		again.undo();
		assertEquals(1, again.getRootModel().getLastChild().getPropertyAsInt("number", -1));
		again.close();
	}

	@Test
	public void missingStateFileGivesNull() {
		// Restoring from a file that does not exist gives null rather than throwing.
		assertNull(ModelManagerFactory.restoreModelManager(new File(_tmp.getRoot(), "none.state")));
	}
}
