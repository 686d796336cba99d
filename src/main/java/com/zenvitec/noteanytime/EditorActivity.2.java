package com.zenvitec.noteanytime;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerOpenMode;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.TextCursors;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Editor screen. Only one instance is tracked at a time, and the document editor, viewport, text
 * cursors and first job are handed over through RetainData so a recreated activity can reuse them
 * instead of reopening the document.
 */
public class EditorActivity extends Activity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener {
	private static EditorActivity _instance;
	
	MainViewport _rootView;
	UiDungeonMapView _dungeonMap;
	NtDocumentEditor _documentEditor;
	FrameLayoutDetectableSoftInput _detectableSI;
	private View _viewForSoftInput;

	NtEditorWindowController _editorWindow;
	NtSearchTextBar _searchTextBar;
	EditorActivityModeBarController _modeBarController;
	private TextCursors _textCursors;
	FxManager _fxmanager;
	HistoryBarDriver _historyBarDriver;

	String _documentID = null;
	String _driveID = null;
	String _copiedDocID = null;
	boolean _isReadOnly = false;

	int _pageListShown = 4;
	int _jumpListShown = 8;
	int _jumpListPosition = 0;
	CustomMenuView _menu = null;
	CustomHoverSelectorView _hover = null;
	FatalErrorListener _errorListener = new FatalErrorListener();
	boolean _fullScreen = true;

	FirstJob _firstJob = new FirstJob();

