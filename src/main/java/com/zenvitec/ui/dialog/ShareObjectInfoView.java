/*
 * Shows one alert dialog per activity that lists the selected objects of a page.
 * showSelectObjectInfo reads the selection only when the root controller is a DrUnUnitController,
 * and describe turns each selected unit's model into a block of text. The dialog is shown through
 * UiAlertDialog under TAG, so it counts as an open UiDialog. A second call while it is shown does
 * nothing.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenvitec.df.model.IModel;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.util.List;
import java.util.TreeSet;

/**
 * 選んでいるオブジェクトの情報 (種類と、文字・数値で持っている属性: 共有ノートでは書いた人など) を見せる。
 */
public class ShareObjectInfoView {

	static final String TAG = "ShareObjectInfoView";

	/**
	 * @param rootUnitController ページのユニット (DrUnUnitController) で、その選択を見る
	 */
	public static void showSelectObjectInfo(Activity activity, Object rootUnitController, NtDocument document) {
		// A fragment with this tag means the dialog is already showing, and returning here stops a
		// second copy from stacking on top.
		if (activity.getFragmentManager().findFragmentByTag(TAG) != null) {
			return;
		}
		// Any other controller type gives a null selection, so the "no selection" message is
		// shown.
		List<NtUnitController> selected = (rootUnitController instanceof DrUnUnitController)
				? ((DrUnUnitController)rootUnitController).getSelectedUnitControllers() : null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
		builder.setTitle((document != null && document.getDocumentTitle() != null) ? document.getDocumentTitle() : activity.getString(R.string.ObjectInfo_Title));
		builder.setMessage((selected == null || selected.isEmpty()) ? activity.getString(R.string.ObjectInfo_NoSelection) : describe(selected));
		builder.setPositiveButton(R.string.Preview_Close, null);
		new UiAlertDialog(builder).show(activity.getFragmentManager(), TAG);
	}

	/**
	 * Each unit that has a model gives a "[kind]" line followed by "name: value" lines. The
	 * newline added before a later block follows the newline that ends the earlier block, so
	 * blocks are separated by a blank line. Units without a model are skipped, so a list made only
	 * of such units gives an empty string.
	 */
	static String describe(List<NtUnitController> units) {
		StringBuilder sb = new StringBuilder();
		for (NtUnitController unit : units) {
			IModel model = unit.getModel();
			if (model == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append('[').append(model.getKind()).append("]\n");
			// Copying the names into a TreeSet sorts them alphabetically and drops duplicates, so
			// the lines come out in a stable order whatever order getPropertyNames uses.
			for (String name : new TreeSet<String>(model.getPropertyNames())) {
				Object value = model.getPropertyAsObject(name);
				// Only strings, numbers and booleans are printed, and properties holding any other
				// kind of object are left out.
				if (value instanceof String || value instanceof Number || value instanceof Boolean) {
					sb.append(name).append(": ").append(value).append('\n');
				}
			}
		}
		return sb.toString();
	}
}
