/*
 * Builds notes in a temporary folder and opens them with the same NtDocument setup the editor
 * uses. Page commands run on the CmTaskManager background thread. setUp initializes settings and
 * registers the factory maps that open depends on. One test records the page id list after add,
 * move and delete, then undoes each step and compares with the earlier list. The other test
 * changes the first page's size and background, adds a page, saves, reopens the file and checks
 * that both pages carry those values.
 */
package com.zenvitec.nt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Page commands on an open note: undo gives the earlier pages back; pages, size and background survive save and reopen. */
@RunWith(RobolectricTestRunner.class)
public class NtNoteControllerTest {
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	/**
	 * Shared singleton: exec waits on its busy flag, so each command must finish before the next
	 * starts.
	 */
	private final CmTaskManager tm = CmTaskManager.getInstance();

	@Before
	public void setUp() {
		// Settings and factory maps are set up here, before open builds any controller or undo
		// performer.
		NtSystemSettings.initialize(Robolectric.buildActivity(Activity.class).get());
		NtFactoryMaps.registerUnitContainerExtenders();
		NtFactoryMaps.registerModelCreators();
	}

	/** Opens the store as the editor does: controller tree, bound to the window, undo on. */
	private NtDocument open(IModelManager mm) {
		NtDocument doc = new NtDocument();
		doc.init(null, mm, NtFactoryMaps.createControllerFactory(), NtFactoryMaps.createDocumentSettingsFactory(),
			new SizeF(800, 1280), new ControllerContext());
		doc.bindToWindow();
		// Undo is turned on here, so commands performed afterwards are recorded for CMD_UNDO, as
		// the undo test expects.
		NtFactoryMaps.registerUndoPerformers(doc, true);
		doc.getMainSheet().initSheet(NtEditorWindowController.EditOperation.Edit);
		return doc;
	}

	/** Runs the command on the background thread, as the editor's first jobs do, and waits. */
	private void exec(final NtDocument doc, final NtCommand command, final CmContext options) throws InterruptedException {
		tm.runOnBackground(new Runnable() {
			@Override
			public void run() {
				doc.performCommand(command, options);
			}
		});
		// Polls up to 2000 times with a 10 ms sleep, about 20 seconds. The main looper is idled
		// each round so work posted to the main thread can run and the task can finish.
		for (int i = 0; i < 2000 && tm.isBusy(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(tm.isBusy());
	}

	/**
	 * Builds command options: "pages" lists page indexes and "to" is a target index. For example,
	 * pages(2, 0) moves page 0 to index 2.
	 */
	private static CmContext pages(int to, Integer... pages) {
		CmContext options = new CmContext();
		options.setExtData("pages", Arrays.asList(pages));
		options.setExtData("to", to);
		return options;
	}

	private static List<String> pageIds(NtDocument doc) {
		List<String> ids = new ArrayList<String>();
		NtNoteController note = doc.getMainSheet();
		for (int i = 0; i < note.getNumberOfPages(); i++) {
			ids.add(note.getPage(i).getModel().getId());
		}
		return ids;
	}

	@Test
	public void undoAfterAddMoveDeleteGivesEarlierPagesBack() throws Exception {
		// Starts with two pages, so the recorded sizes run 2, 3, 3, 2 across add, move and delete.
		IModelManager mm = ModelManagerFactory.newModelManager(new File(_tmp.getRoot(), "a.state"), "$freenote");
		mm.getRootModel().appendChild(NtDocumentTemplate.newPage(mm, null));
		mm.getRootModel().appendChild(NtDocumentTemplate.newPage(mm, null));
		NtDocument doc = open(mm);

		List<List<String>> states = new ArrayList<List<String>>();
		states.add(pageIds(doc));
		exec(doc, NtCommand.CMD_NEW_PAGE, null);
		states.add(pageIds(doc));
		exec(doc, NtCommand.CMD_PAGE_MOVE, pages(2, 0));
		states.add(pageIds(doc));
		// Deletes the page at index 1, with "to" set to 0.
		exec(doc, NtCommand.CMD_PAGE_DELETE, pages(0, 1));
		states.add(pageIds(doc));
		assertEquals(Arrays.asList(2, 3, 3, 2), Arrays.asList(states.get(0).size(), states.get(1).size(), states.get(2).size(), states.get(3).size()));
		// The page first at index 0 sits at index 2 after the move.
		assertEquals(states.get(0).get(0), states.get(2).get(2));

		// Undoes in reverse order, from i = 3 down to 1, so each undo must restore exactly the
		// list recorded before that step.
		for (int i = states.size() - 1; i > 0; i--) {
			exec(doc, NtCommand.CMD_UNDO, null);
			assertEquals(states.get(i - 1), pageIds(doc));
		}
	}

	@Test
	public void pagesSizeAndBackgroundSurviveSaveAndReopen() throws Exception {
		File file = new File(_tmp.getRoot(), "b.state");
		IModelManager mm = ModelManagerFactory.newModelManager(file, "$freenote");
		mm.getRootModel().appendChild(NtDocumentTemplate.newPage(mm, null));
		NtDocument doc = open(mm);
		NtPageController page = doc.getMainSheet().getPage(0);
		// Paper is set to 300 by 400 and print area to 280 by 380; the reopened pages are checked
		// against these four numbers.
		page.setPageStyleSizeChanging(new SizeF(300, 400), new SizeF(280, 380), null);
		NtPageController.BGImageParams bg = new NtPageController.BGImageParams();
		bg.Color = 0xff336699;
		bg.Opacity = 0.5f;
		bg.ImageBlob = new Blob(new byte[] { 1, 2, 3 });
		page.setPageStyleSpecialWithSizeChanging(false, null, null, bg, null);
		// The page is added after the first page's style is set, and the loop below expects the
		// same size and background on both pages.
		exec(doc, NtCommand.CMD_NEW_PAGE, null);
		// The state is saved before destroy and close, so restoreModelManager reads the changes
		// back from the same file.
		mm.ensureSavedToStateData(new ModelManagerSaveContext());
		doc.destroy();
		mm.close();

		IModelManager reopened = ModelManagerFactory.restoreModelManager(file);
		NtNoteController note = open(reopened).getMainSheet();
		assertEquals(2, note.getNumberOfPages());
		for (int i = 0; i < 2; i++) {
			NtPageController p = note.getPage(i);
			assertEquals(Arrays.asList(300f, 400f, 280f, 380f),
				Arrays.asList(p.getPaperWidth(), p.getPaperHeight(), p.getPrintWidth(), p.getPrintHeight()));
			NtPageController.BGImageParams read = p.getBackgroundImageParams();
			assertEquals(Integer.valueOf(0xff336699), read.Color);
			// Opacity is compared with zero tolerance, so the stored float must round-trip
			// exactly.
			assertEquals(0.5f, read.Opacity, 0);
			assertArrayEquals(new byte[] { 1, 2, 3 }, read.ImageBlob.getBytes());
		}
		reopened.close();
	}
}
