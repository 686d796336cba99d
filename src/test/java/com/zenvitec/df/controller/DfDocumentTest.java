/*
 * Builds a DfDocument over a note model with two pages. The tests check that its controller tree
 * mirrors the model and that edits nested inside an outer beginEdit/endEdit pair undo as one step.
 * setUp registers a controller class for each model type with a ControllerFactory before init
 * builds the tree. tearDown destroys the document before closing the model manager it works on.
 */
package com.zenvitec.df.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DfDocumentTest {
	/**
	 * An empty subclass registered for "$page", so the tree test can recognise page controllers by
	 * their type.
	 */
	public static class PageController extends DfController {
	}

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private IModelManager _mm;
	private DfDocument _doc;

	/** ノート ($freenote) に頁 ($page) 2枚、各頁にストローク ($stroke: コントローラ無し) */
	@Before
	public void setUp() {
		// The model manager stores its state in a.state inside a temporary folder made for each
		// test.
		_mm = ModelManagerFactory.newModelManager(new File(_tmp.getRoot(), "a.state"), "$freenote");
		for (int i = 0; i < 2; i++) {
			IModel page = _mm.createModel("$page");
			page.setProperty("number", i);
			page.appendChild(_mm.createModel("$stroke"));
			_mm.getRootModel().appendChild(page);
		}
		ControllerFactory factory = new ControllerFactory();
		factory.register("$freenote", DfNoteController.class);
		factory.register("$page", PageController.class);
		_doc = new DfDocument();
		_doc.init(null, _mm, factory, new SettingsFactory(), new SizeF(800, 600), new ControllerContext());
	}

	@After
	public void tearDown() {
		_doc.destroy();
		_mm.close();
	}

	@Test
	public void controllerTreeFollowsTheModel() {
		// _rootController is read as a field directly, which works because the test is in the
		// controller package.
		DfNoteController note = _doc._rootController;
		assertSame(_mm.getRootModel().getId(), note.getModel().getId());
		assertEquals(2, note.getChildren().size());
		DfController page = note.getChild(1);
		assertTrue(page instanceof PageController);
		assertSame(note, page.getParent());
		assertSame(_doc, page.getDocument());
		assertEquals(1, page.getModel().getPropertyAsInt("number", -1));
		// No controller is registered for "$stroke", so a page's controller has no children even
		// though each page model holds one stroke.
		assertTrue(page.getChildren().isEmpty());
	}

	@Test
	public void nestedEditIsOneUndoStep() {
		_doc.bindToWindow();
		DfController page = _doc._rootController.getChild(0);
		EditContext edit = page.beginEdit(null);
		page.getModel().setProperty("number", 10);
		EditContext inner = _doc.beginEdit("inner");
		_mm.getRootModel().setProperty("title", "edited");
		_doc.endEdit(inner);
		// Closing only the inner edit leaves nothing to undo, because the outer edit begun through
		// the page is still open.
		assertFalse(_mm.canUndo());
		page.endEdit(edit);

		assertTrue(_mm.canUndo());
		_mm.undo();
		assertFalse(_mm.canUndo());
		// The single undo reverted both the page number set to 10 and the root's title, leaving
		// nothing further to undo.
		assertEquals(0, page.getModel().getPropertyAsInt("number", -1));
		assertNull(_mm.getRootModel().getPropertyAsString("title"));
	}
}
