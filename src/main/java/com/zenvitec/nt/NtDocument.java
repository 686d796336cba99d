/*
 * Acts as the document controller for one open note: it loads and checks the note's model, owns
 * editing state, and tears everything down on close. init must run on a background thread. It
 * handles password protection and model version conversion, builds the controller tree through the
 * superclass, binds to the window and starts idle-time autosave. Command queries pass through
 * processInhibitCommand, which checks this document's own rules first, then the collaborative
 * rules, then the main sheet. destroy reverses init: it decides whether to save and closes the
 * document editor either on a drive or in local storage. Static helpers export and import the
 * zipped XML formats and clean up titles.
 */
package com.zenvitec.nt;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtFactory;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.cv.xml.CvZippedXMLKind;
import com.zenvitec.cv.xml.ICvProcessCollaboSettings;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfDocument;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerCleanupContext;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.dm.fw.DmUtils;
import com.zenvitec.dm.impl.metadata.entity.DmDocumentMetaData;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.dialog.UiPasswordDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * ドキュメントコントローラ
 */
public class NtDocument extends DfDocument implements ICommandProcessor, CmTaskManager.IOnIdleProcess {
    /**
     * ツールモード
     */
    public static enum ToolMode {
        NONE(0),
        PEN(1),
        ERASER(2),
        SELECT(3),
        TEXT(4),

        INVALID_MODE(-1)
        ;

        private int _intValue;

        private ToolMode(int value) {
            _intValue = value;
        }

        public int intValue() {
            return _intValue;
        }

        /**
         * Maps a stored integer back to a constant by linear search over values(); an unknown
         * number gives INVALID_MODE instead of throwing, so valueOf(3) is SELECT and valueOf(7) is
         * INVALID_MODE. This overloads, and does not replace, the enum's built-in valueOf(String).
         */
        public static ToolMode valueOf(int intValue) {
            for (ToolMode it : values()) {
                if (it.intValue() == intValue) return it;
            }
            return INVALID_MODE;
        }
    }

    /**
     * モード
     */
    public static enum EditMode {
    	EDITMODE(1),
    	VIEWMODE(2),
    	LASERMODE(3),

    	INVALID_MODE(-1)
    	;

    	private int _intValue;

    	private EditMode(int value) {
    		_intValue = value;
    	}

    	public int intValue() {
    		return _intValue;
    	}

    	/**
    	 * Same lookup as ToolMode.valueOf: valueOf(2) returns VIEWMODE, and an unknown value such
    	 * as 0 returns INVALID_MODE.
    	 */
    	public static EditMode valueOf(int intValue) {
    		for (EditMode it : values()) {
    			if (it.intValue() == intValue) return it;
    		}
    		return INVALID_MODE;
    	}
    }

    /**
     * ドキュメントタイトルの最大長
     */
    public static final int MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH = 64;

    /**
     * 各オプション文字列の定義
     */
    public final static String OPTKEY_TEMPORARY = "NtDocument:temporary";

    /*------------------------------------------------------------------------*/
    /*    PROPERTIES                                                          */
    /*------------------------------------------------------------------------*/
    /**
     * メインシートコントローラを取得する
     */
    public NtNoteController getMainSheet() {
		// The root controller built by super.init is cast to the note controller, so before init
		// or after destroy this returns null, because destroy clears _rootController.
		return (NtNoteController)_rootController;
	}

    /**
     * アプリケーションフレームを取得する(NtNoteControllerと同値)。
     */
    public INtAppFrame getAppFrame() {
        return getMainSheet();
    }

    /**
     * エディタを取得する
     */
    public INtEditor getEditorDelegate() {
        // Returns null until init has stored the owner view, and after destroy.
        return _ownerView != null ? _ownerView.getEditor() : null;
    }

	/**
	 * コマンドマネージャを取得する
	 */
	public NtCommandManager getCommandManager() {
		// Goes through the window controller, so it returns null before init and after destroy,
		// and callers such as updateUndoRedoCommandState check for this.
		return _windowController != null ? _windowController.getCommandManager() : null;
	}

	/**
	 * ドキュメントエディタを取得する
	 */
	public NtDocumentEditor getDocumentEditor() {
		return _documentEditor;
	}

    /**
     * ウィンドウコントローラを取得する
     */
    public NtEditorWindowController getWindowController() {
        return _windowController;
    }

    /**
     * ドキュメントIDを取得する
     */
    public String getDocumentID() {
    	// Returns null when no document editor is attached; getDriveID below follows the same
    	// rule, and an empty drive ID means local storage in destroy.
    	return _documentEditor != null ? _documentEditor.getDocumentID() : null;
    }

	/**
	 * ドライブIDを取得する
	 */
	public String getDriveID() {
		return _documentEditor != null ? _documentEditor.getDriveID() : null;
	}

	/**
	 * ドキュメントタグマネージャを取得する
	 */
	public CtDocTagManager getDocTagManager() {
		return docTagManager;
	}


    /**
     * 音声レコーディングマネージャを取得する
     */
    public VcRecordingsManager getRecordingsManager() {
        return _recordingsManager;
    }

    /**
     * コマンド実行を試行する。
     */
    @Override
	public boolean performCommand(NtCommand command, CmContext options) {
    	// Only the main sheet is asked to run the command, so the return value is exactly whether
    	// the main sheet handled it.
    	CmLog.info("NtDocument : %s ", command.toString());

		boolean ret = false;

		// メインシートのコマンドを実行させる
		if (!ret && getMainSheet().performCommand(command, options)) {
			ret = true;
		}

		return ret;
	}

    /**
     * コマンド有効性更新処理を試行する。
     */
    @Override
	public boolean processEnableCommand(NtCommand command, boolean enable) {
		// Returns false when there is no main sheet, so callers can treat the command as not
		// handled.
		boolean ret = false;

		NtNoteController mainSheet = getMainSheet();
		if (mainSheet != null) {
			if (mainSheet.processEnableCommand(command, enable)) {
				ret = true;
			}
		}

		return ret;
	}

    /**
     * コマンド選択状態更新処理を試行する。
     */
    @Override
    public boolean processSelectCommand(NtCommand command, int selectid) {
    	boolean ret = false;

    	NtNoteController mainSheet = getMainSheet();
    	if (mainSheet.processSelectCommand(command, selectid)) {
    		ret = true;
    	}

    	return ret;
    }

    /**
     * 閉塞コマンド確認を試行する。
     */
    @Override
	public boolean processInhibitCommand(NtCommand command) {
    	// Returns true when the command must be blocked. Checks run in a fixed order and stop at
    	// the first true: document-level editing rules, then undo/redo availability, then the
    	// collaborative or non-collaborative rules, then the main sheet's own answer.
    	boolean ret = false;

    	// ドキュメントフレームの機能を問い合わせる
    	switch (command) {
    	// Each command in this group changes the document's content or settings, so all of them
    	// are blocked on a read-only document before any other check runs.
    	case CMD_SET_NOTEMODE:
    	case CMD_CAN_NOTEMODE_PEN:
    	case CMD_CAN_NOTEMODE_ERASER:
    	case CMD_CAN_NOTEMODE_SELECT:
    	case CMD_CAN_NOTEMODE_TEXT:

    	case CMD_DETAIL_WINDOW:
    	case CMD_SHOW_WRIST_GUARD:

    	case CMD_NEW_PAGE:
    	case CMD_SELECTFORM_NEW_PAGE:
    	case CMD_SELECTDOC_NEW_PAGE:
    	case CMD_COPY_CURRENT_DOC:
    	case CMD_PAGE_CUT:
    	case CMD_PAGE_PASTE:
    	case CMD_PAGE_DELETE:
    	case CMD_PAGE_MOVE:
    	case CMD_DELETE_JUMP:
    	case CMD_MEMORY_LOCATION:
    	case CMD_MOVE_JUMP:
    	case CMD_PUTIN_PARTS:
    	case CMD_PUTIN_SHAPE:
    	case CMD_SELECT_PHOTOLIBRARY:
    	case CMD_TAKE_A_PICTURE:
    	case CMD_READ_WEBPAGE:

	    case CMD_PAPER_SELECT:
	    case CMD_APPLY_SHEETTEMPLATE:
	    case CMD_PAPER_SETTING:
        case CMD_PAPER_SIZE_SETTING:
        case CMD_PAPER_BACK_SETTING:
	    case CMD_COVER_SELECT_AND_INSERT:
	    case CMD_PDF_LOCATION:
	    case CMD_DOCUMENT_SETTING:
	    case CMD_DOCUMENT_INFO:
	    case CMD_DOCUMENT_SETTING2:
	    case CMD_NOTETEMPLATE_SETTING:
        case CMD_VC_START_RECORDING:
        case CMD_VC_ADD_INDEX:
        case CMD_VC_ADD_INDEX_AND_TAG:
        {
            // Readonly
            if (_documentEditor.isReadOnly()){
                ret = true;
                break;
            }
            // ShiftStrip jump setting
            NtNoteController note = getMainSheet();
            // While the note is in jump-setting mode, editing commands are blocked. The settings
            // commands below still run their template check, but it can only add a block and never
            // clears this one.
            if ( note.getCurrentNoteMode() == NtNoteController.NoteMode.JUMP_SETTING ) {
                ret= true;
            }
            if (NtCommand.CMD_DOCUMENT_SETTING == command || NtCommand.CMD_DOCUMENT_SETTING2 == command || 
                NtCommand.CMD_DOCUMENT_INFO == command || NtCommand.CMD_NOTETEMPLATE_SETTING == command) { // Command はテンプレート
                
                // Template status comes from the document manager's metadata for this document ID.
                // A missing record counts as "not a template".
                String docId = getDocumentEditor().getDocumentID();
                DmDocumentManager docMgr = DmDocumentManager.getInstance();
                DmDocumentMetaData docInfo = docMgr.getDocumentInfo(docId);
                
                // The template-settings command is the reverse of the other three: it is allowed
                // only on a template. For example, an ordinary note with template flag false gets
                // ret = true here.
                if (NtCommand.CMD_NOTETEMPLATE_SETTING == command) { // テンプレート設定
                    // テンプレートな時だけ表示する。
                    if (docInfo != null && docInfo.getTemplateFlg()) {
                        break;
                    }
                    ret = true;
                    break;
                }
                // Document setting, document setting 2 and document info are hidden on templates.
                if (docInfo != null && docInfo.getTemplateFlg()) { // テンプレートは設定を表示しない。
                    ret= true;
                }
                break;
            }
        }
    	}

    	// 一部のコマンドは特別扱いで閉塞扱いにする。
    	if (!ret) {
    		switch (command) {
    		// Undo and redo are blocked in view mode, when there is no model manager, or when the
    		// manager has nothing to undo or redo. updateUndoRedoCommandState applies the same
    		// rule to the enabled state.
    		case CMD_UNDO:
                ret = ( getMainSheet().getEditMode() == EditMode.VIEWMODE || _modelManager == null || !_modelManager.canUndo());
                break;
    		case CMD_REDO:
                ret = ( getMainSheet().getEditMode() == EditMode.VIEWMODE || _modelManager == null || !_modelManager.canRedo());
                break;
    		}
    	}

    	// 共同編集ノート用コマンド閉塞
    	if(!ret){
    		// Exactly one of the two special rule sets applies, depending on whether init marked
    		// this note as collaborative.
    		if(this.isCollabo()){
    			ret = processInhibitCommandForCollaboSpecial(command);
    		}
    		else{
    			ret = processInhibitCommandForAntiCollaboSpecial(command);
    		}
    	}

    	// メインシートの機能を問い合わせる。
        if (!ret) {
        	// The main sheet is asked last and only when nothing above has already blocked the
        	// command.
        	NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null){
            	ret = mainSheet.processInhibitCommand(command);
            }
        }

