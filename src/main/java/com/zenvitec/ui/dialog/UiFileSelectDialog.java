/*
 * Lets the user pick a file to open or a file name to save. selectFile and selectFileForWrite
 * create the dialog and init stores the folder, extension filter and callback. fill rebuilds
 * mEntries and the list each time the folder changes, and list positions index mEntries directly.
 * On close, the listener set in init passes mSelected only after Done, plus the folder shown last.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.noteanytime.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * 読み込むファイル、または書き出すファイル名を選ぶダイアログ。
 * フォルダを辿り、拡張子の合うファイルだけを並べる。
 * 閉じると IFileSelectionResult に選んだファイル (取消なら null) と最後に見ていたフォルダを渡す。
 */
public class UiFileSelectDialog extends UiDialog {

	public interface IFileSelectionResult {
		void fileSelected(File file, File baseDir);
	}

	private File mDir;
	private String[] mExts;
	/**
	 * When false, no parent entry or subfolders are listed, so the user stays in mDir.
	 */
	private boolean mBrowse;
	private boolean mForWrite;
	private String mDefaultName;
	private String mDefaultExt;
	private IFileSelectionResult mResult;
	/**
	 * Set only by a file click in read mode or by onDone in write mode, each time just before the
	 * dialog closes as done.
	 */
	private File mSelected;
	/**
	 * Kept in the same order as the list labels, so a clicked position maps straight to its file.
	 */
	private final ArrayList<File> mEntries = new ArrayList<File>();

	/**
	 * 読み込むファイルを選ぶ。
	 * @param dir 最初に開くフォルダ
	 * @param exts 並べる拡張子 (".pdf" 等、null なら全部)
	 * @param browse 他のフォルダへ移れるか
	 * @param titleId 表題 (0 なら既定)
	 */
	public static void selectFile(File dir, String[] exts, boolean browse, int titleId,
			FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		// A title id of 0 falls back to the default open title.
		dlg.init(dir, exts, browse, titleId != 0 ? titleId : R.string.FileSelect_Title_Open, result);
		dlg.show(fm, "UiFileSelectDialog");
	}

	/**
	 * 書き出すファイルを選ぶ。name が名前欄の初期値、ext は名前に拡張子が無いとき付ける。
	 */
	public static void selectFileForWrite(File dir, String name, String[] exts, String ext, int titleId,
			FragmentManager fm, IFileSelectionResult result) {
		UiFileSelectDialog dlg = new UiFileSelectDialog();
		dlg.init(dir, exts, true, titleId != 0 ? titleId : R.string.FileSelect_Title_Save, result);
		// These fields are set after init and before show, so onCreateDialog already sees write
		// mode.
		dlg.mForWrite = true;
		dlg.mDefaultName = name;
		dlg.mDefaultExt = ext;
		dlg.show(fm, "UiFileSelectDialog");
	}

	private void init(File dir, String[] exts, boolean browse, int titleId, IFileSelectionResult result) {
		// フォルダの指定が無ければ外部ストレージの最上位から
		mDir = (dir != null) ? dir : Environment.getExternalStorageDirectory();
		mExts = exts;
		mBrowse = browse;
		mTitleId = titleId;
		mResult = result;
		// When the dialog is not closed as done, null is passed instead of the file, while the
		// folder is still passed.
		setOnClosedListener(new OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean isdone) {
				if (mResult != null) {
					mResult.fileSelected(isdone ? mSelected : null, mDir);
				}
			}
		});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_file_select;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		EditText name = (EditText)dlg.findViewById(R.id.file_select_name);
		// The name field exists only for saving; in read mode a click on a file chooses it.
		name.setVisibility(mForWrite ? View.VISIBLE : View.GONE);
		if (mForWrite && mDefaultName != null) {
			name.setText(mDefaultName);
		}
		// 読み込みではファイルを押したら決まるので完了ボタンは出さない
		dlg.findViewById(R.id.ui_dialog_done).setVisibility(mForWrite ? View.VISIBLE : View.GONE);
		ListView list = (ListView)dlg.findViewById(R.id.file_select_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mEntries, which fill keeps in the same order as the
				// adapter's labels.
				onEntryClick(mEntries.get(position), view);
			}
		});
		fill(dlg);
		return dlg;
	}

	/**
	 * Folders, including the parent entry, are opened in place; in write mode a file click only
	 * fills the name field, and in read mode it selects the file and closes the dialog.
	 */
	void onEntryClick(File entry, View view) {
		if (entry.isDirectory()) {
			mDir = entry;
			fill(getDialog());
		} else if (mForWrite) {
			((EditText)getDialog().findViewById(R.id.file_select_name)).setText(entry.getName());
		} else {
			mSelected = entry;
			// Calls UiDialog.onDone directly, skipping this class's override, which ignores calls
			// in read mode.
			super.onDone(view);
		}
	}

	@Override
	public void onDone(View view) {
		// In read mode the done button is hidden and this override ignores calls, so only a file
		// click can finish.
		if (!mForWrite) {
			return;
		}
		String name = ((EditText)getDialog().findViewById(R.id.file_select_name)).getText().toString().trim();
		// An empty name or one that contains the path separator is ignored, and the dialog stays
		// open.
		if (name.length() == 0 || name.contains(File.separator)) {
			return;	// 名前が無い、またはフォルダを含む名前は受け付けない
		}
		// Example: with filter {".pdf"} and default ".pdf", "report" becomes "report.pdf" and
		// "report.PDF" is kept as it is. hasExt checks against mExts, so with no filter the
		// default extension is never added.
		if (mDefaultExt != null && !hasExt(name)) {
			name += mDefaultExt;
		}
		// The file is neither created nor checked for existence here.
		mSelected = new File(mDir, name);
		super.onDone(view);
	}

	/**
	 * Lists the parent first when browsing and readable, then the non-hidden subfolders, then the
	 * matching files; each group is sorted by name, ignoring case.
	 */
	private void fill(Dialog dlg) {
		mEntries.clear();
		File parent = mDir.getParentFile();
		if (mBrowse && parent != null && parent.canRead()) {
			mEntries.add(parent);
		}
		// listFiles returns null when the folder can't be read, which leaves only the parent
		// entry.
		File[] files = mDir.listFiles();
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> plain = new ArrayList<File>();
		if (files != null) {
			for (File f : files) {
				if (f.isHidden()) {
					continue;
				}
				if (f.isDirectory()) {
					if (mBrowse) {
						dirs.add(f);
					}
				} else if (hasExt(f.getName())) {
					plain.add(f);
				}
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		dirs.sort(byName);
		plain.sort(byName);
		mEntries.addAll(dirs);
		mEntries.addAll(plain);

		ArrayList<String> labels = new ArrayList<String>();
		for (File f : mEntries) {
			// The parent entry is labelled "..", and other folders get a trailing "/".
			if (f.equals(parent) && mBrowse) {
				labels.add("..");
			} else {
				labels.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		((TextView)dlg.findViewById(R.id.file_select_path)).setText(mDir.getPath());
		ListView list = (ListView)dlg.findViewById(R.id.file_select_list);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
	}

	/**
	 * A null or empty filter accepts every name. Otherwise a name matches when it ends with one of
	 * the extensions, ignoring case, so ".pdf" accepts "A.PDF".
	 */
	private boolean hasExt(String name) {
		if (mExts == null || mExts.length == 0) {
			return true;
		}
		String lower = name.toLowerCase(Locale.ROOT);
		return Arrays.stream(mExts).anyMatch(e -> lower.endsWith(e.toLowerCase(Locale.ROOT)));
	}
}
