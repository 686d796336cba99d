/*
 * Dialog that asks for a name and creates a folder under the parent item kept in its arguments.
 * onDone trims and checks the name and builds the folder path from the parent's absolute path. It
 * then either asks the shared drive's document manager to create the folder through callbacks, or
 * creates it locally from the parent's tag list plus the name. After a create, notifyCreated tells
 * the activity to rebuild its tree and open the parent.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;

import java.util.ArrayList;

/**
 * フォルダを作る: 親フォルダ (マイノートか共有ドライブの中) の下に、入れた名前のフォルダを作る。
 * 名前が空、"/" を含む、同じ名前がある、のときは閉じずに知らせる。作ったらツリーを作り直す。
 */
public class CreateFolder extends UiDialog {

	/**
	 * Argument key; keeping the parent in the fragment arguments lets the no-argument constructor
	 * be used when the dialog is recreated.
	 */
	private static final String ARG_PARENT = "CreateFolder.parent";

	private EditText _name;

	/** 画面の作り直し用 */
	public CreateFolder() {
	}

	public CreateFolder(CabinetTreeItem parent) {
		Bundle args = new Bundle();
		args.putSerializable(ARG_PARENT, parent);
		setArguments(args);
	}

	private CabinetTreeItem getParentFolder() {
		// Null when no arguments were set, e.g. the no-argument constructor alone; onDone then
		// cancels.
		return (getArguments() != null) ? (CabinetTreeItem)getArguments().getSerializable(ARG_PARENT) : null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_name_input;
		mTitleId = R.string.CreateFolder_Title;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		((TextView)dlg.findViewById(R.id.name_input_label)).setText(R.string.CreateFolder_Name);
		_name = (EditText)dlg.findViewById(R.id.name_input_text);
		restoreInstanceStateIfAvailable(dlg);
		return dlg;
	}

	@Override
	public void onDone(View view) {
		final CabinetTreeItem parent = getParentFolder();
		// Trimmed, so a name of only spaces counts as empty.
		String name = _name.getText().toString().trim();
		if (parent == null) {
			super.onCancel(view);
			return;
		}
		// Both errors keep the dialog open by returning before super.onDone.
		if (name.isEmpty() || name.contains("/")) {
			_name.setError(getString(R.string.CreateFolder_Msg_Invalid_Name));
			return;
		}
		// E.g. parent path "/Work/" and name "Memo" give "/Work/Memo/"; this path is used for the
		// duplicate check and the shared-drive create.
		String path = parent.getAbsPath() + name + "/";
		// Read once here so the callbacks below use this reference rather than calling getActivity
		// later.
		final Activity activity = getActivity();
		if (parent.isSharedDrive()) {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(parent.getDriveId());
			// No manager for this drive id: the dialog cancels instead of creating.
			if (sd == null) {
				super.onCancel(view);
				return;
			}
			if (sd.existsFolder(path)) {
				_name.setError(getString(R.string.CreateFolder_Msg_Exists));
				return;
			}
			// Success and failure arrive through the blocks; super.onDone below runs without
			// waiting for either.
			sd.createFolder(path, new SdSuccessBlock() {
				@Override
				public Void call() throws Exception {
					notifyCreated(activity, parent);
					return null;
				}
			}, new SdFailureBlock() {
				@Override
				public Void call() throws Exception {
					CabinetUtils.sdErrorAnalize(activity, getArgument());
					return null;
				}
			});
		} else {
			if (TdFolderManager.getInstance().existsFolder(path)) {
				_name.setError(getString(R.string.CreateFolder_Msg_Exists));
				return;
			}
			try {
				// The new folder's tags are the parent's tags with the name appended.
				ArrayList<Object> tags = parent.getTagsObject();
				tags.add(name);
				DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(tags));
				notifyCreated(activity, parent);
			} catch (CmException ex) {
				CmLog.error(ex, "[CreateFolder] :: ERROR createFolder: " + TdUtils.createAbsPath(parent.getTagsObject()) + name);
				CabinetUtils.dmErrorAnalise(activity, ex);
			}
		}
		// Reached after either create attempt, including a failed local create, so the dialog
		// closes in those cases too.
		super.onDone(view);
	}

	/** ツリーを作り直し、親 (メニューを出したフォルダ = 選んでいるフォルダ) を開いて新しいフォルダを見せる */
	private static void notifyCreated(Activity activity, CabinetTreeItem parent) {
		// A null activity or one that does not implement the listener gets no notice; the tree is
		// rebuilt before the parent is opened.
		if (activity instanceof FolderTreeChangeEventListener) {
			FolderTreeChangeEventListener listener = (FolderTreeChangeEventListener)activity;
			listener.onFolderChanged();
			listener.onFolderOpened(parent);
		}
	}
}
