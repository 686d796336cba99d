/*
 * Runs a folder export or import on a background thread and shows progress and a final summary on
 * this screen. doExport and doImport open a file chooser, remember the chosen directory, and start
 * the activity with the direction, the tree item and a path. For export the path is the chosen
 * destination; for import it is the directory holding the picked .atdoc file. Export walks the
 * folder tree through the local document manager or a shared drive manager and writes each note as
 * an archive, using one subdirectory per child folder. Import walks the directory, turns each
 * archive into a temporary state file, stores it with the folder's tags and creates missing child
 * folders. _done and _failed count per-note outcomes for the summary.
 */
package com.zenvitec.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.impl.contents.DmDocumentContentsManager;
import com.zenvitec.dm.impl.metadata.DmDocumentSearchCondition;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditorForMetaData;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.dialog.UiFileSelectDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * フォルダのノートをまとめて書き出す・取り込む (フォルダのツリーのメニューから)。
 * 書き出し: フォルダとその下のノートを、選んだ場所に作るフォルダへ .atdoc で (下のフォルダはその中のフォルダに)。
 * 取り込み: 選んだ .atdoc があるフォルダの .atdoc をすべて (中のフォルダは下のフォルダとして) 取り込む。
 * 進み具合と結果はこの画面に出す。
 */
public class BulkImportActivity extends Activity {

	static final String EXTRA_EXPORT = "export";
	static final String EXTRA_FOLDER = "folder";
	/**
	 * Also used as the saved-state key for the message text.
	 */
	static final String EXTRA_PATH = "path";
	/**
	 * Written by both file choosers and read by initialDir.
	 */
	private static final String LAST_DIR_KEY = "LastBulkImportDir";
	private static final String EXT = ".atdoc";

	private TextView _message;
	private ProgressBar _progress;
	private Button _close;
	private int _done;
	private int _failed;

