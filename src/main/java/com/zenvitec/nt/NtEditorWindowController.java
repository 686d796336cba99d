/*
 * Coordinates the note editor screen with the document being edited, through one shared instance
 * that survives activity recreation. Loading runs on background threads via CmTaskManager.
 * genericEditDocument closes the current NtDocument, builds a new NtDocumentEditor and hands it to
 * editDocument. editDocument creates and initialises the NtDocument, restores its current page,
 * records the open in the MRU list and enables commands, while GenericEditDocumentCompleted
 * delivers one result to the caller. performCommand and the process*Command methods route
 * NtCommand values to dialogs and handlers here, and pass what they leave unhandled to the open
 * document. Keyboard callbacks adjust the hover, editor and bottom bars, and a counted drawing
 * session pauses and resumes direction dispatching.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ColorUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ct.CtDocTagManager;
import com.zenvitec.ct.CtFactory;
import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.controller.IOwnerView;
import com.zenvitec.df.controller.ISettings;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerCloseMode;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.FrameLayoutDetectableSoftInput;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.ns.direction.NsDirectionManager;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.NtNoteController.NoteMode;
import com.zenvitec.nt.NtPageController.BGImageParams;
import com.zenvitec.nt.NtPageController.CreateModelParams;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.nt.pm.PmNoBrowsingMushroom;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.nt.sns.TumblrSendImage;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sqldb.SqlModelCreator;
import com.zenvitec.tle.TextLineExtractType;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.MenuCloseEventListener;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiPaperSettingsParam;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.user.LoginPageActivity;
import com.zenvitec.ui.dialog.DocumentSettings;
import com.zenvitec.ui.dialog.DocumentSettings2;
import com.zenvitec.ui.dialog.LaserPointerStyle;
import com.zenvitec.ui.dialog.PaperBackgroundPreset;
import com.zenvitec.ui.dialog.PaperSelect;
import com.zenvitec.ui.dialog.SelectNote;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.ShareObjectInfoView;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.bgimage.LibraryBgImageViewDialog;
import com.zenvitec.ui.library.note.LibraryNoteViewDialog;
import com.zenvitec.ui.library.sheet.LibrarySheetViewDialog;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.text.DataUtil;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;
import com.zenvitec.un.text.model.UnitStyles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A single instance is kept in a static field and rebound to each new EditorActivity. It receives
 * commands as the command manager's processor and keyboard show/hide callbacks from the activity's
 * layout. The open NtDocument, the command manager and the retain data live on this instance, so
 * they outlive the activity that created them.
 */
public class NtEditorWindowController implements ICommandProcessor, FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener {
 
    /**
     * Extension handed to CmUtils.getUniqueFilename by both album exports (selection or page, and
     * all pages), so every exported image file ends in .JPG.
     */
    private static final String JPEG_EXT = ".JPG";

    /**
     * 
     *  ページスタイル設定対象ページの範囲 
     *  
     */
    public enum PageStyleTarget {
        All,            // 全ページ
        Current,        // 表示中のページのみ
        After,          // 表示中のページより後ろの全ページ
    }

    /**
     * 
     *  ドキュメント閉じる、のオプション
     * 
     */
    public enum DiscardOption {
        Auto,           // ドキュメントの編集状態に応じて、Yes、あるいは、Noと同等
        Yes,            // 編集状態に関わらず、編集内容を破棄
                        //   ドキュメント編集状態に変更があった場合にのみ、処理対応
        No,             // 編集状態に関わらず、編集内容を保存
                        //   新規作成、コピー、テンプレート時は処理なし
    }
	
    /**
     * 
     *  ドキュメント編集、のオプション
     * 
     */
    public enum EditOperation {
        New,            // ページ指定で、新規作成
    	Copy,           // ページ指定で、コピー作成
    	Template,       // ページ指定で、テンプレート作成
        Edit,           // ページ指定で、上書き編集
        Reload,         // 上書き保存せず、全リロード
        Import,         // インポート（パレット表示）
        PDF,            // PDF作成（パレット自動表示）
        Restore,        // 可能ならば前回の編集データを使って復帰
        Welcome,        // ウェルカムノートを作成
        FirstNew,       // nt フィールドトライフェーズの初回New用のウエルカムノート作成
        StartGuide,     // スタートガイド
        Collaborize,    //コラボノート
        FromHistory,    // 履歴からノート再編集
    }

    /**
     * Set by createInstance and not cleared anywhere here. The static helpers further down reach
     * the editor page through it, so they do nothing (or return null or false) until
     * createInstance has run once.
     */
    private static NtEditorWindowController _windowController = null;
    
    /**
     * Current editor activity, seen through its INtEditor interface. detachView sets it to null,
     * which is why most UI calls check it before use.
     */
    private INtEditor               _editorPage;
    /**
     * Note mode saved when a document is closed through closeDocument(DiscardOption).
     * getPrevNoteMode reads it and can optionally clear it. createInstance and the history-open
     * callbacks reset it to NONE.
     */
    private NtNoteController.NoteMode  _prevNoteMode = NtNoteController.NoteMode.NONE;
    private NtDocument              _document;
    private NtCommandManager        _commandManager;
    /**
     * Created lazily by createRetainData and kept on the singleton, so the data survives
     * recreation of the activity that asked for it.
     */
    private NtRetainData            _retainData = null;
    /**
     * onShowSoftInput sets this only when it hid the editor bars itself. onHideSoftInput therefore
     * reopens only bars that were open before the keyboard appeared, and never bars that the user
     * closed.
     */
    private boolean                 _navibarClosedByProgram;
    
    //ユーザ側からの描画状態。アプリ側からの操作では変わらない。
    private UiTimer m_userDrawingFlagResetTimer = new UiTimer();
    /**
     * Number of userDrawingStart calls not yet matched by userDrawingEnd. It never goes below zero
     * and is set back to zero by resetUserDrawing.
     */
    private int m_userDrawingCount = 0;
    /**
     * True from the first unmatched userDrawingStart until the reset timer fires or
     * resetUserDrawing runs. It makes the start and end events fire once per drawing session
     * rather than once per stroke.
     */
    private boolean m_userDrawingFlag = false;
    /**
     * Delay in milliseconds after the count returns to zero before the drawing flag clears. A new
     * stroke within those 3000 ms cancels the timer, and the session carries on without a second
     * start event.
     */
    private final int MMJNT_USER_DRAWING_RESET_ELAPSE = 3000;	//ms
    
    /**
     * Fired on the UI thread when a drawing session begins. Both events lose all listeners
     * whenever a document is opened or closed, so subscribers must register again for each
     * document.
     */
    public CmEventListener<Void> UserDrawingStartEvent = new CmEventListener<Void>();
    public CmEventListener<Void> UserDrawingEndEvent = new CmEventListener<Void>();

    /**
     *
     * コンストラクタ
     *
     */
    @SuppressWarnings("deprecation")
    private NtEditorWindowController(EditorActivity view) {

        // The command manager receives this controller at construction and is reused for every
        // document; editDocument calls init on it before each new document is initialised.
        _commandManager = new NtCommandManager(this);
        _editorPage = view;
    }
    
    /**
     *  インスタンスの生成
     */
    public static NtEditorWindowController createInstance(EditorActivity view) {
        // The first call builds the instance. Later calls, such as after the activity is
        // recreated, keep the open document, the command manager and the retain data, and only
        // rebind the view and clear the saved note mode.
        if (_windowController == null)
            _windowController = new NtEditorWindowController(view);
        else
        {
            _windowController._editorPage = view;
            _windowController._prevNoteMode = NtNoteController.NoteMode.NONE;
        }
        // Registered in both branches, so whichever activity called last receives the keyboard
        // show and hide callbacks.
        _windowController._editorPage.setOnShowHideSoftInputListener(_windowController);
        
        return _windowController;
    }
    
    /**
     *  インスタンスとViewのデタッチ
     */
    public void detachView(EditorActivity view) {
        // Detaches only when the given activity is the one currently bound. An old activity torn
        // down after a new one has called createInstance therefore leaves the new binding intact.
        if (_editorPage == view)
        {
            _editorPage.setOnShowHideSoftInputListener(null);
            _editorPage = null;
        }
    }
    
    /**
     *  シングルトンインスタンスの取得
     */
    public static NtEditorWindowController getInstance() {
        return _windowController;
    }
    
    /**
     * Note編集モードの取得
     */
    public NoteMode getPrevNoteMode(boolean reset) {
        // Returns the mode saved at the last close. With reset true, a second call returns NONE
        // until another document is closed.
        NoteMode r = _prevNoteMode;
        if (reset)
            _prevNoteMode = NoteMode.NONE;
        return r;
    }

