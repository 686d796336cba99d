/*
 * Checks that the note list fragment for the local root picks up a note whose save finishes after
 * the list was first built. The list starts empty, a note is then created and saved through the
 * document manager, and a notification to NoteListObserver stands for the late save. After the
 * main looper runs, the list must show that note's title.
 */
package com.zenvitec.ui.cabinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.ui.cabinet.user.NoteListObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteListViewFragmentTest {

	/**
	 * Creates and stores a note the way the editor would: open a new document of the note type,
	 * set its title metadata, then close it with Save.
	 */
	private static void newNote(ArrayList<Object> tags, String title) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(tags, DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
	}

	/**
	 * Reads the titles in adapter order by having the adapter build a fresh row view for each
	 * position (no view to reuse) and taking the text of its title view.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.note_item_title)).getText().toString());
		}
		return titles;
	}

	/** エディタで閉じたノートの保存が、一覧に戻ったあとに終わっても一覧に出る */
	@Test
	public void reloadsWhenTheEditorSaveFinishesAfterReturning() {
		// Sets up the document manager before the fragment reads the local notes or newNote stores
		// one.
		DmDocumentManagerInitializer.doInitialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NoteListViewFragment fragment = new NoteListViewFragment();
		// The fragment is pointed at the local root before it is attached, so the list it builds
		// when its view is created shows the local notes.
		fragment.update(CabinetTreeItem.createAsLocalRoot(), true);
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView)fragment.getView().findViewById(R.id.note_list_view);
		// The list must be empty here, because the note is only saved after the list was built.
		assertEquals(0, list.getAdapter().getCount());

		newNote(new ArrayList<Object>(), "saved late");
		// The request string is arbitrary here; idling the main looper afterwards lets any reload
		// posted by the notification run before the titles are read.
		NoteListObserver.getInstance().notifyRequest("any");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("saved late"), titles(list));
	}
}