	public static void doExport(final Activity activity, final CabinetTreeItem item) {
		// The suggested name is the folder label. The chosen file path is passed on as the
		// directory that exportFolder writes into.
		UiFileSelectDialog.selectFileForWrite(initialDir(activity), item.getLabelName(), null, null, R.string.BulkImport_Title_Export,
				activity.getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
					@Override
					public void fileSelected(File file, File baseDir) {
						// Saved before the null check, so the base directory is remembered even
						// when no file is returned.
						NtUserDefaults.getInstance().setValue(LAST_DIR_KEY, baseDir.getPath());
						if (file != null) {
							start(activity, true, item, file);
						}
					}
				});
	}

	public static void doImport(final Activity activity, final CabinetTreeItem item) {
		UiFileSelectDialog.selectFile(initialDir(activity), new String[] { EXT }, true, R.string.BulkImport_Title_Import,
				activity.getFragmentManager(), new UiFileSelectDialog.IFileSelectionResult() {
					@Override
					public void fileSelected(File file, File baseDir) {
						NtUserDefaults.getInstance().setValue(LAST_DIR_KEY, baseDir.getPath());
						if (file != null) {
							// The parent directory is passed on, so every .atdoc file in it is
							// imported, not only the one picked.
							start(activity, false, item, file.getParentFile());
						}
					}
				});
	}

	private static File initialDir(Activity activity) {
		String last = NtUserDefaults.getInstance().getStringValue(LAST_DIR_KEY, null);
		// If the saved directory was removed, dir is non-null but not a directory, so the internal
		// files directory is used rather than the external one.
		File dir = (last != null) ? new File(last) : activity.getExternalFilesDir(null);
		return (dir != null && dir.isDirectory()) ? dir : activity.getFilesDir();
	}

	private static void start(Activity activity, boolean export, CabinetTreeItem item, File path) {
		Intent intent = new Intent(activity, BulkImportActivity.class);
		intent.putExtra(EXTRA_EXPORT, export);
		// Read back in onCreate with getSerializableExtra.
		intent.putExtra(EXTRA_FOLDER, item);
		intent.putExtra(EXTRA_PATH, path.getPath());
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulk_import);
		// Registered here as well as in onResume.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		_message = (TextView)findViewById(R.id.bulk_import_message);
		_progress = (ProgressBar)findViewById(R.id.bulk_import_progress);
		_close = (Button)findViewById(R.id.bulk_import_close);
		_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only the last message text is restored. The background work is not started again, and
		// the close button keeps its default enabled state.
		if (savedInstanceState != null) {
			// 作り直し: 処理は前の画面で終わっているか続いている
			_message.setText(savedInstanceState.getCharSequence(EXTRA_PATH));
			_progress.setVisibility(View.GONE);
			return;
		}
		final boolean export = getIntent().getBooleanExtra(EXTRA_EXPORT, true);
		final CabinetTreeItem folder = (CabinetTreeItem)getIntent().getSerializableExtra(EXTRA_FOLDER);
		final File path = new File(getIntent().getStringExtra(EXTRA_PATH));
		((TextView)findViewById(R.id.bulk_import_title)).setText(export ? R.string.BulkImport_Title_Export : R.string.BulkImport_Title_Import);
		_message.setText(folder.getLabelName());
		// Stays disabled until the background walk posts its summary.
		_close.setEnabled(false);
		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				try {
					if (export) {
						exportFolder(folder, path);
					} else {
						importFolder(path, folder.getTagsObject());
					}
				} catch (CmException ex) {
					CmLog.error(ex, "BulkImportActivity: " + (export ? "export" : "import") + " stopped");
					_failed++;
				}
				// The summary is posted to the UI thread after exportFolder or importFolder
				// returns.
				CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
					@Override
					public void run() {
						_progress.setVisibility(View.GONE);
						_close.setEnabled(true);
						// The format receives the success count and the chosen path.
						String msg = getString(export ? R.string.BulkImport_Msg_Exported : R.string.BulkImport_Msg_Imported, _done, path.getPath());
						if (_failed > 0) {
							msg += "\n" + getString(R.string.BulkImport_Msg_Failed, _failed);
						}
						_message.setText(msg);
					}
				});
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whatever progress name or summary is showing, for onCreate to restore.
		outState.putCharSequence(EXTRA_PATH, _message.getText());
	}

	@Override
	protected void onResume() {
		super.onResume();
		UiCurrentActivityManager.getInstance().registerActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	private void progress(final String name) {
		// Posted asynchronously, so the background walk does not wait for the UI.
		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
			@Override
			public void run() {
				_message.setText(name);
			}
		});
	}

	/*------------------------------------------------------------------------*/
	/*    書き出し                                                            */
	/*------------------------------------------------------------------------*/

	private void exportFolder(CabinetTreeItem folder, File dir) {
		if (folder.isSharedDrive()) {
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(folder.getDriveId());
			// With no manager for this drive ID nothing is exported, and no failure is counted.
			if (sd != null) {
				exportDriveFolder(sd, folder.getAbsPath(), dir);
			}
		} else {
			exportLocalFolder(folder.getAbsPath(), dir);
		}
	}

	private void exportLocalFolder(String path, File dir) {
		DmDocumentSearchCondition cond = new DmDocumentSearchCondition();
		cond.setFolder(path);
		// Templates are left out.
		cond.setTemplate(false);
		for (DmDocumentMetaData meta : DmDocumentManager.getInstance().searchDocuments(cond)) {
			exportNote(DmDocumentContentsManager.getInstance().getStateFile(meta.getEntityId()), dir);
		}
		for (TdFolderInfoBean child : TdFolderManager.getInstance().getChildFolders(path)) {
			// Each child folder goes into a subdirectory named after the last element of its tag
			// list.
			exportLocalFolder(child.absPath, new File(dir, String.valueOf(child.tagsList.get(child.tagsList.size() - 1))));
		}
	}

	private void exportDriveFolder(final SdDriveDocumentManager sd, String path, final File dir) {
		for (String docId : sd.getDocumentIDsInFolder(path)) {
			// Each document is fetched with its own canceller. The success block reads the file
			// from the "file" entry of its argument map.
			sd.getDocumentContents(docId, new SdRequestCanceller(), new SdSuccessBlock() {
				@Override
				public Void call() throws Exception {
					exportNote((File)((Map<?, ?>)getArgument()).get("file"), dir);
					return null;
				}
			}, new SdFailureBlock() {
				@Override
				public Void call() throws Exception {
					_failed++;
					return null;
				}
			});
		}
		for (String child : sd.getChildFolders(path)) {
			ArrayList<Object> tags = TdUtils.getTagNameList(child);
			// The child path is parsed into tags, and the last tag names the subdirectory.
			exportDriveFolder(sd, child, new File(dir, String.valueOf(tags.get(tags.size() - 1))));
		}
	}

	/** ノートの .state を dir に「表題.atdoc」で書き出す */
	private void exportNote(File stateFile, File dir) {
		IModelManager manager = ModelManagerFactory.restoreModelManager(stateFile);
		// A note whose state cannot be restored counts as one failure.
		if (manager == null) {
			_failed++;
			return;
		}
		try {
			String title = CmUtils.toString(new NtDocumentEditorForMetaData(manager).metaDataForKey("title"));
			// A blank or missing title falls back to the localized no-title string.
			if (title == null || title.trim().isEmpty()) {
				title = getString(R.string.Cabinet_Note_NoTitle);
			}
			progress(title);
			// '/' is replaced so a title cannot add a path level. A null file counts as a failure.
			File file = CmUtils.getUniqueFilename(dir, title.replace('/', '_').trim(), EXT);
			if (file != null && CvZippedXMLConvertUtils.exportModelManager(manager, file, CvZippedXMLKind.Hayabusadoc,
					null, null, null) == CvResult.Export.Success) {
				_done++;
			} else {
				_failed++;
			}
		} finally {
			// The restored model is closed whether or not the export succeeds.
			manager.close();
		}
	}

	/*------------------------------------------------------------------------*/
	/*    取り込み                                                            */
	/*------------------------------------------------------------------------*/

	/** dir の .atdoc を tags のフォルダへ、中のフォルダは下のフォルダ (無ければ作る) へ */
	private void importFolder(File dir, ArrayList<Object> tags) {
		File[] files = dir.listFiles();
		// listFiles returns null when dir is not a readable directory; that case adds nothing to
		// either count.
		if (files == null) {
			return;
		}
		// Sorting makes notes import in name order.
		Arrays.sort(files);
		for (File file : files) {
			// The extension test is case-insensitive, so "Memo.ATDOC" is imported too.
			if (file.isFile() && file.getName().toLowerCase().endsWith(EXT)) {
				progress(file.getName());
				if (importNote(file, tags)) {
					_done++;
				} else {
					_failed++;
				}
			}
		}
		// Subdirectories are handled after all notes in this directory. Hidden directories are
		// skipped.
		for (File sub : files) {
			if (sub.isDirectory() && !sub.isHidden()) {
				// A copy, so sibling directories do not share one growing list.
				ArrayList<Object> subTags = new ArrayList<Object>(tags);
				subTags.add(sub.getName());
				// A folder is created only when its path is not known yet. Existing folders are
				// reused.
				if (!TdFolderManager.getInstance().existsFolder(TdUtils.createAbsPath(subTags))) {
					DmDocumentManager.getInstance().createFolder(TdFolderInfoBean.beanWithTagsList(subTags));
				}
				importFolder(sub, subTags);
			}
		}
	}

	private static boolean importNote(File atdoc, ArrayList<Object> tags) {
		// The same temporary path is used for every note. It is deleted before and after each one,
		// and the walk handles one note at a time.
		File state = new File(CmUtils.getTemporaryDataDirectory(), "bulkimport.state");
		CmUtils.deleteDirOrFile(state);
		IModelManager manager = ModelManagerFactory.newModelManager(state, "$freenote");
		if (manager == null) {
			return false;
		}
		try {
			Map<String, Object> options = new HashMap<String, Object>();
			// On failure the converter's errorCode option is logged and the note counts as failed.
			if (CvZippedXMLConvertUtils.importArchivedDoc(atdoc, manager, CvZippedXMLKind.Hayabusadoc, options, null) != CvResult.Import.Success) {
				CmLog.error("BulkImportActivity: cannot import " + atdoc + ": " + options.get("errorCode"));
				return false;
			}
			// Written to state data before closing, so the state file holds the imported content
			// when it is stored.
			manager.ensureSavedToStateData(new ModelManagerSaveContext());
		} finally {
			manager.close();
		}
		try {
			// Stored with the folder's tags only after the model manager is closed.
			DmDocumentManager.getInstance().importDocumentBinaryToStorageWithTags(state, tags);
			return true;
		} catch (CmException ex) {
			CmLog.error(ex, "BulkImportActivity: cannot store " + atdoc);
			return false;
		} finally {
			// The temporary state is removed whether storing succeeds or throws.
			CmUtils.deleteDirOrFile(state);
		}
	}
}
