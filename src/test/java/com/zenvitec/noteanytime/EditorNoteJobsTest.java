package com.zenvitec.noteanytime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.doceditor.NtDocumentEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** エディタのノートの仕事 (E1-E15): 起動はアクティビティのインテントとコマンドから */
@RunWith(RobolectricTestRunner.class)
public class EditorNoteJobsTest {

	@Before
	public void setUp() {
		Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		DmDocumentManagerInitializer.doInitialize();
	}

	/** 主ルーパーを回しながら cond が真になるまで待つ (最大 10 秒) */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}

	static ActivityController<EditorActivity> start(Intent intent) throws Exception {
		ActivityController<EditorActivity> ctl = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		waitFor(() -> NtEditorWindowController.getInstance().isNotePrepared());
		return ctl;
	}

	static Intent editorIntent(String command) {
		return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("command", command);
	}

	/** pages 頁の保存済みノートを作り ID を返す */
	static String savedNote(String title, int pages) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(new ArrayList<Object>(), DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		for (int i = 1; i < pages; i++) {
			editor.getModelManager().getRootModel().appendChild(editor.getModelManager().createModel("$page"));
		}
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
		return editor.getDocumentID();
	}

	static NtNoteController sheet() {
		return NtEditorWindowController.getInstance().getMainSheet();
	}

	static String pageLabel(EditorActivity a) {
		return ((TextView)a.findViewById(R.id.editor_bottombar_pagelist_tab_label)).getText().toString();
	}

	@Test
	public void e1OpenSavedNoteShowsItsPages() throws Exception {
		String id = savedNote("Minutes", 3);
		EditorActivity a = start(editorIntent("editNote").putExtra("docid", id)).get();
		assertEquals(id, NtEditorWindowController.getInstance().getDocumentID());
		assertEquals(3, sheet().getNumberOfPages());
		assertEquals("1 / 3", pageLabel(a));
		assertEquals("Minutes", ((TextView)a.findViewById(R.id.editor_title_text)).getText().toString());
	}

	@Test
	public void e2NewBlankNoteHasOneEmptyPage() throws Exception {
		EditorActivity a = start(editorIntent("newNote")).get();
		String id = NtEditorWindowController.getInstance().getDocumentID();
		assertNotNull(id);
		assertTrue(DmDocumentManager.getInstance().isNewOpenDocument(id));
		assertEquals(1, sheet().getNumberOfPages());
		assertEquals("1 / 1", pageLabel(a));
	}
}
