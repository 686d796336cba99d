package com.zenvitec.ui.cabinet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.dialog.SortList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteListViewFragmentTest {

	private static void newNote(ArrayList<Object> tags, String title) {
		DmDocumentManager dm = DmDocumentManager.getInstance();
		NtDocumentEditor editor = (NtDocumentEditor)dm.openNewDocument(tags, DmDocumentManager.MIMETYPE_ATDOC);
		editor.setMetaData("title", title);
		dm.closeDocument(editor, DmDocumentManagerCloseMode.Save);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.note_item_title)).getText().toString());
		}
		return titles;
	}

	/** SortList で並びを選んで完了する (MainActivity の閉じたときの処理と同じく一覧を読み直す) */
	private static void sortBy(Activity activity, final NoteListViewFragment fragment, int key, int order) {
		SortList dlg = new SortList();
		dlg.show(activity.getFragmentManager(), "SortList");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = dlg.getDialog();
		((UiRadioGroup)d.findViewById(R.id.sort_list_key)).setCurrentButtonIndex(key);
		((UiRadioGroup)d.findViewById(R.id.sort_list_order)).setCurrentButtonIndex(order);
		d.findViewById(R.id.ui_dialog_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		fragment.update(fragment.getCabinetTreeItem(), true);
	}

	@Test
	public void showsTheFolderNotesInTheOrderSortListChose() {
		DmDocumentManagerInitializer.doInitialize();
		ArrayList<Object> folder = new ArrayList<Object>(Arrays.asList("A"));
		DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(folder));
		newNote(folder, "banana");
		newNote(folder, "apple");
		newNote(new ArrayList<Object>(), "elsewhere");
		newNote(folder, "cherry");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NoteListViewFragment fragment = new NoteListViewFragment();
		fragment.update(CabinetTreeItem.createAsFolder("/A/", null), true);
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView)fragment.getView().findViewById(R.id.note_list_view);

		sortBy(activity, fragment, 3, 1);	// 表題、昇順
		assertEquals(Arrays.asList("apple", "banana", "cherry"), titles(list));
		sortBy(activity, fragment, 3, 0);	// 表題、降順
		assertEquals(Arrays.asList("cherry", "banana", "apple"), titles(list));
	}

	/** エディタで閉じたノートの保存が、一覧に戻ったあとに終わっても一覧に出る */
	@Test
	public void reloadsWhenTheEditorSaveFinishesAfterReturning() {
		DmDocumentManagerInitializer.doInitialize();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NoteListViewFragment fragment = new NoteListViewFragment();
		fragment.update(CabinetTreeItem.createAsLocalRoot(), true);
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView)fragment.getView().findViewById(R.id.note_list_view);
		assertEquals(0, list.getAdapter().getCount());

		newNote(new ArrayList<Object>(), "saved late");
		NoteListObserver.getInstance().notifyRequest("any");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("saved late"), titles(list));
	}
}