		return ret;
	}

    /**
     * アンドロイドコンテキストの取得
     */
    @Override
    public Context getAndroidContext() {
        // Uses the application context, not an activity context, so it remains valid no matter
        // which window shows the document.
        return CmUtils.getApplicationContext();
    }
	
	/**
	 * Set once in init from the document's mime type metadata and never changed afterwards.
	 */
	public boolean isCollabo() {
		return m_isCollabo;
	}

    /*------------------------------------------------------------------------*/
    /*    PRIVATE VARIABLES                                                   */
    /*------------------------------------------------------------------------*/
	private int		_suppressAutoSave = 0;

	/**
	 * Created in init only for collaborative notes and disposed in destroy, so it stays null for
	 * ordinary notes.
	 */
	private NsDirectionManager m_directionManager = null;
	private boolean m_isCollabo = false;

    // パスワードは平文でメモリ上に持っておかない。
    private PBE _encryptor;
    
    // ドキュメントのタグ情報を管理する
    private CtDocTagManager docTagManager;

    // voice recodinngs management
    private VcRecordingsManager _recordingsManager = null;

    /**
     * The view passed to init, cast to the note-specific interface; getEditorDelegate reads the
     * editor from it.
     */
    private INtOwnerView _ownerView = null;
    /**
     * Cleared in destroy before super.destroy runs. Most accessors that read it assume init has
     * already run.
     */
    private NtDocumentEditor _documentEditor = null;
    /**
     * Supplies the command manager and receives title and edit-mode notifications; it is cleared
     * in destroy.
     */
    private NtEditorWindowController _windowController = null;

	/*------------------------------------------------------------------------*/
	/*    CLASS FUNCTIONS                                                     */
	/*------------------------------------------------------------------------*/
    private static ModelCompatibilityResultWrapper checkAndConvertModelVersion(IModelManager modelManager) {
        //------------------------------------------------------------------//
        // 9. check the version of the settings and convert if needed.
        //
        ModelCompatibility compat = NtFactoryMaps.createModelCompatibility();
        ModelTraverser compatTraverser = NtFactoryMaps.createModelCompatibilityTraverser();
        // First checks the model against the expected version. Only a NeedConvert result triggers
        // conversion, and a Compatible result is returned unchanged.
        ModelCompatibilityResultWrapper rw = compat.checkCompatibility(modelManager, compatTraverser);
        // After conversion the model must report Compatible; any other result raises an error with
        // the model-compatibility code, which stops init or the export.
        if (rw.result == ModelCompatibility.Result.NeedConvert) {
            rw = compat.convert(modelManager, compatTraverser);
            if (rw.result != ModelCompatibility.Result.Compatible) {
                 throw new CmException(
                     "AP0023",
                     "converting version was failed.",
                     NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
            }
        } else if (rw.result == ModelCompatibility.Result.CantRead) {
            // サービス契約異常の場合専用のエラー文言を表示する必要があるので、対応。
            if(rw.isInvalidCompanyId){
                // An unreadable model flagged with an invalid company ID gets its own error code,
                // so the caller can show a distinct message; every other unreadable model gets the
                // general compatibility code.
                throw new CmException(
                    "AP0091", 
                    "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.",
                    NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue());
            }
            else{
                throw new CmException(
                    "AP0015",
                    "MMJDfModelCompatibility checkCompatibility:traverser: returns CANTREAD.",
                    NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue());
            }
        }

        // Returned for reference only; init and export ignore the value and rely on the exceptions
        // above for failures.
        return rw;
    }

    /*------------------------------------------------------------------------*/
    /*    INSTANCE FUNCTIONS                                                  */
    /*------------------------------------------------------------------------*/
    /**
     * 初期化する(サブスレッドから呼び出すこと)。
     *
     * @param documentEditor ドキュメントエディタ
     * @param editorView 呼び出し元のエディタビュー。
     * @param windowController ウィンドウコントローラ
     * @param displaySize 画面解像度
     * @param editOperation 操作形態
     * @param context コントローラコンテキスト
     */
    public void init(
        NtDocumentEditor documentEditor,
        IOwnerView editorView,
        NtEditorWindowController windowController,
        SizeF displaySize,
        NtEditorWindowController.EditOperation editOperation,
        ControllerContext context)
    {
        // Autosave stays suppressed for all of init. The matching permitAutoSave at the end brings
        // the counter back down, so onIdle cannot save a half-built document.
        suppressAutoSave();

        _ownerView = (INtOwnerView)editorView;

        //--------------------------------------------------------------------//
        // check thread
        //
        if (!CmTaskManager.getInstance().isBackgroundThread()) {
            // The password step below waits for modal dialogs; the log message states that calling
            // this from the UI thread deadlocks, so the call is refused there.
            CmLog.error("必ずサブスレッドからコールしてください。そうしないとデッドロックします。");
            throw new IllegalThreadStateException("NtDocument#init(): please call from sub-thread.");
        }

        //--------------------------------------------------------------------//
        // setup document.
        //
        _windowController = windowController;

        _documentEditor = documentEditor;

        //--------------------------------------------------------------------//
        // check the operation whether it is from a template object.
        //
        if (editOperation == NtEditorWindowController.EditOperation.New
            ||  editOperation == NtEditorWindowController.EditOperation.Template
            || editOperation == NtEditorWindowController.EditOperation.FirstNew
        ) {
            // Only new, template-based and first-new documents count as coming from a template;
            // the flag later decides the default for system text settings.
            _fromTemplate = true;
        }

        IModelManager modelManager = documentEditor.getModelManager();

        //--------------------------------------------------------------------//
        // collaboration check
        //
        // mimeTypeの値を見て、共同編集ノートかどうかの判別を行う
        Object mimeTypeObj = _documentEditor.metaDataForKey("mimeType");		
        // The cast gives null for any non-string value, so a missing or wrongly typed mime type
        // leaves the note non-collaborative.
        String mimeTypeStr = CmUtils.as(mimeTypeObj, String.class);
        if( (mimeTypeStr != null)
        && ("application/vnd.zenvitec.model.atshare".equals(mimeTypeStr))
        ){
        	// Must be decided before the tag manager is created below, because collaborative notes
        	// also get a direction manager attached to it.
        	m_isCollabo = true;
        }

        //--------------------------------------------------------------------//
        // check password protection. if needed, the user will be asked.
        //
        {
            IModel rootModel = modelManager.getRootModel();
            Object obj = rootModel.getPropertyAsObject("password");
            // A string "password" property on the root model marks the note as protected. Its
            // value is the stored hash that the password dialog checks against.
            if (obj != null && obj instanceof String) {
                String passwordHash = (String)obj;
                //------------------------------------------------------------//
                // we asserts that the document encryptor is assigned when the
                // document is moved from one window to another window., so
                // use it for decryption.
                //
                {
                    // An encryptor already held by the editor is taken over and then cleared on
                    // the editor, so afterwards only this document holds it.
                    _encryptor = documentEditor.getEncryptor();
                    if (_encryptor != null) {
                        documentEditor.setEncryptor(null);
                    } else {
                        //--------------------------------------------------------//
                        // ask password in a modal dialog. if the password may not be
                        // valid or the password input is canceled, exception will
                        // be thrown.
                        //
                        if (editOperation == NtEditorWindowController.EditOperation.Restore ){
                            // 復元時はパスワードを問い合わせずに中断する。
                            CmUtils.modalConfirmDialog( R.string.Msg_ProtectedNoteHasBeenSaved, 0 );
                            // A protected note being restored is never unlocked automatically: the
                            // user is told, and init aborts with the cancel-authentication code.
                            throw new CmException(
                                    "AP0065",
                                    "password authentication is omitted.",
                                    NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                        }
                        
                        try {
                            // Any failure inside the dialog is wrapped as a fatal error; a null
                            // result means the user canceled, handled just below.
                            _encryptor = UiPasswordDialog.checkPassword(passwordHash);
                        } catch (Exception ex) {
                            CmLog.error(ex, "NtDocument.init");
                            throw new CmException("fatal error during password checking.", ex);
                        }
                        

                        // A canceled dialog aborts init with the same cancel code used for
                        // restore, so callers handle both cases alike.
                        if (_encryptor == null) {
                            throw new CmException(
                                "AP0029",
                                "password authentication is canceled.",
                                NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue());
                        }
                    }
                }
            }
        }

        //--------------------------------------------------------------------//
        // 9. check the version of the settings and convert if needed.
        //
        checkAndConvertModelVersion(modelManager);
        
        // Created after the version check, so it reads the converted root model; the edit
        // operation is passed so it can respond to how the note was opened.
        _recordingsManager = VcRecordingsManager.create(modelManager.getRootModel(), editOperation);

        //--------------------------------------------------------------------//
        // we've assumed that the models are stable proceed next stage.
        //
        ControllerFactory controllerFactory = NtFactoryMaps.createControllerFactory();
        SettingsFactory settingsFactory = NtFactoryMaps.createDocumentSettingsFactory();

        IModel rootModel = modelManager.getRootModel();
        String documentId = documentEditor.getDocumentID();
        // Must exist before super.init builds the controllers. For collaborative notes it is made
        // directable through the new direction manager under a fixed handler name.
        docTagManager = CtFactory.instance().createDocTagManager(rootModel, documentId);
        if (isCollabo()) {
            m_directionManager = new NsDirectionManager();
            docTagManager.makeDirectable(getDirectionManager(), "TagManagerHandler");
        }

        // Builds the controller tree and fills _rootController and _modelManager, which everything
        // below relies on.
        super.init(editorView, modelManager, controllerFactory, settingsFactory, displaySize, context);

        //--------------------------------------------------------------------//
        // clean up the zoom scale if it's been more than 3 days, for restored editing.
        // 端末や画面サイズが変わった場合も削除しておく。
        //
        int localInfoScreenShort, localInfoScreenLong;
        // Screen size is stored as short and long sides, so a change of orientation alone does not
        // count as a new screen; for example, 1920x1200 and 1200x1920 both give short 1200 and
        // long 1920.
        if(displaySize.width > displaySize.height){
        	localInfoScreenShort = (int)displaySize.height;
        	localInfoScreenLong = (int)displaySize.width;
        }
        else {
        	localInfoScreenShort = (int)displaySize.width;
        	localInfoScreenLong = (int)displaySize.height;
        }

        // Decides whether the saved zoom is dropped. It is kept only for Edit opens within three
        // days that were last shown on the same Android screen size; Copy and StartGuide always
        // drop it, and every other operation keeps it.
        boolean doDeleteZoom = false;

        if (editOperation == NtEditorWindowController.EditOperation.Edit) {
            Date lastModified = getDocumentUpdateTime();
            if (lastModified != null) {
                Date now = new Date();
                long interval = now.getTime() - lastModified.getTime();
                // Three days is 3*24*3600*1000 = 259,200,000 ms, which still fits in an int. A
                // negative interval, meaning the update time is in the future, also drops the
                // zoom.
                if (interval <= (3*24*3600*1000) && interval >= 0) {
                    // With no local info stored, the zoom is kept, because there is no record that
                    // the note was shown elsewhere.
                    Map<?, ?> localInfo = _rootController.getModel().getPropertyAsDictionary("localInfo");
                    if(localInfo != null){
                    	String platform = CmUtils.toString(localInfo.get("platform"));
                    	// Zoom saved on another platform is dropped. For Android, any change in
                    	// either screen side drops it; for example, a saved long side of 1280
                    	// against a current 1920 does.
                    	if(!"android".equals(platform)){
                        	doDeleteZoom = true;
                        }
                        else {
                            int lastScreenShort = CmUtils.toInt(localInfo.get("screenShort"));
                            int lastScreenLong  = CmUtils.toInt(localInfo.get("screenLong"));
                        	if(( localInfoScreenLong != lastScreenLong) || (localInfoScreenShort != lastScreenShort)){
                        		doDeleteZoom = true;
                        	}
                        }
                    }
                } else {
                    // Edits more than three days old, or with an update time in the future, lose
                    // the zoom.
                    doDeleteZoom = true;
                }
            } else {
                // A missing update time also drops the zoom.
                doDeleteZoom = true;
            }
        } else if ((editOperation == NtEditorWindowController.EditOperation.Copy) || 
        (editOperation == NtEditorWindowController.EditOperation.StartGuide)) {
            doDeleteZoom = true; 
        }    
        
        if (doDeleteZoom) {
            _rootController.getModel().deleteProperty("zoom");
        }

        //--------------------------------------------------------------------//
        // save the local information.
        //
        HashMap<String,Object> localInfo = new HashMap<String, Object>(3);
        localInfo.put("platform", "android");
        localInfo.put("screenShort", localInfoScreenShort);
        localInfo.put("screenLong", localInfoScreenLong);
        // Always overwrites the platform and screen sides, so the next Edit open can compare
        // against this device.
        _rootController.getModel().setProperty("localInfo", localInfo);


        // The main view is attached before binding to the window, and both happen before the sheet
        // is initialised further down.
        editorView.addMainView(_rootController);
        bindToWindow();

        NtDocumentSettings documentSettings = (NtDocumentSettings)getDocumentSettingsForType("MMJNtDocumentSettings");
        // The system text settings flag is only given a default when the document has none stored:
        // true for template-based opens, false otherwise.
        if (!documentSettings.isExistUseSystemTextSettings()) {
            documentSettings.setUseSystemTextSettings(_fromTemplate);
        }
        // The flag is only needed during init and is reset here.
        _fromTemplate = false;

        //--------------------------------------------------------------------//
        // register the undo performers.
        //
        NtFactoryMaps.registerUndoPerformers(this, true);

        //------------------------------------------------------------------//
    	// 4. check the undo version. if the version has been incorrect for the
    	//	applications version, clear all undo informations. so the IModelManager
    	//	 can perform valid undo manipulation.
    	//
    	if (!_modelManager.checkUndoVersion()) {
    		// An undo history from an incompatible version is cleared. If it held entries, the
    		// save-on-end flag is set first, so destroy with the Auto option still saves the
    		// changes the history stood for.
    		CmLog.debug("checkUndoVersion returns false. clearing undos...");
    		if (_modelManager.canUndo()) {
                setSaveOnEnd(_modelManager, true);
            }
            _modelManager.clearAllUndo();
    	}
    	
    	documentSettings.getTextUnitFontFamily();

        //--------------------------------------------------------------------//
        // initialize the document and sheet.
        //
        getMainSheet().initSheet(editOperation);

        //--------------------------------------------------------------------//
        // update the command enable states.
        //
        updateUndoRedoCommandState();

        //音声コマンドセット
        updateVoiceNavigationButton();

        //--------------------------------------------------------------------//
        // set document title.
        //
        {
            // The title is read from the editor's metadata and pushed to the window.
            String title = getDocumentTitle();
            showDocumentTitle(title);
        }

        //--------------------------------------------------------------------//
        // show mode.
        //
        getWindowController().notifyEditModeChanged(getMainSheet().getEditMode());

        //--------------------------------------------------------------------//
        // save the model to the temporary state.
        //
        modelManager.ensureSavedToStateData(new ModelManagerSaveContext());

        //--------------------------------------------------------------------//
        // start the heart beat.
        //
        CmTaskManager tm = CmTaskManager.getInstance();
        // Registers onIdle for periodic autosave; destroy removes this listener first.
        tm.addOnIdleListener(this);

        // Matches the suppressAutoSave at the top of init. Autosave can run from the next idle
        // callback.
        permitAutoSave();
    }

    /**
     * getPassword
     */
    public String getPassword() {
        // Returns the stored hash, not the raw password.
        return getPasswordHash(getMainSheet().getModelManager());
    }

    /**
     * getPasswordHash
     */
    public static String getPasswordHash(IModelManager modelMgr) {
        return modelMgr.getRootModel().getPropertyAsString("password");
    }

    /**
     * setPassword
     */
    public void setPassword(String rawPassword, String hashedPassword) {
        // The hash goes into the model, and the raw password is kept only inside a new encryptor,
        // which later exports use.
        setPasswordHash(hashedPassword, getMainSheet().getModelManager());
        _encryptor = new PBE(rawPassword);
    }

    /**
     * setPasswordHash
     */
    public static void setPasswordHash(String passwordHash, IModelManager modelMgr) {
        modelMgr.getRootModel().setProperty("password", passwordHash);
    }

    /**
     * clearPassword
     */
    public void clearPassword() {
        // Removing the property unprotects the note; with no encryptor left, later exports are
        // written without one.
        getMainSheet().getModelManager().getRootModel().deleteProperty("password");
        _encryptor = null;
    }

    /**
     * getEncryptor
     */
    public PBE getEncryptor() {
        return _encryptor;
    }

    /**
     * ドキュメントコントローラを破棄する。
     */
    public void destroy(NtEditorWindowController.DiscardOption operation, boolean leaveDocEditorOpened) {
        // doSave decides between the Save and Discard close modes. saveFailed collects errors from
        // the model save and from closing locally, so one error dialog covers both.
        boolean doSave = false;
        boolean saveFailed = false;

        // The outer finally makes sure references are cleared, super.destroy runs and the document
        // editor is closed, even when teardown of the controllers fails.
        try {
            // アイドル処理を停止する。
            CmTaskManager.getInstance().removeOnIdleListener(this);
            //----------------------------------------------------
            NtSystemSettings.getInstance().cleanup(new ModelManagerCleanupContext());

            // アンドゥハンドラの設定を解除する。
            if (_modelManager != null){
                // Undo performers are unregistered only when a model manager exists, matching the
                // registration init made after super.init.
                NtFactoryMaps.registerUndoPerformers(this, false);
            }

            // モデルの自動保存
            if (_documentEditor != null && _modelManager != null) {
                // Read-only documents are never saved. The No option always saves, and Auto saves
                // only when there is undo history or the save-on-end flag is set; for example, a
                // title change with no drawing still saves, because setDocumentTitle sets the
                // flag.
                if (_documentEditor.isReadOnly()) {
                    doSave = false;
                } else if (NtEditorWindowController.DiscardOption.No == operation) {
                    doSave = true;
                } else if (NtEditorWindowController.DiscardOption.Auto == operation) {
                    // アンドゥ情報があるか、保存フラグが立っている場合のみ保存する。
                    if (_modelManager.canUndo() || isSaveOnEnd()) {
                        doSave = true;
                    }
                }
                if (doSave) {
                    // The thumbnail is refreshed only when the close will keep the changes.
                    updateCurrentPageThumbnail();
                }
            }

            try {
                // A failure here is logged and remembered. It does not stop the tag manager,
                // controllers or editor from being released.
                saveModels();
            } catch (Throwable ex) {
                CmLog.error(ex, "NtDocument.destroy saveModels error");
                saveFailed = true;
            } finally {
                //--------------------------------------------------------------------//
                // documentTagManager のクローズ
                //
                if (isCollabo() == true && docTagManager != null) {
                    // The directable hook added in init is removed before close for collaborative
                    // notes.
                    docTagManager.unmakeDirectable();
                }
                if (docTagManager != null) {
                    docTagManager.close();
                    docTagManager = null;
                }

            }
            //----------------------------------------------------
            // 共同編集ノートの場合はクローズを通知する。
            if(isCollabo()){
                // Collaborative sessions are told the note closed before the controller tree is
                // torn down.
                NsCollaboCommand.onCollaboDocumentClosed();
            }

            //========================================================
            // the controller tree need to be destroyed.
            //
            ControllerContext context = null;
            if (_rootController != null) {
                // The context is marked closed so the controllers know the destroy comes from
                // closing the document.
                context = createControllerContext(null);
                context.setClosed(true);
                // Teardown has two phases: preDestroy on the tree, then the direction manager is
                // disposed, then destroyController. The direction manager therefore outlives the
                // first phase only.
                _rootController.preDestroyController(context);
            }
            
            // 共同編集ノートの場合は directionManager を破棄する。
            if(this.isCollabo()==true && m_directionManager!=null){
            	m_directionManager.dispose();
            	m_directionManager = null;
            }
            if (_rootController != null) {
                _rootController.destroyController(context);
                _rootController = null;
            }
        } finally {
            // Everything from here runs whether or not the steps above threw.
            CmLog.debug("MMJNtDocument#destroy: doSave = " + doSave);
            
            // The editor is copied to a local before the field is cleared, because the close below
            // still needs it.
            NtDocumentEditor documentEditor = _documentEditor;

            _documentEditor = null;
            _windowController = null;
            _currentEditContext = null;
            _editContextExtraInfoStack = null;

            try {
                // Errors from the superclass are logged, so the recordings and editor closing
                // below still run.
                super.destroy();
            } catch (Throwable ex) {
                CmLog.error(ex, "failed to destroy controller trees.");
            }
            
            if (_recordingsManager != null) {
                // Recordings are released after the controller tree and before the editor closes.
                _recordingsManager.destroy();
                _recordingsManager = null;
            }
            
            // When the caller keeps the editor open, for example while the document moves to
            // another window, nothing is closed or saved at this level.
            if (!leaveDocEditorOpened) {
                //========================================================
                // document editor closing.
                //
                String driveId = documentEditor.getDriveID();
                // The close mode follows doSave, not saveFailed, so a failed model save still asks
                // to save the editor.
                DmDocumentManagerCloseMode closeMode = doSave ?
                    DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard;
                // A non-empty drive ID sends the close through that drive's document manager,
                // whose failure block shows the save-error dialog on the UI thread.
                if (driveId != null && driveId.isEmpty() == false) {
                    // this document exists on the external drive
                    SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
                    sdDocMan.closeDocument(documentEditor, closeMode, null,
                    new SdFailureBlock() {
                        @Override
                        public Void call() throws Exception {
                            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                                @Override
                                public void run(){
                                    CmUtils.confirmDialog(R.string.Msg_Error_Save_Note, R.string.Msg_Error_Save_Note_Title, null);
                                }
                            });
                            return null;
                        }
                    });
                } else {
                    // this document exists in local storage.
                    DmDocumentManager dm = DmDocumentManager.getInstance();
                    try {
                        // The editor passed here is the one this document held, as the inline note
                        // requires. A close failure is folded into saveFailed.
                        dm.closeDocument(documentEditor,	//(IMPORTANT!!)we always have to supply our document editor, not fetching from DocumentManager 
                                         doSave ?
                                         DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
                    } catch (Throwable ex) {
                        CmLog.error(ex, "failed to save the document");
                        saveFailed = true;
                    }
                    // One dialog is shown on the UI thread for either a failed model save or a
                    // failed local close.
                    if (saveFailed) {
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run(){
                                CmUtils.confirmDialog(R.string.Msg_Error_Save_Note, R.string.Msg_Error_Save_Note_Title, null);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public ISettings getDocumentSettingsForType(String settingsName) {
        // Asking for the collaborative settings on an ordinary note is only logged; the superclass
        // lookup still runs and returns its result.
        if ("MMJNsShareSettings".equals(settingsName)) {
            if (!isCollabo()) {
                CmLog.error("Access to collabo settings on normal note.");
            }
        }
    	return super.getDocumentSettingsForType(settingsName);
    }

    /**
     * モデルをセーブする。
     */
    @Override
    public void saveModels() {
        // The save runs on the UI thread and the caller waits for it. A failure is logged and
        // thrown on to the caller, so destroy() and export can report it.
        CmTaskManager.getInstance().runOnUIThread(
        new Runnable() {
            @Override
            public void run() {
                try {
                    NtNoteController note = getMainSheet();
                    if (note != null) {
                        // The note controller is told before and after the base save, so it can
                        // prepare and finish its own state. Without a note, only the base save
                        // runs.
                        note.onStateDataSaving();
                        NtDocument.super.saveModels();
                        note.onStateDataSaved();
                    } else {
                        NtDocument.super.saveModels();
                    }
                } catch (Exception ex) {
                    CmLog.error(ex, "NtDocument.saveModels");
                    throw ex;
                }
            }
        });

    }

    /**
     * モデルを自動保存する。
     */
    private void _autoSave(boolean updateThumbnail) {
        // The suppression counter is checked and raised under the lock in one step. A concurrent
        // or nested call sees a value above zero and returns, so only one autosave runs at a time.
        synchronized(this) {
            if (_suppressAutoSave > 0) {
                return;
            }
            _suppressAutoSave += 1;
        }

        try {
            // The thumbnail of the current page is refreshed only when asked for, as onIdle does;
            // onSuspend skips it.
            if (updateThumbnail != false) {
                NtPageController page = getMainSheet().getCurrentPage();
                if (page != null) {
                    page.updateThumbnail(false);
                }
            }
            try {
                // A failed model save does not stop the system settings from being saved.
                saveModels();
            } catch (RuntimeException ex) {
                // saveModels has logged it; the autosave goes on as before.
            }
            
            // システムセッティングも AutoSave を通して保存する。
            NtSystemSettings systemSettings = NtSystemSettings.getInstance();
            // System settings share the autosave cycle, so they are saved even when the document
            // save failed.
            if (systemSettings != null) {
                systemSettings.ensureSaved(new ModelManagerSaveContext());
            }            
        } finally {
            synchronized(this) {
                // Lowered in finally, so an exception cannot leave autosave blocked for good.
                _suppressAutoSave -= 1;
            }
        }
    }

    /**
     * AutoSaveを無効にする。
     */
    public void suppressAutoSave() {
        synchronized (this) {
            // A counter rather than a flag, so nested suppressions work: two suppress calls need
            // two permit calls before autosave runs again.
            _suppressAutoSave += 1;
        }
    }

    /**
     * AutoSaveを有効にする。
     */
    public void permitAutoSave() {
        synchronized (this) {
            // Must pair with an earlier suppressAutoSave; an extra call drives the counter below
            // zero, and later suppressions then do not take effect.
            _suppressAutoSave -= 1;
        }
    }

    /**
     * AutoSaveを有効にする。(遅延指定)
     */
    public void permitAutoSave(int delay) {
        // A positive delay lowers the counter later, on a background task, so autosave stays off
        // for about delay more units; zero or a negative delay lowers it now.
        if (delay > 0) {
            CmTaskManager.getInstance().requestRunOnBackground(
            new Runnable() {
                @Override
                public void run() {
                    permitAutoSave();
                }
            }, delay, null);
        } else {
            permitAutoSave();
        }
    }

    /**
     * IOnIdleProcess#onIdle
     *
     */
    @Override
    public void onIdle() {
        //--------------------------------------------------------------------//
        // 音声機能マネージャのアイドル処理呼び出し
        VcRecordingsController recordingsController = getMainSheet().getRecordingsController();
        // The recordings controller gets its idle turn before the autosave, with this document
        // passed in.
        recordingsController.onIdle(this);
        //--------------------------------------------------------------------//
        // auto backup.
        //
        _autoSave(true);
    }

    /**
     * 一時停止、アプリ終了時に呼び出す（UIスレッドで動作）
     */
    public void onSuspend() {
        // Runs on the UI thread. If background work is running, the save is queued after it and
        // then returned to the UI thread, so it never overlaps that work.
        final CmTaskManager tm = CmTaskManager.getInstance();
        if (tm.isBusy()) {
            //--------------------------------------------------------//
            // 処理中の場合は、バックグラウンド処理の後にUIスレッドで自動保存する。
            //
            tm.ensureRunOnBackground(
            new Runnable() {
                @Override
                public void run() {
                    // The deferred save runs on the UI thread. After it, the user's drawing state
                    // in the active window is reset.
                    tm.safeRunOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
					        //--------------------------------------------------------//
        					// 自動保存
        					//
                            _autoSave(false);
                            // touch is called after each autosave on both paths.
                            tm.touch();
                    		NtEditorWindowController window = NtEditorWindowController.getInstance();
                    		if (window != null) {
                    			window.resetUserDrawing();
                    		}
                    
                        }
                    });
                }
            }, null, null);
        } else {
            //--------------------------------------------------------//
            // 自動保存
            //
            _autoSave(false);
            // With nothing busy, the save runs at once without refreshing the thumbnail.
            tm.touch();
        }
    }

    /**
     * 現在の頁の強制サムネイル更新を行う。
     */
    public void updateCurrentPageThumbnail() {
        //--------------------------------------------------------------------//
        // update the page thumbnail immediately(force the thumbnail to be updated).
        //
        NtNoteController noteController = getMainSheet();
        // Assumes the main sheet and a current page exist; unlike _autoSave, there is no null
        // check here.
        noteController.getCurrentPage().updateThumbnail(false);
    }

    /**
     * アンドゥ／リドゥコマンドの有効化状態を更新する。
     */
    public void updateUndoRedoCommandState() {
        if (_modelManager != null) {
            NtNoteController mainSheet = getMainSheet();
            if (mainSheet != null) {
                NtCommandManager commandManager = getCommandManager();
                if (commandManager != null) {
                    // Mirrors the undo/redo rule in processInhibitCommand: disabled in view mode
                    // or when the history is empty. AUTO leaves the grayout decision to the
                    // command manager.
                    boolean isViewMode = (mainSheet.getEditMode() == EditMode.VIEWMODE);
                    boolean enableUndo = ((!isViewMode) && (_modelManager != null) && (_modelManager.canUndo())) ? true : false;
                    boolean enableRedo = ((!isViewMode) && (_modelManager != null) && (_modelManager.canRedo())) ? true : false;

                    commandManager.enableCommand(NtCommand.CMD_UNDO, enableUndo ? NtCommandManager.Grayout.AUTO : NtCommandManager.Grayout.DISABLE);
                    commandManager.enableCommand(NtCommand.CMD_REDO, enableRedo ? NtCommandManager.Grayout.AUTO : NtCommandManager.Grayout.DISABLE);
                }
            }
        }
    }

    //---------------------------------------------------------------------------
    // 音声ボタンをセット
    //---------------------------------------------------------------------------
    public void updateVoiceNavigationButton() {
        // Always deselects the voice navigation command, posted to the UI thread so it can be
        // called from init on a background thread.
        CmTaskManager.getInstance().safeRunOnUIThread(
        new Runnable() {
            @Override
            public void run() {
                getCommandManager().selectCommand(NtCommand.CMD_VC_NAVIGATION, false);
            }
        });
    }

    /**
     * ドキュメントをファイルに保存してから終了するフラグを設定する。
     */
    public static void setSaveOnEnd(IModelManager modelManager, boolean value) {
        try {
            // The flag is stored in the "?editstatus" sub-model of the root. Any exception is
            // logged and swallowed, so the flag just stays unchanged.
            modelManager.getRootModel().getPropertyAsModel("?editstatus").setProperty("isSaveOnEnd", value);
        } catch (Exception ex) {
            CmLog.error(ex, "NtDocument.setSaveOnEnd");
        }
    }

    /**
     * ドキュメントをファイルに保存してから終了するフラグを取得する。
     */
    public static boolean isSaveOnEnd(IModelManager modelManager) {
        // Returns false when the sub-model is missing, the flag is absent, or reading it throws.
        boolean ret = false;
        try {
            IModel value = modelManager.getRootModel().getPropertyAsModel("?editstatus");
            if (value != null) {
                ret = value.getPropertyAsBool("isSaveOnEnd", false);
            }
        } catch (Exception ex) {
            CmLog.error(ex, "NtDocument.isSaveOnEnd");
        }
        return ret;
    }

    /**
     * Instance forms apply the static helpers to this document's model manager. destroy and the
     * export overload read this flag together with canUndo.
     */
    public boolean isSaveOnEnd() {
        return isSaveOnEnd(_modelManager);
    }

    public void setSaveOnEnd(boolean value) {
        setSaveOnEnd(_modelManager, value);
    }

    /**
     * 表題を表示する。
     */
    private void showDocumentTitle(String value) {
        // Does nothing after destroy, when the window controller is null.
        if (_windowController != null) {
            _windowController.notifyTitleUpdated(value);
        }
    }

    /**
     * アンドゥ情報をクリアする。
     */
    public void clearUndo() {
        IModelManager modelManager = getModelManager();
        // Clearing a non-empty history sets save-on-end first, so the pending changes are still
        // saved at close; the undo and redo commands are then refreshed.
        boolean doSave = modelManager.canUndo();
        if (doSave) {
            setSaveOnEnd(true);
        }
        modelManager.clearAllUndo();
        updateUndoRedoCommandState();
    }

    /**
     * ドキュメントのタイトルを設定する。
     */
    public void setDocumentTitle(String value) {
    	_documentEditor.setMetaData("title", value);
    	// Metadata changes do not create undo entries, so the save-on-end flag is what makes an
    	// Auto close keep them.
    	setSaveOnEnd(true);
    	showDocumentTitle(value);
    }

    /**
     * ドキュメントのタイトルを取得する。
     */
    public String getDocumentTitle() {
        // Returns the raw metadata, which can be null for an untitled note; getDocumentTitleForUi
        // and getDocumentTitleForFileName handle that case.
        return (String)_documentEditor.metaDataForKey("title");
    }

    /**
     * Trial mode always shows the fixed trial title. Otherwise a null or empty title becomes the
     * no-title string.
     */
    public String getDocumentTitleForUi(){
        String title ;
        // 体験版ノートの場合は、特殊な文言を設定する。
        if(NtTrialManager.getInstance().isTrialMode()){
            title = CmUtils.loadString(R.string.Trial_Document_Title);
        }
        else{
            title = getDocumentTitle();
            if(title == null || title.length() == 0){
                title = CmUtils.loadString(R.string.Cabinet_NoTitle);
            }
        }
        return title;
    }
    
    /**
     * ドキュメントのテンプレートフラグを取得する。
     */
    public boolean getDocumentTemplate() {
    	// The template metadata value is converted to a boolean by CmUtils.toBool.
    	return CmUtils.toBool(_documentEditor.metaDataForKey("template"));
    }

    /**
     * ドキュメントのテンプレートフラグを設定する。
     */
    public void setDocumentTemplate(boolean value) {
    	_documentEditor.setMetaData("template", Boolean.valueOf(value));
        // Marks the note for saving at close, as the other metadata setters do.
        setSaveOnEnd(true);
    }

    public Date getDocumentCreateTime() {
    	// Metadata holds times as Unix-time numbers and is converted to a Date; init's zoom check
    	// uses the update time read the same way.
    	double value = CmUtils.toDouble(_documentEditor.metaDataForKey("create"));
    	return TimeUtils.unixtime2datetime(value);
    }

    /**
     * ドキュメントの作成日時を取得する。
     */
    public String getDocumentCreate() {
    	return TimeUtils.getDateTimeText(getDocumentCreateTime());
    }

    /**
     * ドキュメントの更新日時を取得する。
     */
    public Date getDocumentUpdateTime() {
    	double value = CmUtils.toDouble(_documentEditor.metaDataForKey("update"));
	    return TimeUtils.unixtime2datetime(value);
    }

    /**
     * ドキュメントの更新日時を取得する。
     */
    public String getDocumentUpdate() {
    	return TimeUtils.getDateTimeText(getDocumentUpdateTime());
    }

    /**
     * ドキュメントのタグを取得する。
     */
    public List<Object> getDocumentTags() {
		// Unchecked cast of the stored tags list; whatever is stored under "tags" comes back as
		// is.
		return (List<Object>)_documentEditor.metaDataForKey("tags");
	}

    /**
     * ドキュメントのタグを設定する。
     */
    public void setDocumentTags(List<Object> value) {
    	_documentEditor.setMetaData("tags", value);
    	// Marks the note for saving at close.
    	setSaveOnEnd(true);
    }

    /**
     * 読み取り専用かどうかを取得する。
     */
	public boolean isReadOnly() {
		// Delegates to the editor, which must be attached.
		return _documentEditor.isReadOnly();
	}

    /**
     * 編集情報コンテキスト
     */
    private EditContext _currentEditContext = null;
    /**
     * Saves the outer extra info of each nested beginEdit, so endEdit can restore it. It is null
     * when no edit is nested.
     */
    private Stack<Object> _editContextExtraInfoStack = null;

    /*------------------------------------------------------------------------*/
    /*    PUBLIC                                                              */
    /*------------------------------------------------------------------------*/
    /**
     * アンドゥ情報の編集情報の開始マーカを追加する。
     */
    public EditContext beginEdit(Object extraInfo) {
        // The outermost call creates the shared context. Nested calls reuse the same context
        // object and save its current extra info on the stack.
        if (_currentEditContext == null) {
            _currentEditContext = new EditContext();
        } else {
            if (_editContextExtraInfoStack == null) {
                _editContextExtraInfoStack = new Stack<Object>();
            }
            _editContextExtraInfoStack.push(_currentEditContext.getExtraInfo());
        }
        // The context carries the extra info of the innermost open edit. For example, beginEdit(A)
        // then beginEdit(B) pushes A and sets B; endEdit restores A.
        _currentEditContext.setExtraInfo(extraInfo);
        return _currentEditContext;
    }

    /**
     * アンドゥ情報の編集情報の終了マーカを追加する。
     */
    public void endEdit(EditContext editContext) {
        // Each nested endEdit only pops and restores extra info. Undo is collected only when the
        // outermost edit ends.
        if (_editContextExtraInfoStack != null && _editContextExtraInfoStack.size() > 0) {
            editContext.setExtraInfo(_editContextExtraInfoStack.pop());
        } else {
            // The outermost end detaches the collected undo model, adds it to the history if
            // present, refreshes undo/redo, and destroys the context, so the next beginEdit starts
            // a fresh one.
            IModel undoModel = editContext.detachUndo();
            if (undoModel != null) {
                _modelManager.addUndo(undoModel);
                updateUndoRedoCommandState();
            }
            editContext.destroy();
            _editContextExtraInfoStack = null;
            _currentEditContext = null;
        }
    }

    /**
     * PDFが作成可能かどうかを取得する。
     */
    public boolean canCreatePdf() {
        NtDocumentSettings docSettings = (NtDocumentSettings)getDocumentSettingsForType("MMJNtDocumentSettings");

        boolean hasFrontCover = docSettings.hasFrontCover();
        boolean noFrontCoverOnPrinting = docSettings.getNoFrontCoverOnPrinting();
        int pageCount = getMainSheet().getNumberOfPages();

        // PDF creation is refused only when the note has a front cover that printing omits and
        // fewer than two pages; for example, a single-page note whose only page is that cover
        // would print nothing.
        return !hasFrontCover || !noFrontCoverOnPrinting || pageCount >= 2;
    }

    /**
     * HayabusaDocとしてエクスポートする際に出力するリソースのチケット情報を収集する。
     * 
     * @param rootModel ルートモデル
     * @param dropPrivateLayer プライベートレイヤを削除する場合はtrue
     * @param keptPrivateLayerSuffix 削除対象のプライベートレイヤからはずすサフィックス（単一のサフィックス文字列）
     * @param dropForSchoolLayer HW共有の際はtrueにする
     * @param schoolLayerInfo HW共有時に使用するレイヤ情報
     * @return リソースのチケット一覧
     */
    public static HashSet<String> attachmentTicketsForExportingAsHayabusadoc(
    IModel rootModel,
    final boolean dropPrivateLayer,
    final String keptPrivateLayerSuffix,
    final boolean dropForSchoolLayer,
    final Map<String,Object> schoolLayerInfo
    ) {
        // Collects the attachment tickets that an export must include, walking the model with a
        // layer filter on each "$page".
        ModelTraverser traverser = NtFactoryMaps.createAttachmentsModelTraverser();
        
        // プライベートレイヤの除外のためのフィルタ
        NtLayerFilterTraverseRouter.FilterProc filterProc = new NtLayerFilterTraverseRouter.FilterProc() {
            @Override
            public boolean perform(IModel pageModel, IModel layerModel) {
                String layerType = layerModel.getPropertyAsString("layerType");		// MMJDfLayer.LAYER_TYPE = "layerType"
                
                // A private layer is dropped only when dropPrivateLayer is true. A layer whose ID
                // ends with keptPrivateLayerSuffix is kept anyway; for example, the suffix "_me"
                // keeps "layer_me".
                if ("system:private".equals(layerType) && dropPrivateLayer) {
                    boolean dropThisLayer = true;
                    if (keptPrivateLayerSuffix != null) {
                        String layerId = layerModel.getPropertyAsString("layerId");		// MMJDfLayer.LAYER_ID = "layerId"
                        if (layerId != null && layerId.endsWith(keptPrivateLayerSuffix)) {
                            dropThisLayer = false;
                        }
                    }
                    if (dropThisLayer) {
                        // Returning false excludes this layer, and so its attachments, from the
                        // traversal.
                        return false;
                    }
                }
                
                return true;
            }
        };

        // The router applies the filter to the layers of every page.
        traverser.installTraverseRouter(new NtLayerFilterTraverseRouter(filterProc), "$page");
        
        // Tickets are gathered from the root model through the filtered traverser and the
        // attachments visitor.
        HashSet<String> tickets = AttachmentsManager.collectTicket(
            rootModel,
            traverser,	// Model traverser
            NtFactoryMaps.createAttachmentsModelVisitor(),	// Model visitor
            null		// NOTE: ScriptEngine is currently null
            );
        
        return tickets;
    }
    
    /**
     * ドキュメントをHayabusadocとしてエクスポートする。
     */
    public boolean exportAsHayabusadoc(
    HashMap<String, Object> exportOptions,
    IModelManager modelManager,
    boolean needConvert,
    File hayabusadocFile,
    Map<String, String> poisonousMashroom,
    StringBuffer errorMessage,
    PBE encryptor,
    INtProgressUI progress,
    boolean isForCollabo,
    boolean dropPrivateLayer,
    VcRecordingsDef.VcConvOption recordings)
    {
        // Resolves the recordings option and makes sure recordings are available before delegating
        // to the static export, which does the writing.
        boolean result = false;

    	if (exportOptions == null) {
    		exportOptions = new HashMap<String, Object>();
    	}

    	// 共有ノートの場合は音声データを共有にする
    	if (isForCollabo) {
            // A collaborative export always shares recordings, whatever the caller asked for.
            recordings = VcRecordingsDef.VcConvOption.SHARED;
    	}
    	// The final recordings choice is always written into the options, overriding any earlier
    	// value.
    	exportOptions.put("included-recordings", recordings);

    	if (recordings == VcRecordingsDef.VcConvOption.SHARED) {
            NtNoteController noteController = getMainSheet();
            // Shared recordings are uploaded before export.
            noteController.getRecordingsController().uploadRecordings(this, true);
    	} else if (recordings == VcRecordingsDef.VcConvOption.INCLUDED && !_recordingsManager.isAllRecordingsDownloaded()) {
            // 添付音声ファイルが展開されていない場合は全て展開を試みる
            VcRecordingsManager.VC_DOWNLOAD_STATUS status = new VcRecordingsManager.VC_DOWNLOAD_STATUS(VcRecordingsManager.VC_DOWNLOAD_SUCCESS);
            // Included recordings must all be local. If any download fails, the export error
            // message is added and false is returned without writing a file.
            _recordingsManager.downloadAllRecordingsIfNeeded(true, false, status);
            if (status._status != VcRecordingsManager.VC_DOWNLOAD_SUCCESS) {
                if (errorMessage != null) {
                    errorMessage.append(CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2));
                }
                return result;
            }
    	}
    	
        // needConvert is passed through unchanged to the static export.
        result = exportAsHayabusadoc(exportOptions, modelManager, needConvert,
                                     hayabusadocFile, poisonousMashroom, errorMessage,
                                     encryptor, progress, isForCollabo, dropPrivateLayer);
        
        return result;
    }
    
    /**
     * ドキュメントをHayabusadocとしてエクスポートする。
     */
    public static boolean exportAsHayabusadoc(
    HashMap<String, Object> exportOptions,
    IModelManager modelManager,
    boolean needConvert,
    File hayabusadocFile,
    Map<String, String> poisonousMashroom,
    StringBuffer errorMessage,
    PBE encryptor,
    INtProgressUI progress,
    boolean isForCollabo,
    boolean dropPrivateLayer)
    {
        boolean result = false;

    	// With no options given, the recordings mode follows whether sync is in use: shared with
    	// sync, included without it.
    	if (exportOptions == null) {
    		exportOptions = new HashMap<String, Object>();
    		exportOptions.put("included-recordings", CabinetUserUtils.isUseSync() ? VcRecordingsDef.VcConvOption.SHARED : VcRecordingsDef.VcConvOption.INCLUDED);
    	}

    	// プライベートレイヤ出力設定
    	exportOptions.put("dropPrivateLayer", dropPrivateLayer);
    	
        String version = CmUtils.getProductVersion();
        String name =  CmUtils.loadString(R.string.app_name);
        // A generator entry records the app name with version, a product tag and the version, so
        // the exported file names what produced it.
        HashMap<String, String> generator = new HashMap<String, String>();
        generator.put("name", name + " " + version);
        generator.put("product", "Android-Draw-G-Kigyo");
        generator.put("version", version);
        exportOptions.put("generator", generator);

        // 毒きのこ情報などを紐づける
        if (poisonousMashroom != null) {
            exportOptions.put("PoisonousMushroom", poisonousMashroom);
        }
        
        //--------------------------------------------------------//
        // エラーメッセージの初期化
        //
        if (errorMessage != null) {
            // Any earlier text in the caller's buffer is cleared, so only this export's error
            // remains.
            errorMessage.delete(0, errorMessage.length());
        }

        //--------------------------------------------------------//
        // コンバート
        //
        if (needConvert) {
            // Conversion failures are caught here, unlike in init: the export reports the error
            // message and returns false instead of throwing.
            try {
				checkAndConvertModelVersion(modelManager);
			}
			catch(Throwable e){
				CmLog.error(e,"exportAsHayabusadoc/checkAndConvertModelVersion");

				if (errorMessage != null) {
					errorMessage.append(CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2));
				}
				return false;
			}
        }

        //--------------------------------------------------------//
        // エクスポートの実行
        //
        CvZippedXMLKind docKind = isForCollabo ? CvZippedXMLKind.AtCollabo
                                               : CvZippedXMLKind.Hayabusadoc;
        // Collaborative exports use the collaborative kind, and all others use the default zipped
        // XML kind; any result other than Success gives false and adds the error message.
        CvResult.Export convResult =
            CvZippedXMLConvertUtils.exportModelManager(
                modelManager,
                hayabusadocFile,
                docKind,
                exportOptions,
                encryptor,
                progress);
        if (convResult == CvResult.Export.Success) {
        	result = true;
        } else {
            if (errorMessage != null) {
            	errorMessage.append(CmUtils.getApplicationContext().getResources().getString(R.string.Msg_Error_Export_Note2));
            }
            CmLog.error("failed to export document: " + convResult.toString());
        }

        return result;
    }
    
    public boolean exportAsHayabusadoc(
        File hayabusadocFile, Map<String, String> poisonousMushroom, 
        StringBuffer errorMessage, INtProgressUI progress, boolean dropPrivateLayer,
        boolean forceAtdoc, VcRecordingsDef.VcConvOption recordings
    ){
        // サムネイルを更新して
        // モデルズをセーブしてから、ハヤブサとしてExportする。
        updateCurrentPageThumbnail();
        // The current thumbnail is refreshed and the models are saved first, so the export reads
        // the latest state.
        saveModels();
        
        HashMap<String, Object> exportOptions = new HashMap<String, Object>();
        // The update date is overwritten only when the note has changed, that is, when there is
        // undo history or save-on-end is set.
        if ( _modelManager.canUndo() || isSaveOnEnd() ) {
            exportOptions.put("overwriteUpdateDate", TimeUtils.currentUnixTimestamp());
        }
        // forceAtdoc exports a collaborative note in the ordinary format. The result chooses both
        // the file kind and whether recordings are shared.
        boolean isCollabo = (!forceAtdoc && isCollabo()) ? true : false;          
        // The tickets are gathered before export and passed in the options, using the same
        // private-layer choice as the export itself.
        HashSet<String> tickets = attachmentTicketsForExportingAsHayabusadoc(
            getModelManager().getRootModel(), dropPrivateLayer, 
            null, !isCollabo, null);
        exportOptions.put( "attachmentTickets", tickets );
        
        // Conversion is skipped, because init already converted this model, and the document's own
        // encryptor protects the output.
        return exportAsHayabusadoc(
            exportOptions, _modelManager, false, 
            hayabusadocFile, poisonousMushroom, errorMessage, 
            _encryptor, progress, isCollabo, dropPrivateLayer, recordings);
    }

    
    public static String importStateFile(File stateFile, ArrayList<Object> tags) {
        DmDocumentManager docManager = DmDocumentManager.getInstance();
        // With no tags, the document goes into the document manager's current folder.
        return docManager.importDocumentBinaryToStorageWithTags(stateFile, (tags == null) ? docManager.getCurrentFolder() : tags);
    }
    
    /**
     * Converts an archive into a temporary state file, then registers that file as a document. It
     * returns the new document ID, the ID of an already imported copy of the same shared note, or
     * null.
     */
    public static String importHayabusaDoc(
        final File atdocFile, INtProgressUI progress, 
        ArrayList<Object> tags, Map<String,Object> options, boolean poisonousMushroom) throws Exception
    {
        String docId = null;

        // Kind of the document. Default value is Hayabusadoc format.
        CvZippedXMLKind docKind = CvZippedXMLKind.Hayabusadoc;

        // Choose ZippedXMLKind value to decide processor.
        String extension = CmUtils.getExtension(atdocFile.getName());
        // Only an ".atshare" extension selects the collaborative kind; every other name, including
        // a missing extension, is imported as the default kind.
        if( extension != null && extension.equals(".atshare")) {
            // The document wat exported as atshare format.
            docKind = CvZippedXMLKind.AtCollabo;
        }
        
        //--------------------------------------------------------//
        // 変換結果は一時ディレクトリに保存し、最後に DocumentManager に登録する。
        //--------------------------------------------------------//
        final String filename = CmUtils.stripExtension(atdocFile.getName()) + ".state";	// 拡張子を変換する。 .atdoc -> .state
        // The temporary state file takes the archive's base name with ".state"; for example,
        // "notes.atdoc" becomes "notes.state" in the temporary data directory.
        File tempFolder = CmUtils.getTemporaryDataDirectory();
        // 一時出力先ファイルの設定
        File convdFile = new File(tempFolder, filename);

        if (options == null) {
            options = new HashMap<String,Object>();
        }

        // A final alias lets the callback below write into the same options map.
        final Map<String,Object> finalOptions = options;

        // 共同編集設定の企業IDと会議室IDを確認する
        options.put("ProcessCollaboSettingsDelegate",
        new ICvProcessCollaboSettings() {
            // Runs during conversion for the note's collaborative settings. Throwing here aborts
            // the import, and the converter is expected to report the cause in the options.
            public void processCollaboSettings(IModel collaboSettingsModel) {
                String companyId = collaboSettingsModel.getPropertyAsString("companyId");
                // A non-empty company ID is refused with the invalid-company code.
                if ( companyId != null && companyId.length() != 0 ) {
                    throw new CmException(
                            "AP0093", 
                            "invalid company ID",
                            NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue());
                }
                DmDocumentManager dm = DmDocumentManager.getInstance();
                String roomId = collaboSettingsModel.getPropertyAsString("roomId");
                // companyId is null or empty at this point. The search finds an existing shared
                // note with the same room.
                String docID = dm.searchShareNoteByCompanyIdAndRoomId(companyId, roomId);
                if (docID != null) {
                    // The existing note's ID is stored before throwing, so the caller can return
                    // it instead of importing a copy.
                    finalOptions.put("duplicatedCollaboNoteID", docID);
                    throw new CmException(
                            "AP0094",
                            "share note is duplicated.",
                            NtErrorCode.ERROR_IMPORT_COLLABO_NOTE_DUPLICATED.intValue());
                }
            }
        });

        
        try{
            //一時ファイル取得
            IModelManager manager = ModelManagerFactory.newModelManager(convdFile, "$freenote");
            // The model manager opens the temporary file with the "$freenote" root; if it cannot
            // be created, the method returns null.
            if (manager != null) {
                try {
                    // インポート
                    CvResult.Import ret =
                        CvZippedXMLConvertUtils.importArchivedDoc(
                            atdocFile, 
                            manager, 
                            docKind, 
                            options,
                            progress);
                    if (ret == CvResult.Import.Success) {
                        // The PoisonousMushroom map is handed to PmCentre only when the caller
                        // asked for it and the converter left a map in the options.
                        if (poisonousMushroom) {
                            Object poisonousObj = options.get("PoisonousMushroom");
                            if( poisonousObj !=null && poisonousObj instanceof Map ){
                                @SuppressWarnings("unchecked")
                                Map<String, String> poisonousMap = (Map<String, String>)poisonousObj;
                                PmCentre.eat( poisonousMap );
                            }
                        }

                        // The converted model is written to the state file before that file is
                        // imported.
                        manager.ensureSavedToStateData(new ModelManagerSaveContext());
                        // 最後はそのファイルをインポートする。
                        docId = importDocumentBinary(convdFile, tags, options);
                    }
                    else {
                        // 共有ノートが重複している場合は既存のノートのIDを返す
                        Object errorCodeObj = options.get("converterErrorCode");
                        if (errorCodeObj != null) {
                            int error = CmUtils.toInt(errorCodeObj);
                            // A duplicated shared note is not treated as a failure: the ID of the
                            // existing note is returned. Other converter errors return null.
                            if (error == NtErrorCode.ERROR_IMPORT_COLLABO_NOTE_DUPLICATED.intValue()) {
                                docId = (String) options.get("duplicatedCollaboNoteID");
                            }
                        }
                    }
                } finally {
                    // The manager is closed, and the temporary file deleted, whether the import
                    // succeeded or threw.
                    manager.close();
                }
            }
        } finally {
            // 変換後ファイル削除
            convdFile.delete();
        }

        return docId;
    }
    
    /**
     * stateファイルをドキュメントとして取り込む。
     * 
     * @param stateFile stateファイル
     * @param tags タグ
     * @param options オプション
     * @return ドキュメントID
     */
    public static String importDocumentBinary(File stateFile, ArrayList<Object> tags, Map<String,Object> options) {
        DmDocumentManager docManager = DmDocumentManager.getInstance();
        String docId;

        // options must not be null. The temporary option keeps the document out of storage and
        // holds its editor in the static map under a new ID, ready for popTemporaryDocument.
        boolean temporary = CmUtils.toBool(options.get(NtDocument.OPTKEY_TEMPORARY));
        if (temporary) {
            docId = docManager.generateDocumentId();
            NtDocumentEditor documentEditor = new NtDocumentEditor();
            // The editor is registered before the state file is opened, so the ID can be found as
            // soon as it exists.
            pushTemporaryDocument(docId, documentEditor);
            documentEditor.openStateFile(docId, stateFile);
            documentEditor.setMetaData("lastaccess", DmUtils.nowDateAsNumber());
        } else {
            // Non-temporary imports go to storage; with no tags given, into the current folder.
            docId = docManager.importDocumentBinaryToStorageWithTags(stateFile, (tags == null) ? docManager.getCurrentFolder() : tags);
        }
        return docId;
    }

    /**
     * 選択オブジェクトをイメージとしてエクスポートする(スケール)。
     */
    public boolean exportCurrentSelectionAsImage(File outFile, float scale) {
        // Returns false at the first missing step: no sheet, no root draw unit, nothing
        // selectable, no raster data, or a failed write.
        boolean exported = false;
        NtNoteController note = getMainSheet();
        if (note != null) {
            DrUnUnitController currentRootDrawUnit = (DrUnUnitController)note.getCurrentRootUnitController();
            if (currentRootDrawUnit != null) {
                if (currentRootDrawUnit.canRasterizeSelection()) {
                    byte[] data = currentRootDrawUnit.rasterizeSelection(scale);
                    if (data != null) {
                        exported = CmUtils.saveBufferToFile(outFile, data);
                    }
                }
            }
        }
        return exported;
    }

    /**
     * True only for a collaborative note whose session is in private mode; isPrivate is passed to
     * page snapshots.
     */
    public boolean isPrivate() {
		boolean isPrivate = false;
    	if (isCollabo()) {
    		NsCollaboManager collaboManager = NsCollaboManager.getInstance();
    		if ( collaboManager != null && collaboManager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE) {
				isPrivate = true;
    		}
    	}
		return isPrivate;
    }
    

    /**
     * ページをイメージとしてエクスポートする。
     */
    public boolean exportPageAsImage(NtPageController page, File outFile, float scale) {
    
        // The snapshot's private flag follows the note's collaborative mode.
        Bitmap bmp = page.takeSnapshot(scale, isPrivate());
        
    	// Always written as JPEG at quality 100, whatever the file extension.
    	boolean result = ImageUtils.saveBitmapToImageFile(bmp, outFile, Bitmap.CompressFormat.JPEG, 100);
        
    	// The bitmap is recycled right after saving; page must not be null.
    	bmp.recycle();

        return result;
    }

    /**
     * カレントページをイメージとしてエクスポートする。
     */
    public boolean exportCurrentPageAsImage(File outFile, float scale) {
        // Returns false when there is no main sheet or no current page.
        boolean exported = false;

        NtNoteController note = getMainSheet();
        if (note != null) {
            NtPageController page = note.getCurrentPage();
            if (page != null) {
            	exported = exportPageAsImage(page, outFile, scale);
            }
        }

        return exported;
    }

    /**
     * Without a replacement string, forbidden characters are removed.
     */
    public static String getValidDocumentTitle(String title) { return getValidDocumentTitle(title, null); }
    /**
     * ドキュメントのタイトルとして利用可能な文字列に変換する
     *	制限文字は置き換えられます。
     *
     * @param title 指定されたタイトル
     * @param rep 制限文字がある際に置き換えられる文字列(nullの際は置き換えずに削除する)
     * @return 変換されたタイトル文字列
     */
    public static String getValidDocumentTitle(String title, String rep) {
    	// title must not be null. Each slash or yen sign (U+00A5) is replaced by rep, or removed
    	// when rep is null.
    	StringBuilder sb = new StringBuilder();
    	int length = title.length();
    	for (int ix = 0; ix < length; ix++) {
    		char ch = title.charAt(ix);
    		if ("/\u00a5".indexOf(ch) < 0) {
    			sb.append(ch);
    		} else {
    			if (rep != null) {
    				sb.append(rep);
    			}
    		}
    	}
    	String s = sb.toString();
    	// The result is cut to 64 chars. If char 64 would be the high half of a surrogate pair,
    	// only 63 are kept; for example, an emoji at positions 63-64 is removed whole instead of
    	// split.
    	if (s.length() > MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH) {
    		// サロゲートペアの途中で切らないようにする
    		char ch = s.charAt(MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH - 1);
            if (Character.isHighSurrogate(ch)) {
            	s = s.substring(0, MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH - 1);
            } else {
            	s = s.substring(0, MMJNT_CABINT_DOCUMENTTITLE_MAXLENGTH);
            }
    	}
    	return s;
    }
    
    /**
     * ドキュメントタイトルをファイル名として利用可能な文字列に変換する
     * @param title タイトル
     * @return ファイル名に使える文字列（空になる場合は現在日時）
     */
    public static String getDocumentTitleForFileName(String title) {
        // Builds a file-name-safe version of a title. A null title is treated as empty.
        StringBuilder sb = new StringBuilder();
        // A null title (a note with no title metadata) counts as empty and gets the date below.
        int length = (title != null) ? title.length() : 0;
        for (int ix = 0; ix < length; ix++) {
            char ch = title.charAt(ix);
            // Every surrogate char is dropped, so characters outside the basic plane, such as
            // emoji, vanish entirely.
            if (!Character.isLowSurrogate(ch) && !Character.isHighSurrogate(ch)) {
                // Backslash, slash, asterisk, question mark, colon, angle brackets, quote and
                // vertical bar are removed; for example, "a/b?c" becomes "abc".
                if ( "\\/*?:<>\"|".indexOf(ch) < 0) {
                    sb.append(ch);
                }
            }
        }
        String s = sb.toString();
        // An empty result, ".", or ".." would not be a usable file name, so the current date
        // string is used instead; for example, "?:" becomes the date.
        if (s == null || s.isEmpty() || ".".equals(s) || "..".equals(s)) {
            s = CmUtils.getDateStringNow();
        }
        return s;
    }
    
    /**
     * Uses the document's current title metadata.
     */
    public String getDocumentTitleForFileName() {
        return getDocumentTitleForFileName(getDocumentTitle());
    }
    
    
    /*------------------------------------------------------------------------*/
    /*   DirectionManager Exposure                                            */
    /*------------------------------------------------------------------------*/
    public NsDirectionManager getDirectionManager(){
    	// Null for ordinary notes and after destroy.
    	return m_directionManager;
    }

    /*------------------------------------------------------------------------*/
    /*   コマンド閉塞　共同編集ノート時決め打ち                               */
    /*------------------------------------------------------------------------*/
    public boolean processInhibitCommandForCollaboSpecial(NtCommand command){
    	// Collaborative-note rules, used only when processInhibitCommand has not already blocked
    	// the command. User mode and role are bit masks tested with &. The eight booleans passed
    	// to enableCommand are used as they stand, and each case picks its own pattern.
    	boolean ret = false;
    	
        // ユーザーモード、ユーザーロールはビットフラグで判定する
        switch (command) {
		case CMD_SET_NOTEMODE:
		case CMD_CAN_NOTEMODE_PEN:
		case CMD_CAN_NOTEMODE_ERASER:
		case CMD_CAN_NOTEMODE_SELECT:
		case CMD_CAN_NOTEMODE_TEXT:
		case CMD_DETAIL_WINDOW:
		case CMD_SHOW_WRIST_GUARD:
		{
			// Mode and tool commands are blocked outside private mode when the user-mode mask
			// lacks the writer bit; for example, a mode value with only the presenter bit set
			// blocks them.
			NsCollaboManager manager= NsCollaboManager.getInstance();
			if( manager.collaboMode() != NsCollaboManager.CollaboMode.PRIVATE
					&& (manager.collaboUserMode() & NsCollaboManager.USER_MODE_WRITER) == 0 ){
				ret = true;
			}
			break;
		}

		case CMD_NEW_PAGE:
		case CMD_SELECTFORM_NEW_PAGE:
		case CMD_SELECTDOC_NEW_PAGE:
		case CMD_PAGE_PASTE: {

			// 未接続時はノートオーナの場合のみ実行できるようにする。
			if (NsCollaboManager.getInstance().connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
				// While not online, only the shared note's owner may add or paste pages; once
				// online, the manager's enableCommand decides.
				if (!NsCollaboCommand.isShareNoteOwner()) {
					ret = true;
				}
			} else {
				if (!NsCollaboManager.getInstance().enableCommand(
				    false, true, true, true, false, true, false, false)) {
					ret = true;
				}
			}
			break;
		}

		// Copying the document, making a template from it, and cutting pages are always blocked on
		// collaborative notes.
		case CMD_COPY_CURRENT_DOC:
        case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
		{
			// 閉塞
			ret = true;
			break;
		}

		case CMD_PAGE_CUT: {
			// 閉塞
			ret = true;
			break;
		}
        
		// Unlike new page, delete and move are gated by enableCommand alone, whatever the
		// connection state.
		case CMD_PAGE_DELETE:
		case CMD_PAGE_MOVE:
		{
			if (!NsCollaboManager.getInstance().enableCommand(
			    false, true, true, true, false, true, false, false)) {
				ret = true;
			}
			break;
		}

        case CMD_PUTIN_PARTS:
        case CMD_PUTIN_SHAPE:
        case CMD_SELECT_PHOTOLIBRARY:
        case CMD_TAKE_A_PICTURE:
        case CMD_READ_WEBPAGE:
        {
    		NsCollaboManager manager = NsCollaboManager.getInstance();
    		// Inserting content is gated only in COLLABO mode; in any other mode these commands
    		// are allowed here.
    		if( manager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO ){
    			if (!manager.enableCommand(
    					false, true, true, true, false, true, true, false) ){
    				ret = true;
    			}
    		}
            break;
        }
        // Paper, cover and PDF location settings are always blocked on collaborative notes.
        case CMD_PAPER_SELECT:
        case CMD_PAPER_SIZE_SETTING:
        case CMD_PAPER_BACK_SETTING:
        case CMD_COVER_SELECT_AND_INSERT:
        case CMD_PDF_LOCATION:
        {
            ret = true;
            break;
        }

        // 未接続時はノートオーナの場合のみ実行できるようにする。
        case CMD_VC_START_RECORDING:
        case CMD_VC_ADD_INDEX:
        {
            // Recording commands follow the same owner-while-offline rule as new page, with their
            // own enableCommand pattern when online.
            NsCollaboManager manager = NsCollaboManager.getInstance();
            if (manager.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                if (!NsCollaboCommand.isShareNoteOwner()) {
                    ret = true;
                }
            } else {
                if (!manager.enableCommand(
                        false, true, true, true, false, true, true, false) ) {
                    ret = true;
                }
            }
            break;
        }

        case CMD_VC_ADD_INDEX_AND_TAG:
        case CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE:
        {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // 未接続時はノートオーナの場合のみ実行できるようにする。
            if (manager.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE) {
                if (!NsCollaboCommand.isShareNoteOwner()) {
                    ret = true;
                }
            } else {
                // Online, tagging recordings is additionally blocked in private mode.
                if(manager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE || !manager.enableCommand(
                    false, true, true, true, false, true, true, false)){
                    ret = true;
                }
            }
            break;
        }           
        // A collaborative note cannot start another collaborative document.
        case CMD_COLLABO_NEW_DOCUMENT: {
            ret = true;
            break;
        }
        case CMD_COLLABO_BECOME_PRESENTER: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // The presenter command needs protocol version 3 or a formal session; for example, a
            // casual session below protocol 3 is blocked before the user checks.
            if (!manager.isSupportedProtocolVersion(3)
                    && manager.collaboType() != NsCollaboManager.CollaboType.COLLABO_FORMAL) {
                ret = true;
                break;
            }
            int userMode = manager.collaboUserMode();
            int userRole = manager.collaboUserRole();
            boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
            // Only users who are online, are neither presenter nor clerk, and have the organizer
            // role may become presenter or clerk.
            if (!(isOnlineNow && (userMode & NsCollaboManager.USER_MODE_PRESENTER) == 0 && (userMode & NsCollaboManager.USER_MODE_CLERK) == 0 && (userRole & NsCollaboManager.USER_ROLE_ORGANIZER) != 0)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_RESIGN_PRESENTER: {
            if (!NsCollaboManager.getInstance().enableCommand(
                    false, true, false, false, false, false, false, false)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_BECOME_CLERK: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Becoming clerk needs protocol version 3, with no exception for formal sessions; the
            // user checks then match becoming presenter.
            if (!manager.isSupportedProtocolVersion(3)) {
                ret = true;
                break;
            }
            int userMode = manager.collaboUserMode();
            int userRole = manager.collaboUserRole();
            boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
            if (!(isOnlineNow && (userMode & NsCollaboManager.USER_MODE_PRESENTER) == 0 && (userMode & NsCollaboManager.USER_MODE_CLERK) == 0 && (userRole & NsCollaboManager.USER_ROLE_ORGANIZER) != 0)) {
                ret = true;
            }
            break;
        }
        // Resigning presenter and resigning clerk are decided only by enableCommand, each with its
        // own pattern.
        case CMD_COLLABO_RESIGN_CLERK: {
            if (!NsCollaboManager.getInstance().enableCommand(
                    false, false, true, false, false, true, false, false)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_MANAGE_MEMBER: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Managing members needs protocol version 3 or a formal session, then an online user
            // with the organizer role bit.
            if (!manager.isSupportedProtocolVersion(3)
                    && manager.collaboType() != NsCollaboManager.CollaboType.COLLABO_FORMAL) {
                ret = true;
                break;
            }
            int userRole = manager.collaboUserRole();
            boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
            if (!(isOnlineNow && (userRole & NsCollaboManager.USER_ROLE_ORGANIZER) != 0)) {
                ret = true;
            }
            break;
        }
        case CMD_CAN_NOTEMODE_LASER: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Laser mode is blocked in private mode or when enableCommand refuses.
            if (manager.collaboMode() == NsCollaboManager.CollaboMode.PRIVATE || !manager.enableCommand(
                    false, true, true, true, false, true, true, false)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_MOVE_TO_SHARELAYER: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Moving content to the shared layer is the reverse of laser: it is blocked in COLLABO
            // mode.
            if (manager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO || !manager.enableCommand(
                    false, true, true, true, false, true, true, false)) {
                ret = true;
            }
            break;
        }
        case CMD_PAGE_BACKW:
        case CMD_PAGE_FORW:
        case CMD_PAGE_JUMP:
        case CMD_JUMP_BACKW:
        case CMD_JUMP_FORW:
        case CMD_JUMP_JUMP:
        case CMD_JUMP_LIST_MODE:
        case CMD_CHANGE_VIEW_LOCATION:
        case CMD_ZOOM_ENTIRE_PAPER:
        case CMD_ZOOM_FIT_PAPER_WIDTH:
        case CMD_SHOW_SEARCH_TEXT_BAR: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Navigation and view commands are gated only in COLLABO mode, using an enableCommand
            // pattern whose first flag is true.
            if (manager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO
                    && !manager.enableCommand(true, true, true, true, true, true, false, false)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_RECEIVE_ALL_DATA: {
            // 通線確認
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Fetching all data needs an online connection.
            if(manager.connectStatus() != NsCollaboManager.ConnectStatus.ONLINE){
            	ret = true;
            }
            break;
        }
        case CMD_COLLABO_DISABLE_WRITE_ACCESS: {		// ゲストロック
            NsCollaboManager manager = NsCollaboManager.getInstance();
            boolean  result = true;   
            boolean  isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);                    
            int userMode = manager.collaboUserMode();
            String roomMode = manager.roomMode();
            // Locking guests is allowed only for an online owner while the room mode is "free";
            // unlocking, below, needs the room mode "readonly".
            if ( isOnlineNow && (userMode & NsCollaboManager.USER_MODE_OWNER) != 0) {
                if ( roomMode.equals("free") ) {
                    result = false;
                }
            }        
            if ( result ) { ret = true; }
            break;
        }
        case CMD_COLLABO_ENABLE_WRITE_ACCESS: {			// ゲストロック解除
	        NsCollaboManager manager = NsCollaboManager.getInstance();
	
	        boolean result = true;
	        boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);						
	        int userMode = manager.collaboUserMode();                   
	        String roomMode = manager.roomMode();
	        
	        if ( isOnlineNow && (userMode & NsCollaboManager.USER_MODE_OWNER) != 0 ) {
	            if ( roomMode.equals("readonly") ) {                   
	                result=false;
	            }
	        }
	        if ( result ) { ret = true; }
            break;
        }
        case CMD_COLLABO_SWITCH_FREE: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            // Free/moderated switching is blocked under protocol 3; below that it needs to be
            // online, the owner user mode, and the matching collabo type.
            if (manager.isSupportedProtocolVersion(3)) {
                ret = true;
                break;
            }
            boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
            int userMode = manager.collaboUserMode();
            NsCollaboManager.CollaboType collaboType = manager.collaboType();
            // For example, an online owner in a formal session below protocol 3 may switch to
            // free; switching to moderated, below, needs a casual session instead.
            if (!(isOnlineNow && (userMode & NsCollaboManager.USER_MODE_OWNER) != 0 && collaboType == NsCollaboManager.CollaboType.COLLABO_FORMAL)) {
                ret = true;
            }
            break;
        }
        case CMD_COLLABO_SWITCH_MODERATED: {
            NsCollaboManager manager = NsCollaboManager.getInstance();
            if (manager.isSupportedProtocolVersion(3)) {
                ret = true;
                break;
            }
            boolean isOnlineNow = (manager.connectStatus() == NsCollaboManager.ConnectStatus.ONLINE);
            int userMode = manager.collaboUserMode();
            NsCollaboManager.CollaboType collaboType = manager.collaboType();
            if (!(isOnlineNow && (userMode & NsCollaboManager.USER_MODE_OWNER) != 0 && collaboType == NsCollaboManager.CollaboType.COLLABO_CASUAL)) {
                ret = true;
            }
            break;
        }
        // Commands not listed are never blocked by this method.
        default:
            break;
        }
    	
    	return ret;
    }
    
    /**
     * 共同編集ノートでないときに閉塞にする処理を行う。
     * @param command コマンド
     * @return 閉塞する場合はtrue
     */
    boolean processInhibitCommandForAntiCollaboSpecial(NtCommand command){
    	// Rules for ordinary notes: commands that only make sense for a collaborative session are
    	// blocked, and creating a collaborative note depends on template status.
    	boolean ret = false;
    	
    	switch(command){
    	// Each listed command is always blocked on an ordinary note.
    	case CMD_COLLABO_BECOME_PRESENTER:
    	case CMD_COLLABO_RESIGN_PRESENTER:
    	case CMD_COLLABO_BECOME_CLERK:
    	case CMD_COLLABO_RESIGN_CLERK:
    	case CMD_COLLABO_MANAGE_MEMBER:
    	case CMD_COLLABO_DISTRIBUTE:
    	case CMD_COLLABO_DISTRIBUTE_BY_SHAREDDRIVE:
    	case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
        case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
    	case CMD_COLLABO_MOVE_TO_SHARELAYER:
    	case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
    	case CMD_COLLABO_RECEIVE_ALL_DATA:
    	case CMD_COLLABO_DISABLE_WRITE_ACCESS:
    	case CMD_COLLABO_ENABLE_WRITE_ACCESS:
    	case CMD_COLLABO_SWITCH_FREE:
    	case CMD_COLLABO_SWITCH_MODERATED:
        case CMD_COLLABO_BROWSE_OWNER_SITE:
        case CMD_SHOW_OBJECT_INFO_VIEW:
    	{
    		ret = true;
    		break;
    	}
        case CMD_COLLABO_MENU: {
            // The collaborative menu follows the new-document rule by calling this method with
            // that command.
            if (processInhibitCommandForAntiCollaboSpecial(NtCommand.CMD_COLLABO_NEW_DOCUMENT)) {
                ret = true;
            }
            break;
        }
    	
    	case CMD_COLLABO_NEW_DOCUMENT:
    	{
    		// ノートがテンプレートでなければ共同編集ノートの新規作成の閉塞を解除する。
    		NtEditorWindowController editorViewController = NtEditorWindowController.getInstance();
    		if( editorViewController != null){
    			NtDocument document = editorViewController.getDocument();
                // The check looks at the window controller's current document, not necessarily
                // this one. Creation is allowed only when that document exists and is not a
                // template; otherwise it is blocked.
                if (document != null && !document.getDocumentTemplate()) {
        	        break;
        	    }
    		}
    		ret = true;
    		break;
    	}
    	}
    	
    	return ret;
    }

    
    /*------------------------------------------------------------------------*/
    /*    STATIC                                                              */
    /*------------------------------------------------------------------------*/
    private static Map<String, NtDocumentEditor> _temporaryDocumentEditors = new HashMap<String, NtDocumentEditor>();

    /**
     * Stores the editor made for a temporary import under its ID; a repeat ID replaces the earlier
     * entry.
     */
    private static void pushTemporaryDocument(String docId, NtDocumentEditor documentEditor) {
        _temporaryDocumentEditors.put(docId, documentEditor);
    }

    /**
     * テンポラリドキュメントのポップ
     */
    public static NtDocumentEditor popTemporaryDocument(String docId) {
        // Removes and returns the editor for docId, or null when none is stored, so each temporary
        // document can be taken only once.
        return _temporaryDocumentEditors.remove(docId);
    }

    /*------------------------------------------------------------------------*/
    /*    AZAMI ONLY                                                          */
    /*------------------------------------------------------------------------*/
    public static boolean isAzami() {
        return true;
    }
    
    public static void setAsAzami() {
    }
}