    /**
     *  ドキュメント編集 エラーメッセージ
     */
    private void showLoadErrorMessage(final Throwable e, final String logText, final int errorMessageTitleID)
    {
        // A cancelled password prompt is the user's choice rather than a failure, so nothing is
        // logged or shown for that error code.
        if (e != null && e instanceof CmException)
        {
            CmException ce = (CmException)e;
            if (ce.getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue())
                return;
        }
        
        CmTaskManager tm = CmTaskManager.getInstance();
        // When called on the UI thread, the method reschedules itself on a background thread and
        // returns. Logging and CmUtils.modalConfirmDialog below therefore run only off the UI
        // thread.
        if (tm.isUIThread())
        {
            tm.ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    showLoadErrorMessage(e, logText, errorMessageTitleID);
                }
            }, null, null);
            return;
        }
        
        if (logText != null)
        {
            if (e != null)
                CmLog.error(e, logText);
            else
                CmLog.error(logText);
        }
        
        String msg;
        // Drive errors carry an sd error value that CabinetUtils turns into a specific message.
        // Every other error, including a null one, gets the generic cabinet error message.
        if (e instanceof DmDocumentManager.DmSdException)
        {
            DmDocumentManager.DmSdException sde = (DmDocumentManager.DmSdException)e;
            msg = CabinetUtils.sdGetErrorMessage(sde.sdError());
        } else {
            msg = CmUtils.loadString(R.string.Cabinet_User_Msg_General_Error);
        }
            
        CmUtils.modalConfirmDialog(msg,
                CmUtils.loadString(errorMessageTitleID));
    }

    /**
     *  ドキュメント編集
     * 
     * @param documentEditor ドキュメント
     * @param operation 編集処理内容
     * @param documentCompleted 終了通知
     * 
     */
    public void editDocument(
    		final IOwnerView ownerView, final NtDocumentEditor documentEditor,
    		final SizeF displaySize,
    		final EditOperation operation,
    		final NtMRUDocList.ItemBase  mruItem,
    		final ILoadCompleted documentCompleted)
    {
    	// Listeners that belonged to the previous document are dropped before anything else
    	// starts.
    	UserDrawingStartEvent.removeAll();
        UserDrawingEndEvent.removeAll();
            
        //閉じる処理
        final ControllerContext context = new ControllerContext();
        // Close-then-open runs as one background task, so the old document is fully torn down
        // before the new NtDocument is created and assigned.
        CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
            @Override
            public void run() {
                // A document can still be open when editDocument is called directly. It is closed
                // with Auto, and its document editor is left open when it is the very editor about
                // to be loaded, so reloading the same editor does not close it first.
                if (_document != null && _document.getDocumentID() != null)
                {
                	boolean leaveDocEditorOpened;
            		if (_document.getDocumentEditor() == documentEditor) {
            			leaveDocEditorOpened = true;
            		} else {
            			leaveDocEditorOpened = false;
            		}
                	CmLog.error("NtEditorWindowController.editDocument(): called while editing other document (%s). is it Chromebook?", _document.getDocumentID());
                	CmLog.debug("NtEditorWindowController.editDocument(): leaveDocEditorOpened=%s", leaveDocEditorOpened ? "true" : "false");
                    closeDocument(_document, NtEditorWindowController.DiscardOption.Auto, leaveDocEditorOpened);
                }
                // Cleared in both cases, so a failure further on never leaves the old document
                // referenced.
                _document = null;
                NtDocumentEditor.CLOSING = false;
            
                //開く処理
                documentEditor.setCurrentEditing(true);
                
                _document = new NtDocument();
                // Auto-save stays off while loading. The completion handler switches it back on
                // only if a document is still set when loading ends.
                _document.suppressAutoSave();

                // Command state is reset before the new document is initialised with this
                // controller, so nothing carries over from the previous document.
                _commandManager.init();
                _document.init(
                		documentEditor,
                		ownerView,
                		NtEditorWindowController.this,
                		displaySize,
                		operation, context);
                // A cancellation during init returns here. The completion handler then sees
                // completed as false and discards the half-built document with DiscardOption.Yes.
                if (context.isCancelled())
                	return;
                
                /*------ MainSheet Restore Start --------*/
        		INtEditor editor = getEditorDelegate();
        		// The activity is told which document editor is now current before the page
        		// restore begins.
        		if (editor != null)
        			editor.updateDocumentEditor(documentEditor);
                
                //表示開始
                NtNoteController noteController = _document.getMainSheet();
                
                // コントローラコンテキストの更新
                _document.updateControllerContext(context, noteController);

                String docid = documentEditor.getDocumentID();
                String driveid = documentEditor.getDriveID();

                // Only the current page has its children restored and is activated here. A note
                // without a current page goes straight on to the MRU update.
                NtPageController curPage = noteController.getCurrentPage();
                if (curPage != null)
                {
                    curPage.restoreChildren(context);
                    curPage.notifyPageActivated();
                }
                
                if (context.isCancelled())
                    return;
                
                // Defaults for the MRU entry: the loaded document is its own source and is
                // writable. The feed source is decided below.
                String      srcdocid = docid;
                boolean     ro = false;
                NtMRUDocList.FeedFrom fromSDrive;
                
                // Without a history item, a Restore (after a task kill) keeps the MRU entry's
                // current feed source, and every other operation is recorded as a local open.
                if (mruItem == null)
                 {
                	if (operation == EditOperation.Restore) //タスクキルなどのハプニング時
                	    fromSDrive = NtMRUDocList.FeedFrom.KEEP_CURRENT; 
                	else
                	    fromSDrive = NtMRUDocList.FeedFrom.LOCAL;
                }
                else
                {
                    fromSDrive = NtMRUDocList.FeedFrom.LOCAL;

                    // A minimal history item that names a drive replaces the drive ID and the
                    // source ID. The feed becomes SDRIVE only when the item's ID differs from the
                    // loaded one. For example, item "A" loaded as "B" gives srcdocid "A" and
                    // SDRIVE, while item "A" loaded as "A" stays LOCAL.
                    if (mruItem instanceof NtMRUDocList.MinItem)
                    {
                        if (mruItem.driveId() != null)
                        {
                            driveid = mruItem.driveId();
                            srcdocid = mruItem.docId();
                            if (! srcdocid.equals(docid))
                                fromSDrive = NtMRUDocList.FeedFrom.SDRIVE;
                        }
                        // Read-only is taken from the item for both item kinds; without an item it
                        // stays false.
                        ro = mruItem.isReadOnly();
                    }
                    else if (mruItem instanceof NtMRUDocList.Item)
                    {
                        // A full history item keeps its recorded source document ID and the
                        // entry's current feed source.
                        NtMRUDocList.Item item = (NtMRUDocList.Item)mruItem;
                        srcdocid = item.srcDocId();
                        fromSDrive = NtMRUDocList.FeedFrom.KEEP_CURRENT;
                        ro = mruItem.isReadOnly();
                    }
                }
                // Records the open in the most-recently-used list with the drive, loaded ID,
                // source ID, read-only flag and feed source worked out above.
                NtMRUDocList.getInstance().addUsedDoc(driveid, docid, srcdocid, ro, fromSDrive);

                noteController.currentPageRestored();

                // After each successful restore, navigation, note-mode, detail window, wrist
                // guard, new page, location and voice index commands are set to AUTO grayout.
                final NtCommandManager cm = _commandManager;
                cm.enableCommand(NtCommand.CMD_PAGE_BACKW, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_PAGE_FORW, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_SET_NOTEMODE, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_VIEW, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_LASER, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_PEN, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_ERASER, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_SELECT, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_CAN_NOTEMODE_TEXT, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_DETAIL_WINDOW, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_SHOW_WRIST_GUARD, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_NEW_PAGE, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_MEMORY_LOCATION, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_VC_START_RECORDING, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_VC_ADD_INDEX, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG, NtCommandManager.Grayout.AUTO);
                cm.enableCommand(NtCommand.CMD_VC_ADD_INDEX_AND_TAG_TO_PAGE, NtCommandManager.Grayout.AUTO);

                // 文字統計開始
                UnTextUnitStateManager.sharedInstance().onDocumentEditStart();
                /*------ MainSheet Restore End --------*/
            }
        }, context, new CmTaskManager.IOnCompleted() {
            @Override
            public void onCompleted(Throwable e) {
            	// Success means no exception and no cancellation. Anything else is cleaned up here
            	// before the caller is told.
            	boolean completed = (e == null && context.isCancelled() == false);
                if (! completed)
                {
                    // On a password cancel, an open document is closed with Auto so its state is
                    // kept. If no document object exists, the bare editor is closed, saving only
                    // if it can undo or is flagged to save on end.
                    if (e != null && e instanceof CmException &&
                            ((CmException)e).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue())
                    {
                         if (_document != null)
                             closeDocument(DiscardOption.Auto); 
                         else 
                             closeLastEditingDocument(documentEditor);
                    }
                    else if (_document != null)
                    {
                        // Other failures discard the half-loaded document. If even that throws,
                        // the listeners and the reference are cleared by hand so the controller
                        // does not keep a broken document.
                        try {
                            closeDocument(DiscardOption.Yes);
                        } catch (Throwable e1) {
                            CmLog.error(e1, "NtEditorWindowController.editDocument(): closeDocument error.");
                            UserDrawingStartEvent.removeAll();
                            UserDrawingEndEvent.removeAll();
                            _document = null;
                        }
                    } else
                    {
                        // No document object was created, so the file the document editor opened
                        // is closed with Discard.
                        discardLastEditingDocument(documentEditor);
                    }
                }
            	
                // The caller is told after cleanup, so on failure its callback already sees no
                // open document.
                if (documentCompleted != null)
                {
                    documentCompleted.onDocumentCompleted(completed, e);
                }
                
                if (_document != null)
                {
                    // Re-enables the auto-save suppressed at the start of loading, passing 2000 to
                    // permitAutoSave.
                    _document.permitAutoSave(2000);
                }
                if (_document != null)
                {
                }
            }
        });
    }

    /**
     * Supplies the document editor inside genericEditDocument's background task. Returning null or
     * throwing makes the load fail through the usual failure path.
     */
    public static interface IPrepareDocumentEditor
    {
        NtDocumentEditor createDocumentEditor();
    }
    
    /**
     * Load callback. completed is false on error or cancellation; when the load was only
     * cancelled, e can be null.
     */
    public static interface ILoadCompleted
    {
        void onDocumentCompleted(boolean completed, Throwable e);
    }
    
    /**
     * One object serves as both the outer background task's IOnCompleted and editDocument's
     * ILoadCompleted. mOnce lets only the first of those reports through, so the caller's callback
     * and the failure handling each run at most once per load.
     */
    private static class GenericEditDocumentCompleted implements ILoadCompleted, CmTaskManager.IOnCompleted {
        ILoadCompleted  mOnLoadCompleted;
        boolean         mOnce;
        boolean			mCloseEditorOnError;
        
        public GenericEditDocumentCompleted(ILoadCompleted callback, boolean closeEditorOnError) {
            mOnLoadCompleted = callback;
            mOnce = false;
            mCloseEditorOnError = closeEditorOnError;
        }
        @Override
        public void onDocumentCompleted(boolean completed, Throwable e) {
            // Every report after the first is ignored, whatever it says.
            if (! mOnce)
            {
                mOnce = true;
                if (mOnLoadCompleted != null)
                {
                    mOnLoadCompleted.onDocumentCompleted(completed, e);
                }
                
                // On failure the activity either closes its document view or shows the error and
                // switches back to note selection, depending on closeEditorOnError.
                if (! completed)
                {
                	INtEditor activity = NtEditorWindowController.editorDelegate();
                	if (mCloseEditorOnError) {
                		activity.closeDocument();
                	} else {
                		// エラーメッセージ表示後にドキュメント選択側への遷移指示を設定
                		activity.errorInLoadingNote(e);
                	}
                }
            }
        }

        @Override
        public void onCompleted(Throwable e) {
            // A task that ends without an exception counts as completed, because cancellation
            // cannot be seen from this callback.
            onDocumentCompleted((e == null), e);
        }
    }

    /**
     *  ドキュメント編集。共通処理
     * 
     * @param prepareEditor ドキュメント作成処理。失敗の場合、例外をthrow する
     * @param discardOption 現在のドキュメントの保存などを指定
     * @param editOption 編集処理内容
     * @param documentCompleted 終了通知
     * 
     */
    public void genericEditDocument(
    		final IPrepareDocumentEditor prepareEditor,
    		final DiscardOption discardOption,
    		final EditOperation editOption,
    		final NtMRUDocList.ItemBase  mruItem,
    		final ILoadCompleted documentCompleted,
    		final boolean closeEditorOnError)
    {
       // A new adapter for each call; it is passed both to the task manager and to editDocument,
       // and mOnce decides which report counts.
       GenericEditDocumentCompleted onCompleted = new GenericEditDocumentCompleted(documentCompleted, closeEditorOnError);

        try
        {
            // 現在のドキュメントを閉じる
            
            CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    // The background sequence is: close the detail window, close the current
                    // document with the given option, build the new editor, clear any shown load
                    // error, then load. An exception at any step ends the task and reaches
                    // onCompleted as a failure.
                    INtEditor activity = getEditorDelegate();
                    activity.closeDetailWindow();
                    closeDocument(discardOption);
                    NtDocumentEditor docEditor = prepareEditor.createDocumentEditor();
                    // A null editor is turned into an exception so that it reaches onCompleted as
                    // a failed load.
                    if (docEditor == null)
                        throw new CmException("DocumentEditor creation error.");
                    
                    // ここでエラーメッセージ表示消す
                    activity.resetNoteLoadingError();
                    
                    // The same adapter goes into editDocument, so a failure during loading and a
                    // failure of this task are reported through one path.
                    editDocument(activity.getOwnerView(), docEditor, activity.getDisplaySize(), editOption, mruItem, onCompleted);
                }
            }, null, onCompleted);
            
        } catch(Throwable e) {
            // Only exceptions thrown while scheduling arrive here. Exceptions inside the task
            // reach onCompleted through the task manager.
            onCompleted.onCompleted(e);
        }
    }
    
    /**
     *  ドキュメント編集。共通処理 For SD ドキュメント一覧
     * 
     * @param prepareEditor ドキュメント作成処理。失敗の場合、例外をthrow する
     * @param discardOption 現在のドキュメントの保存などを指定
     * @param editOption 編集処理内容
     * @param documentCompleted 終了通知
     * 
     */
    public void genericEditDocumentInDrive(
    		final IPrepareDocumentEditor prepareEditor,
    		final DiscardOption discardOption,
    		final EditOperation editOption,
    		final NtMRUDocList.ItemBase  mruItem,
    		final ILoadCompleted documentCompleted,
    		final boolean closeEditorOnError)
    {
       // Same flow as genericEditDocument, but it is scheduled with runOnBackground and does not
       // clear a shown load error before loading.
       GenericEditDocumentCompleted onCompleted = new GenericEditDocumentCompleted(documentCompleted, closeEditorOnError);

        try
        {
            // 現在のドキュメントを閉じる
            
            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                @Override
                public void run() {
                    INtEditor activity = getEditorDelegate();
                    activity.closeDetailWindow();
                    closeDocument(discardOption);
                    NtDocumentEditor docEditor = prepareEditor.createDocumentEditor();
                    if (docEditor == null)
                        throw new CmException("DocumentEditor creation error.");
                    editDocument(activity.getOwnerView(), docEditor, activity.getDisplaySize(), editOption, mruItem, onCompleted);
                }
            }, onCompleted);
            
        }
        catch(
           Throwable e
        ) {
            // As in genericEditDocument, a scheduling error is reported as a failed load.
            onCompleted.onCompleted(e);
        }
    }
    
    /**
     *  ドキュメントを閉じる
     * 
     * @param document ドキュメント
     * 
     */
    private static NoteMode closeDocument(NtDocument document, DiscardOption operation, boolean leaveDocEditorOpened) {
        NoteMode prevNoteMode = NoteMode.NONE;
        NtTrialManager otaman = NtTrialManager.getInstance();
        
        if (document != null) {
            // VC endRecording
            NtNoteController mainSheet = document.getMainSheet();
            if (mainSheet != null) {
                // Documents created for another app carry srcInfo. When it qualifies as a
                // send-back target and its discard entry is true, the edits are dropped.
                Map<String, Object> srcInfo = mainSheet.getEditValueAsDictionary("srcInfo");
                if (isSendToSrcAppTarget(srcInfo)) {
                	if (CmUtils.toBool(srcInfo.get("discard"))) {
                		operation = DiscardOption.Yes;
                	}
                }
                
                // A running recording is handled through the recordings controller before the
                // document is destroyed.
                VcRecordingsController rc = mainSheet.getRecordingsController();
                if (rc != null) {
                    rc.handleCloseDocument();
                }
                
                prevNoteMode = mainSheet.getNoteMode();
            }

            // 文字統計終了
            UnTextUnitStateManager.sharedInstance().onDocumentEditEnd();
            
            SqlModelCreator.touchModels();

            //in trial mode, all note to be discard.
            //download note should be discarded (?), too.
            if (otaman.isTrialMode() || "__otms__".equals(document.getDocumentID())) {
                // Trial mode, or the document with this fixed ID, forces Yes, so such documents
                // are never saved on close.
                operation = DiscardOption.Yes;
            }
            
            // Focus is cleared on the app frame before destruction starts.
            INtAppFrame appFrame = document.getAppFrame();
            if (appFrame != null)
            {
                appFrame.requestSetFocus(null);
            }
            
            // ドキュメント破棄
            try {
                // Destruction errors are logged and swallowed. Trial mode is therefore still
                // ended, and the instance caller still clears its state.
                document.destroy(operation, leaveDocEditorOpened);
                CmLog.debug("Document closed.");
            } catch (Throwable e) {
                CmLog.error(e, "Document destruction error.");
            }
        }
        
        if (otaman.isTrialMode()) {
            otaman.endTrialMode();
        }            
        
        return prevNoteMode;
    }

    /**
     *  ドキュメントを閉じる
     * 
     */
    public void closeDocument(DiscardOption operation) {
        // Only this instance method updates _prevNoteMode and clears the listeners and _document.
        // The static overload leaves all of these to its caller, as editDocument does by nulling
        // _document itself.
        if (_document != null) {
            _prevNoteMode = closeDocument(_document, operation, false);
            UserDrawingStartEvent.removeAll();
            UserDrawingEndEvent.removeAll();
            _document = null;
        }
    }

    /**
     * Closes a document editor through the manager that owns it: the local document manager when
     * there is no drive ID, otherwise that drive's document manager. Failures on either path are
     * only logged.
     */
    private static void _dmCloseDocument(final NtDocumentEditor documentEditor, final DmDocumentManagerCloseMode mode)
    {
        String driveId = documentEditor.getDriveID();
        if (driveId == null)
        {
            DmDocumentManager dm = DmDocumentManager.getInstance();
            try {
                dm.closeDocument(documentEditor, mode);
            } catch (Throwable e1) {
                CmLog.error(e1, "NtEditorWindowController._dmCloseDocument");
            }
        } else
        {
            SdDriveDocumentManager sm = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
            sm.closeDocument(documentEditor, mode, null,
                new SdFailureBlock() {
                    @Override
                    public Void call() throws Exception {
                        CmLog.error("NtEditorWindowController._dmCloseDocument");
                        return null;
                    }
                });
        }
    }
    
    /**
     *  最後に編集していたドキュメントを閉じる
     * 
     * @param documentEditor
     */
    public static void closeLastEditingDocument(NtDocumentEditor documentEditor)
    {
        // Closes an editor that has no NtDocument around it, as after a cancelled password prompt
        // or when restore data is left over.
        IModelManager modelManager = documentEditor.getModelManager();
        IModel rootModel = modelManager.getRootModel();
        
        String documentId = documentEditor.getDocumentID();
        // The tag manager is closed only when both a root model and a document ID exist.
        if (rootModel != null && documentId != null) {
            CtDocTagManager docTagManager = CtFactory.instance().createDocTagManager(rootModel, documentId);
            docTagManager.close();
        }
        
        SqlModelCreator.touchModels();
        
        //ここで closeDocument
        boolean doSave = (modelManager.canUndo() || NtDocument.isSaveOnEnd(modelManager));
        
        // Saves when there is something to undo or the document was flagged to save on end;
        // otherwise the document is discarded.
        _dmCloseDocument(documentEditor, doSave ? DmDocumentManagerCloseMode.Save : DmDocumentManagerCloseMode.Discard);
    }

    /**
     * 放置されているドキュメントを閉じる
     * 
     * @param onCompleted
     */
    public static void closeLastEditingDocument(final Runnable onCompleted)
    {
        // Without restore data, onCompleted runs at once on the calling thread. Otherwise
        // restoring and closing run on a background thread, and onCompleted is posted to the UI
        // thread when that ends, whether or not it failed.
        if (NtDocumentEditor.isExistRestoreData() == false) {
            onCompleted.run();
        } else {
            CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    // A null restored editor means there is nothing to close, and the completion
                    // still runs.
                    NtDocumentEditor documentEditor = NtDocumentEditor.restoreCurrentEditing();
                    if (documentEditor != null) {
                        closeLastEditingDocument(documentEditor);
                    }
                }
            }, null, new CmTaskManager.IOnCompleted() {
                @Override
                public void onCompleted(Throwable e) {
                    if (onCompleted != null)
                    {
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onCompleted.run();
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     *  最後に編集していたドキュメントを破棄
     * 
     * @param documentEditor
     */
    private static void discardLastEditingDocument(NtDocumentEditor documentEditor)
    {
        // Used after a failed load with no document object, so nothing is saved.
        _dmCloseDocument(documentEditor, DmDocumentManagerCloseMode.Discard);
    }
    
    /**
     * 編集モードが変わったことを通知
     * @param editMode
     */
    public void notifyEditModeChanged(NtDocument.EditMode editMode)
    {
        // EditModeをエディタ画面に伝える
        if (_editorPage != null) {
        	_editorPage.notifyEditModeChanged(editMode);
        }
    }
    
    /**
     * タイトルが変更されたことを通知
     * @param title
     */
    public void notifyTitleUpdated(String title) {
        // タイトル更新をエディタ画面に伝える
        if (_editorPage != null) {
            _editorPage.notifyTitleUpdated(title);
        }
    }

    /**
     * コラボモードが変更されたことを通知
     * @param isCollaboMode
     */
    public void collaboModeChanged(boolean isCollaboMode) {
        // コラボモードが変更されたことをエディタ画面に伝える
        if (_editorPage != null) {
            // While the search bar is visible, a collaboration mode change resends a search-word
            // change event from the current page to its descendants.
            _editorPage.collaboModeChanged(isCollaboMode);
            
            NtSearchTextBar searchTextBar = _editorPage.getSearchTextBar();
            if (searchTextBar != null && searchTextBar.getVisibility() == View.VISIBLE) {
                // テキスト検索開いているのに、全更新
                NtNoteController noteController = getMainSheet();
                if (noteController != null) {
                    noteController.getCurrentPage().broadcastEventToDescendent(new NtSearchTextWordChangeEventContext(), false);
                }
            }
        }
    }
    
    //----------------------------------------------------------------------

    /**
     * コマンドマネージャの取得
     */
    public NtCommandManager getCommandManager() {
        return _commandManager;
    }

    /**
     * ドキュメントの取得
     */
    public NtDocument getDocument() {
        return _document;
    }

    /**
     *  ドキュメントエディタの取得
     */
    public NtDocumentEditor getDocumentEditor() {
        // These getters return null while no document is open, for example between a close and the
        // next load.
        return (_document != null) ? _document.getDocumentEditor() : null;
    }
   
    /**
     * メインシートの取得
     */
    public NtNoteController getMainSheet() {
        return (_document != null) ? _document.getMainSheet() : null;
    }
   
    /**
     * ドキュメントIDの取得
     */
    public String getDocumentID() {
        return (_document != null) ? _document.getDocumentID() : null;
    }

    /**
     * ドライブIDの取得
     */
    public String getDriveID() {
        return (_document != null) ? _document.getDriveID() : null;
    }

    /**
     * メインノートの準備ができているかを取得
     * @return true:準備できている,false:準備できていない
     */
    public boolean isNotePrepared() {

        // ロード中はfalse
        if(CmTaskManager.getInstance().isBusy()) {
            return false;
        }

        // メインノートの準備ができているか
        boolean isReady = false;
        // Ready only when no background task is busy and the main sheet reports ready. A missing
        // main sheet counts as not ready.
        NtNoteController mainNote = getMainSheet();
        if(mainNote != null) {
            isReady = mainNote.isReady();
        }
        return isReady;
    }
    
    //------------------------------------------------------------------------------------
    // エディタ画面へ実行コマンドを渡す
    //------------------------------------------------------------------------------------
    
    /**
     *  コマンドの実行
     * 
     * @param command コマンド種別
     * @param options
     *      
     * @return コマンドが認識された場合、true
     * 
     */
    public boolean performCommand(NtCommand command, CmContext options) {

        CmLog.info("MMJNtEditorWindowController : " + command);
        // ret starts true, so cases that do nothing still count as handled and are not forwarded.
        // Cases that set ret to false, and every command without a case, are offered to the open
        // document at the end.
        boolean ret = true;
        
        switch (command) {
            case CMD_TOOLS:
                break;
            case CMD_SELECT_IMAGE_PAPERBACKGROUND:
                break;
            // For VIEW and PEN the matching help group is launched. ret is then set to false so
            // the document still receives the command.
            case CMD_SET_NOTEMODE:
                NoteMode nm = (NoteMode)options.getExtData("index");
                if (nm == NoteMode.VIEW)
                {
                	FxManager fxmanager = ((EditorActivity)getEditorDelegate().getActivity()).getFxmanager();
                	fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_VIEW);
                }
                else if (nm == NoteMode.PEN)
                {
                	FxManager fxmanager = ((EditorActivity)getEditorDelegate().getActivity()).getFxmanager();
                	fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_PEN);
                }
                ret = false;
                break;                
            case CMD_PAPER_SETTING:
                paperSettings();
                break;
            case CMD_PAPER_SIZE_SETTING:
                paperSizeSettings();
                break;
            case CMD_PAPER_BACK_SETTING:
                paperBackSettings();
                break;
            case CMD_COVER_SELECT_AND_INSERT:
                coverSelectAndInsert();
                break;
            case CMD_PAPER_SIZE_SETTING_DONE: {
                // The _DONE commands carry the closed dialog or its result in options under a
                // fixed key; the matching *Done method reads it from there.
                PaperSelect ps = (PaperSelect)options.getExtData("PaperSizeSettings");
                paperSizeSettingsDone(ps);
                }break;
            case CMD_PAPER_BACK_SETTING_DONE: {
                UiPaperSettingsParam ps = (UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam");
                paperBackSettingsDone(ps);
                }break;
            case CMD_COVER_SELECT_AND_INSERT_DONE: {
                UiPaperSettingsParam ps = (UiPaperSettingsParam)options.getExtData("UiPaperSettingsParam");
                coverSelectAndInsertDone(ps, options);
                }break;
            case CMD_DOCUMENT_SETTING:
                documentSettings();
                break;
            case CMD_DOCUMENT_SETTING_DONE: {
                DocumentSettings ds = (DocumentSettings)options.getExtData(DocumentSettings.TAG);
                documentSettingsDone(ds);
                } break;
            // Document info and the second settings command open the same dialog.
            case CMD_DOCUMENT_INFO:
            case CMD_DOCUMENT_SETTING2:
                documentSettings2();
                break;
            case CMD_DOCUMENT_SETTING2_DONE:
                {
                    DocumentSettings2 ds = (DocumentSettings2)options.getExtData(DocumentSettings2.TAG);
                    documentSettings2Done(ds);
                    break;
                }
            case CMD_NOTETEMPLATE_SETTING:
                noteTemplateSettings();
                break;
            case CMD_SYSTEM_OPTION:
                systemOption();
                break;
            case CMD_LASERPOINTER_STYLE:
                laserPointerStyle();
                break;
            case CMD_CLOSE_DOCUMENT:
                handleCloseDocument();
                break;
            case CMD_NEW_DOCUMENT:
                handleNewDocument(options);
                break;
            case CMD_NEW_DOCUMENT_SELECT_PAPER:
                handleNewDocumentSelectDoc(options);
                break;
            case CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE:
                handleCreateDocumentFromDocumentTemplate(options);
                break;
            case CMD_OPEN_DOCID:
                handleOpenDocumentByID(options);
                break;
            case CMD_COPY_CURRENT_DOC:
                handleCopyCurrentNote(options);
                break;
            case CMD_NEW_DOCTEMPLATE_FROM_CURRENT:
                handleNewDocTemplateFromCurrent(options);
                break;
                
            case CMD_PUTIN_PARTS:
                handlePutInParts(options);
                break;
            case CMD_PUTIN_SHAPE:
                handlePutInShape(options);
                break;
            case CMD_SELECT_PHOTOLIBRARY:
                handleSelectPhotoLibrary(options);
                break;
            case CMD_TAKE_A_PICTURE:
                handleTakeAPicture(options);
                break;
            case CMD_READ_WEBPAGE:
                handleReadWebPage(options);
                break;
            case CMD_PAPER_SELECT:
                handlePaperSelect(options, R.string.Menu_Paper_Prop);
                break;
            case CMD_APPLY_SHEETTEMPLATE:
                handleApplySheetTemplate(options);
                break;
            case CMD_SELECTFORM_NEW_PAGE:
            	// A missing context is created so that the sheet dialog is always told it is
            	// adding a page.
            	if (options == null)
            		options = new CmContext();
            	options.setExtData("sheetChangeType", LibrarySheetViewDialog.SheetChangeType.AddPage);
            	handlePaperSelect(options, R.string.PaperSelect_Title);
                break;
            case CMD_SELECTDOC_NEW_PAGE:
                handleSelectDocNewPage(options);
                break;
                
            case CMD_EXPORT_POISONOUS_MUSHROOM_EXEC:
                handleExportPoisonousMushroom(options);
                break;
                
            case CMD_SAVE_ALBUM_SELECTION:
                handleSaveAlbumSelection(options);
                break;
            case CMD_SAVE_ALBUM_THISPAGE:
                handleSaveAlbumThisPage(options);
                break;
            case CMD_SAVE_ALBUM_ALLPAGE:
                handleSaveAlbumAll(options);
                break;

            case CMD_PASTE:
                handlePaste(options);
                break;

            case CMD_TOGGLE_IME_AND_MAZEC:
                NtMazecImsManager.toggleImeAndMazec();
                break;
            case CMD_EDIT_CONVERTTEXT_TOFONT:
                // With the text-line extraction setting on, conversion uses the selection-based
                // type; without it, the *All type converts all text.
                if (TextLineExtractorManager.isUseTextLineExtractSetting())
                {
                    handleConvertText(TextLineExtractType.ToFont);
                } else {
                    // 設定なしで動作。選択範囲ではなく、全テキストが対象
                    handleConvertText(TextLineExtractType.ToFontAll);
                }
                break;
            case CMD_EDIT_CONVERTTEXT_TOSTROKE:
                if (TextLineExtractorManager.isUseTextLineExtractSetting())
                {
                    handleConvertText(TextLineExtractType.ToStroke);
                } else {
                    // 設定なしで動作。選択範囲ではなく、全テキストが対象
                    handleConvertText(TextLineExtractType.ToStrokeAll);
                }
                break;
            case CMD_TEXTUNIT_COMBINE:
                UnTextUnit.commandTextUnitCombine();
                break;
            case CMD_COLLABO_NEW_DOCUMENT:
                NsCollaboCommand.handleCollaboNewDocument(false);
                break;
            case CMD_COLLABO_DISTRIBUTE:
                NsCollaboCommand.handleCollaboDistribute(false);
                break;
            case CMD_COLLABO_DISTRIBUTE_BY_APPLICATION:
                NsCollaboCommand.handleCollaboDistributeByApplication();
                break;
            case CMD_COLLABO_DISTRIBUTE_URL_BY_APPLICATION:
                NsCollaboCommand.handleCollaboDistributeUrlByApplication();
                break;
            case CMD_COLLABO_BECOME_PRESENTER:
                NsCollaboCommand.handleCollaboBecomePresenter();
                break;
            case CMD_COLLABO_RESIGN_PRESENTER:
                NsCollaboCommand.handleCollaboResignPresenter();
                break;
            case CMD_COLLABO_BECOME_CLERK:
                NsCollaboCommand.handleCollaboBecomeClerk();
                break;
            case CMD_COLLABO_RESIGN_CLERK:
                NsCollaboCommand.handleCollaboResignClerk();
                break;
            case CMD_COLLABO_MANAGE_MEMBER:
                NsCollaboCommand.handleCollaboManageMember();
                break;
            case CMD_COLLABO_SETTINGS:
                NsCollaboCommand.handleCollaboSettings();
                break;
            case CMD_COLLABO_NEW_NORMAL_DOCUMENT:
                NsCollaboCommand.handleCollaboNewNormalDocument();
                break;
            case CMD_COLLABO_RECEIVE_ALL_DATA:
                NsCollaboCommand.handleCollaboReceiveAllData();
                break;
            case CMD_COLLABO_DISABLE_WRITE_ACCESS:
                NsCollaboCommand.handleCollaboDisableWriteAccess();
                break;
            case CMD_COLLABO_ENABLE_WRITE_ACCESS:
                NsCollaboCommand.handleCollaboEnableWriteAccess();
                break;
            case CMD_COLLABO_SERVICEINFO:
                NsCollaboCommand.handleCollaboServiceInfo();
                break;
            case CMD_COLLABO_SWITCH_FREE:
                NsCollaboCommand.handleCollaboSwitchFree();
                break;
            case CMD_COLLABO_SWITCH_MODERATED:
                NsCollaboCommand.handleCollaboSwitchModerated();
                break;
            case CMD_SHOW_INFORMATION_VIEW:
                handleShareObjectInfoView();
                break;
            case CMD_LOOK_NOTIFY:
            case CMD_LOOK_MANUAL:
            case CMD_LOOK_SUPPORT:
            case CMD_LOOK_STORE:
            case CMD_LOOK_LEGAL_NOTICES:
                EditorActivity act = (EditorActivity)this.getEditorDelegate().getActivity();
                NtAnytimeNotifyButton.handleCommandExec(act, command);
                break;
            case CMD_SHOW_SEARCH_TEXT_BAR:
                // テキスト検索バーを出す (閉じるのはバーの × )
                _editorPage.getSearchTextBar().setVisibility(View.VISIBLE);
                break;
            case CMD_HIDE_BAR:
                EditorActivity activity = (EditorActivity)this.getEditorDelegate().getActivity();
                activity.hideEditorBars();
            	break;
            case CMD_HELP_MODE:
            	FxManager fxmanager = ((EditorActivity)getEditorDelegate().getActivity()).getFxmanager();
            	fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
            	break;
            case CMD_SEND_TARGET_SERVICE_TUMBLR:
            	TumblrSendImage.loginAndSend((EditorActivity)getEditorDelegate().getActivity(), getDocument());
            	break;
            case CMD_SEND_TARGET_SERVICE_APPLICATION:
            	((EditorActivity)getEditorDelegate().getActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_APPLICATION);
            	break;
            case CMD_SEND_TARGET_SERVICE_ALBUM:
            	((EditorActivity)getEditorDelegate().getActivity()).showSendDialog(PopupCommand.SEND_TARGET_SERVICE_ALBUM);
            	break;
            case CMD_VC_NAVIGATION:
            	handleVoiceNavigation(options);
            	break;
            case CMD_VC_PLAY_AND_SHOW_PLAYER_BAR:
                handlePlayAndShowPlayerBar();
                break;
            case CMD_VC_SHOW_PLAYLIST:
                getPlayerBar().handleTrackButtonTouchUp();      // open playlist view
                break;
            case CMD_VC_SHOW_WAVE_VIEW:
                getPlayerBar().handleResizeButtonTouchUp();     // open stretch wave view
                break;
            case CMD_FORBIZ_LOGOUT:
            	// ForBiz環境でのIDログイン状態でログアウトさせる
           		LoginPageActivity.logoutWithMessage();
            	break;
            case CMD_MMJID_ACCOUNT:
            	// IDアカウント管理を表示させる
            	CsDigitalCabinetUserManager.showUserAccount(_editorPage.getActivity());
            	break;
            case CMD_DEBUG_MENU:
                getEditorDelegate().showDebugMenu();
                break;
            case CMD_DEBUG_DIALOG_TEST:
            {
                // Debug dialog: opens the shape list with a pen style built from stored shape
                // defaults. It is skipped when a fragment with the ShapeList tag already exists.
                FragmentManager manager = UiCurrentActivityManager.getInstance().getCurrentActivity().getFragmentManager();

                ShapeList   dlg;

                if (manager != null && manager.findFragmentByTag("ShapeList") != null)
                    break;

                NtUserDefaults      user = NtUserDefaults.getInstance();

                @SuppressWarnings("unchecked")
                List<Float> linedash = (List<Float>)user.getListValue("ShapeLineDash");
                @SuppressWarnings("unchecked")
                List<Integer> linecolors = (List<Integer>)user.getListValue("ShapeLineColors");
                float linealpha = user.getFloatValue("ShapeLineAlpha", 1.0f);
                float linewidth = user.getFloatValue("ShapeLineWidth", 1.0f);
                String fillType = user.getStringValue("ShapeFillType");
                @SuppressWarnings("unchecked")
                List<Integer> fillcolors = (List<Integer>)user.getListValue("ShapeFillColors");
                float fillalpha = user.getFloatValue("ShapeFillAlpha", 1.0f);
                String arrowType = user.getStringValue("ShapeArrowType");
                String arrowKinds = user.getStringValue("ShapeArrowKinds");

                // A stored dash list selects the second built-in standard pen; without one, the
                // first is used.
                final String penId = (linedash == null) ? "com.zenvitec.pen.builtin.standard1" : "com.zenvitec.pen.builtin.standard2";
                final NtSystemPenSettings settings = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
                final NtPenTemplate penTemplate = settings.getPenTemplateById(penId);
                final NtPenStyle    style = penTemplate.getDefaultStyle();

                // Missing line colours fall back to one fixed colour with opacity and width 1. The
                // list is non-null from here on, so the block below runs every time.
                if (linecolors == null) {
                    linecolors = new ArrayList<Integer>() {{ add(0xff007aff); }};
                    linealpha = 1.0f;
                    linewidth = 1.0f;
                }
                
                if (linecolors != null) {
                    style.setInkColors(linecolors);
                    style.setLineColor(style.getInkColors().get(0));
                    style.inkType = "standard";
                    style.lineAlpha = linealpha;
                    style.lineWidth = linewidth;
                    style.lineDash = linedash;
                }
                if (fillcolors == null) {
                    fillcolors = new ArrayList<Integer>() {{ add(0xffc3ffff); }};
                    fillalpha = 1.0f;
                }
                if (fillcolors != null) {
                    // With no stored fill type, more than one fill colour gives gradation: two
                    // colours → "gradation", one → "standard".
                    if (fillType == null)
                        style.fillType = (fillcolors.size() > 1) ? "gradation" : "standard";
                    else
                        style.fillType = fillType;
                    style.setFillColors(fillcolors);
                    style.fillAlpha = fillalpha;
                }
                
                style.hasArrow = true;
                // Without a stored arrow type, both type and kinds are set to their defaults,
                // replacing any stored kinds.
                if (arrowType == null) {
                    arrowType = "none";
                    arrowKinds = "default";
                }
                if (arrowType != null) {
                    style.arrowType = arrowType;
                    style.arrowKinds = arrowKinds;
                }
                
                Bundle args = new Bundle();
                dlg = new ShapeList(style);
                dlg.setCmContext(null);
                dlg.setArguments(args);
                dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
        		@Override
        		public void onDialogClosed(String tag, Bundle params, boolean done) {
        	    }
                });
                dlg.show(manager, "ShapeList");
                break;
            }
            default:
                ret = false;
                break;
        }
        // An unhandled command is forwarded, and it counts as handled when the open document
        // performs it.
        if (!ret && getDocument() != null && getDocument().performCommand(command, options))
            ret = true;
        
        return ret;
    }
    
    /**
     * Writes the selection or the current page as a JPEG in the pictures directory, named from the
     * document title and made unique by CmUtils. Returns false when there is no document, no free
     * name, or the export fails.
     */
    private boolean saveAsImage(boolean selection)
    {
        boolean result = false;

        NtDocument doc = getDocument();
        if (doc != null)
        {
            File dir = CmUtils.getPictureDir();
            String name = doc.getDocumentTitleForFileName();
            File outFile = CmUtils.getUniqueFilename(dir, name, JPEG_EXT);
            if (outFile != null)
            {
                boolean hd = NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true);
                // GenerateHDImage defaults to true, so images are exported at scale 2 unless the
                // user turned the option off.
                float scale = hd ? 2.0f : 1.0f;
                if (selection)
                    result = doc.exportCurrentSelectionAsImage(outFile, scale);
                else
                    result = doc.exportCurrentPageAsImage(outFile, scale);
                if (result)
                {
                    // Only a successful export is registered with the gallery.
                    CmUtils.registerImageToGallery(outFile.getPath(), null);
                }
            }
        }
        
        return result;
    }
    private void handleSaveAlbumSelection(CmContext options)
    {
        // The wait screen goes up first, and showSaveImageMessage takes it down on the UI thread
        // after the background export. If the task cannot be scheduled, the wait screen is removed
        // here and failure is reported.
        final CmTaskManager tm = CmTaskManager.getInstance();
        tm.invokeWaitScreenNow();
        if (! tm.safeRunOnBackground(new Runnable() {
            @Override
            public void run() {
                boolean result = saveAsImage(true);
                showSaveImageMessage(result);
            }
        }))
        {
            tm.revokeWaitScreenNow();
            showSaveImageMessage(false);
        }
        
    }
    /**
     * Same wait-screen pattern as handleSaveAlbumSelection, exporting the current page.
     */
    private void handleSaveAlbumThisPage(CmContext options)
    {
        final CmTaskManager tm = CmTaskManager.getInstance();
        tm.invokeWaitScreenNow();
        if (! tm.safeRunOnBackground(new Runnable() {
            @Override
            public void run() {
                boolean result = saveAsImage(false);
                showSaveImageMessage(result);
            }
        }))
        {
            tm.revokeWaitScreenNow();
            showSaveImageMessage(false);
        }
    }

    /**
     * Exports every page to its own file named title.index; title "Memo" gives Memo.0, Memo.1 and
     * so on before uniqueness is applied. It stops at the first failing page and returns false
     * even if earlier pages were saved. A note with zero pages returns true.
     */
    private boolean saveAllPagesAsImage()
    {
        boolean saved = false;

        NtDocument doc = getDocument();
        if (doc != null)
        {
            NtNoteController note = doc.getMainSheet();
            if (note != null)
            {
                boolean hd = NtUserDefaults.getInstance().getBoolValue("GenerateHDImage", true);
                float scale = hd ? 2.0f : 1.0f;

                int pageCount = note.getNumberOfPages();
                for (int i = 0; i < pageCount; i++)
                {
                    File dir = CmUtils.getPictureDir();
                    String name = doc.getDocumentTitleForFileName() + "." + Integer.toString(i);
                    File outFile = CmUtils.getUniqueFilename(dir, name, JPEG_EXT);
                    if (outFile == null || !doc.exportPageAsImage(note.getPage(i), outFile, scale))
                        return saved;
                    CmUtils.registerImageToGallery(outFile.getPath(), null);
                }
                saved = true;
            }
        }
        
        return saved;
    }


    /**
     * Dismisses the wait screen before showing the result dialog, on the UI thread, whichever
     * thread calls it.
     */
    private void showSaveImageMessage(final boolean succeeded)
    {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                CmTaskManager.getInstance().revokeWaitScreenNow();
                CmUtils.confirmDialog(succeeded ? R.string.Save_Album_Success : R.string.Save_Album_Error, R.string.Save_Album_Title, null);
            }
        });
    }
    /**
     * All-pages version of the same wait-screen pattern.
     */
    private void handleSaveAlbumAll(CmContext options)
    {
        final CmTaskManager tm = CmTaskManager.getInstance();
        tm.invokeWaitScreenNow();
        if (! tm.safeRunOnBackground(new Runnable() {
            @Override
            public void run() {
                boolean result = saveAllPagesAsImage();
                showSaveImageMessage(result);
            }
        }))
        {
            tm.revokeWaitScreenNow();
            showSaveImageMessage(false);
        }
    }

    /**
     * Broadcasts the enabled state to the activity, its detail window and the search bar, then to
     * the document. Only the document's answer sets the return value.
     */
    public boolean processEnableCommand(NtCommand command, boolean enabled) {
        boolean ret = false;
        
        // Activity/Dialog で実行可否を有効にする処理を実行
        INtEditor editor = _editorPage;
        if (editor != null)
        {
            editor.notifyEnableCommand(command, enabled);
            
            final DetailWindow detailWindow = editor.getDetailWindow();
            if (detailWindow != null)
                detailWindow.notifyEnableCommand(command, enabled);
            
            final NtSearchTextBar searchTextBar = editor.getSearchTextBar();
            if (searchTextBar != null)
                searchTextBar.processEnableCommand(command, enabled);
        }
        
        if (getDocument() != null)
        {
            if (getDocument().processEnableCommand(command, enabled) || ret)
                ret = true;            
        }

        return ret;
    }

    /**
     * With no editor page, nothing is notified and the document is not asked. Otherwise the result
     * is true if either the page or the document handled the selection.
     */
    public boolean processSelectCommand(NtCommand command, int selected) {
        boolean ret = false;
        if (_editorPage == null)
        {
            ret = false;
        } else {
            if (_editorPage.notifySelectCommand(command, selected)) {
                ret = true;
            }
            
            if (getDocument() != null) {
                if (getDocument().processSelectCommand(command, selected))
                    ret = true;
            }
        }
        
        return ret;
    }

    /**
     * Returns true when the command must be inhibited. Four commands are inhibited outright by the
     * first switch and never reach the second. A few cases return true directly without asking the
     * document; any command still allowed is finally checked by the document.
     */
    public boolean processInhibitCommand(NtCommand command) {
        boolean ret = false;
        switch(command)
        {
            case CMD_LOOK_NOTIFY:
            case CMD_LOOK_SUPPORT:
            case CMD_LOOK_STORE:
            case CMD_SEND_TARGET_SERVICE_TUMBLR:
                ret = true;
                break;
        }
        
        if (!ret)
        {
            switch (command) {
                case CMD_COVER_SELECT_AND_INSERT: {
                    // Inhibited whenever the front-cover insert feature is unavailable.
                    ret = ! NtFeatureManager.getInstance().isAvailable(NtFeature.SelectCoverInsertFront);
                } break;
                case CMD_NEW_DOCTEMPLATE_FROM_CURRENT: {
                    // A note that is itself a template cannot become a new template, and neither
                    // can a document held in a drive. Otherwise the command goes on to the
                    // document's check.
                    if (getDocument().getDocumentTemplate()) {
                        // テンプレートノート編集中のため、押下できないようにする
                        ret = true;
                        break;
                    }

                    // 編集中ドキュメントがクラウド上にある
                    if (getDocument().getDriveID() != null) {
                        ret = true;
                        break;
                    }
                } break;
                case CMD_PUTIN_SHAPE:
                    if (!NtFeatureManager.getInstance().isAvailable(NtFeature.Shape))
                        ret = true;
                    break;
                case CMD_READ_WEBPAGE:
                    // Reading a web page is inhibited exactly when isMushroomEnabled returns true.
                    ret = PmNoBrowsingMushroom.isMushroomEnabled();
                    break;
                case CMD_EDIT_CONVERTTEXT_TOFONT:
                {
                    if (! TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToFont))
                        ret = true;
                    break;
                }
                case CMD_EDIT_CONVERTTEXT_TOSTROKE:
                {
                    if (! TextLineExtractorManager.isEnableCommand(TextLineExtractType.ToStroke))
                        ret = true;
                    break;
                }
                case CMD_TEXTUNIT_COMBINE: {
                    if (!UnTextUnit.canPerformTextUnitCombine())
                        ret = true;
                    break;
                }
                case CMD_LOOK_NOTIFY: {
                    if (false == NtAnytimeNotifyButton.menuEnabled("notify"))
                        ret = true;
                	break;
                }
                case CMD_LOOK_MANUAL: {
                    if (false == NtAnytimeNotifyButton.menuEnabled("manual"))
                        ret = true;
                	break;
                }
                case CMD_LOOK_SUPPORT: {
                    ret = true;
                	break;
                }
                case CMD_LOOK_STORE: {
                    if (false == NtAnytimeNotifyButton.menuEnabled("support"))
                        ret = true;
                	break;
                }
                case CMD_SEND_TARGET_SERVICE_TUMBLR: {
                	ret = true;
                	break;
                }
                case CMD_FORBIZ_LOGOUT: {
                	ret = true;
                	break;
                }
                case CMD_MMJID_ACCOUNT: {
                	// The account command returns true straight after reading the user info, so
                	// the document is never asked.
                	CsDCUserInfoSettings sets = CsDCUserInfoSettings.getInstanceFromSystemSettings();
                	sets.getUserInfo();
                	return true;
                }
                case CMD_SEND_TARGET_SERVICE_PRINTER: {
                	// Printing stays available only while the document can create a PDF.
                	if (!_document.canCreatePdf()) {
                      ret = true;
                	}
                	break;
                }
                case CMD_PDF_LOCATION: {
                	// PDF location applies only to a current page with a PDF background.
                	NtPageController page = _document.getMainSheet().getCurrentPage();
                    if (!page.isBackgroundPDF()) {
                      ret = true;
                    }
                    else {
                    	ret = false;
                    }
                    break;
                }
                case CMD_MEMORY_LOCATION: {
                	// Memory location is inhibited while the note is in jump-setting mode.
                	if (_document.getMainSheet().getNoteMode() == NoteMode.JUMP_SETTING)
                		ret = true;
                    break;
                }
                case CMD_VC_ADD_INDEX: {
            		// Adding a voice index needs a recording ticket or a recorder that is not
            		// stopped; with neither, it is inhibited.
            		if (_document.getRecordingsManager().hasTicket()==false &&
            			VcRecorder.getSharedInstance().getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.STOPPED)
                        ret = true;
                    break;
                }
                case CMD_MMJID_SIGNIN:
                case CMD_MMJID_SIGNOUT:
                {
                	return true;
                }
                
            }
        }
        
        if (!ret && getDocument() != null)
            ret = getDocument().processInhibitCommand(command);
        
        return ret;
    }

    
    /**
     *
     *  各種の処理
     *
     */
    
    // Close a current document and Open document list screen.
    private void handleCloseDocument() {
        // Closing goes through the activity, which handles leaving the editor.
        if (_editorPage != null)
        	_editorPage.closeDocument();
    }
    
    /**
     * ＩＤを元にユニットを取得
     * @return NtUnitController
     */
    public NtUnitController findUnitById(String unitId) {
    	NtNoteController note = getMainSheet();
    	return note == null ? null : note.findUnitById(unitId);
    }

    /**
     * ソフトキーボードの表示
     * @return 操作が成功すればtrue
     */
    public boolean showSoftInput(View view) {
        return showSoftInput(view, null);
    }
    
    /**
     * ソフトキーボードの表示
     * @param resultReceiver インプットマネージャーからの処理結果を受け取るレシーバー
     * @return 操作が成功すればtrue
     */
    public boolean showSoftInput(View view, ResultReceiver receiver) {
        
        // Navigation buttons are updated for the keyboard before it is shown. The restoring update
        // is posted to the handler, so it runs after the current message has finished.
        _editorPage.updatePageNavigationButtonsByShowSoftInput(false);
      	
        boolean ret = false;
        // When the alternate input method manager is in use, it is called directly and success is
        // assumed. Otherwise InputMethodManager's own result is returned, or false if there is no
        // context or service.
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().showSoftInput(0, receiver);
            ret = true;
        } else {
        	Context context = CmUtils.getApplicationContext();
        	if (context != null) {
        		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        		if (imm != null) {
        			ret = imm.showSoftInput(view, 0, receiver);
        		}
        	}
        }

        CmTaskManager.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                _editorPage.updatePageNavigationButtonsByShowSoftInput(true);
            }
        });
        return ret;
    }
    
    /**
     * ソフトキーボードの非表示
     * @return 操作が成功すればtrue
     */
    public boolean hideSoftInput(View view) {
        return hideSoftInput(view, null);
    }
    
    /**
     * ソフトキーボードの非表示
     * @param resultReceiver インプットマネージャーからの処理結果を受け取るレシーバー
     * @return 操作が成功すればtrue
     */
    public boolean hideSoftInput(View view, ResultReceiver receiver) {
        // Mirrors showSoftInput without touching the navigation buttons. The platform call hides
        // by the view's window token.
        boolean ret = false;
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().hideSoftInput(0, receiver);
            ret = true;
        } else {
            Context context = CmUtils.getApplicationContext();
            if (context != null) {
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    ret = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, receiver);
                }
            }
        }
        return ret;
    }
    
    /**
     * ソフトキーボードのトグル動作
     * @return 操作が成功すればtrue
     */
    public boolean toggleSoftInput(View view) {
        // Returns true on the alternate path whatever happens, and on the platform path once the
        // toggle has been issued. It returns false only when the context or the service is
        // missing.
        boolean result = false;
        if (NtMazecImsManager.isUseMazec()) {
            NtMazecImsManager.getInstance().toggleSoftInput(0, 0);
        } else {
            Context context = CmUtils.getApplicationContext();
            if (context == null) {
                return result;
            }
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return result;
            }
            imm.toggleSoftInputFromWindow(view.getWindowToken(), 0, 0);
        }
        result = true;
        return result;
    }
    
    /**
     * Keyboard-shown callback. On phone-size screens with no dialog open, it hides the hover and
     * the editor bars. The bottom bar is hidden on tablets in every case, and on phones only when
     * no dialog is open. Page and jump lists are hidden whatever the screen.
     */
    public void onShowSoftInput()
    {
    	// テキスト解析中は、UIを変化させない
    	if (TextLineExtractorManager.isRecognitionInText())
    	{
    		return;
    	}
    	
        if (UiDialog.Exists() == false && CmUtils.isTabletSize() == false)
        {
            // ホバーが出ている場合は消す
            if (hover_isShow())
                hover_hide();
            
            // ナビバーが出ている場合は消す
            _navibarClosedByProgram = false;
            // The flag is cleared first, so it reflects only this keyboard appearance: it is set
            // only if the bars were open at this moment.
            if (navibar_isOpen())
            {
                _navibarClosedByProgram = true;
                hideEditorBars();
            }
        }

        if (CmUtils.isTabletSize() || UiDialog.Exists() == false)
        {
            // ボトムバーを隠す
            _editorPage.hideBottomBar();
        }
        
        // PageListView、JumpListViewが表示中の場合は非表示にする
        if (_editorPage.getPageListViewStatus() == View.VISIBLE) {
        	_editorPage.setPageListViewStatus(View.INVISIBLE);
        }
        if (_editorPage.getJumpListViewStatus() == View.VISIBLE) {
        	_editorPage.setJumpListViewStatus(View.INVISIBLE);
        }
        
        hover_refresh();
    }
    
    /**
     * Keyboard-hidden callback that only refreshes buttons when no document is open. On phones
     * outside detail-window mode, it restores the hover and reopens the bars only if
     * onShowSoftInput closed them.
     */
    public void onHideSoftInput()
    {
        if (_document != null)
        {
            NtNoteController mainSheet = _document.getMainSheet();
            
            // テキスト入力の場合
            if (mainSheet != null && !mainSheet.isDetailWindowMode() && CmUtils.isTabletSize() == false)
            {
                // ホバーが出ていない場合は出す
                if (!hover_isShow())
                    hover_show();
                
                // ナビバー消して出てきた場合はONにする
                if (_navibarClosedByProgram && !navibar_isOpen())
                {
                    showEditorBars();
                }
            }
            
            // ボトムバーが出ていない場合は出す
            // テキストユニットInputStyleBar が表示されいるときは、出さない
            if (! _editorPage.getTextUnitInputStyleBarVisible())
                _editorPage.showBottomBar();
        }
        
        hover_refresh();
    }

    /**
     * The bottom bar follows the style bar only while no keyboard is shown; with a keyboard
     * visible, onHideSoftInput handles the bottom bar instead.
     */
    public void onTextUnitInputStyleBarVisibilityChanged(boolean visible)
    {
        // シートの場合
        if (_editorPage != null && !_editorPage.isSoftInputVisible()) {
            if (visible)
                _editorPage.hideBottomBar();
            else
                _editorPage.showBottomBar();
        }
        hover_refresh();
    }

    // ------------------------------------------------------------------------------------
    // Editor Activity 側メソッド呼び出し関連
    // ------------------------------------------------------------------------------------

    public static void hideEditorBars() {
        // Static entry points like this one reach the bound page through the singleton and do
        // nothing when either is missing.
        INtEditor editor = null;
        NtEditorWindowController win = getInstance();
        if (win != null) {
        	editor = win._editorPage;
        }
        if (editor != null) editor.hideEditorBars();
    }
    
    public static void showEditorBars() {
        INtEditor editor = null;
        NtEditorWindowController win = getInstance();
        if (win != null) {
            editor = win._editorPage;
        }
        if (editor != null) editor.showEditorBars();
    }
    
    public CustomMenuView getMenu()
    {
    	return _editorPage == null ? null : _editorPage.getMenu();
    }
    
    /**
     * The menu is shown only for a non-null list, and only when an instance, an editor page and
     * its menu view all exist; otherwise the call is dropped.
     */
    public static void ShowContextMenu(ArrayList<UiMenuItem> menus, MenuEventListener listener, Rect rect)
    {
    	ShowContextMenu(menus, listener, null, rect);
    }
    
    public static void ShowContextMenu(ArrayList<UiMenuItem> menus, MenuEventListener listener, 
    									MenuCloseEventListener closeListener, Rect rect) {
    	if (menus != null)
    	{
    		NtEditorWindowController win = getInstance();
    		if (win != null) {
    			INtEditor _editorPage = win._editorPage;
    			if (_editorPage != null) {
    				CustomMenuView menu = _editorPage.getMenu();
    				if (menu != null) {
    					menu.ShowContextMenu(menus, listener, closeListener, rect);
    				}
    			}
    		}
    	}
    }

    /**
     * Variant that passes an FxId through to the menu view, with the same null checks.
     */
    public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menus, MenuEventListener listener, Rect rect)
    {
    	ShowContextMenu(fxid, menus, listener, null, rect);
    }
    
    public static void ShowContextMenu(FxManagerDef.FxId fxid, ArrayList<UiMenuItem> menus, MenuEventListener listener, 
    									MenuCloseEventListener closeListener, Rect rect) {
    	if (menus != null)
    	{
    		NtEditorWindowController win = getInstance();
    		if (win != null) {
    			INtEditor _editorPage = win._editorPage;
    			if (_editorPage != null) {
    				CustomMenuView menu = _editorPage.getMenu();
    				if (menu != null) {
    					menu.ShowContextMenu(fxid, menus, listener, closeListener, rect);
    				}
    			}
    		}
    	}
    }
    
    /**
     * False when there is no instance, page or menu view.
     */
    public static boolean isCurrentPopupVisible()
    {
    	boolean visible = false;
    	
        NtEditorWindowController win = getInstance();
        if (win != null) 
        {
        	INtEditor _editorPage = win._editorPage;
        	if (_editorPage != null)
        	{
        		CustomMenuView menu = _editorPage.getMenu();
        		if (menu != null)
        		{
            		visible = menu.isCurrentPopupVisible();
        		}
        	}
        }
    	
    	return visible;
    }
    
    /**
     * Refreshes the editor's button states after a popup is shown or hidden.
     */
    public static void popupVisibleChanged()
    {
        NtEditorWindowController win = getInstance();
        if (win != null) 
        {
        	INtEditor _editorPage = win._editorPage;
        	if (_editorPage != null)
        	{
        		_editorPage.updateButtonStatus();
        	}
        }
    }
    
    public static void cancelAllMenus() {
        NtEditorWindowController win = getInstance();
        if (win != null)
        {
        	INtEditor _editorPage = win._editorPage;
        	if (_editorPage != null)
        	{
        		CustomMenuView menu = _editorPage.getMenu();
        		if (menu != null) 
        			menu.cancelAllMenus(); 
        	}
        }
    }

    /**
     * Returns what the menu view reports for closing a menu, or false when there is no menu view.
     */
    public static boolean closeMenu() {
    	boolean closed = false;
    	
        NtEditorWindowController win = getInstance();
        if (win != null)
        {
        	INtEditor _editorPage = win._editorPage;
        	if (_editorPage != null)
        	{
        		CustomMenuView menu = _editorPage.getMenu();
        		if (menu != null)
        			closed = menu.CloseMenu();
        	}
        }
     
     	return closed;
    }
    
    /**
     * Null when there is no instance or no bound page.
     */
    public static Activity getCurrentActivity() {
    	INtEditor editor = editorDelegate();
    	return editor != null ? editor.getActivity() : null;
    }
    
    @Deprecated
    public Activity getEditorPage()
    {
    	return _editorPage.getActivity();
    }
    
    public INtEditor getEditorDelegate() {
        return _editorPage;
    }

    public static INtEditor editorDelegate() {
    	return _windowController != null ? _windowController.getEditorDelegate() : null;
    }
    
    /**
     * Shows information on the current page's root unit; nothing happens without a main sheet or a
     * current page.
     */
    void handleShareObjectInfoView() {
    	NtNoteController note = getMainSheet();
        if (note != null) {
        	NtPageController page = note.getCurrentPage();
        	if (page != null) {
        		ShareObjectInfoView.showSelectObjectInfo(_editorPage.getActivity(), page.getCurrentRootUnitController(), _document);
        	}
        }
    }
    
    void paperSettings() {
    }
    
    /**
     * Opens the paper size dialog prefilled with the current page's paper and print sizes.
     * paperSizeSettingsDone handles the dialog when CMD_PAPER_SIZE_SETTING_DONE arrives.
     */
    void paperSizeSettings() {
        closeDetailWindowAndEnsurePenMode();
    	PaperSelect paperSelectDlg = new PaperSelect();
        
        NtDocument _document = getInstance().getDocument();
        NtPageController cpage = _document.getMainSheet().getCurrentPage();
        paperSelectDlg.set_paperSize(cpage.getPaperWidth(), cpage.getPaperHeight());
        paperSelectDlg.set_printSize(cpage.getPrintWidth(), cpage.getPrintHeight());
        paperSelectDlg.show(_editorPage.getActivity().getFragmentManager(), "PaperSelect");
    }

    /**
     * Opens the background library dialog in sheet mode with the current page's background
     * settings; coverSelectAndInsert opens the same dialog and tag in cover mode.
     */
    void paperBackSettings() {
        closeDetailWindowAndEnsurePenMode();
        NtDocument doc = getInstance().getDocument();
        NtPageController page = doc.getMainSheet().getCurrentPage();
        BGImageParams params = page.getBackgroundImageParams();
        CmContext context = new CmContext();

        LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
        dlg.setCmContext(context);
        dlg.setIsSheet(true);
        dlg.setBgImageParams(params);
        dlg.configurePage();
        dlg.show(_editorPage.getActivity().getFragmentManager(), "LibraryBgImageViewDialog");
    }

    public void closeDetailWindowAndEnsurePenMode() {

        if(_editorPage != null) {
            _editorPage.closeDetailWindowAndEnsurePenMode();
        }
    }

    void coverSelectAndInsert() {
        closeDetailWindowAndEnsurePenMode();
        NtDocument doc = getInstance().getDocument();
        NtPageController page = doc.getMainSheet().getCurrentPage();
        BGImageParams params = page.getBackgroundImageParams();
        CmContext context = new CmContext();

        LibraryBgImageViewDialog dlg = new LibraryBgImageViewDialog();
        dlg.setCmContext(context);
        dlg.setIsSheet(false);
        dlg.setBgImageParams(params);
        dlg.configurePage();
        dlg.show(_editorPage.getActivity().getFragmentManager(), "LibraryBgImageViewDialog");
    }

    /**
     * Asks which pages receive the chosen background, then builds BGImageParams and applies them.
     * A confirm dialog already showing under its tag blocks a second one. Rows 0–2 map to All,
     * Current and After; row 3 is cancel and leaves pages unchanged.
     */
    void paperBackSettingsDone(UiPaperSettingsParam param) {

        if (_editorPage.getActivity().getFragmentManager().findFragmentByTag("PaperBackSettings_Confirm") != null)
        	return;

        final UiPaperSettingsParam paramv = param;
        final NtDocument _document = getInstance().getDocument();
        final NtPageController cpage = _document.getMainSheet().getCurrentPage();
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this.getCurrentActivity(), R.style.UiAlertDialogTheme);
        Resources res = _editorPage.getActivity().getResources();
        alert.setTitle(res.getString(R.string.SheetSettings_Msg_Message));
        CharSequence[] colors = new CharSequence[]{
            res.getString(R.string.SheetSettings_Msg_AllPage), res.getString(R.string.SheetSettings_Msg_CurrentPage),
            res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage), res.getString(R.string.Msg_CANCEL)
        };
        alert.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PageStyleTarget target = PageStyleTarget.All;

                // which 0 keeps the All default, and which 3 (cancel) skips all of the work below.
                if(which < 3)
                {
                    switch (which) {
                        case 1:
                            target = PageStyleTarget.Current;
                            break;
                        case 2:
                            target = PageStyleTarget.After;
                            break;
                    }
                    
                    // Starts from the current page's settings, or from tiled, opaque, image-less
                    // defaults when the page has none. The same object is then applied to every
                    // target page.
                    BGImageParams bgImageParams = cpage.getBackgroundImageParams();
                    if (bgImageParams == null)
                    {
                    	bgImageParams = new BGImageParams();
                    	bgImageParams.ImageBlob = null;
                    	bgImageParams.Style = UnBGImageUnit.Style.TILED;
                          bgImageParams.Color = null;
                    	bgImageParams.Opacity = 1f;
                    	bgImageParams.ColorOpacity = 1f;
                    }                    
                    
                    float  bgImageOpacity = 1.0f;
                    // Image source priority: a preset number above 0, then an album URI, then a
                    // camera bitmap. Compression value: JPEG at high resolution 80, JPEG at low
                    // resolution 50, otherwise 100.
                    if(paramv.bgImageUsed) {
                        bgImageParams.Style = paramv.bgImageLayout;
                        // The size limits depend on the high-resolution flag and cap only album
                        // images. Presets and camera bitmaps are encoded at their own size.
                        int maxShortSide = AttachmentsManager.getBitmapShortSideSize(paramv.bgImageResHigh);
                        int maxLongSide = AttachmentsManager.getBitmapLongSideSize(paramv.bgImageResHigh);
                        // Preset numbers start at 1, so preset 1 uses imgid[0]. A preset keeps
                        // opacity 1.0.
                        if(paramv.bgImagePresetNo > 0) {
                            // プリセットの画像
                            Bitmap b = BitmapFactory.decodeResource(_editorPage.getActivity().getResources(), PaperBackgroundPreset.imgid[paramv.bgImagePresetNo-1]);

                            int cmp = 100;
                            if (paramv.bgImageJpeg) {
                                if (paramv.bgImageResHigh)
                                    cmp = 80;
                                else
                                    cmp = 50;
                            }
                            bgImageParams.ImageBlob = ImageUtils.createBlobFromBitmap(b, paramv.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, cmp);
                        }
                        else if(paramv.bgImageUri != null) {
                            // アルバムから選択した画像
                            Uri uri = Uri.parse(paramv.bgImageUri);
                            Bitmap b = ImageUtils.createBitmapFromBlob(
                                ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uri, null),
                                maxShortSide, maxLongSide, null);
                            int cmp = 100;
                            if (paramv.bgImageJpeg) {
                                if (paramv.bgImageResHigh)
                                    cmp = 80;
                                else
                                    cmp = 50;
                            }
                            bgImageParams.ImageBlob = ImageUtils.createBlobFromBitmap(b, paramv.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, cmp);
                            // Album and camera images take the user's opacity; presets stay at
                            // 1.0.
                            bgImageOpacity = paramv.bgImageOpacity;
                        }
                        else if(paramv.bgImage != null) {
                            //カメラで撮影した画像
                            int cmp = 100;
                            if (paramv.bgImageJpeg) {
                                if (paramv.bgImageResHigh)
                                    cmp = 80;
                                else
                                    cmp = 50;
                            }
                            bgImageParams.ImageBlob = ImageUtils.createBlobFromBitmap(paramv.bgImage, paramv.bgImageJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, cmp);
                            bgImageOpacity = paramv.bgImageOpacity;
                        }
                    } else {
                        // With the background image switched off, the blob is removed but the
                        // style from the page is kept.
                        bgImageParams.ImageBlob = null;
                    }
                    // The colour fill is cleared in every case, so a new background never keeps a
                    // background colour.
                    bgImageParams.Color = null;
                    bgImageParams.ColorOpacity = 1.0f;
                    bgImageParams.Opacity = bgImageOpacity;
                    setPageStyle(target, bgImageParams);
                }
            }
        });
        // Not cancelable by back or outside touch, so the row list, including its cancel row, is
        // the only way out.
        alert.setCancelable(false);
        
        UiAlertDialog alertDialog = new UiAlertDialog(alert);
        alertDialog.show(_editorPage.getActivity().getFragmentManager(), "PaperBackSettings_Confirm");
    }

    void coverSelectAndInsertDone(UiPaperSettingsParam param, CmContext options) {
        handleApplySheetTemplate(options);
    }

    /**
     * Same page-range question for paper size, guarded by its own confirm tag; rows 0–2 map to
     * All, Current and After.
     */
    void paperSizeSettingsDone(PaperSelect _paperSelectDlg) {
    	if (_editorPage.getActivity().getFragmentManager().findFragmentByTag("PaperSelect_Confirm") != null)
    		return;
    	
        final PaperSelect paperSelectDlg = _paperSelectDlg;
    	AlertDialog.Builder alert = new AlertDialog.Builder(getCurrentActivity(), R.style.UiAlertDialogTheme);
        Resources res = _editorPage.getActivity().getResources();
        alert.setTitle(res.getString(R.string.SheetSettings_Msg_Message));
        CharSequence[] colors = new CharSequence[] {
            res.getString(R.string.SheetSettings_Msg_AllPage),
            res.getString(R.string.SheetSettings_Msg_CurrentPage),
            res.getString(R.string.SheetSettings_Msg_CurrentAndAfterPage),
            res.getString(R.string.Msg_CANCEL)
        };
        alert.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sizes are read for every row, including cancel, but are applied only for rows
                // 0–2.
                final SizeF paperSize = paperSelectDlg.get_paperSize();
                final SizeF printSize = paperSelectDlg.get_printSize();
                PageStyleTarget target = PageStyleTarget.All;
                if(which < 3)
                {
                    switch (which) {
                    case 1:
                        target = PageStyleTarget.Current;
                        break;
                    case 2:
                        target = PageStyleTarget.After;
                        break;
                    }
                    setPaperSize(target, paperSize, printSize);
                }
            }
        });
        alert.setCancelable(false);
      
        UiAlertDialog alertDialog = new UiAlertDialog(alert);
        alertDialog.show(_editorPage.getActivity().getFragmentManager(), "PaperSelect_Confirm");
    }

    /**
     * Applies one background to a range of pages between a single beginEdit and endEdit. Example
     * with 5 pages and current index 2: All covers 0–4, Current covers 2 only, After covers 2–4.
     * Without a document or main sheet it returns silently.
     */
    public void setPageStyle(PageStyleTarget target, BGImageParams bgImageParams) {
        NtEditorWindowController window = NtEditorWindowController.getInstance();
        if (window == null || window.getDocument() == null)
            return;
        NtNoteController noteController = window.getDocument().getMainSheet();
        if (noteController == null)
            return;
        
        int idx = 0;
        int lastIdx = noteController.getNumberOfPages() - 1;
        switch (target) {
        case All:
            break;
        case Current:
            idx = noteController.getCurrentPageIndex();
            lastIdx = idx;
            break;
        case After:
            idx = noteController.getCurrentPageIndex();
            break;
        default:
            return;
        }
        EditContext editContext = noteController.beginEdit(null);
        for(; idx <= lastIdx; ++idx) {
            NtPageController page = noteController.getPage(idx);
            if (page != null)
                page.setPageStyleSpecialWithSizeChanging(false, null, null, bgImageParams, editContext);
        }
        noteController.endEdit(editContext);
    }
    /**
     * Same page-range rules as setPageStyle, changing paper and print sizes instead of the
     * background.
     */
    public void setPaperSize(PageStyleTarget target,
            SizeF paperSize, SizeF printSize) {

        NtEditorWindowController window = NtEditorWindowController.getInstance();
        if (window == null || window.getDocument() == null)
            return;
        NtNoteController noteController = window.getDocument().getMainSheet();
        if (noteController == null)
            return;
                
        int idx = 0;
        int lastIdx = noteController.getNumberOfPages() - 1;
        switch (target) {
        case All:
            break;
        case Current:
            idx = noteController.getCurrentPageIndex();
            lastIdx = idx;
            break;
        case After:
            idx = noteController.getCurrentPageIndex();
            break;
        default:
            return;
        }
        EditContext editContext = noteController.beginEdit(null);
        for(; idx <= lastIdx; ++idx) {
            NtPageController page = noteController.getPage(idx);
            if (page != null)
                page.setPageStyleSizeChanging(paperSize, printSize, editContext);
        }
        noteController.endEdit(editContext);
    }
    
    
    /**
     * Fills the document settings dialog from the current settings. Unreadable or missing font and
     * background colours fall back to black and white.
     */
    void documentSettings() {

        DocumentSettings dlg = new DocumentSettings();
        
        NtDocument doc = getInstance().getDocument();
        NtDocumentSettings settings = doc.getDocumentEditor().getDocumentSettings();
        
        dlg.set_HasFrontCover(settings.hasFrontCover());
        dlg.set_PrintCover(! settings.getNoFrontCoverOnPrinting());
        dlg.set_ThumbnailType(settings.getThumbnailType());
        dlg.set_Thumbnail(settings.getThumbnail());
        dlg.set_Header(settings.getHeader());
        dlg.set_Footer(settings.getFooter());
        
        Integer bgColor_ = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitBackgroundColor());
        int     bgColor = (bgColor_ != null) ? bgColor_ : Color.WHITE;
        // Alpha goes from 0–1 to 0–255, capped at 255 and rounded: 0.5 → 127.5 → 128, and 1.2 →
        // 255.
        int     alpha = Math.round(Math.min(settings.getTextUnitBackgroundColorAlpha() * 255f, 255f));
        bgColor = ColorUtils.colorWithAlpha(bgColor, alpha);
        
        UnitStyles unitStyles = new UnitStyles();
        unitStyles.fontFamilyName = settings.getTextUnitFontFamily();
        unitStyles.fontSize = settings.getTextUnitFontSize();
        
        Integer charColor = DataUtil.createUIColorWithCSSColorString(settings.getTextUnitFontColor());
        unitStyles.charColor = (charColor != null) ? (int)charColor : Color.BLACK;    
        
        unitStyles.lineHeight = settings.getTextUnitLineHeight();
        unitStyles.ruledLineStyle = DataUtil.createRuledLineStyleFromString(settings.getTextUnitRuledLineStyle());
        unitStyles.bgColor = bgColor;
        unitStyles.unitBorderStyle = DataUtil.createBorderStyleFromString(settings.getTextUnitBorderStyle());
        
        dlg.set_unitStyles(unitStyles);

        dlg.show(_editorPage.getActivity().getFragmentManager(), "DocumentSettings");
    }
    
    /**
     * Writes the dialog's choices back only when the settings for the type are an
     * NtDocumentSettings.
     */
    void documentSettingsDone(DocumentSettings dlg) {
        NtDocument doc = getInstance().getDocument();
        if (doc != null) {

            ISettings settingsBase = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
            if(settingsBase != null && settingsBase instanceof NtDocumentSettings) {
            
                NtDocumentSettings   settings = (NtDocumentSettings)settingsBase;

                settings.setFrontCover(dlg.get_FrontCover());
                settings.setNoFrontCoverOnPrinting(dlg.get_NoFrontCoverOnPrinting());
                settings.setThumbnailType(dlg.get_ThumbnailType());
                
                boolean thumbused = dlg.get_ThumbnailUsed();
                if (thumbused)
                {
                    // If the thumbnail URI cannot be read, the exception is ignored and the
                    // previous thumbnail stays.
                    try {
                        Uri uri = Uri.parse(dlg.get_ThumbnailUri());
                        Blob blob = ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uri, null);
                        
                        settings.setThumbnail(blob);
                    } catch (Exception e) {
                    }
                }
                else
                    settings.setThumbnail(null);
                
                settings.setHeader(dlg.get_Header());
                settings.setFooter(dlg.get_Footer());
                
                boolean     saveTextSettings = false;
                
                UnitStyles styles = dlg.get_unitStyles();
                // Only style fields the dialog set (non-null) are written. The background colour's
                // alpha is stored as a separate 0–1 value, e.g. alpha 51 → 0.2.
                if (styles != null) {
                    if (styles.fontSize != null) {
                        settings.setTextUnitFontSize(styles.fontSize);
                        saveTextSettings = true;
                    }
                    if (styles.charColor != null) {
                        settings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(styles.charColor));
                        saveTextSettings = true;
                    }
                    if (styles.lineHeight != null) {
                        settings.setTextUnitLineHeight(styles.lineHeight);
                        saveTextSettings = true;
                    }
                    if (styles.ruledLineStyle != null) {
                        settings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
                        saveTextSettings = true;
                    }
                    if (styles.bgColor != null) {
                        int color = styles.bgColor;
                        settings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(color));
                        settings.setTextUnitBackgroundColorAlpha(Color.alpha(color) / 255f);
                        saveTextSettings = true;
                    }
                    if (styles.unitBorderStyle != null) {
                        settings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
                        saveTextSettings = true;
                    }
                }
            }
        }
    }
    
    /**
     * Does nothing in trial mode. The dialog's note-text option is the inverse of
     * getUseSystemTextSettings, and documentSettings2Done inverts it back.
     */
    void documentSettings2() {

        if (NtTrialManager.getInstance().isTrialMode())
            return;
        
        DocumentSettings2 dlg = new DocumentSettings2();
        
        NtDocument document = getInstance().getDocument();
        dlg.setTitle(document.getDocumentTitle());
        dlg.setPasswordHash(document.getPassword());
        
        NtDocumentSettings settings = document.getDocumentEditor().getDocumentSettings();
        dlg.setHeader(settings.getHeader());
        dlg.setFooter(settings.getFooter());
        dlg.setThumbnailType(settings.getThumbnailType());
        dlg.setThumbnail(settings.getThumbnail());
        dlg.setFrontCover(settings.hasFrontCover());
        dlg.setPrintCover(! settings.getNoFrontCoverOnPrinting());
        dlg.setUseNoteSettingsForText(settings.getUseSystemTextSettings() ? false : true);

        dlg.show(_editorPage.getActivity().getFragmentManager(), "DocumentSettings2");
    }
    
    void documentSettings2Done(DocumentSettings2 dlg) {
        NtDocument doc = getInstance().getDocument();
        if (doc != null) {
            ISettings settingsBase = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
            if(settingsBase != null && settingsBase instanceof NtDocumentSettings)
            {
                NtDocumentSettings   settings = (NtDocumentSettings)settingsBase;
                doc.setDocumentTitle(dlg.getTitle());
                // Password rules: a non-empty hash with a non-null password sets both. A non-empty
                // hash with no new password leaves protection as it is. A null or empty hash
                // clears the password.
                String passwordHash = dlg.getPasswordHash();
                if(passwordHash != null && passwordHash.length() > 0) {
                    String password = dlg.getPassword();
                    if(password != null) {
                        doc.setPassword(password, passwordHash);
                    }
                }
                else {
                    doc.clearPassword();
                }
                // Tags are replaced only when the dialog returns a list.
                ArrayList<Object> tag = dlg.getTagIds();
                if (tag != null)
                    doc.setDocumentTags(dlg.getTagIds());
                settings.setHeader(dlg.getHeader());
                settings.setFooter(dlg.getFooter());
                settings.setThumbnailType(dlg.getThumbnailType());
                
                boolean thumbused = dlg.getThumbnailUsed();
                if (thumbused)
                {
                    try {
                        Uri uri = Uri.parse(dlg.getThumbnailUri());
                        Blob blob = ImageUtils.createImageBlobFromUri(_editorPage.getActivity(), uri, null);
                        
                        settings.setThumbnail(blob);
                    } catch (Exception e) {
                    }
                }
                else
                    settings.setThumbnail(null);

                settings.setFrontCover(dlg.getFrontCover());
                settings.setNoFrontCoverOnPrinting(dlg.getNoFrontCoverOnPrinting());
                settings.setUseSystemTextSettings(dlg.getUseNoteSettingsForText() ? false : true);
                
                UnitStyles styles = dlg.getUnitStyles();
                if (styles != null) {
                    if (styles.fontSize != null) {
                        settings.setTextUnitFontSize(styles.fontSize);
                    }
                    if (styles.charColor != null) {
                        settings.setTextUnitFontColor(DataUtil.createCSSColorStringFromUIColor(styles.charColor));
                    }
                    if (styles.lineHeight != null) {
                        settings.setTextUnitLineHeight(styles.lineHeight);
                    }
                    if (styles.ruledLineStyle != null) {
                        settings.setTextUnitRuledLineStyle(DataUtil.createRuledLineStyleString(styles.ruledLineStyle));
                    }
                    // The background colour is stored opaque, with its alpha kept separately:
                    // 0x80FF0000 gives alpha 128/255 ≈ 0.50 and the colour 0xFFFF0000.
                    if (styles.bgColor != null) {
                        int color = styles.bgColor;
                        settings.setTextUnitBackgroundColorAlpha(Color.alpha(color) / 255.0f);
                        settings.setTextUnitBackgroundColor(DataUtil.createCSSColorStringFromUIColor(
                            Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color))));
                    }
                    if (styles.unitBorderStyle != null) {
                        settings.setTextUnitBorderStyle(DataUtil.createTextUnitBorderStyleString(styles.unitBorderStyle));
                    }
                }
            }
        }
    }
    
    /**
     * Edits the template settings of the open note template. It returns unless
     * CMD_NOTETEMPLATE_SETTING is surely enabled.
     */
    private void noteTemplateSettings() {
        NtEditorWindowController window = NtEditorWindowController.getInstance();
        if (window == null || window.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING) == false)
            return; // Note Template 編集中！
        
        final NtDocument doc = window.getDocument();
        final NtNoteTemplateSettings orgSettings = new NtNoteTemplateSettings();
        orgSettings.applyFromModelMgr(doc.getDocumentEditor().getModelManager());

        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateSettings);
        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(! orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean done) {
                // Applied only when the dialog was confirmed, posted so it runs after the close
                // callback returns. The model manager gets the new settings, the document is
                // flagged to save on end, and the front-cover flag is copied to the UI settings.
                if (done)
                {
                    CmTaskManager.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // モデルに適用
                            NtNoteTemplateSettings newSettings = new NtNoteTemplateSettings();
                            newSettings.titleRule = dlg.getTitleRule();
                            newSettings.header = dlg.getHeader();
                            newSettings.footer = dlg.getFooter();
                            newSettings.hasFrontCover = dlg.getFrontCover();
                            newSettings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();
                            newSettings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                            newSettings.textUnitStyles = dlg.getUnitStyles();
                            newSettings.passwordHash = dlg.getPasswordHash();
                            
                            newSettings.applyToModelMgr(doc.getDocumentEditor().getModelManager());
                            doc.setSaveOnEnd(true);
                            
                            // UIに適用
                            ISettings settingsBase = doc.getDocumentSettingsForType("MMJNtDocumentSettings");
                            if(settingsBase != null && settingsBase instanceof NtDocumentSettings) {
                                NtDocumentSettings   settings = (NtDocumentSettings)settingsBase;
                                settings.setFrontCover(dlg.getFrontCover());
                            }
                        }
                    });
                }
            }
        });
        dlg.show(_editorPage.getActivity().getFragmentManager(), "DocumentSettings2");
    }

    /**
     * The document gets the first try. Only when it does not handle paste is clipboard text, if
     * any, added as a new text unit.
     */
    void handlePaste(CmContext options) {
    	NtDocument doc = getDocument();
        if (doc != null) {
            if (! getDocument().performCommand(NtCommand.CMD_PASTE, options))
            {
                String s = CmUtils.getTextFromClipboard();
                if (s != null)
                    doc.getMainSheet().createTextUnitFromPlainText(s, null);
            }
        }
    }
    
    void systemOption() {

    	// Shown only when no fragment with this tag exists, so repeated commands do not stack
    	// dialogs; laserPointerStyle uses the same guard.
    	FragmentManager manager = _editorPage.getActivity().getFragmentManager();
    	if (manager == null || manager.findFragmentByTag("SystemOption") == null) {
    		SystemOption dlg = new SystemOption();
    		dlg.show(_editorPage.getActivity().getFragmentManager(), "SystemOption");
    	}
    }
    
    void laserPointerStyle() {
    	FragmentManager manager = _editorPage.getActivity().getFragmentManager();
        if (manager == null || manager.findFragmentByTag("LaserPointerStyle") == null) {
            
            LaserPointerStyle dlg = new LaserPointerStyle();
            NtUserDefaults defaults = NtUserDefaults.getInstance();
            
            // Stored colour and thickness prefill the dialog; thickness defaults to 10.
            int    color = defaults.getIntValue("LaserPointerColor", NtUserDefaultsConstants.DefValues.LASERPOINTER_COLOR);
            float  thickness = defaults.getFloatValue("LaserPointerThickness", 10f);
            
            dlg.set_color(color);
            dlg.set_thickness(thickness);
            
            dlg.show(_editorPage.getActivity().getFragmentManager(), "LaserPointerStyle");
        }
    }
    
    /**
     * Creates a document from the last used template. A stored note template ID takes precedence
     * over a sheet ID, and a built-in sheet ID is used when neither is stored. The library use
     * date is updated only when a sheet is used.
     */
    private void handleNewDocument(CmContext options) {
        final NtUserDefaults  defaults = NtUserDefaults.getInstance();
        String entityId = defaults.getStringValue("MostRecentUsedSheetId");
        String noteTemplateDocId = defaults.getStringValue("MostRecentUsedNoteTemplateId");

        if (entityId == null && noteTemplateDocId == null) {
            // まったく、ない。という状態が発生してしまった。この場合はデフォルトの値を使う。
            entityId = "com.zenvitec.noteanytime.sheet.system001.001";
        }
        
        LbLibrarySheetTemplateManager manager = LbLibrarySheetTemplateManager.getInstance();
        if (noteTemplateDocId == null) {
            // 使用した日付の情報を Libray 用に
            manager.updateSheetTemplateUseDate(entityId);
        }

        // 前回使用したテンプレートを使用して新規作成
        CmContext context = new CmContext();

        if (noteTemplateDocId == null) {
	        context.setExtData("entityId", entityId);
	        File storageFile = manager.getLibrarySheetTemplateFile(entityId);
	        context.setExtData("storageFile", storageFile);
        } else {
        	context.setExtData("noteTemplateDocId", noteTemplateDocId);        
        }
        // Runs creation as a command with the context built above; performCommand hands it to
        // handleCreateDocumentFromDocumentTemplate.
        getCommandManager().execCommand(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context);
    }

    // Open [Select Doc] dialog
    private void handleNewDocumentSelectDoc(CmContext options) {
        // The fragment tag prevents a second note selection dialog.
        FragmentManager fm = _editorPage.getActivity().getFragmentManager();
        String TAG = "NtEditorWindowController#handleNewDocument";
        if (fm.findFragmentByTag(TAG) == null)
        {
            LibraryNoteViewDialog dlg = new LibraryNoteViewDialog();
            dlg.setTitleId(R.string.PaperSelect_Title);
            dlg.setCmContext(options);
            dlg.show(fm, TAG);
        }
    }


    // アクション：Create Document from Template
    private void handleCreateDocumentFromDocumentTemplate(CmContext options) {
        
        // A note template ID copies that template document (Copy); otherwise a new document is
        // made from the sheet file (Template). With null options nothing happens.
        if (options == null)
            return;

        _editorPage.closeDetailWindow();
        
        final String  entityId = (String)options.getExtData("entityId");
        final File   storageFile = (File)options.getExtData("storageFile");
        final String  noteTemplateDocId = (String)options.getExtData("noteTemplateDocId");
        final DmDocumentManager docManager = DmDocumentManager.getInstance();

        // Drive ID and tags are read now, before genericEditDocument closes the current document
        // on the background thread.
        final String driveId = getDriveID();
        @SuppressWarnings("unused")
        final String sourceDocId = getDocumentID();

        final ArrayList<Object> tags = new ArrayList<Object>(getDocument().getDocumentTags());

        final PBE encryptor = options.getExtData("encryptor", null);
        EditOperation operation =  noteTemplateDocId == null ? EditOperation.Template : EditOperation.Copy;

        genericEditDocument(
                new IPrepareDocumentEditor() {
        @Override
        public NtDocumentEditor createDocumentEditor() {
            NtDocumentEditor docEditor;
            
            if (noteTemplateDocId == null)
                docEditor = (NtDocumentEditor) docManager.copyDocumentFromTemplate(driveId, entityId, storageFile, tags);
            else
                docEditor = (NtDocumentEditor) docManager.copyDocumentAsNew(driveId, noteTemplateDocId, tags);

            // An encryptor passed in options is attached to the new editor before it is loaded.
            if (encryptor != null)
                docEditor.setEncryptor(encryptor);
            return docEditor;
        }
                },
        DiscardOption.Auto, operation, null,
        new ILoadCompleted() {
            @Override
            public void onDocumentCompleted(boolean completed, Throwable e) {
                // On failure the reason is logged and shown. closeEditorOnError is true, so the
                // editor view is closed as well.
                if (! completed)
                {
                    NtEditorWindowController ws = NtEditorWindowController.this;
                    ws.showLoadErrorMessage(e, "NtEditorWindowController.handleCreateDocumentFromDocumentTemplate error",
                            R.string.Editor_CreateNote);
                }
            }
        }, true);
    }


    /**
     * Forwards to the activity; the edit operation defaults to Edit when options carry none.
     */
    private void handleOpenDocumentByID(CmContext options) {
        
        String entityId = (String)options.getExtData("entityId");
        String driveId = (String)options.getExtData("driveId");
        PBE pbe = (PBE)options.getExtData("encryptor");
        EditOperation mode = options.getExtData("editOperation", EditOperation.Edit);
        @SuppressWarnings("unchecked")
		Map<String, Object> srcInfo = (Map<String, Object>)options.getExtData("srcInfo");
        _editorPage.editDocument(driveId, entityId, pbe, mode, srcInfo);
    }
    
    /**
     * Copies the open document and opens the copy. genericEditDocument closes the current document
     * before createDocumentEditor copies it.
     */
    private void handleCopyCurrentNote(CmContext options) {
        NtDocument doc = getDocument();
        if (doc != null) {
            NtDocumentEditor editor = doc.getDocumentEditor();
            if (editor != null) {
                final String docID = editor.getDocumentID();
                final String driveID = editor.getDriveID();
                final PBE encryptor  = doc.getEncryptor();
                final DmDocumentManager docManager = DmDocumentManager.getInstance();
                
                // The save-on-end flag decides that a never-saved document is written at that
                // close, before it is copied.
                if (docManager.isNewOpenDocument(driveID, docID))
                {
                    // 一度もファイル保存されていないドキュメントは終了時に保存
                    doc.setSaveOnEnd(true);
                }
                
                genericEditDocument(
                        new IPrepareDocumentEditor() {
                            @Override
                            public NtDocumentEditor createDocumentEditor() {
                                NtDocumentEditor newEditor = (NtDocumentEditor)docManager.copyDocument(driveID, docID);
                                if (newEditor == null)
                                    throw new CmException("handleCopyCurrentNote() : copy document error.");
                                if (encryptor != null)
                                    newEditor.setEncryptor(encryptor);
                                return newEditor;
                            }
                        },
                        DiscardOption.Auto, EditOperation.Copy, null,
                        new ILoadCompleted() {
                            @Override
                            public void onDocumentCompleted(boolean completed, Throwable e) {
                                if (! completed)
                                {
                                    NtEditorWindowController ws = NtEditorWindowController.this;
                                    ws.showLoadErrorMessage(e, "NtEditorWindowController.handleCopyCurrentNote",
                                            R.string.NewDocument_CopyDoc);
                                }
                            }
                        }, true);
            }
        }
    }

    /**
     * Prefills the template dialog from the current document, using its title as the title rule.
     * The voice option is shown only when the document has recordings.
     */
    private void handleNewDocTemplateFromCurrent(CmContext options) {
        
        final NtNoteTemplateSettings orgSettings = new NtNoteTemplateSettings();
        orgSettings.applyFromModelMgr(getDocument().getModelManager());
        orgSettings.titleRule = getDocument().getDocumentTitle();
        
        boolean hasRecordings = (VcRecordingsManager.hasRecordings(getDocument().getModelManager().getRootModel()));
        
        final Mutable<PBE> encryptor = new Mutable<PBE>(getDocument().getEncryptor());
        final DocumentSettings2 dlg = new DocumentSettings2(DocumentSettings2.DlgType.NoteTemplateCreate);
        dlg.setTitleRule(orgSettings.titleRule);
        dlg.setHeader(orgSettings.header);
        dlg.setFooter(orgSettings.footer);
        dlg.setFrontCover(orgSettings.hasFrontCover);
        dlg.setPrintCover(! orgSettings.noFrontCoverOnPrinting);
        dlg.setUseNoteSettingsForText(orgSettings.useNoteTextSettings);
        dlg.setUnitStyles(orgSettings.textUnitStyles);
        dlg.setPasswordHash(orgSettings.passwordHash);
        // The voice group is visible only when recordings exist, and isIncludeVoiceFile supplies
        // hasRecordings for the new template.
        dlg.setIsVoiceGroupVisible(hasRecordings);
        
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean done) {
            	boolean hasChangedPassword;
                if (done)
                {
                    NtNoteTemplateSettings newSettings = new NtNoteTemplateSettings();
                    newSettings.titleRule = dlg.getTitleRule();
                    newSettings.header = dlg.getHeader();
                    newSettings.footer = dlg.getFooter();
                    newSettings.hasFrontCover = dlg.getFrontCover();
                    newSettings.noFrontCoverOnPrinting = dlg.getNoFrontCoverOnPrinting();
                    newSettings.useNoteTextSettings = dlg.getUseNoteSettingsForText();
                    newSettings.textUnitStyles = dlg.getUnitStyles();
                    newSettings.passwordHash = dlg.getPasswordHash();
                    
                    newSettings.hasRecordings = dlg.isIncludeVoiceFile();

                    // Encryptor rules: a hash with a new password gets a fresh PBE. A hash without
                    // a password keeps the current encryptor. No hash clears it.
                    if(newSettings.passwordHash != null) {
                        String password = dlg.getPassword();
                        if(password != null) {
                            encryptor.setValue(new PBE(password));
                        }
                    }
                    else {
                        encryptor.setValue(null);
                    }
                    
                    // True only when protection is switched on or off; a change from one hash to
                    // another counts as unchanged. Passed on as updateThumbnail.
                    hasChangedPassword = (orgSettings.passwordHash != null ? true : false) != (newSettings.passwordHash != null ? true : false);
                    
                    newDocTemplateFromCurrent(newSettings, encryptor.getValue(), hasChangedPassword);
                }
            }
        });
        
        dlg.show(_editorPage.getActivity().getFragmentManager(), "DocumentSettings2");
    }

    /**
     * Turns the current document into a new note template and opens the template for editing.
     */
    private void newDocTemplateFromCurrent(final NtNoteTemplateSettings settings, final PBE encryptor, final boolean updateThumbnail)
    {
        
        NtDocument doc = getDocument();
        if (doc != null) {
            final String docID = doc.getDocumentID();
            final String driveID = doc.getDriveID();
            
            // Only local documents (no drive ID) that have an ID are used; anything else does
            // nothing.
            if (docID != null && driveID == null)
            {
                final DmDocumentManager docManager = DmDocumentManager.getInstance();
                if (docManager.isNewOpenDocument(docID))
                {
                    // 一度もファイル保存されていないドキュメントは終了時に保存
                    doc.setSaveOnEnd(true);
                }

                genericEditDocument(
                        new IPrepareDocumentEditor() {
                            @Override
                            public NtDocumentEditor createDocumentEditor() {
                                // The template is created from the document first and then opened
                                // for editing. Any null along the way becomes an exception and a
                                // failed load.
                                String newDocId = docManager.newNoteTemplateBasedOnNote(docID, settings, updateThumbnail);
                                NtDocumentEditor docEditor;
                                if (newDocId != null)
                                {
                                    DmDocumentManager dm = DmDocumentManager.getInstance();
                                    docEditor = (NtDocumentEditor)dm.editDocument(newDocId);
                                    if (docEditor != null)
                                    {
                                        if (encryptor != null)
                                            docEditor.setEncryptor(encryptor);
                                        return docEditor;
                                    }
                                }
                            
                                throw new CmException("cannot create document editor from template.");
                            }
                        },
                        DiscardOption.Auto, EditOperation.Edit, null,
                        new ILoadCompleted() {
                            @Override
                            public void onDocumentCompleted(boolean completed, Throwable e) {
                                if (! completed)
                                {
                                    NtEditorWindowController ws = NtEditorWindowController.this;
                                    ws.showLoadErrorMessage(e, "NtEditorWindowController.newDocTemplateFromCurrent",
                                            R.string.Editor_NoteTemplate_Create);
                                }
                            }
                        }, true);
            }
        }
    }

    // 読み取り専用で開くかを問うダイアログ
    private static void selectReadonlyAndOpenDocument(final NtMRUDocList.Item item, final boolean retry)
    {
        // Shown only for read-only history items. Either button reopens with checkRO false, so the
        // question is not asked a second time.
        CmUtils.selectDialog(
                R.string.Msg_HistoryTab_OpenNote_Description,   // 説明文
                R.string.Msg_HistoryTab_OpenNote_Title,         // タイトル
                R.string.Msg_HistoryTab_OpenNote_ReadOnly,      // 読み取り専用
                R.string.Msg_HistoryTab_OpenNote_ReadWrite,     // 編集可能
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button clears the read-only mark; either choice then opens
                        // the note.
                        if (DialogInterface.BUTTON_NEGATIVE == which)
                            NtMRUDocList.getInstance().setReadOnly(item, false);
                        openDocumentFromTab(item, retry, false);
                    }
                },
                false);  
    }
    // Open Local-Doc From [History tab]. クラウドドキュメントでも使用中。
    public static void openDocumentFromTab(final NtMRUDocList.Item item, final boolean retry, boolean checkRO)
    {
        // Opens a history item, local or in a drive.
        final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
        final INtEditor editorPage = editorWindow.getEditorDelegate();
        String currentDocID = null;
        String currentDriveID = null;

        NtDocument document = editorWindow.getDocument();
        if (document != null)
        {
            currentDocID = document.getDocumentID();
            currentDriveID = document.getDriveID();
            // Returns at once when the item is the document already open, unless retry is set.
            if (!retry && item.docId().equals(currentDocID))
                return;
        }
        
        // 閲覧用ノートの場合、読み取り専用で開くかを確認する
        if(checkRO && item.isReadOnly()) {
            selectReadonlyAndOpenDocument(item, retry);
        } else {

            final DmDocumentManager docManager = DmDocumentManager.getInstance();
            // The current document is closed before the new one opens, so a never-saved one is
            // flagged to save at that close.
            if (document != null && docManager.isNewOpenDocument(currentDriveID, currentDocID))
            {
                // 一度もファイル保存されていないドキュメントは終了時に保存
                document.setSaveOnEnd(true);
            }

            // Drive ID and activity are captured now. The auto-sync that uses them runs on the
            // background thread inside createDocumentEditor, after the current document has been
            // closed.
            final String syncDriveID = currentDriveID;
            final Activity syncActivity = getCurrentActivity();
            // Show local document file
            if (item.hasLocalId())
            {
                editorWindow.genericEditDocument(
                    new IPrepareDocumentEditor() {
                        @Override
                        public NtDocumentEditor createDocumentEditor() {
                            if (syncActivity != null) {
                                MainActivity.simpleAutoSyncEx(syncActivity, syncDriveID);
                            }
                            NtDocumentEditor documentEditor = (NtDocumentEditor)docManager.editDocument(item.docId());
                            return documentEditor;
                        }
                    },
				    DiscardOption.Auto, EditOperation.FromHistory, item,
				    new ILoadCompleted() {
				        @Override
				        public void onDocumentCompleted(boolean completed, Throwable e) {
				            // On failure the history selection is set to this item, and the saved
				            // note mode is reset in every case. closeEditorOnError is false, so
				            // the activity shows the error instead of closing.
				            if (! completed || e != null)
				                NtMRUDocList.getInstance().setCurentSelection(item);
		                    editorWindow._prevNoteMode = NtNoteController.NoteMode.NONE;
				        }
				    }, false);
            }
            else {
                // Show drive document file
                editorWindow.editNoteInDriveFromHistory(editorWindow, item, syncActivity, syncDriveID);
            }
        }
    }
    
    /**
     * NoteListViewFragment prepares the drive note and calls the opener back. The opener then
     * loads through the same history path as local notes, with the editor supplied by
     * getDriveDocumentEditor.
     */
    public void editNoteInDriveFromHistory(final NtEditorWindowController editorWindow, final NtMRUDocList.Item item,
        final Activity syncActivity, final String syncDriveID) {	
        NoteListViewFragment.editNoteInDrive(
            _editorPage.getActivity(), item.docId(), item.driveId(),
            item.isReadOnly(),
            new NoteListViewFragment.IDriveDocumentEditorOpener() {
                @Override
                public void openDriveDocumentEditor(final String copiedDocID, final String docID, final String driveID, final boolean isReadOnly)
                {
                    editorWindow.genericEditDocument(
                        new IPrepareDocumentEditor() {
                            @Override
                            public NtDocumentEditor createDocumentEditor() {
                                if (syncActivity != null) {
                                    MainActivity.simpleAutoSyncEx(syncActivity, syncDriveID);
                                }
                                return editorWindow.getDriveDocumentEditor(docID, driveID, isReadOnly);
                            }
                        },
                        DiscardOption.Auto, EditOperation.FromHistory, item,
                        new ILoadCompleted() {
                            @Override
                            public void onDocumentCompleted(boolean completed, Throwable e) {
                                if (! completed || e != null)
                                    NtMRUDocList.getInstance().setCurentSelection(item);
                                editorWindow._prevNoteMode = NtNoteController.NoteMode.NONE;
                            }
                        }, false);
                }
                @Override
                public void onCancel() {
                    // editNoteInDrive has told the user; the open note stays open.
                    CmLog.info("[NtEditorWindowController] :: the drive note was not opened: " + item.docId());
                }
        }
        );
    }
    
    /**
     * Asks the drive's document manager to open the note and takes the editor from the success
     * block's argument map under "editor". Returns what the holder contains when editDocument
     * returns, or null if the success block has not set it. Failures are shown on the UI thread.
     */
    NtDocumentEditor getDriveDocumentEditor(String docID, String driveID, boolean isReadOnly) {
        
        final Mutable<NtDocumentEditor> editor = new Mutable<NtDocumentEditor>((NtDocumentEditor)null);
        SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveID);
        
        sdDocMan.editDocument(docID, isReadOnly,
            new SdSuccessBlock() {
                @SuppressWarnings("unchecked")
                @Override
                public Void call() throws Exception {
                    Map<String, Object> args = (Map<String, Object>)getArgument();
                    editor.setValue((NtDocumentEditor)args.get("editor"));
                    return null;
                }
            },
            new SdFailureBlock() {
                @Override
                public Void call() throws Exception {
                    CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            CabinetUtils.sdErrorAnalize(_editorPage.getActivity(), getArgument());
                        }
                    });
                    return null;
                }
            });
        return editor.getValue();
    }

    private void handlePutInParts(CmContext options) {
    	if(_editorPage != null) {
    		_editorPage.addPartsFromLibrary(options);
    	}
    }
    
    private void handlePutInShape(CmContext options) {
        if (_editorPage != null) {
        	_editorPage.addShape(options);
        }
    }
    
    private void handleSelectPhotoLibrary(CmContext options) {
        if (_editorPage != null) {
            _editorPage.selectImageAndAddUnit();
        }
    }
    
    private void handleTakeAPicture(CmContext options) {
        if (_editorPage != null) {
            _editorPage.captureImageAndAddUnit();
        }
    }
    
    private void handleReadWebPage(CmContext options) {
        if (_editorPage != null) {
            _editorPage.addWebPage();
        }
    }

    private void handleConvertText(TextLineExtractType type)
    {
        TextLineExtractorManager.textLineExtract(type);
    }
    
    /**
     * Shows the sheet library dialog, or an initializing notice when the stored
     * LibraryTemplateVersion is not 4 (an absent value reads as -1). Both use the same tag, so
     * neither opens twice.
     */
    private void handlePaperSelect(CmContext options, Integer titleId) {
        FragmentManager fm = _editorPage.getActivity().getFragmentManager();
        String TAG = "NtEditorWindowController#handlePaperSelect";
        if (fm.findFragmentByTag(TAG) == null)
        {
        	closeDetailWindowAndEnsurePenMode();
            if (NtUserDefaults.getInstance().getIntValue("LibraryTemplateVersion", -1) != 4) {
                Resources res = _editorPage.getActivity().getResources();
                AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(getCurrentActivity(), R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(res.getString(R.string.Library_Sheet_Title));
                alertDialogBuilder.setMessage(res.getString(R.string.Library_Msg_Initializing));
                alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);
                UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
                alertDialog.show(fm, TAG);
            }else {
	            LibrarySheetViewDialog dlg = new LibrarySheetViewDialog();
	            dlg.setTitleId(titleId);
	            dlg.setCmContext(options);
	            dlg.show(fm, TAG);
            }
        }
    }

    private void handleSelectDocNewPage(CmContext options) {
    	closeDetailWindowAndEnsurePenMode();
        // The current document ID is given to the dialog in a list and as the editing ID. When the
        // dialog closes, pages from the chosen document are added to the main sheet.
        final SelectNote dlg = new SelectNote(R.string.Title_SelectNote, new ArrayList<String>(){{ add(_document.getDocumentID()); }});

        dlg.setEdittingDocId(_document.getDocumentID());
        dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
            @Override
            public void onDialogClosed(String tag, Bundle params, boolean done) {
                NtNoteController noteController = getMainSheet();
                if (noteController != null)
                {
                    noteController.addPageWithDoc(dlg.DocumentID, dlg.DriveID);
                }
            }
        });
        dlg.show(_editorPage.getActivity().getFragmentManager(), "SelectNote");
    }
    
	/**
	 * Builds a cover page from the sheet state file. It restores the file's model manager, inserts
	 * a new page built from the coverParam option in front of its first page, and applies the
	 * result as a form template. The model manager is closed even if this throws, and a null file
	 * does nothing.
	 */
	private void addCover(CmContext option, LibrarySheetViewDialog.SheetChangeType type, File stateFile) {
		CreateModelParams coverParams = (CreateModelParams)option.getExtData("coverParam");
    	if (stateFile != null) {
    		IModelManager sheetModelManager = ModelManagerFactory.restoreModelManager(stateFile);
    		try {
    			IModel pageModel = NtDocumentTemplate.newPage(sheetModelManager, coverParams);
    			IModel sheetModel = sheetModelManager.getRootModel();
    			sheetModel.insertBefore(sheetModel.getFirstChild(), pageModel);
    			applyFormTemplateFromModelManager(sheetModelManager, type);
    		} finally {
    			sheetModelManager.close();
    		}
    	}
	}
	
	/**
	 * Runs on a background thread through cancelAndEnsureRunOnBackground with the key
	 * "RestoringPage". It reads the storage file and change type from options, which must be
	 * non-null.
	 */
	private void handleApplySheetTemplate(CmContext options) {
		
		CmTaskManager.getInstance().cancelAndEnsureRunOnBackground("RestoringPage",
            new Runnable() {
                @Override
                public void run() {
                	File storageFile = (File)options.getExtData("storageFile");
                	LibrarySheetViewDialog.SheetChangeType type = (LibrarySheetViewDialog.SheetChangeType)options.getExtData("sheetChangeType");
                	// Adding a cover to a document that already has a front cover is turned into
                	// ChangeCover.
                	if (type == LibrarySheetViewDialog.SheetChangeType.AddCover) {
                		NtDocumentSettings documentSettings = (NtDocumentSettings)getInstance().getDocument().getDocumentSettingsForType("MMJNtDocumentSettings");
                		if (documentSettings != null && documentSettings.hasFrontCover() == true) {
                			addCover(options, LibrarySheetViewDialog.SheetChangeType.ChangeCover, storageFile);
                		} else {
                			addCover(options, type, storageFile);
                		}
                		
                	} else {
                		applyFormTemplateFromStatefile(storageFile, type);
                	}
                }
            },
            null, null);
	}

    /**
     * Restores a model manager from the file, applies it, and closes it even if applying throws.
     * Returns false when the restore gives null.
     */
    private boolean applyFormTemplateFromStatefile(File fileStorage, LibrarySheetViewDialog.SheetChangeType type) {
    	IModelManager srcModelManager = ModelManagerFactory.restoreModelManager(fileStorage);
    	
    	boolean applied;
    	if (srcModelManager == null) {
    		applied = false;
    	} else {
    		try {
    			applied = applyFormTemplateFromModelManager(srcModelManager, type);
    		} finally {
   				srcModelManager.close();
    		}
    	}
    	
    	return applied;
    }
    
    /**
     * Applies through the main sheet. Precondition: a document is open, because _document is used
     * without a check.
     */
    private boolean applyFormTemplateFromModelManager(IModelManager srcModelManager, LibrarySheetViewDialog.SheetChangeType type) {

    	boolean applied;
    	if (srcModelManager == null) {
    		applied = false;
    	} else {
        	NtNoteController noteController = _document.getMainSheet();
            applied = noteController.applyFormTemplate(srcModelManager, type);
    	}

		return applied;
    }
    
    // statefileの内容からページ数を取得する
    public int pageCountFromStatefile(File stateFileStorage ) {
    	// An exception while counting is logged and 0 is returned. The model manager is closed in
    	// every case, and a failed restore also gives 0.
    	IModelManager srcModelManager = ModelManagerFactory.restoreModelManager(stateFileStorage);
    	
		int count = 0;
    	if (srcModelManager != null) {
    		try {
    			count = pageCountFromModelManager(srcModelManager);
			} catch (Exception e) {
				CmLog.error(e, "pageCountFromStateFile ERROR!");
			} finally {
				srcModelManager.close();
			}
		}
    	
    	return count;
    }
    
    // ルートモデルの子（ページ）の数を数える
    private int pageCountFromModelManager(IModelManager srcModelManager)
    {
        // Counts the root's children by following sibling links: a root with three pages gives 3,
        // and one with no children gives 0.
        IModel rootModel = srcModelManager.getRootModel();
        IModel curModel = rootModel.getFirstChild();
        
        int count = 0;
        for (; curModel != null; curModel = curModel.getNextSibling()) {
			count++;
		}
        
    	return count;
    }
    
    public void hideDetailWindow(boolean animated) {
        if (_editorPage != null)
            _editorPage.closeDetailWindow();
    }
    
    public void refreshDetailWindow() {
        if (_editorPage != null)
            _editorPage.refreshDetailWindow();
    }
    
    public void hover_refresh() {
        if (_editorPage != null)
            _editorPage.updateButtonStatus();
    }
    
    /**
     * The hover view is looked up by ID on each call. These methods do nothing, or report hidden
     * or false, when the view is absent.
     */
    public void hover_show()
    {
        CustomHoverSelectorView hover = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
        if (hover != null)
            hover.show();
    }
    
    public void hover_hide()
    {
        CustomHoverSelectorView hover = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
        if (hover != null)
            hover.hide();
    }

    public boolean hover_isShow()
    {
        CustomHoverSelectorView hover = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
        return (hover == null) ? false : hover.isShow();
    }
    
    public boolean navibar_isOpen()
    {
        return _editorPage.isShowEditorBars();
    }
    
    /**
     * Fills r with the hover position and returns true, or returns false and leaves r untouched
     * when there is no hover view.
     */
    public boolean getHoverPosition(Rect r) {
        CustomHoverSelectorView hover = (CustomHoverSelectorView)_editorPage.getActivity().findViewById(R.id.CustomHoverSelectorView);
        if (hover == null)
            return false;
        hover.getHoverPosition(r);
        return true;
    }
    
    public TrialModeBar getTrialModeBar() {
        return _editorPage == null ? null : _editorPage.getTrialModeBar();
    }
    
    public void showTrialModeBar(boolean animated)
    {
    }
    
    public void hideTrialModeBar(boolean animated)
    {
    }
        
    /**
     * Exports the open document to a user-chosen .atdoc file. The selection dialog runs on the UI
     * thread and the export on a background thread, and the result is shown in a dialog posted
     * back to the UI thread. Errors while setting up the dialog are only logged.
     */
    public void handleExportPoisonousMushroom(CmContext options) {
        HashMap<String, String> mushroomDic = PmCentre.getGenom(options);
        
        try {
            final StringBuffer error = new StringBuffer();
            String title = _document.getDocumentTitle();
            
            String[] ext = new String[]{".atdoc"};
            final File initialDir = MainActivity.getInitiaHayabusaDocFileDir();
            UiFileSelectDialog.selectFileForWrite(initialDir, title, ext, ".atdoc", 0,
            		_editorPage.getActivity().getFragmentManager(),
                    new UiFileSelectDialog.IFileSelectionResult() {
                        @Override
                        public void fileSelected(final File file, final File baseDir) {
                            // The chosen directory is stored under LastAtdocDir before the export
                            // starts.
                            NtUserDefaults.getInstance().setValue("LastAtdocDir", baseDir.getPath());
                            
                            CmTaskManager.getInstance().runOnBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // Message choice: success gives the success text. A failure
                                    // with text in the error buffer shows that text, and any other
                                    // failure or exception shows the generic export error.
                                    String msg = null;
                                    try {
                                        // 編集中のドキュメントを対象にする
                                        if (_document.exportAsHayabusadoc(file, mushroomDic, error, null, true, true, VcRecordingsDef.VcConvOption.SHARED))
                                            msg = CmUtils.loadString(R.string.Msg_ExportSuccess);
                                        else if (error.length() > 0)
                                            msg = error.toString();
                                        else
                                            msg = CmUtils.loadString(R.string.Msg_ExportError);
                                    } catch (Throwable e) {
                                        CmLog.error(e, "NtEditowWindowController#handleExportPoisonousMushroom: caught an unexpected exception.");
                                        msg = CmUtils.loadString(R.string.Msg_ExportError);
                                    } finally {
                                        if (msg != null) {
                                            final String errorMsg = msg;
                                            CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CmUtils.confirmDialog(errorMsg, CmUtils.loadString(R.string.app_name), null);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            CmLog.error(e, "NtEditorWindowController.handleExportPoisonousMushroom");
        }
    }

    // RetainDataは、Activity再生成をまたいで保持するObjectを格納する
    public NtRetainData createRetainData()
    {
    	// Created on first request and reused afterwards. It is stored on the singleton, so it
    	// survives activity recreation.
    	if (_retainData == null) {
    		_retainData = new NtRetainData();
    	}
        return _retainData;
    }
    
    public NtRetainData getRetainData()
    {
        return _retainData;
    }
    
    public static NtRetainData retainData() {
        return _windowController != null ? _windowController.getRetainData() : null;
    }
    
    public void openCollaboModeBar() {
    	if (_editorPage != null) {
    		_editorPage.openCollaboModeBar();
    	}
    }
    
    public void closeCollaboModeBar() {
    	if (_editorPage != null) {
    		_editorPage.closeCollaboModeBar();
    	}
    }
    
    public NsCollaboModeViewBase getCollaboModeBar() {
        return (_editorPage != null) ? _editorPage.getCollaboModeBar() : null;
    }
    
    /**
     * Counts nested strokes and opens a session on the first one. Calls from other threads are
     * re-posted to the UI thread, so the counter and flag are only changed there.
     */
    public void userDrawingStart()
    {
    	if (m_userDrawingFlagResetTimer != null)
    	{
	    	final CmTaskManager tm = CmTaskManager.getInstance();
			if (!tm.isUIThread()) {
				tm.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingStart();
					}
				});
				return;
			}
			
			// A pending reset is cancelled so the current session continues.
			if (m_userDrawingFlagResetTimer.isEnabled())
				m_userDrawingFlagResetTimer.cancel();
			m_userDrawingCount++;
	    	if (!m_userDrawingFlag)
	    	{
	    		m_userDrawingFlag = true;
	    		onUserDrawingStart();
                if (UserDrawingStartEvent != null) UserDrawingStartEvent.fire(null);
	    	}
    	}
    }
    
    /**
     * Closes one stroke, never taking the count below zero. At zero, the flag is cleared only by
     * the timer after the reset delay, unless a new stroke starts first. Example: start, start,
     * end, end → count 2 → 0, timer scheduled; a start within 3000 ms cancels it with no new start
     * event.
     */
    public void userDrawingEnd()
    {
    	if (m_userDrawingFlagResetTimer != null)
    	{
	    	final CmTaskManager tm = CmTaskManager.getInstance();
			if (!tm.isUIThread()) {
				tm.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						userDrawingEnd();
					}
				});
				return;
			}
			
			m_userDrawingCount--;
			if (m_userDrawingCount < 0)	m_userDrawingCount = 0;
			// A timer already pending is not rescheduled, so the delay counts from the first time
			// the count reached zero.
			if (m_userDrawingCount == 0 && !m_userDrawingFlagResetTimer.isEnabled())
			{
				if (mUserDrawingResetTimerFired == null)
					mUserDrawingResetTimerFired = new UserDrawingResetTimerFired();
	    		m_userDrawingFlagResetTimer.schedule(mUserDrawingResetTimerFired, MMJNT_USER_DRAWING_RESET_ELAPSE);
			}
    	}
    }
    
    /**
     * Ends the session at once: cancels the timer, zeroes the count and fires the end event if a
     * session was open.
     */
    public void resetUserDrawing()
    {
    	if (m_userDrawingFlagResetTimer != null)
    	{
	        final CmTaskManager tm = CmTaskManager.getInstance();
			if (!tm.isUIThread()) {
				tm.safeRunOnUIThread(new Runnable() {
					@Override
					public void run() {
						resetUserDrawing();
					}
				});
				return;
			}
			
			if (m_userDrawingFlagResetTimer.isEnabled())
				m_userDrawingFlagResetTimer.cancel();
	    	m_userDrawingCount = 0;
	    	if (m_userDrawingFlag)
	    	{
	    		m_userDrawingFlag = false;
	    		onUserDrawingEnd();
	            UserDrawingEndEvent.fire(null);
	    	}
    	}
    }

    /**
     * Off the UI thread, the flag is read by running a Callable on the UI thread and returning its
     * result.
     */
    public boolean isUserDrawing()
    {
    	final CmTaskManager tm = CmTaskManager.getInstance();
    	if (!tm.isUIThread()) {
    		Boolean r = tm.safeRunOnUIThread(new Callable<Boolean>(){
    			@Override
    			public Boolean call() throws Exception {
    				return m_userDrawingFlag;
    			}});
    		return r.booleanValue();
    	} else
    		return m_userDrawingFlag;
    }

    /**
     * Created on first scheduling and reused for every later reset.
     */
    UserDrawingResetTimerFired mUserDrawingResetTimerFired = null;
    
    /**
     * Timer action that closes the session if it is still open.
     */
    class UserDrawingResetTimerFired implements Runnable {
		@Override
		public void run() {
			if (m_userDrawingFlag)
	    	{
	    		m_userDrawingFlag = false;
	    		onUserDrawingEnd();
	            UserDrawingEndEvent.fire(null);
	    	}
		}
    }

    /**
     * Pauses direction dispatching while the user draws. It uses _document without a null check,
     * so a document is expected to be open when a session starts.
     */
    void onUserDrawingStart()
    {
		CmLog.debug("onUserDrawingStart");
        NsDirectionManager directionManager = _document.getDirectionManager();
        if (directionManager != null)
        	 directionManager.pauseDispatching();
    }

    /**
     * Resumes direction dispatching when the session ends, if a document is still open.
     */
    void onUserDrawingEnd()
    {
		CmLog.debug("onUserDrawingEnd");
		if (_document != null)
		{
	        NsDirectionManager directionManager = _document.getDirectionManager();
	        if (directionManager != null)
	        	 directionManager.resumeDispatching();
		}
    }
    
    /**
     *  NtDocument の CtDocTagManager を返す
     */
    public CtDocTagManager getDocTagManager() {
    	return getDocument().getDocTagManager();
    }
    
    /**
     *  再生・早送りバーが表示されているかを取得する
     *
     *  @return true: 表示されている / false:消えている 
     */
    public boolean isShowPlayerBar() {
    	return (_editorPage == null) ? false : _editorPage.isShowPlayerBar();    
    }
    
    /**
     *  再生風景が表示されているかを取得する
     *
     *  @return true: 表示されている / false:消えている
     */
    public boolean isShowPlaylist() {
    	return (_editorPage == null) ? false : _editorPage.isShowPlaylist();
    }

    public VcPlayerBar getPlayerBar() {
    	return (_editorPage == null) ? null : _editorPage.getPlayerBar();
    }

    public VcPlaylist getPlaylist() {
    	return (_editorPage == null) ? null : _editorPage.getPlaylist();
    }

    /**
     *  再生・早送りバーを表示させる
     *  
     *  @param showPlaylist プレイリストも表示させるか
     */
    public void showPlayerBar(boolean showPlaylist) {
    	if (_editorPage != null)
    		_editorPage.showPlayerBar(showPlaylist);
    }
    
    /**
     *  再生風景を表示させる
     */
    public void showPlaylist() {
    	if (_editorPage != null)
    		_editorPage.showPlaylist();
    }
    
    /**
     *  再生・早送りバーを消す
     */
    public void hidePlayerBar() {
    	if (_editorPage != null)
    		_editorPage.hidePlayerBar();
    }

    /**
     *  再生風景を消す
     */
    public void hidePlaylist() {
    	if (_editorPage != null)
    		_editorPage.hidePlaylist();
    }
    
    /**
     *  音声関連のフラートパレットを表示させる
     *  
     *  @param options フラートを表示させるアンカーとなるViewがparamで渡される
     */
    public void handleVoiceNavigation(CmContext options) {
    	// Options must carry the anchor view under "AnchorView"; the voice palette is shown at
    	// that view.
    	EditorActivity act = (EditorActivity)this.getEditorDelegate().getActivity();
    	UiTinyPalletViewGroup pallet = act.getHover().getTinyPallet();
    	View anchor = (View) options.getExtData("AnchorView");

    	pallet.voicePalletShow(anchor);
    }

    /*
     * ボイスコマンド
     */
    @SuppressWarnings("deprecation")
	public void handlePlayAndShowPlayerBar() {
    	// While recording, this adds an index through the command manager. Otherwise it opens the
    	// player bar with its playlist, or presses play when the bar is already showing.
    	if (VcRecorder.VC_RECORDING_STATUS.RECORDING == VcRecorder.getSharedInstance().getRecordingStatus()) {
    		this.getCommandManager().execCommand(NtCommand.CMD_VC_ADD_INDEX, null);
    	} else {
    		if (!isShowPlayerBar())
    			showPlayerBar(true);
    		else
    			getPlayerBar().handlePlayButtonTouchUp();
    	}
    }
    // --------------------------------------
    
    public NtJumpList<?> getJumpList() {
    	return _editorPage.getJumpList();
    }
    
    /**
     *  ToAppDirection の送信先アプリに戻すことを許可するかどうかの判断
     *  
     *  @param srcInfo コラボデータから作成されたドキュメントであれば、srcInfo = Map の形で、コラボドキュメントの情報が格納されている
     *  
     */
    public static boolean isSendToSrcAppTarget(Map<String, Object> srcInfo)
    	{
		// True when srcInfo is non-null and none of package, class and sendbackformat is exactly
		// the empty string. A missing key reads as null, which does not equal "", so a map without
		// any of these keys also returns true.
		boolean result = false;
		
    	if (srcInfo != null) {
    		 final String srcPackage = (String) srcInfo.get("package");
    		 final String srcClass = (String) srcInfo.get("class");
    		 final String sendBackFormat = (String) srcInfo.get("sendbackformat");
    		 
    		 if (!"".equals(srcPackage) && !"".equals(srcClass) && !"".equals(sendBackFormat)) {
    			 result = true;
    		 }
    	} else {
    		result = false;
    	}
    	
        return result;
    }

}
