package com.zenvitec.ui.cabinet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TreeAdapterTest {

	private static List<String> rows(TreeAdapter<CabinetTreeItem> adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			rows.add(adapter.getItem(i).getLabelName());
		}
		return rows;
	}

	@Test
	public void foldersExpandCollapseAndClicksReportTheItem() {
		DmDocumentManagerInitializer.doInitialize();
		DmDocumentManager dm = DmDocumentManager.getInstance();
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("A"))));
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("A", "B"))));
		dm.createFolder(TdFolderInfoBean.beanWithTagsList(new ArrayList<Object>(Arrays.asList("C"))));
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		TreeAdapter<CabinetTreeItem> adapter = new TreeAdapter<CabinetTreeItem>(activity, 0, Arrays.asList(
				CabinetTreeItem.createAsAllNote(), CabinetTreeItem.createAsLocalRoot(), CabinetTreeItem.createAsRecycleBin())) {
			@Override
			public List<CabinetTreeItem> getChildObjects(CabinetTreeItem item) {
				return item.getChildren();
			}

			@Override
			public View getTreeItemView(CabinetTreeItem item, boolean isExpand, int position) {
				TextView view = new TextView(activity);
				view.setText(item.getLabelName());
				return view;
			}
		};
		// マイノートは初めから開いている
		assertEquals(Arrays.asList("All notes", "My notes", "A", "C", "Trash"), rows(adapter));
		adapter.expand(CabinetTreeItem.createAsFolder("/A/", null));
		assertEquals(Arrays.asList("All notes", "My notes", "A", "B", "C", "Trash"), rows(adapter));
		adapter.toggleExpand(CabinetTreeItem.createAsLocalRoot());
		assertEquals(Arrays.asList("All notes", "My notes", "Trash"), rows(adapter));

		TreeView tree = new TreeView(activity);
		tree.setTreeAdapter(adapter);
		final Object[] clicked = new Object[1];
		tree.setOnTreeItemClickListener(new TreeView.OnTreeItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, Object target, int position) {
				clicked[0] = target;
			}
		});
		tree.performItemClick(null, 2, 2);
		assertEquals(CabinetTreeItem.createAsRecycleBin(), clicked[0]);
	}
}