	/***
	 *
	 *       Events
	 *
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CmLog.debug("EditorActivity.onCreate");
		NtStartup.initialize(this);
		
		// A second activity can be created before the first is destroyed. The older one is torn
		// down here so the static reference always points at the newest activity.
		if(_instance != null && this != _instance) {
			CmLog.info("2nd EditorActivity is created before destroying 1st EditorActivity.");
			_instance.execDestroy();
		}
		_instance = this;

		Bundle temp = null;

		Intent intent = getIntent();
		if (intent != null) {
			temp = intent.getExtras();
		} else {
			temp = new Bundle();
		}

        Bundle extras = temp;
        if (extras == null) {
            extras = new Bundle();
        }
        
        NtDocumentEditor restoringDocEditor = null;
        
        String command = null;
        // The command comes from the launching intent only on a fresh start. Any saved state
        // forces "restore", whatever the intent carried.
        if (savedInstanceState == null) {
            if (extras != null) {
                command = extras.getString("command");
                CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, command=%s", (command != null ? command :"(null)") );
            } else {
                    CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, no extras");
            }

            	// With no explicit command, saved editing state is resumed when it exists;
            	// otherwise a blank note is started.
            	if (command == null) {
            	if (NtDocumentEditor.isExistRestoreData()) {
            		command = "restore";
            	} else {
            		command = "newNote";
            	}
            }

            // ChromebookでAndroidアプリが復活したとき余計なオブジェクトが生成されるのを回避する。
            restoringDocEditor = RetainData.getDocumentEditor();
            if( restoringDocEditor != null) {
            	CmLog.debug("EditorActivity: has RetainData with valid document editor, maybe it is chromebook.");
            }
            // This must come after the read above, or the retained editor would be lost.
            RetainData.clearData();  // 重複するオブジェクトの参照を削除する。

        } else {
            // After a system kill or configuration change, the note is always reopened from
            // retained or saved editing data.
            command = "restore";
            CmLog.debug("EditorActivity.onCreate: savedInstanceState!=null, set CMD_Restore");            
        }

		// 初期化
		_errorListener.onCreate();
		UiCurrentActivityManager.getInstance().registerActivity(this);

		setContentView(R.layout.activity_editor);
		_historyBarDriver = new HistoryBarDriver(this, this);
		_fxmanager = new FxManager(this);

		_detectableSI = (FrameLayoutDetectableSoftInput) findViewById(R.id.detectable_soft_input);
		_editorWindow = NtEditorWindowController.createInstance(this);
		NtMazecImsManager.getInstance().onCreateEditorActivity(this);
		_dungeonMap = new UiDungeonMapView(this);
		_searchTextBar = new NtSearchTextBar(this);

		// Setup Menu and layout controls
		getTopAppBar().onStatusChangedListener.add(this, new ICmEventHandler<ActionBar.StatusChangedEventArg>() {

			@Override
			public void invoke(ActionBar.StatusChangedEventArg arg) {
				EditorActivity.this.onTopAppBarHeightChanged(arg);
			}

		});
		_menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		_hover = (CustomHoverSelectorView) findViewById(R.id.CustomHoverSelectorView);
		_fxmanager.setHelpItem(FxManagerDef.FxId.FXUIID_FULLSCREEN_MENU, _hover.getShowBarBtn(), null, FxManager.FxAnchorState.TOP);
		// hide the hover selector unless on a tablet with the setting enabled
		boolean hoverenable = NtUserDefaults.getInstance().getBoolValue("HoverSelectorEnable", false);
		if (!CmUtils.isTabletSize() || !hoverenable) {
			_hover.hide();
		}

		// mode bar controller is created
		_modeBarController = new EditorActivityModeBarController(this);

		// Fragment requests and detail-window mode are applied before any document is attached.
		processFragmentStateRequests();
		reflectDetailWindowMode();

		// イベントハンドラを登録
		if (_featureChangedEventHandler == null) {
			_featureChangedEventHandler = new NtFeatureManager.FeatureChangedEventHandler() {
				@Override
				public void invoke(NtFeatureManager arg) {
					EditorActivity.this.onFeatureConditionChanged(arg);
				}
			};
			NtFeatureManager.getInstance().addFeatureChangedEventListener(_featureChangedEventHandler);
		}

		if(Build.MODEL.equals("VirtualBox")) {
			// VirtualBox上ではテクスチャレイヤーでないレイヤーを使う。
			Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		}

		// Any Throwable thrown while opening a document is routed to onNoteLoadError. That path
		// returns early, so RetainData is not updated and no help is launched.
		try  {
			int showError;
			if (savedInstanceState != null) {
				// A non-zero value means the previous instance was showing an error view, and this
				// instance shows the same error again.
				showError = savedInstanceState.getInt("ShowError");
			} else {
				showError = 0;
			}

			// The retained-objects branch re-initialises the inherited viewport, cursors and
			// controls instead of creating new ones. _firstJob is also replaced by the retained
			// job, so queued first jobs carry over.
			if (RetainData.getDocumentEditor() != null || showError != 0) {
				_documentEditor = RetainData.getDocumentEditor();
				if (_documentEditor != null) {
					_documentID = _documentEditor.getDocumentID();
					_driveID = _documentEditor.getDriveID();
				}
				_rootView = RetainData.getViewport();
				_textCursors = RetainData.getTextCursors();
				_firstJob = RetainData.getFirstJob();
				_viewForSoftInput = RetainData.getViewForSoftInput();

				// 受け継いだものを初期化
				if (savedInstanceState != null) {
					// These values are read only when saved state exists; otherwise the field
					// defaults of 4, 8 and 0 are kept.
					_pageListShown = savedInstanceState.getInt("PageListShown");
					_jumpListShown = savedInstanceState.getInt("JumpListShown");
					_jumpListPosition = savedInstanceState.getInt("JumpListPosition");
				}
				// Full screen defaults to false on this path, unlike the field initialiser, which
				// is true.
				_fullScreen = (savedInstanceState != null) ? savedInstanceState.getBoolean("FullScreen") : false;
				initViewport();
				initTextCursorView();
				initViewForSoftInput();
				initControls(savedInstanceState);

				NtNoteController sheet = getMainSheet();
				if (sheet != null) {
					// The note mode is pushed to both the hover selector and the help manager so
					// their selection matches the restored sheet.
					bindUIToDocument(sheet, savedInstanceState);
					NtNoteController.NoteMode sel = sheet.getNoteMode();
					_hover.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, sel.intValue());
					if (_fxmanager != null) {
						_fxmanager.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, sel.intValue());
					}
				}
				restoreControlStates();

				// The error view is shown only after the controls are restored. The early return
				// skips RetainData storage and the help launch.
				if (showError != 0) {
					transitionToErrorView(showError);
					return;
				}
			} else {

				boolean isCopiedShareNote = false;

				if ( "restore".equals(command)  || "discardActivity".equals(command) ) {

			    	CmLog.info("EditorActivity#onCreate: CMD_Restore (%s)", restoringDocEditor != null ? "reusing DocEditor" : "normal flow"); 

					// For "discardActivity" the note is still restored first, so the close command
					// has a document to act on.
					restoreEditingNote(restoringDocEditor);
					if("discardActivity".equals(command)) {
						// 「ドキュメントを閉じる」コマンドを実行する
						_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
					}

				} else if( "newNote".equals(command) ) {
					// 白紙
					String driveid = extras.getString("driveid");

					if (driveid != null) {
						_driveID = driveid;
					}

					ArrayList<Object> objTypeTags = getTags(extras);

					// A new blank note is created only on the local document manager; a drive ID
					// here leaves the activity without an editor.
					if (_driveID != null && !_driveID.isEmpty()) {	// nothing to do.
						assert(false);
					} else {
						DmDocumentManager dm = DmDocumentManager.getInstance();

						_documentEditor = (NtDocumentEditor) dm.openNewDocument(objTypeTags, "application/vnd.zenvitec.model.atdoc");

						IModel pageModel = _documentEditor.getModelManager().getRootModel().getFirstChild();
						// The first child of the root model is the first page, and it gets
						// automatic paper.
						pageModel.setProperty("autoPaper", 1);
					
						createViewport(NtEditorWindowController.EditOperation.New);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);
					}

				} else if( "copyNote".equals(command) ) {
					// コピーして開く
					String docid = extras.getString("docid");

					if (docid != null) {
						_documentID = docid;
					}

					String driveid = extras.getString("driveid");
					
					if (driveid != null) {
						_driveID = driveid;
					}

					if (_driveID == null || _driveID.isEmpty()) {
						DmDocumentManager dm = DmDocumentManager.getInstance();
						// Copy failures are reported and creation stops before any viewport is
						// built.
						try {
							_documentEditor = (NtDocumentEditor) dm.copyDocument(_documentID);
						} catch (CmException e) {
							onDocumentManagerError(e);
							return;
						}

						createViewport(NtEditorWindowController.EditOperation.Copy);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);

					} else {
						// SDドキュメント
						final MutableBoolean isFailure = new MutableBoolean(false);
						SdDriveDocumentManager sdDocMan =  SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);

						// The success block builds the viewport itself. The failure flag is read
						// right after the call, so it only catches a failure reported before
						// editCopiedDocument returns.
						sdDocMan.editCopiedDocument(_documentID, new SdSuccessBlock(){
							
							@Override
							public Void call() throws Exception {
								Map<String, Object> map = (Map<String, Object>)getArgument();
								
								_documentEditor = (NtDocumentEditor) map.get("editor");								
								
								createViewport(NtEditorWindowController.EditOperation.Copy);
								createTextCursorView();
								_viewForSoftInput = null;
								initControls(null);
								return null;
							}
							
						}, new SdFailureBlock(){
							
							@Override
							public Void call() throws Exception {
								isFailure.setValue(true);
								onDriveDocumentManagerError(getArgument());
								return null;
							}
							
						});

						// This stops onCreate after a drive error so the RetainData storage below
						// is skipped.
						if(isFailure.getValue()) return;
					}

				} else if( "copyFromTemplate".equals(command) ) {
					// テンプレートからコピーして開く
					String docid = extras.getString("docid");

					if (docid != null) {
						_documentID = docid;
					}

					String templateDocId = extras.getString("noteTemplateDocId");

					String driveid = extras.getString("driveid");
					if (driveid != null) {
						_driveID = driveid;
					}

					ArrayList<Object> objTypeTags = getTags(extras);

					File contentsFile = (File) extras.getSerializable("contentsFile");
					NtEditorWindowController.EditOperation editOperation;
					if (_driveID == null || _driveID.isEmpty()) {
						// テンプレートからコピーして開く
						DmDocumentManager dm = DmDocumentManager.getInstance();
						try {
							// Without a template document ID, the source document and contents
							// file are copied as a template. With one, the template document is
							// copied as a new document and treated as a plain copy.
							if (templateDocId == null) {
								this._documentEditor = (NtDocumentEditor)dm.copyDocumentFromTemplate(_documentID, contentsFile, objTypeTags);
								editOperation = NtEditorWindowController.EditOperation.Template;
							} else {
								this._documentEditor = (NtDocumentEditor)dm.copyDocumentAsNew(templateDocId, objTypeTags);
								editOperation = NtEditorWindowController.EditOperation.Copy;
							}
						} catch (CmException e) {
							onDocumentManagerError(e);
							return;
						}

						createViewport(editOperation);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);

					}
					else {
						final MutableBoolean isFailure = new MutableBoolean(false);
						SdDriveDocumentManager sdDocMan =  SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
						if (templateDocId == null) {
							// Here the success block only stores the editor. The viewport is built
							// after the call, which relies on the editor having been set by then.
							sdDocMan.copyDocumentFromSheetTemplate(_documentID, objTypeTags, new SdSuccessBlock(){

								@Override
								public Void call() throws Exception {
									Map<String, Object> map = (Map<String, Object>)getArgument();
									EditorActivity.this._documentEditor = (NtDocumentEditor)map.get("editor"); 
									return null;
								}
								
							}, new SdFailureBlock(){

								@Override
								public Void call() throws Exception {
									isFailure.setValue(true);
									onDriveDocumentManagerError(getArgument());
									return null;
								}
								
							});

							// As above, this only sees failures reported before the drive call
							// returns.
							if(isFailure.getValue()) return;

							editOperation = NtEditorWindowController.EditOperation.Template;
						} else {
							sdDocMan.newDocumentFromLocalDrive(templateDocId, objTypeTags, new IAction1<Map<String,Object>>(){

								@Override
								public void perform(Map<String, Object> dic) {
									EditorActivity.this._documentEditor = (NtDocumentEditor)dic.get("editor");
								}
								
							}, new IAction1<SdError>(){

								@Override
								public void perform(SdError error) {
									isFailure.setValue(true);
									onDriveDocumentManagerError(error);
								}
								
							});

							if(isFailure.getValue()) return;

							editOperation = NtEditorWindowController.EditOperation.Copy;
						}

						createViewport(editOperation);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);
					}

				} else if( "copyFromTemplateAsNew".equals(command) ) {
					// テンプレートからコピーして開く
					String docid = extras.getString("docid");

					if (docid != null) {
						_documentID = docid;
					}

                    String driveid = extras.getString("driveid");
                    if (driveid != null) {
                        _driveID = driveid;
                    }

                    // "giveTags" defaults to false when the extra is absent.
                    boolean giveTag = extras.getBoolean("giveTags");

                    if (_driveID == null || _driveID.isEmpty()) {

                        DmDocumentManager dm = DmDocumentManager.getInstance();
                        try {
                            _documentEditor = (NtDocumentEditor) dm.copyDocumentAsNew(_documentID, giveTag);
                        } catch (CmException e) {
                            onDocumentManagerError(e);
                            return;
                        }

                        createViewport(NtEditorWindowController.EditOperation.Copy);
                        createTextCursorView();
                        _viewForSoftInput = null;
                        initControls(null);

                    }   else {	// nothing to do.
                        assert(false);
                    }

                } else if( "editNote".equals(command) || "startGuide".equals(command) || "editImportedNote".equals(command)) {
					// 開く
					NtEditorWindowController.EditOperation operation;

					if( "editNote".equals(command) ) {
						operation = NtEditorWindowController.EditOperation.Edit;
					} else if ( "startGuide".equals(command) ) {
						operation = NtEditorWindowController.EditOperation.StartGuide;
					} else if ("editImportedNote".equals(command)) {
						operation = NtEditorWindowController.EditOperation.Import;
					} else {
						// This cannot be reached because the enclosing condition admits only the
						// three commands above; it guards later edits to that condition.
						throw new CmException("EA003", "unknown command.");
					}
					
					String docid = extras.getString("docid");

					if (docid != null) {
						_documentID = docid;
					}

					String driveid = extras.getString("driveid");
					
					if (driveid != null) {
						_driveID = driveid;
					}

					// A non-empty copiedDocId takes precedence over both docid and driveid, and
					// the copy is always opened locally.
					String copiedDocId = extras.getString("copiedDocId");
					if(copiedDocId != null && !copiedDocId.isEmpty()) {
						isCopiedShareNote = true;
						_copiedDocID = copiedDocId;
					}

					if(isCopiedShareNote || _driveID == null || _driveID.isEmpty()) {
						if(isCopiedShareNote) {
							// A document already held in memory under this ID is taken first. The
							// file is opened from disk only when none is held.
							_documentEditor = NtDocument.popTemporaryDocument(_copiedDocID);
						} else {
							_documentEditor = NtDocument.popTemporaryDocument(_documentID);
						}

						if (_documentEditor == null) {
							// ファイル開く
							DmDocumentManager dm = DmDocumentManager.getInstance();
							try {
								if(isCopiedShareNote) {
									_documentEditor = (NtDocumentEditor) dm.openDocument(_copiedDocID, DmDocumentManagerOpenMode.Edit);
								} else {
									_documentEditor = (NtDocumentEditor)dm.openDocument(_documentID, DmDocumentManagerOpenMode.Edit);
								}
							} catch (CmException e) {
								onDocumentManagerError(e);
								return;
							}

						}
						
						// The encryptor must be set before the viewport is created, which
						// presumably reads content through it.
						PBE pbe = extras.getParcelable("pbe");
						if( pbe != null ){
							_documentEditor.setEncryptor(pbe);
						}

						@SuppressWarnings("unchecked")
						Map<String, Object> srcInfo = (Map<String, Object>) extras.getSerializable("srcInfo");
						if (srcInfo != null) {
							setSrcInfo(_documentEditor, srcInfo);
						}

						createViewport(operation);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);

					} else {
						// SDドキュメント
						final MutableBoolean isFailure = new MutableBoolean(false);
						SdDriveDocumentManager sdDocMan =  SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
						// Read-only mode applies only to drive documents; local documents ignore
						// "IsReadOnly".
						_isReadOnly = extras.getBoolean("IsReadOnly", false);
						// The extras are captured in a final local because the callback needs them
						// after this scope.
						final Bundle bundle = extras;
						sdDocMan.editDocument(_documentID, _isReadOnly, new SdSuccessBlock(){
							
							@Override
							public Void call() throws Exception {
								Map<String, Object> map = (Map<String, Object>)getArgument();
								
								_documentEditor = (NtDocumentEditor) map.get("editor");								
								PBE pbe = bundle.getParcelable("pbe");
								if( pbe != null ){
									_documentEditor.setEncryptor(pbe);
								}
								
								createViewport(operation);
								createTextCursorView();
								_viewForSoftInput = null;
								initControls(null);

								return null;
							}
							
						}, new SdFailureBlock() {

							@Override
							public Void call() throws Exception {
								isFailure.setValue(true);
								onDriveDocumentManagerError(getArgument());
								return null;
							}

						});

						if(isFailure.getValue()) return;
					}
				}
				else {
				    // An unrecognised command is thrown inside the try block, so it ends in
				    // onNoteLoadError.
				    throw new CmException("EA003", "unknown command.");
				}
			}
		} catch (Throwable e) {
			// error
			CmLog.error(e);
			onNoteLoadError(e);
		    
			return;
		}

		// This is stored only after a successful open, so a later recreation takes the
		// retained-objects branch above.
		RetainData.setDocumentEditor(_documentEditor);
		RetainData.setViewport(_rootView);
		RetainData.setTextCursors(_textCursors);
		RetainData.setFirstJob(_firstJob);

		// check pasted image.
		try {
			// A send or view intent may carry an image, which is queued for pasting. A failure
			// here is only logged and does not abort the editor.
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				this.setPasteImageJob(intent);
			}
		} catch (Exception e) {
			CmLog.error(e);
		}

        // command is never null at this point because both start paths assign it. The help is
        // launched for every open command except restore and discardActivity.
        if( command.equals("newNote")
                || command.equals("editNote")
                || command.equals("copyNote")
                || command.equals("copyFromTemplate")
                || command.equals("copyFromTemplateAsNew")
                || command.equals("startGuide")
                || command.equals("editImportedNote") ) {
    		_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_BASE);
        }
	}

	/**
	 * Builds an empty viewport immediately, then restores editing state on a background thread. A
	 * reused editor already holds its state, so the restore call is skipped for it.
	 */
	private void restoreEditingNote(
			NtDocumentEditor restoringDocEditor) {
		
		CmLog.debug("restoring editing note...");
		this._documentEditor = (restoringDocEditor != null) ? restoringDocEditor : new NtDocumentEditor();

		createEmptyViewport();
		createTextCursorView();
		_viewForSoftInput = null;
		initControls(null);

		final NtDocumentEditor editor = this._documentEditor;
		final MainViewport viewport = this._rootView;
		
		CmTaskManager.getInstance().ensureRunOnBackground(
				new Runnable() { 
					@Override
					public void run() { // backgroundで実行される。
						// The editor equals restoringDocEditor only when it was reused, and in
						// that case nothing is reloaded. A null result from the restore is turned
						// into an exception so onCompleted sees the failure.
						if(editor != restoringDocEditor && NtDocumentEditor.restoreCurrentEditing(editor) == null) {
							CmLog.debug("EA0002:cannot restore editing state.");
							throw new CmException("EA0002", "cannot restore editing state.");
						}
					}
				},
				null,
				new CmTaskManager.IOnCompleted() 
				{
					@Override
					public void onCompleted(final Throwable e) {
						// onCompleted may run off the UI thread, so the viewport update and the
						// return to the cabinet are posted to the UI thread.
						CmTaskManager.getInstance().safeRunOnUIThread(
								new Runnable() {
									@Override
									public void run() {
										if (e == null) {
											// The viewport is told the editor is ready only after
											// a successful restore; any failure sends the user
											// back to the cabinet instead.
											viewport.documentEditorPrepared(NtEditorWindowController.EditOperation.Restore);
										} else {
											CmLog.error(e, "Restore Failed");
											returnToCabinet();
										}
									}
								}
								);	
									
					}
				}
		);


	}

	@Override
	public void updateDocumentEditor(NtDocumentEditor documentEditor) {
		// Compared by identity, so passing the same object again leaves RetainData and the IDs
		// untouched.
		if( (this._documentEditor != documentEditor)) {
			this._documentEditor = documentEditor;
			RetainData.setDocumentEditor(documentEditor);
			_documentID = documentEditor.getDocumentID();
			_driveID = documentEditor.getDriveID();		
		}
	}

	private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;

}
