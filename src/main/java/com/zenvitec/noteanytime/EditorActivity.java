/*
 * Hosts the note editor screen. onCreate picks a command from the intent extras or the saved
 * state, gets an NtDocumentEditor from DmDocumentManager, from a drive document manager callback
 * or from RetainData, and builds a MainViewport whose first size change starts
 * NtEditorWindowController.editDocument. Commands that arrive while a note is loading wait in
 * FirstJob and run in the background once the viewport reports the load complete. The page list,
 * jump list, detail window, bars and player are fragments; their show and hide calls are queued
 * after onSaveInstanceState and replayed on resume or recreate. Leaving goes through
 * returnToCabinet, which saves in the background and starts the note list activity.
 */
package com.zenvitec.noteanytime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.IAction1;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cm.IntentContent;
import com.zenvitec.cm.PBE;
import com.zenvitec.cm.SizeF;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.ct.template.CtTemplateManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.sprite.Layer;
import com.zenvitec.df.sprite.Stage;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerOpenMode;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtErrorCode;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtInkManager;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPenTemplate;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtRetainData;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtSystemPenSettings;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.nt.sns.TumblrSendImage;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.ui.CommandFloater;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.WebPageActivity;
import com.zenvitec.ui.ZoomBar;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.dialog.DocumentThumbnail;
import com.zenvitec.ui.dialog.PaperBackground;
import com.zenvitec.ui.dialog.PoisonousMushroomCreatorDialog;
import com.zenvitec.ui.dialog.ShapeList;
import com.zenvitec.ui.dialog.UiAlertDialog;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.ui.library.develop.StoreServerSelectDialog;
import com.zenvitec.ui.library.item.LibraryViewDialog;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import com.zenvitec.un.text.UnTextUnitStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Editor screen; the single live instance is kept in the static _instance, which OwnerView and the
 * expiration dialog read.
 *
 * Editor screen. Only one instance is tracked at a time, and the document editor, viewport, text
 * cursors and first job are handed over through RetainData so a recreated activity can reuse them
 * instead of reopening the document.
 *
 * The list status fields hold Android visibility values: 0 is View.VISIBLE (list open), 4 is
 * View.INVISIBLE (only the tab bar shows), and 8 is View.GONE (the list is not in use). The page
 * list and jump list share one bottom bar. Normally one of them is GONE while the other is VISIBLE
 * or INVISIBLE.
 */
public class EditorActivity extends Activity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor , HistoryBarDriver.OnHistoryBarHeightChangeListener {

	/**
	 * Registered with the application's fatal error event from onCreate to onDestroy. While mAlive
	 * is true (after onCreate or onResume, until onPause), a fatal error sets the
	 * FatalErrorOnEditing user default to true. onCreate resets that default to false, so a true
	 * value read later means a crash happened while an editor was in the foreground after it was
	 * last created.
	 */
	static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener {
		boolean mAlive = false;
		
		@Override
		public boolean onFatalError(Thread thread, Throwable e) {
			// The write is wrapped so that a failure while recording the flag is only logged and
			// never throws a second error out of the fatal error handler.
			try {
				if (mAlive) {
					NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", true);
				}
			} catch (Throwable e2) {
				CmLog.error(e2);
			}
			return false;
		}
		
		void onCreate() {
			mAlive = true;
			// Clears any flag left by an earlier run before registering, so an old crash is not
			// reported again for this session.
			NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", false);
			NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
		}
		void onDestroy() {
			// Unregistering keeps the application-wide event from calling a listener whose
			// activity has been destroyed.
			NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
		}
		void onResume() {
			// onResume and onPause switch the flag so only crashes while the editor is in the
			// foreground are recorded.
			mAlive = true;
		}
		void onPause() {
			mAlive = false;
		}
	}
	
	/**
	 * Stateless adapter given to the editor window as the owner of the main view. Each method
	 * reads the static _instance at call time, so after a recreation it forwards to the new
	 * activity rather than to the one that was live when loading began. Only addMainView checks
	 * for a missing instance.
	 */
	static final class OwnerView implements INtOwnerView {
		@Override
		public void addMainView(DfNoteController rootController) {
			if (EditorActivity._instance != null) {
				EditorActivity._instance.addMainView(rootController);
			}
		}
		@Override
		public Context getAndroidContext() {
			return EditorActivity._instance;
		}
		@Override
		public Viewport getViewport() {
			return EditorActivity._instance.getViewport();
		}
		@Override
		public INtEditor getEditor() {
			return EditorActivity._instance;
		}
	}
	
    @Deprecated
    public static abstract class OnActivityResult {
        public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
        protected void execCommand(NtCommand cmd, CmContext ctx) {
            NtEditorWindowController.getInstance().getCommandManager().execCommand(cmd, ctx);
        }
    }


	/**
	 * Bridges link-jump size changes, which can arrive on any thread, to updateJumpLabel on the UI
	 * thread. It holds the activity; detachEditorWindowController removes it from the link-jump
	 * manager and calls dispose to drop that reference.
	 */
	static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
		EditorActivity mOwner;
		LinkJumpChangeListener(EditorActivity owner) {
			mOwner = owner;
		}
		@Override
		public void sizeChanged() {
			// Posted asynchronously because the manager may fire from a background thread and
			// updateJumpLabel touches views.
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					mOwner.updateJumpLabel();
				}		
			});
		}
		/**
		 * Called when the listener is removed so it no longer keeps the activity reachable.
		 */
		public void dispose() {
			mOwner = null;
		}
	}
	/**
	 * Registered under the PaintResponse user default in initViewport and removed in
	 * detachViewport; each change reapplies the minimum paint interval to whatever root viewport
	 * is current at that moment.
	 */
	private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults>{
		@Override
		public void invoke(NtUserDefaults arg) {
			// Reads _rootView at call time, so after a viewport swap the new viewport gets the
			// setting; a null viewport is ignored by setMinPaintInterval.
			setMinPaintInterval(arg, _rootView);
		}
	}
	
	/**
	 * Values of the Key_Command intent extra. onCreate decides how to obtain the document editor
	 * from them; onNewIntent handles editNote, editImportedNote, copyFromTemplate and
	 * discardActivity for an editor that is already running.
	 */
	public static final String CMD_CopyFromTemplate = "copyFromTemplate";
	public static final String CMD_CopyFromTemplateAsNew = "copyFromTemplateAsNew";
	public static final String CMD_CopyNote = "copyNote";
	public static final String CMD_DiscardActivity = "discardActivity";
	public static final String CMD_EditImportedNote = "editImportedNote";
	public static final String CMD_EditNote = "editNote";
	public static final String CMD_NewNote = "newNote";
	public static final String CMD_Restore = "restore";
	public static final String CMD_StartGuide = "startGuide";
	
	/**
	 * Keys of the saved-instance Bundle, written in onSaveInstanceState and read in onCreate,
	 * initControls and the list initializers. Some share their string with the Key_ intent extras
	 * below, such as docid and driveid.
	 */
	static final String KEY_DocumentId = "docid";
	static final String KEY_DriveId = "driveid";
	static final String KEY_CopiedDocId = "copiedDocId";
	static final String KEY_IsReadOnly = "IsReadOnly";
	static final String KEY_Resumed = "IWillBeBack";
	static final String KEY_ActionBarShown = "ActionBarShown";	
	static final String KEY_PageListShown = "PageListShown";
	static final String KEY_JumpListShown = "JumpListShown";
	static final String KEY_JumpListPosition = "JumpListPosition";
	static final String KEY_FullScreen = "FullScreen";
	static final String KEY_TextUnitInputStyleBarShown = "TextUnitInputStyleBarShown";
	static final String KEY_SetTextUnitLocationShown = "SetTextUnitLocationShown";
	static final String KEY_UnTextEditUserInfoViewShown = "UnTextEditUserInfoViewShown";
	static final String KEY_SearchTextBarShown = "SearchTextBarShown";
	static final String KEY_VoicePalletShown = "VoicePalletShown";
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	static final String KEY_HistoryTabSelection = "HistoryBarSelection";
	static final String KEY_HoverData = "HoverData";
	static final String KEY_ShowError = "ShowError";
	static final String KEY_ListMultiSelectionMode = "ListMultiSelectionMode";
	static final String KEY_ListMultiSelections = "ListMultiSelections";
	static final String KEY_BottomBarShown = "BottomBarShown";
	
	/**
	 * Intent extra keys that other screens put into the launch intent; onCreate reads them from
	 * getIntent and onNewIntent from each new intent.
	 */
	public static final String Key_Command = "command";
	public static final String Key_ContentsFile = "contentsFile";
	public static final String Key_CopiedDocID = "copiedDocId";
	public static final String Key_DocID = "docid";
	public static final String Key_DriveID = "driveid";
	public static final String Key_FolderPath = "folderPath";
	public static final String Key_GiveTags = "giveTags";
	public static final String Key_IsReadOnly = "IsReadOnly";
	public static final String Key_NoteTemplateDocID = "noteTemplateDocId";
	public static final String Key_PBE = "pbe";
	public static final String Key_SrcInfo = "srcInfo";
	public static final String Key_Tags = "tags";
	
	private static final float MENU_BUTTON_WIDTH = 42.0F;
	private static final float MENU_TOP_MARGIN = 8.0F;
	/**
	 * Error view types stored in _showError and saved under KEY_ShowError, with 0 meaning the
	 * normal view. When a recreated activity finds a nonzero saved value, onCreate rebuilds the
	 * views from retained data and goes straight back into transitionToErrorView.
	 */
	static final int SHOWERROR_DM = 2;
	static final int SHOWERROR_ERRORINFO = 3;
	static final int SHOWERROR_LOADNOTE = 1;
	static final boolean SHOW_STATUSBAR_ALWAYS = true;
	static final boolean SUPPRESS_ROTATION_ON_LOADING = false;
	private static final boolean S_RETURN_TO_CABINET_ON_FINISHING_PAUSE = false;
	/**
	 * Fragment tags used with findFragmentByTag, so a fragment that the FragmentManager restored
	 * after recreation is found and reused instead of a second copy being added.
	 */
	private static final String TAG_COMMAND_FLOATER = "CommandFloater";
	private static final String TAG_DWINDOW = "DetailWindow";
	private static final String TAG_PLAYERBAR = "PlayerBar";
	private static final String TAG_PLAYLIST = "Playlist";
	private static final String TAG_TRIALMODEBAR = "TrialModeBar";
	private static final String TAG_ZOOMBAR = "ZoomBar";
	
	/** メインビューポート */
	/**
	 * このアプリのルートViewport
	 */
	MainViewport _rootView;
	/** テキストカーソル */
	private TextCursors _textCursors;
	/*package*/ NtSetTextLocation	    _textUnitLocation = null;		// テキストユニット表示位置指定UI
	/** 文字検索バー */
	NtSearchTextBar _searchTextBar;
    /** スクロールボタン */
    ScrollButtonManager _scrollButtonManager = null;
    /** タイトル用GestureDetector */
    GestureDetector _titleGestureDetector;

    /**
     * The activity currently treated as live. onCreate destroys any older instance with
     * execDestroy before replacing it, and execDestroy clears the field only while it still points
     * at itself, so a late destroy of an old instance cannot null out a newer one.
     */
    private static EditorActivity _instance = null;
	static boolean _hasGuidanceShown = false;
	/**
	 * A single OwnerView shared by all instances; it resolves _instance on every call.
	 */
	private static final INtOwnerView ownerView = new OwnerView();
	/**
	 * Maps an options-menu item id to a PopupCommand by ordinal in onOptionsItemSelected, so item
	 * ids are expected to be PopupCommand ordinals.
	 */
	static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();
	/** カメラで撮影した画像の保存先 */
	static boolean s_saveToGallery = false;
	/**
	 * Both camera fields are static so they survive recreation of this activity while the camera
	 * app is in front. captureImageAndAddUnit sets them, and the AddByCamera branch of
	 * onActivityResult reads the file and clears it.
	 */
	static File s_photoFile = null;

	/** モードバーの表示制御 */
	EditorActivityModeBarController _modeBarController = null;
	/** History Barのドライバー */
	HistoryBarDriver _historyBarDriver = null;
	/** ページ一覧 */
	/** ページリスト */
	/** デタールリストページ */
	NtPageList<?> _pageList;
	/** ジャンプ一覧 */
	/** ジャンプリスト */
	/** デタールリストジャンプ */
	NtJumpList<?> _jumpList = null;
	/** ドキュメントエディタ */
	/**
	 * このアプリのルートViewportコントローラ
	 */
	NtDocumentEditor _documentEditor;
    /**
     * Found or created lazily by getPlayerBar under TAG_PLAYERBAR; execDestroy only drops the
     * reference, the fragment itself stays with the FragmentManager.
     */
    VcPlayerBar _playerBar = null;
    /** 再生リスト */
    VcPlaylist _playlist = null;
	/** 試用版最下縁表示バー */
	TrialModeBar _trialModeBar;
	/** 詳細操作ウィンドウ */
	DetailWindow _detailWindow = null;
	/** エディタ用ウインドウ・コントローラ */
	/*package*/ NtEditorWindowController _editorWindow = null;
    /** FXマネージャ */
    FxManager _fxmanager = null;
	/**
	 * Created in onCreate, added to the main layout by initViewport, bound to the note sheet in
	 * bindUIToDocument and unbound in execDestroy.
	 */
	UiDungeonMapView _dungeonMap;
	/**
	 * Layout that detects the soft keyboard being shown or hidden; the soft-input methods further
	 * down only delegate to it.
	 */
	FrameLayoutDetectableSoftInput _detectableSI;
	/**
	 * The view currently placed beside the main layout to receive keyboard input. At most one is
	 * attached at a time; execDestroy stores it in RetainData so a recreated activity can attach
	 * it again.
	 */
	private View _viewForSoftInput;
	/** コネクティビティ */
	BroadcastReceiver m_connectivityActionReceiver;
	

	
    /** 開こうとしているドキュメントのID */
    String _documentID = null;
    /** 開こうとしているドキュメントのドライブID */
    String _driveID = null;
    /** コピーして開こうとしているドキュメントのID */
    String _copiedDocID = null;
    /** 開こうとしているドキュメントが読み取り専用かどうか */
    boolean _isReadOnly = false;
    /** ページリストの表示状態 */
    int _pageListShown  = View.INVISIBLE;
    /**
     * Starts GONE, so on a new activity the page list owns the shared bottom bar until
     * changeToJumpList is used.
     */
    int _jumpListShown = View.GONE;
    /**
     * Selected jump list index, restored from saved state and passed to NtJumpList.initializeList.
     * initItemList resets it to -1 when a new note is attached, and onSaveInstanceState stores -1
     * when there is no jump list.
     */
    int _jumpListPosition = 0;
    /**
     * While true, updatePageLabel and updateJumpLabel return at once; other editor code sets it
     * through setStopUpdateListLabel.
     */
    boolean _stopUpdateListLabel = false;
    /** アクションバーの表示状態 */
    boolean _actionBarShown = true;
    /** メニュー */
    CustomMenuView  _menu = null;
    /** ホバーセレクタ */
    CustomHoverSelectorView _hover = null;
	/**
	 * Created with the activity and driven by onCreate, onResume, onPause and execDestroy.
	 */
	FatalErrorListener _errorListener = new FatalErrorListener();
	/**
	 * Current error view type; transitionToErrorView sets it and transitionToNormalView resets it
	 * to 0.
	 */
	int _showError = 0;
	String _errorMessage = null;

	/**
	 * Starts true; the retained-data path of onCreate overwrites it with the saved value, or with
	 * false when there is no saved state.
	 */
	boolean _fullScreen = true;

	/**
	 * Set true at the end of onSaveInstanceState and back to false by
	 * processFragmentStateRequests. While true, the show, hide and gone helpers record a request
	 * instead of committing a FragmentTransaction, because the FragmentManager throws when a
	 * transaction is committed after the state has been saved.
	 */
	boolean _fragmentSaved = false;
	/**
	 * Pending fragment states. put overwrites, so only the last request per fragment is kept;
	 * fragments with a non-empty tag are keyed by tag and the rest by id.
	 */
	HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<String, Integer>();
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<Integer, Integer>();
	/**
	 * Makes the save-and-leave sequence in returnToCabinetInternal run once. It is read and
	 * written under this activity's monitor because close requests can come from background
	 * callbacks.
	 */
	private boolean mClosing = false;
	/** 1回だけ行う処理 */
	FirstJob _firstJob = new FirstJob();
	/** 機能制限の変更ハンドラ */
	private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;
	/** ペン描画での応答性が変更になった際に呼ばれるリスナ */
	private PaintResponseChangedEventListener _paintResponseChangedListener = new PaintResponseChangedEventListener();
	
	/** コマンドボタン位置の変更ハンドラ */
	private ICmEventHandler<NtUserDefaults> _onCommandButtonAlignmentChanged = new ICmEventHandler<NtUserDefaults>() {
		@Override
		public void invoke(NtUserDefaults defaults) {
			// A CommandButtons value of 0 removes the alignment spacer (GONE) so the command
			// buttons move to the other side. Any other value keeps it INVISIBLE, which still
			// takes up space. The default of 1 keeps the spacer.
			int alignment = defaults.getIntValue("CommandButtons", 1);
			View space = findViewById(R.id.editor_bottombar_commands_align);
			space.setVisibility(alignment==0 ? View.GONE : View.INVISIBLE);
		}
	};
	
	/** スクロールボタンの表示/非表示ハンドラ */
	private ICmEventHandler<NtUserDefaults> _onShowScrollButtonsChanged = new ICmEventHandler<NtUserDefaults>() {
		@Override
		public void invoke(NtUserDefaults defaults) {
			// Creates the scroll button manager, bound to the current main sheet, only when the
			// feature is available and the user setting is on, and destroys it otherwise. The null
			// checks make repeated calls with the same setting do nothing.
			if (EditorActivity.isOneTapScrollerEnabled(defaults)) {
				if (_scrollButtonManager==null) {
					_scrollButtonManager = new ScrollButtonManager((RelativeLayout) findViewById(R.id.main));
					_scrollButtonManager.bind(getMainSheet());
				}
			} else {
				if (_scrollButtonManager!=null) {
					_scrollButtonManager.destroy();
					_scrollButtonManager=null;
				}
			}
		}
	};
	
	/** リンクジャンプの変更を監視して、表示を更新するリスナ */
	private LinkJumpChangeListener _linkJumpChangeListener = null;

	/**
	 * Set only by the deprecated openActivity overloads and cleared by the plain one, so starting
	 * an activity the plain way discards any callback still pending.
	 */
	private OnActivityResult _onActivityResults = null;

    // コラボモードバーのView
    private NsCollaboModeViewBase mCollaboModeBar = null;

	/**
	 * Non-null only while registered on the tablet collabo bar; setCollaboModeBarListeners and
	 * removeCollaboModeBarListeners use it as the registered flag.
	 */
	private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;

	/**
	 * Gap in dp between the collabo bar and the detail-window button, added to the bar width in
	 * onCollaboModeBarWidthChanged.
	 */
	private final int SPACE_BETWEEN_COLLABOBAR_AND_DETAILWINBTN = 20;
	
	/**
	 * Created on the first history bar height change and reused, so every later change posts the
	 * same runnable.
	 */
	private Runnable _historyBarHeightChangedRunnable = null;
	
	public EditorActivity()
	{
		super();
	}
	
	@Override
	public INtOwnerView getOwnerView() {
		return ownerView;
	}

	/**
	 * Null until the editor window exists and again after detachEditorWindowController, so callers
	 * must expect null.
	 */
	private NtDocument getDocument() {
		return (_editorWindow!=null) ? _editorWindow.getDocument() : null;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Returns null when there is no editor window or no document yet, which is the normal state
	 * during onCreate before the note has loaded; most callers test the result before using the
	 * sheet.
	 */
	public NtNoteController getMainSheet() {
		NtNoteController controller = null;
		if (_editorWindow!=null) {
			NtDocument doc = _editorWindow.getDocument();
			if (doc!=null) {
				controller = doc.getMainSheet();
			}
		}
		return controller;
	}
	
	@Override
	public CustomMenuView getMenu() {
		return _menu;
	}

	@Override
	public CustomHoverSelectorView getHover() {
		return _hover;
	}

	/**
	 * Compares now with a fixed expiry moment built with Calendar.set, where the month is
	 * zero-based. At or after that moment it shows a non-cancelable alert whose OK button opens
	 * MainActivity on tablet-sized screens or NoteListViewActivity otherwise and finishes this
	 * activity, and returns false. Before it, nothing is shown and the result is true.
	 */
	private boolean checkExpirationDate() {
		Calendar expire = Calendar.getInstance();
		expire.set(2013, 5, 1, 0, 0, 0);
		Calendar now = Calendar.getInstance();
		boolean ret = true;
		if (now.compareTo(expire) >= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.UiAlertDialogTheme);
			Resources res = getResources();
			builder.setMessage(res.getString(R.string.Msg_Error_Expired_Beta));
			builder.setPositiveButton(res.getString(R.string.Msg_OK),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent intent;
							if (CmUtils.isTabletSize()) {
								// タブレット用
								intent = new Intent(EditorActivity._instance, MainActivity.class);
							} else {
								// スマホ用
								intent = new Intent(EditorActivity._instance, NoteListViewActivity.class);
							}
							startActivity(intent);
							finish();
						}
					}
			);
			// Not cancelable, so the only way out of the dialog is the OK button, which leaves the
			// editor.
			builder.setCancelable(false);
			AlertDialog dlg = builder.create();
			dlg.show();
			ret = false;
		}
		return ret;
	}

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
		
		// A new instance can be created before the old one is destroyed. execDestroy releases the
		// old one's listeners, views and controller first; after _instance is reassigned, the old
		// instance's own execDestroy will no longer clear it.
		if(_instance != null && this != _instance) {
			CmLog.info("2nd EditorActivity is created before destroying 1st EditorActivity.");
			_instance.execDestroy();
		}
		_instance = this;

		Bundle extras = null;

		// Both branches, together with the null check below, leave extras as a non-null Bundle, so
		// the later getString calls never run on null.
		Intent intent = getIntent();
		if (intent != null) {
			extras = intent.getExtras();
		} else {
			extras = new Bundle();
		}

        if (extras == null) {
            extras = new Bundle();
        }
        
        NtDocumentEditor restoringDocEditor = null;
        
        String command = null;
        // A fresh launch takes the command from the intent; with no command it restores the saved
        // editing session when restore data exists, and otherwise creates a new note. A recreated
        // activity (non-null saved state) sets CMD_Restore, although the retained-data branch
        // below may bypass the command altogether.
        if (savedInstanceState == null) {
            if (extras != null) {
                command = extras.getString(Key_Command);
                CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, command=%s", (command != null ? command :"(null)") );
            } else {
                    CmLog.debug("EditorActivity.onCreate: savedInstanceState=null, no extras");
            }

            	if (command == null) {
            	if (NtDocumentEditor.isExistRestoreData()) {
            		command = CMD_Restore;
            	} else {
            		command = CMD_NewNote;
            	}
            }

            // ChromebookでAndroidアプリが復活したとき余計なオブジェクトが生成されるのを回避する。
            restoringDocEditor = RetainData.getDocumentEditor();
            // On a fresh launch, a document editor still held in RetainData is kept aside only for
            // the restore branch to reuse. RetainData is emptied right after, so the retained-data
            // branch below cannot pick up the stale viewport, cursors or first-job queue along
            // with it.
            if( restoringDocEditor != null) {
            	CmLog.debug("EditorActivity: has RetainData with valid document editor, maybe it is chromebook.");
            }
            RetainData.clearData();  // 重複するオブジェクトの参照を削除する。

        } else {
            command = CMD_Restore;
            CmLog.debug("EditorActivity.onCreate: savedInstanceState!=null, set CMD_Restore");            
        }

		// 初期化
		_errorListener.onCreate();
		// Registered here and again in onResume; onPause unregisters it.
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// The layout has to be set before the findViewById calls and fragment lookups that follow.
		setContentView(R.layout.activity_editor);
		_historyBarDriver = new HistoryBarDriver(this, this);
		_fxmanager = new FxManager(this);

		_detectableSI = (FrameLayoutDetectableSoftInput) findViewById(R.id.detectable_soft_input);
		// Creates the editor window controller bound to this activity. Most later calls reach the
		// document and command manager through it, and detachEditorWindowController releases it.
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
		// The hover selector stays only on tablet-sized screens with HoverSelectorEnable turned
		// on; the setting defaults to false.
		if (!CmUtils.isTabletSize() || !hoverenable) {
			_hover.hide();
		}

		// mode bar controller is created
		_modeBarController = new EditorActivityModeBarController(this);

		// Replays show and hide requests queued before the last state save and clears
		// _fragmentSaved, so the fragment calls in the rest of onCreate commit directly.
		processFragmentStateRequests();
		// On a fresh activity the main sheet does not exist yet, so a detail window fragment
		// restored by the FragmentManager is hidden and its cached reference dropped unless the
		// sheet is in detail-window mode.
		reflectDetailWindowMode();

		// イベントハンドラを登録
		if (_featureChangedEventHandler == null) {
			// Registered once per instance and removed in execDestroy.
			_featureChangedEventHandler = new NtFeatureManager.FeatureChangedEventHandler() {
				@Override
				public void invoke(NtFeatureManager arg) {
					EditorActivity.this.onFeatureConditionChanged(arg);
				}
			};
			NtFeatureManager.getInstance().addFeatureChangedEventListener(_featureChangedEventHandler);
		}

		// Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW is static, so once cleared here it stays false for
		// the rest of the process.
		if(Build.MODEL.equals("VirtualBox")) {
			// VirtualBox上ではテクスチャレイヤーでないレイヤーを使う。
			Layer.LAYER_VIEW_IS_A_TEXTURE_VIEW = false;
		}

		// Any throwable from the branches below, including the unknown-command CmException, lands
		// in onNoteLoadError, which shows the error view and returns to the cabinet, and skips the
		// RetainData store and intent handling after the try.
		try  {
			int showError;
			// showError is the error type the previous instance was showing; a nonzero value
			// forces the retained-data path so the error view can be rebuilt on the new views.
			if (savedInstanceState != null) {
				showError = savedInstanceState.getInt(KEY_ShowError);
			} else {
				showError = 0;
			}

			// Retained-data path: the previous instance's document editor, viewport, cursors,
			// first-job queue and soft-input view are reused as they are, so the document is not
			// reopened and only the views are attached to this activity's layout.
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
					// defaults of INVISIBLE, GONE and 0 are kept.
					_pageListShown = savedInstanceState.getInt(KEY_PageListShown);
					_jumpListShown = savedInstanceState.getInt(KEY_JumpListShown);
					_jumpListPosition = savedInstanceState.getInt(KEY_JumpListPosition);
				}
				_fullScreen = (savedInstanceState != null) ? savedInstanceState.getBoolean(KEY_FullScreen) : false;
				// The order matters: the viewport has to be in the main layout before the cursors
				// are inserted next to it and before initControls, and the soft-input view is
				// placed relative to the main layout too.
				initViewport();
				initTextCursorView();
				initViewForSoftInput();
				initControls(savedInstanceState);

				// When the note had already loaded, the lists, dungeon map and title are bound to
				// it again and the hover selector and Fx manager are told the current note mode,
				// because these views are new.
				NtNoteController sheet = getMainSheet();
				if (sheet != null) {
					bindUIToDocument(sheet, savedInstanceState);
					NtNoteController.NoteMode sel = sheet.getNoteMode();
					_hover.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, sel.intValue());
					if (_fxmanager != null) {
						_fxmanager.notifySelectCommand(NtCommand.CMD_SET_NOTEMODE, sel.intValue());
					}
				}
				// Refreshes the undo and redo state and, in trial mode, disables CMD_SEND.
				restoreControlStates();

				// Returns before the RetainData store and pasted-content handling below; the
				// retained objects are already in RetainData.
				if (showError != 0) {
					transitionToErrorView(showError);
					return;
				}
			} else {

				boolean isCopiedShareNote = false;

				// Both commands restore the last editing session. discardActivity then queues
				// CMD_CLOSE_DOCUMENT in FirstJob, so the note is closed once it has finished
				// loading.
				if ( CMD_Restore.equals(command)  || CMD_DiscardActivity.equals(command) ) {

			    	CmLog.info("EditorActivity#onCreate: CMD_Restore (%s)", restoringDocEditor != null ? "reusing DocEditor" : "normal flow"); 

					restoreEditingNote(restoringDocEditor);
					if(CMD_DiscardActivity.equals(command)) {
						// 「ドキュメントを閉じる」コマンドを実行する
						_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
					}

				} else if( CMD_NewNote.equals(command) ) {
					// 白紙
					String driveid = extras.getString(Key_DriveID);

					if (driveid != null) {
						_driveID = driveid;
					}

					ArrayList<Object> objTypeTags = getTags(extras);

					if (_driveID != null && !_driveID.isEmpty()) {	// nothing to do.
						assert(false);
					} else {
						DmDocumentManager dm = DmDocumentManager.getInstance();

						// Opens a blank document of the atdoc model type with the tags from the
						// intent, then sets autoPaper to 1 on the root model's first child.
						_documentEditor = (NtDocumentEditor) dm.openNewDocument(objTypeTags, "application/vnd.zenvitec.model.atdoc");

						IModel pageModel = _documentEditor.getModelManager().getRootModel().getFirstChild();
						pageModel.setProperty("autoPaper", 1);
					
						// createViewport marks FirstJob as loading before the viewport exists, so
						// commands queued from here on wait until MainViewport reports the load
						// complete.
						createViewport(NtEditorWindowController.EditOperation.New);
						createTextCursorView();
						_viewForSoftInput = null;
						initControls(null);
					}

				} else if( CMD_CopyNote.equals(command) ) {
					// コピーして開く
					String docid = extras.getString(Key_DocID);

					if (docid != null) {
						_documentID = docid;
					}

					String driveid = extras.getString(Key_DriveID);
					
					if (driveid != null) {
						_driveID = driveid;
					}

					// A missing or empty drive id means a local document copied synchronously
					// through DmDocumentManager; otherwise the drive's document manager copies it
					// and reports back through callbacks. A CmException from the local copy shows
					// the file-access error and returns before RetainData is written.
					if (_driveID == null || _driveID.isEmpty()) {
						DmDocumentManager dm = DmDocumentManager.getInstance();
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

						// The success block creates the viewport and controls itself. The failure
						// block sets isFailure, which is read right after the call so onCreate can
						// stop before storing RetainData.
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

						if(isFailure.getValue()) return;
					}

				} else if( CMD_CopyFromTemplate.equals(command) ) {
					// テンプレートからコピーして開く
					String docid = extras.getString(Key_DocID);

					if (docid != null) {
						_documentID = docid;
					}

					String templateDocId = extras.getString(Key_NoteTemplateDocID);

					String driveid = extras.getString(Key_DriveID);
					if (driveid != null) {
						_driveID = driveid;
					}

					ArrayList<Object> objTypeTags = getTags(extras);

					File contentsFile = (File) extras.getSerializable(Key_ContentsFile);
					NtEditorWindowController.EditOperation editOperation;
					// Local template copy: without a note template id the sheet template
					// _documentID, with the optional contents file, is copied and opened as a
					// Template edit; with one, the note template is copied as a new document and
					// opened as a Copy.
					if (_driveID == null || _driveID.isEmpty()) {
						// テンプレートからコピーして開く
						DmDocumentManager dm = DmDocumentManager.getInstance();
						try {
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
						// The drive path makes the same choice with copyDocumentFromSheetTemplate
						// or newDocumentFromLocalDrive. Here the callbacks only store the editor,
						// and the viewport and controls are created after the call, once no
						// failure was flagged.
						if (templateDocId == null) {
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

				} else if( CMD_CopyFromTemplateAsNew.equals(command) ) {
					// テンプレートからコピーして開く
					String docid = extras.getString(Key_DocID);

					if (docid != null) {
						_documentID = docid;
					}

                    String driveid = extras.getString(Key_DriveID);
                    if (driveid != null) {
                        _driveID = driveid;
                    }

                    // Whether the copy keeps the source's tags; the flag goes straight to
                    // copyDocumentAsNew.
                    boolean giveTag = extras.getBoolean(Key_GiveTags);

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

                } else if( CMD_EditNote.equals(command) || CMD_StartGuide.equals(command) || CMD_EditImportedNote.equals(command)) {
					// 開く
					NtEditorWindowController.EditOperation operation;

					// Edit, StartGuide and Import differ only in the edit operation handed to the
					// viewport; the document is obtained the same way for all three.
					if( CMD_EditNote.equals(command) ) {
						operation = NtEditorWindowController.EditOperation.Edit;
					} else if ( CMD_StartGuide.equals(command) ) {
						operation = NtEditorWindowController.EditOperation.StartGuide;
					} else if (CMD_EditImportedNote.equals(command)) {
						operation = NtEditorWindowController.EditOperation.Import;
					} else {
						throw new CmException("EA003", "unknown command.");
					}
					
					String docid = extras.getString(Key_DocID);

					if (docid != null) {
						_documentID = docid;
					}

					String driveid = extras.getString(Key_DriveID);
					
					if (driveid != null) {
						_driveID = driveid;
					}

					// A non-empty copiedDocId marks a shared note that was copied. That copy is
					// opened locally by its own id, even when a drive id is present.
					String copiedDocId = extras.getString(Key_CopiedDocID);
					if(copiedDocId != null && !copiedDocId.isEmpty()) {
						isCopiedShareNote = true;
						_copiedDocID = copiedDocId;
					}

					if(isCopiedShareNote || _driveID == null || _driveID.isEmpty()) {
						if(isCopiedShareNote) {
							// A document handed over in memory under the id is taken first; only
							// when popTemporaryDocument returns null is the stored file opened for
							// editing.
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
						
						// An encryptor from the caller is attached before the viewport starts
						// loading, so the load can read an encrypted note.
						PBE pbe = extras.getParcelable(Key_PBE);
						if( pbe != null ){
							_documentEditor.setEncryptor(pbe);
						}

						@SuppressWarnings("unchecked")
						Map<String, Object> srcInfo = (Map<String, Object>) extras.getSerializable(Key_SrcInfo);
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
						// The read-only flag is taken from the intent only for drive documents; it
						// is also saved with the instance state and passed into the MRU item for
						// copied notes.
						_isReadOnly = extras.getBoolean(Key_IsReadOnly, false);
						final Bundle bundle = extras;
						sdDocMan.editDocument(_documentID, _isReadOnly, new SdSuccessBlock(){
							
							@Override
							public Void call() throws Exception {
								Map<String, Object> map = (Map<String, Object>)getArgument();
								
								_documentEditor = (NtDocumentEditor) map.get("editor");								
								PBE pbe = bundle.getParcelable(Key_PBE);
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
				    throw new CmException("EA003", "unknown command.");
				}
			}
		} catch (Throwable e) {
			// error
			CmLog.error(e);
			onNoteLoadError(e);
		    
			return;
		}

		// Stores this instance's objects so a later recreation can take the retained-data path
		// instead of reopening the note.
		RetainData.setDocumentEditor(_documentEditor);
		RetainData.setViewport(_rootView);
		RetainData.setTextCursors(_textCursors);
		RetainData.setFirstJob(_firstJob);

		// check pasted image.
		try {
			// Intents that share or view content also carry an image, text or page;
			// setPasteImageJob turns it into a queued command. Errors here are only logged, so a
			// bad payload does not stop the note from opening.
			String action = intent.getAction();
			if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
				this.setPasteImageJob(intent);
			}
		} catch (Exception e) {
			CmLog.error(e);
		}

        // The base help group is launched for every command that opens or creates a document;
        // restore and discardActivity skip it.
        if( command.equals(CMD_NewNote)
                || command.equals(CMD_EditNote)
                || command.equals(CMD_CopyNote)
                || command.equals(CMD_CopyFromTemplate)
                || command.equals(CMD_CopyFromTemplateAsNew)
                || command.equals(CMD_StartGuide)
                || command.equals(CMD_EditImportedNote) ) {
    		_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_BASE);
        }
	}

	/**
	 * Builds an empty viewport and the controls at once, then restores the saved editing state
	 * into the editor on a background thread. On completion, on the UI thread, the viewport starts
	 * loading with EditOperation.Restore, or the editor returns to the cabinet when the restore
	 * failed.
	 */
	private void restoreEditingNote(
			NtDocumentEditor restoringDocEditor) {
		
		CmLog.debug("restoring editing note...");
		this._documentEditor = (restoringDocEditor != null) ? restoringDocEditor : new NtDocumentEditor();

		createEmptyViewport();
		createTextCursorView();
		_viewForSoftInput = null;
		initControls(null);

		// Captured in finals so the background and completion callbacks work on these objects even
		// if the fields are replaced meanwhile.
		final NtDocumentEditor editor = this._documentEditor;
		final MainViewport viewport = this._rootView;
		
		CmTaskManager.getInstance().ensureRunOnBackground(
				new Runnable() { 
					@Override
					public void run() { // backgroundで実行される。
						// A reused editor is taken as already holding its state, so
						// restoreCurrentEditing runs only for the fresh NtDocumentEditor. A null
						// result is thrown as a CmException, which the completion callback
						// receives as a failure.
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
						CmTaskManager.getInstance().safeRunOnUIThread(
								new Runnable() {
									@Override
									public void run() {
										// Runs on the UI thread because documentEditorPrepared and
										// returnToCabinet both touch views and activities.
										if (e == null) {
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

	/**
	 * Called when the editor window swaps in another document editor; keeps _documentEditor,
	 * RetainData and the cached document and drive ids in step. Passing the editor already held
	 * does nothing.
	 */
	@Override
	public void updateDocumentEditor(NtDocumentEditor documentEditor) {
		if( (this._documentEditor != documentEditor)) {
			this._documentEditor = documentEditor;
			RetainData.setDocumentEditor(documentEditor);
			_documentID = documentEditor.getDocumentID();
			_driveID = documentEditor.getDriveID();		
		}
	}

	/**
	 * Handles intents delivered to the running editor. Without an action, the extras carry an
	 * internal command; ACTION_SEND and ACTION_VIEW carry content to paste. Each request becomes a
	 * command run through FirstJob, so it waits while a note is still loading. Any exception is
	 * only logged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		CmLog.debug("EditorActivity.onNewIntent");
		try{
	        String action = intent.getAction();
	        if(action == null) {
	            Bundle extras = intent.getExtras();
	            String command = extras.getString(Key_Command);
	            if(CMD_EditNote.equals(command) || CMD_EditImportedNote.equals(command)) {
	                String docid = extras.getString(Key_DocID);
	                // A request for the note that is already open is ignored, except in trial
	                // mode, where the note is opened again.
	                if(docid != null && (!docid.equals(_documentID) || NtTrialManager.getInstance().isTrialMode())) {
	                	CmContext context = new CmContext();
	                	context.setExtData("entityId", docid);
	                	
	                	String driveid = extras.getString(Key_DriveID);
	                	context.setExtData("driveId", driveid);
	                	
	                	PBE pbe = extras.getParcelable(Key_PBE);
	                	if ( null != pbe ){
	                		context.setExtData("encryptor", pbe);
	                	}

	                	if (CMD_EditImportedNote.equals(command)){
	                		context.setExtData("editOperation", NtEditorWindowController.EditOperation.Import);
	                	}

		        		@SuppressWarnings("unchecked")
						Map<String, Object> srcInfo = (Map<String, Object>)extras.getSerializable(Key_SrcInfo);
	                	if(srcInfo != null){
	                		context.setExtData("srcInfo", srcInfo);
	                	}

	        			// The context carries the entity id, drive id, an optional encryptor, the
	        			// Import edit operation for imported notes only, and optional source info.
	        			_firstJob.addOrExecute(NtCommand.CMD_OPEN_DOCID, context);
	                }
	            } else if (CMD_CopyFromTemplate.equals(command)) {
	                String docid = extras.getString(Key_DocID);
	            	if (docid != null) {
	                	CmContext context = new CmContext();
	                	context.setExtData("entityId", docid);


		                File contentsFile = (File)extras.getSerializable(Key_ContentsFile);
		                context.setExtData("storageFile", contentsFile);

		                ArrayList<Object> objTypeTags = getTags(extras);
		                context.setExtData("tags", objTypeTags);

		        		_firstJob.addOrExecute(NtCommand.CMD_CREATE_DOCUMENT_FROM_DOCUMENTTEMPLATE, context);
	            	}
	            } else if (CMD_DiscardActivity.equals(command)) {
        			// Closes the current document once loading has finished.
        			_firstJob.addOrExecute(NtCommand.CMD_CLOSE_DOCUMENT, null);
	            }
	        }else if(Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)){
	        	setPasteImageJob(intent);
	    	}
		}catch(Exception e){
			CmLog.error(e);
		}
    }
	/* ---------------------------------------------------------------------------------------------
     *  EditorActivity, public methods
     * --------------------------------------------------------------------------------------------- */
	
	// open specified note
	@Override
	public void editDocument(String driveId, final String docId, PBE encryptor, NtEditorWindowController.EditOperation editOperation, Map<String, Object> srcInfo){
		// Replaces the open note in place: the current document is closed with DiscardOption.Auto
		// and all dialogs dismissed, then a new editor is obtained as onCreate does for editNote
		// and handed to the existing root viewport, which starts loading at once if it has already
		// been sized, or on its first size change otherwise.
		assert(null != _rootView);

		_driveID    = driveId;
		_documentID = docId;

		// The ids are updated before closing, so code reading them during the close already sees
		// the requested note.
		_editorWindow.closeDocument(NtEditorWindowController.DiscardOption.Auto);
		UiDialog.dismissAllDialogs();

		// create document editor
		if(_driveID == null || _driveID.isEmpty()){
			// temporary note
			_documentEditor = NtDocument.popTemporaryDocument(_documentID);
			// A note handed over in memory is used first; otherwise the stored document is opened
			// for editing.
			if(_documentEditor == null){

				// personal note
				DmDocumentManager dm = DmDocumentManager.getInstance();
				_documentEditor = (NtDocumentEditor)dm.openDocument(_documentID, DmDocumentManagerOpenMode.Edit);
			}

		} else {

			// For a drive document, the editor comes from the drive manager's success callback,
			// which stores it in _documentEditor.
			SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(_driveID);
			sd.editDocument(_documentID, false, new SdSuccessBlock(){
					public Void call() throws Exception {
						Map<String, Object> maps = (Map<String, Object>) getArgument();
						_documentEditor = (NtDocumentEditor)maps.get("editor");
						return null;
					}
				},
				null
			);
		};

		// Stored right away so a recreation during loading reuses this editor.
		RetainData.setDocumentEditor(_documentEditor);

		if(encryptor != null){
			_documentEditor.setEncryptor(encryptor);
		}
		// setSrcInfo ignores a null map, so callers without source info can pass null.
		setSrcInfo(_documentEditor, srcInfo);

		// setup viewport
		_rootView.documentEditorPrepared(editOperation);
	}

	/**
	 * Copies the CharSequence tag list from the extras into an Object list, the element type the
	 * document manager calls take. A missing list gives an empty list, never null.
	 */
	private ArrayList<Object> getTags(Bundle extras) {
		ArrayList<CharSequence> tags = extras.getCharSequenceArrayList(Key_Tags);
		ArrayList<Object> objTypeTags = new ArrayList<Object>();
		if (tags != null) {
			for (int i=0, length=tags.size(); i<length; i++) {
		    	objTypeTags.add(tags.get(i));
			}
		}
		return objTypeTags;
	}

	/**
	 * Records the caller's source info on the ?editstatus node of the root model. Nothing happens
	 * when srcInfo is null or the node is missing. saveOnClose later reads srcInfo back to decide
	 * whether to send the note back to the source app.
	 */
	private void setSrcInfo(NtDocumentEditor documentEditor, Map<String, Object> srcInfo) {
		if(srcInfo != null){

			IModelManager mgr = documentEditor.getModelManager();
			IModel rootModel = mgr.getRootModel();
			IModel editStatusNode = rootModel.getPropertyAsModel("?editstatus");

			if(editStatusNode != null){
				editStatusNode.setProperty("srcInfo", srcInfo);
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------
     *  EditorActivity, dialog / return to cabinet (private)
     * --------------------------------------------------------------------------------------------- */
    // show error message on Modal dialog & return to cabinet
	private void showErrorAndBackToCabinet(final String msg, final String title){

		// the modal dialog blocks, so it is not shown on the ui thread.
		final CmTaskManager tm = CmTaskManager.getInstance();
		// modalConfirmDialog blocks until dismissed, so on the UI thread the method calls itself
		// again on a background thread; only that background run shows the dialog and then calls
		// returnToCabinet.
		if(tm.isUIThread()){
			tm.ensureRunOnBackground(new Runnable(){
				public void run() {
					showErrorAndBackToCabinet(msg, title);
		
				}
			}, null, null);

		}else{
			CmUtils.modalConfirmDialog(msg, title);

			// return cabinet activity with message
			returnToCabinet();
		}
	}

	/**
	 * Chooses the load failure message: a model compatibility code gives the unsupported-version
	 * text; every other failure, including the invalid company id code and non-CmException
	 * throwables, gives the import-note text.
	 */
	private String ntGetErrorMessage(Throwable e){

		if( e instanceof CmException == true){
			if( ((CmException)e).getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY.intValue()){
				return CmUtils.loadString(R.string.Msg_Error_UnsupportedVersion);
			}else if(((CmException)e).getCode() == NtErrorCode.ERROR_MODEL_COMPATIBILITY_INVALID_COMPANYID.intValue()) {
				return CmUtils.loadString(R.string.Msg_Error_Import_Note);
			}
		}
		return CmUtils.loadString(R.string.Msg_Error_Import_Note);

	}

	/**
	 * Shows the load-error view first, then the blocking dialog, then leaves the editor. e may be
	 * null, in which case only the logging is skipped.
	 */
	private void onNoteLoadError(Throwable e){

	    // throwable logging
		if(e != null){
            CmLog.error(e, "EditorActivity.onNoteLoadError");
		}

    	// transit to error display (load error)
    	transitionToErrorView(SHOWERROR_LOADNOTE);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(ntGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

	/**
	 * Same sequence for document manager failures, using the file-access view and the manager's
	 * own message for the exception.
	 */
	private void onDocumentManagerError(CmException e){

	    // throwable logging
		if(e != null){
            CmLog.error(e, "EditorActivity.onDocumentManagerError");
		}

    	// transit to error display (file access error)
    	transitionToErrorView(SHOWERROR_DM);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(CabinetUtils.dmGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

	/**
	 * Same sequence for drive document manager failures; the SdError is turned into a message by
	 * CabinetUtils.
	 */
	private void onDriveDocumentManagerError(SdError e){

    	// transit to error display (file access error)
    	transitionToErrorView(SHOWERROR_DM);

		// show modal dialog and return to cabinet
        showErrorAndBackToCabinet(CabinetUtils.sdGetErrorMessage(e), CmUtils.loadString(R.string.Msg_Error_Load_Note_Title));
	}

    /* ---------------------------------------------------------------------------------------------
     * error view
     * 		error type: SHOWERROR_LOADNOTE = load error, SHOWERROR_DM = file access error,
     * 		SHOWERROR_ERRORINFO = external trigger
     * --------------------------------------------------------------------------------------------- */
	private void transitionToErrorView(int errorType){

		// Views can only be changed on the UI thread, so other threads post the same call there;
		// if posting fails, the editor is left with returnToCabinet.
		CmTaskManager tm = CmTaskManager.getInstance();
		if(tm.isUIThread() == false){

			// transition on ui thread
			if(tm.safeRunOnUIThread(new Runnable(){
					public void run(){
						transitionToErrorView(errorType);
			    	}
				}) == false
            ){
        		// return to cabinet by itself
        		returnToCabinet();
            }
		}else{

			// _showError holds the current error type, and 0 means the normal view. Only
			// SHOWERROR_ERRORINFO shows the error panel with a retry button.
			_showError = errorType;
			// setFragmentState may only queue the change when the state has already been saved;
			// processFragmentStateRequests applies it on the next resume or recreate.
			FragmentManager manager = getFragmentManager();

			View root = findViewById(R.id.editing_area_root);
			root.setVisibility(View.GONE);

			Fragment fragment = manager.findFragmentById(R.id.setTextUnitLocation);
			setFragmentState(fragment, View.GONE);

			fragment = manager.findFragmentById(R.id.bottombar);
			setFragmentState(fragment, View.GONE);

			findViewById(R.id.inputViewForTLE).setVisibility(View.GONE);
			findViewById(R.id.actionbar_left_sep).setVisibility(View.GONE);
			findViewById(R.id.editor_modebar).setVisibility(View.GONE);
			findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.GONE);
			root = findViewById(R.id.editor_title_text);
			if(root != null){
				root.setVisibility(View.GONE);
			}

			// Only the externally triggered error type gets the visible error panel; load and
			// file-access errors leave the screen blank while the blocking dialog leads back to
			// the cabinet.
			if(errorType == SHOWERROR_ERRORINFO){
				View error = findViewById(R.id.error_info);
				error.setVisibility(View.VISIBLE);

				root = error.findViewById(R.id.button_retry);
				((UiButton)root).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// retry opening the note of the selected tab
						NtEditorWindowController.openDocumentFromTab(_historyBarDriver.currentSelectedTab(), true, true);
					}
				});
			}
		}
	}

	private void transitionToNormalView(){
		// Reverses transitionToErrorView for the editing area, bottom bar and bar controls, and
		// hides the error panel. The text-location fragment stays gone until it is opened again.
		CmTaskManager tm = CmTaskManager.getInstance();
		if(tm.isUIThread() == false){

			// transition on ui thread
			tm.safeRunOnUIThread(new Runnable(){
				public void run(){
					transitionToNormalView();
		    	}
			});
		}else{

			// Back to the normal view, so a later save stores 0 under KEY_ShowError.
			_showError = 0;
			FragmentManager manager = getFragmentManager();

			View root = findViewById(R.id.editing_area_root);
			root.setVisibility(View.VISIBLE);

			Fragment fragment = manager.findFragmentById(R.id.bottombar);
			setFragmentState(fragment, View.VISIBLE);

			findViewById(R.id.inputViewForTLE).setVisibility(View.VISIBLE);
			findViewById(R.id.actionbar_left_sep).setVisibility(View.VISIBLE);
			findViewById(R.id.editor_modebar).setVisibility(View.VISIBLE);
			findViewById(R.id.editor_commandbar_btn_newdoc).setVisibility(View.VISIBLE);
			root = findViewById(R.id.editor_title_text);
			if(root != null){
				root.setVisibility(View.VISIBLE);
			}

			View error = findViewById(R.id.error_info);
			error.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets the editor window report a failed load without leaving: unlike onNoteLoadError, it
	 * shows the retry panel and stays in the editor.
	 */
	@Override
	public void errorInLoadingNote(Throwable e){
		if(e != null){

			CmLog.error(e, "EditorActivity.errorInLoadingNote");
		}
		transitionToErrorView(SHOWERROR_ERRORINFO);
	}

	@Override
	public void resetNoteLoadingError(){

		transitionToNormalView();
	}

	/* ---------------------------------------------------------------------------------------------
     *		viewport creation
     * --------------------------------------------------------------------------------------------- */
	private void createViewport(NtEditorWindowController.EditOperation editOperation){

		// create viewport
		_firstJob.startLoading();

		// The viewport holds the application context rather than this activity; this matters
		// because RetainData passes it on to later instances. The edit operation goes into its
		// one-shot size handler, so loading begins on its first layout.
		_rootView = new MainViewport(getApplicationContext(), editOperation);
		initViewport();
	}

	private void createEmptyViewport() {

		// create viewport
		_firstJob.startLoading();

		// No edit operation is given, so loading only starts when restoreEditingNote later calls
		// documentEditorPrepared.
		_rootView = new MainViewport(getApplicationContext());
		initViewport();
	}

	/**
	 * Sizes are in dp and converted to pixels. The translation moves the image so its hotspot sits
	 * at the view origin, and the pivot is set to minus that translation so scaling and rotation
	 * turn around the same hotspot. Example: the insert cursor is 42 dp wide and shifted left by
	 * 21 dp, so it is centered horizontally on the point it marks.
	 */
	private ImageView createTextCursorImageView(int id, int width, int height, float translationX, float translationY) {
		ImageView view = new ImageView(getApplicationContext());

		view.setImageResource(id);
		view.setLayoutParams(new android.widget.FrameLayout.LayoutParams(Math.round(CmUtils.dipToPx(width)), Math.round(CmUtils.dipToPx(height))));
		view.setTranslationX(CmUtils.dipToPx(translationX));
		view.setTranslationY(CmUtils.dipToPx(translationY));
		view.setPivotX(-(CmUtils.dipToPx(translationX)));
		view.setPivotY(-(CmUtils.dipToPx(translationY)));
		view.setVisibility(View.INVISIBLE);

		return view;
	}

	private void createTextCursorView() {
    	// Three images: the insert cursor and the left and right selection handles, each with its
    	// own size and offset from the point it marks.
    	_textCursors = new TextCursors();
		_textCursors._ins  = createTextCursorImageView(R.drawable.text_ins_cur,  42, 42, -21.0f, 0.0f);
		_textCursors._selL = createTextCursorImageView(R.drawable.text_sel_cur_l, 28, 35, -24.0f, -1.0f);
		_textCursors._selR = createTextCursorImageView(R.drawable.text_sel_cur_r, 28, 35,  -5.0f, -1.0f);

    	initTextCursorView();
	}

	/**
	 * Re-attaches a soft-input view handed over through RetainData; for a fresh activity the field
	 * is null and nothing happens.
	 */
	private void initViewForSoftInput() {
		if (_viewForSoftInput != null) {
			attachViewForSoftInput();
		}
	}

    /**
     * Replaces any attached soft-input view with the given one; passing null just removes the
     * current view.
     */
    @Override
	public void attachViewForSoftInput(View view) {
    	detachViewForSoftInput(_viewForSoftInput);
		_viewForSoftInput = view;
		attachViewForSoftInput();
	}

	private void attachViewForSoftInput() {
		if (_viewForSoftInput != null) {
			View mainLayout = this.findViewById(R.id.main);
			ViewGroup parentLayout = (ViewGroup) mainLayout.getParent();
			int index = parentLayout.indexOfChild(mainLayout);
			// Inserting at index - 1 places the view ahead of the main layout's preceding sibling;
			// when main is the first child, -1 makes ViewGroup.addView append it at the end.
			parentLayout.addView(_viewForSoftInput, index - 1);
			_viewForSoftInput.requestFocus();
		}
	}

    /**
     * Only the view currently held is removed, so a caller detaching an older view does nothing.
     */
    @Override
	public void detachViewForSoftInput(View view) {
		if (_viewForSoftInput == view) {
			detachViewForSoftInput();
		}
	}

	/**
	 * Removes the view from whatever parent holds it and forgets it; a view without a parent is
	 * only forgotten.
	 */
	private void detachViewForSoftInput() {
		if (_viewForSoftInput != null) {
			ViewGroup parent = (ViewGroup) _viewForSoftInput.getParent();
			if (parent != null) {
				parent.removeView(_viewForSoftInput);
			}
			_viewForSoftInput = null;
		}
	}

    /* ---------------------------------------------------------------------------------------------
     * viewport init
     * --------------------------------------------------------------------------------------------- */
	void doAtFirst() {
		// Called by MainViewport once the note has loaded successfully; releases the commands
		// queued in FirstJob while loading.
		_firstJob.noteLoaded();
	}

	/**
	 * Adds the root viewport, then the dungeon map and search bar, to the main layout; the later
	 * children draw above the viewport. Also sets the gesture thresholds, scroll margins,
	 * page-turn mediator and paint rate.
	 */
	void initViewport() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.main);

		rl.addView(_rootView);

		DisplayMetrics	metrics = CmUtils.getDisplayMetrics();
		// Both thresholds are fixed fractions of the screen density, so they cover the same
		// physical distance on any device. At 320 dpi the drag threshold is about 37.6 px and the
		// pan threshold about 150.2 px.
		float	dragThreshold = 0.11737089f * metrics.densityDpi;
		_rootView.setDragThreshold(dragThreshold);
		float	panThreshold = 0.46948355f * metrics.densityDpi;
		_rootView.setPanThreshold(panThreshold);

        // set Scrollable margin
        SizeF size = getDisplaySize();
        // Each margin is half the display size on its axis; on a 1280 by 800 display the left and
        // right margins are 640 px and the top and bottom ones 400 px.
        _rootView.setScrollableMargin(size.width/2 , size.height/2, size.width/2, size.height/2);

		_rootView.setTurnOverMediator(new EditorTurnPage(this));

		NtUserDefaults userDefaults = NtUserDefaults.getInstance();
        // Applies the current setting once, then listens for changes; detachViewport removes the
        // listener.
        _paintResponseChangedListener.invoke(userDefaults);
        userDefaults.addOnChangeListener("PaintResponse", _paintResponseChangedListener);

    	// The map and search bar are created once per activity in onCreate, before any viewport
    	// exists, so they are only added here.
    	if (_dungeonMap != null) {
    		rl.addView(_dungeonMap);
    	}
    	if (_searchTextBar != null) {
        	rl.addView(_searchTextBar);
    	}
	}

    /**
     * Maps PaintResponse to a minimum paint interval: 1 gives 30, 2 gives 60, and any other value,
     * including the default 0, gives 0. A null viewport is ignored, which covers calls before
     * _rootView exists.
     */
    @Override
    public void setMinPaintInterval(NtUserDefaults userDefaults, Viewport viewport) {
        if (viewport != null) {
            int paintResponse = userDefaults.getIntValue("PaintResponse", 0);
            int minPaintInterval = 0;
            switch (paintResponse) {
            case 1:
                minPaintInterval = 30;
                break;
            case 2:
                minPaintInterval = 60;
                break;
            default:
                break;
            }
            viewport.setMinPaintInterval(minPaintInterval);
        }
	}

	/**
	 * Inserts the three cursor images into the main layout's parent directly after it, so they
	 * draw above the viewport. Example: if main is child 2, the cursors become children 3, 4 and
	 * 5.
	 */
	private void initTextCursorView() {
		View mainLayout = this.findViewById(R.id.main);
		ViewGroup parentLayout = (ViewGroup) mainLayout.getParent();
		int index = parentLayout.indexOfChild(mainLayout);

		// place the cursors right after the main layout
		index++;
		parentLayout.addView(_textCursors._ins, index);
		index++;
		parentLayout.addView(_textCursors._selL, index);
		index++;
		parentLayout.addView(_textCursors._selR, index);
	}

//  -----------------------------------------------------------------------------------------------

    /**
     * Action Bar/Bottom Bar に含まれる各 View を初期化します。
     */
    void initControls(Bundle savedInstanceState)
    {
        // With a null savedInstanceState every bar keeps its default; with a saved state each
        // visibility is restored from its KEY_ flag. Also wires every command and bottom bar
        // button. If the restored collabo bar does not fit the screen size, it starts the return
        // to the cabinet and returns early, leaving the remaining controls unwired.
        boolean b;

        FragmentManager fm = getFragmentManager();
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        // The action and bottom bars are visible in the layout, so they are only hidden when the
        // saved flag says false.
        b = true;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean(KEY_ActionBarShown);
        if(!b)
        {
            Fragment actionBar = fm.findFragmentById(R.id.actionbar);
            EditorActivity.this.hideFragment(actionBar);
            _actionBarShown = false;
        }
        b = true;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean(KEY_BottomBarShown);
        if(!b)
        {
            Fragment bottomBar = fm.findFragmentById(R.id.bottombar);
            EditorActivity.this.hideFragment(bottomBar);
        }

        _onCommandButtonAlignmentChanged.invoke(defaults);
        defaults.addOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);

        //
        // PageList
        //
        _pageList = (NtPageList<?>)fm.findFragmentById(R.id.pagelist);
        // Applies the restored page list state. INVISIBLE and GONE both hide the fragment and
        // clear scroll-button condition 4, which setPageListViewStatus sets only while the page
        // list is open.
        switch(_pageListShown)
        {
            case View.VISIBLE:
                _pageList.updateListMargin();
                break;
            case View.INVISIBLE:
                EditorActivity.this.hideFragment(_pageList);
                setScrollButtonsCondition(4, false);
                break;
            case View.GONE:
                EditorActivity.this.goneFragment(_pageList);
                setScrollButtonsCondition(4, false);
                break;
        }

        //
        // JumpList
        //
        _jumpList = (NtJumpList<?>)fm.findFragmentById(R.id.jumplist);
        // Same for the jump list with condition 8; an open jump list also reselects the saved
        // position.
        switch(_jumpListShown)
        {
            case View.VISIBLE:
                _pageList.updateListMargin();
                _jumpList.selectItem(_jumpListPosition,true,true);
                break;
            case View.INVISIBLE:
                EditorActivity.this.hideFragment(_jumpList);
                setScrollButtonsCondition(8, false);
                break;
            case View.GONE:
                EditorActivity.this.goneFragment(_jumpList);
                setScrollButtonsCondition(8, false);
                break;
        }
        b = false;
        //
        // Set Text Unit Location View
        //
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean(KEY_SetTextUnitLocationShown);

        // The text-location fragment is always reset to GONE first, then reopened only if it was
        // showing and a sheet is already loaded.
        _textUnitLocation = (NtSetTextLocation)fm.findFragmentById(R.id.setTextUnitLocation);
        setFragmentState(_textUnitLocation, View.GONE);
        if(b == true && getMainSheet() != null)
        {
            showSetTextUnitLocationView(getMainSheet());
        }

        //
        // NtTextUnit Edit User Info View
        //
        boolean isRestoreUnTextEditUserInfoView = false;
        if(savedInstanceState != null)
        {
            isRestoreUnTextEditUserInfoView = savedInstanceState.getBoolean(KEY_UnTextEditUserInfoViewShown);
        }
        // Hidden first; the text unit state manager decides whether to show it again.
        setTextEditUserInfoViewVisibility(View.GONE);
        if(isRestoreUnTextEditUserInfoView == true && getMainSheet() != null)
        {
            UnTextUnitStateManager.sharedInstance().checkRestoreEditUserInfo();
        }

        //コラボモードバーが使えない場合はキャビネットに戻って終了
        if(!checkCollaboModeBar())
        {
            // A restored collabo fragment of the wrong kind was just removed; the editor leaves
            // rather than continuing with it.
            returnToCabinet();
            return;
        }

        b = false;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean(KEY_SearchTextBarShown);
        // The search bar is INVISIBLE rather than GONE when closed.
        _searchTextBar.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        
        //
        // NtTextUnit Style Bar View
        //
        b = false;
        if (savedInstanceState != null) {
        	b = savedInstanceState.getBoolean(KEY_TextUnitInputStyleBarShown);
        }
        // Passing false always hides the style bar; true shows it only when
        // NtTextUnitInputStyleBar allows it.
        setTextUnitInputStyleBarVisible(b);
        
//
// Voice Pallet と　Toolbar の表示ステータス
//
        boolean isHideToolBar   = true;
        // isHideToolBar holds the saved KEY_ActionBarShown value, true by default, and
        // isHidePallet the saved voice pallet flag. Both go to the mode bar controller, and
        // isHideToolBar also decides the detail button and the search bar position further down.
        boolean isHidePallet    = false;

        if(savedInstanceState != null)
        {
            isHideToolBar = savedInstanceState.getBoolean(KEY_ActionBarShown);
            isHidePallet = savedInstanceState.getBoolean(KEY_VoicePalletShown);
        }

        // The mode bar is told the restored states first, then the collabo mode and button
        // enablement, so it draws with current command states.
        _modeBarController.resumeEtc(isHideToolBar, isHidePallet);
        _modeBarController.collaboModeChanged();
        _modeBarController.updateButtonState();

        //////////////////////////////////////////////////
        //完了ボタン
        //////////////////////////////////////////////////
        View btn = findViewById(R.id.editor_commandbar_btn_done);
        // Done leaves the editor through the same guarded path as the back key.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returnToCabinet();
            }
        });

        //////////////////////////////////////////////////
        // 新規ノート作成ボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_commandbar_btn_newdoc);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The add menu opens only once the note is prepared, so taps while loading do
                // nothing.
                if (_editorWindow.isNotePrepared()) {
                    _fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_ADD_MENU, view, new Rect(), FxManager.FxAnchorState.TOP);
                }
            }
        });

        //////////////////////////////////////////////////
        // 共有ボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_commandbar_btn_share);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openShareMenu(view);
            }
        });

        //ツールバー右ボタン作成
        LinearLayout group = (LinearLayout)findViewById(R.id.actionbar_left_sep);
        // The right-hand buttons of the top bar are built by the Fx manager into this group.
        _fxmanager.makeNaviBarRightBtns(group);

        //////////////////////////////////////////////////
        //ページリストタブ(ツマミ)
        //  1回目のタップで開く、2回目のタップで閉じる
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_tab);
        // Each tap moves the page list between open and tab-only; when the list is out of use it
        // only refreshes the buttons.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                togglePageList();
            }
        });

        //////////////////////////////////////////////////
        //PREVボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_prev);
        // The page and link-jump buttons below only run commands or move the jump list; whether
        // each one is shown is decided by updatePageNavigationButtons and
        // updateJumpNavigationButtons.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_BACKW, null);
            }
        });

        //////////////////////////////////////////////////
        //NEXTボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_next);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_FORW, null);
            }
        });

        //////////////////////////////////////////////////
        //ページ追加
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_add);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                _editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, null);
            }
        });

        //////////////////////////////////////////////////
        //ジャンプリストへ切り替え
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_jumplist_change_tab);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeToJumpList();
            }
        });

        //////////////////////////////////////////////////
        //ジャンプリストタブ(ツマミ)
        //  1回目のタップで開く、2回目のタップで閉じる
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_jumplist_tab);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                toggleJumpList();
            }
        });

        //////////////////////////////////////////////////
        //Link Jumpの戻るボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_jumplist_prev);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                performLinkJumpBackward();
            }
        });

        //////////////////////////////////////////////////
        //Link Jumpの進むボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_jumplist_next);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                performLinkJumpForward();
            }
        });

        //////////////////////////////////////////////////
        //ページリストへ切り替え
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_change_tab);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeToPageList();
            }
        });

        //////////////////////////////////////////////////
        //詳細ウィンドウボタン
        //  開いていれば閉じ、閉じていれば開く
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_dwindow);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDetailWindowOpen()) {
                    closeDetailWindow();
                } else {
                    openDetailWindow();
                }
            }
        });

        //////////////////////////////////////////////////
        //タイトルのタップでドキュメント情報、スワイプでバーの表示切り替え
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_title_text);
        // The title view may be missing from the layout, so the gesture handling is attached only
        // when it exists.
        if (btn != null)
        {
            _titleGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean  onDown(MotionEvent e)
                {
                    // Returning true from onDown makes GestureDetector go on to report flings and
                    // confirmed taps for the gesture.
                    return true;
                }

                @Override
                public boolean  onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
                {
                    try
                    {
                        // vh = |dy| - |dx| tells which axis dominates by more than 50 px. Example:
                        // dy = -120 and dx = 20 give vh = 100, an upward fling; with |velocityY|
                        // above 200 it hides the history bar if shown, otherwise the editor bars.
                        // A downward fling shows the history bar. On tablet-sized screens a mostly
                        // horizontal fling hides the mode bar when leftward and shows it when
                        // rightward.
                        final int SWIPE_MIN_DISTANCE = 50;
                        final int SWIPE_THRESHOLD_VELOCITY = 200;
                        float vh;
                        float dy = event2.getY() - event1.getY();
                        float dx = event2.getX() - event1.getX();
                        vh = Math.abs(dy) - Math.abs(dx);
                        if (vh > SWIPE_MIN_DISTANCE)
                        {
                            if (dy < -SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                if(!_historyBarDriver.isHistoryBarVisible())
                                {
                                    hideEditorBars();
                                }
                                else
                                {
                                    _historyBarDriver.setVisibility(false);
                                }
                                return true;
                            } else if (dy > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                _historyBarDriver.setVisibility(true);
                                return true;
                            }
                        }
                        else if (vh < -SWIPE_MIN_DISTANCE && CmUtils.isTabletSize())
                        {
                            if (dx < -SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                            {
                                _modeBarController.changeModeBarVisible(false);
                                return true;
                            }
                            else if(dx > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                            {
                                _modeBarController.changeModeBarVisible(true);
                                return true;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        CmLog.error(e);
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e)
                {
                    // Outside collabo share mode, a confirmed single tap opens document info when
                    // that command is surely enabled.
                    if (!NsCollaboManager.isShare())
                    {
                        NtCommandManager comandMgr = _editorWindow.getCommandManager();
                        if (comandMgr.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_INFO))
                        {
                            comandMgr.execCommand(NtCommand.CMD_DOCUMENT_INFO, null);
                        }
                    }
                    return true;
                }
            });

            // All touches on the title go to the detector, which consumes them because onDown
            // returns true.
            btn.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return _titleGestureDetector.onTouchEvent(event);
                }
            });
        }

        //////////////////////////////////////////////////
        ///その他
        //////////////////////////////////////////////////
        if (savedInstanceState != null) {
            // Restores the hover selector's saved data when present.
            int data[] = savedInstanceState.getIntArray(KEY_HoverData);
            if (data != null) {
                CustomHoverSelectorView v = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
                v.resume_restorData(data);
            }

            data = savedInstanceState.getIntArray(KEY_HintHelpVisibleList);
            // The saved list may be null; it is handed to the Fx manager as it is.
            _fxmanager.restoreHintHelpVisibleList(data);
        }
        
		//一撫で
		_onShowScrollButtonsChanged.invoke(defaults);
		// Applies the scroll button setting once, then listens for changes; execDestroy removes
		// the listener.
		defaults.addOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);
	
		updateDetailAndViewModeButton(isHideToolBar);
		_searchTextBar.updatePosition(isHideToolBar, getTopAppBarHeight());
		
        // ヒストリバーの選択状態を復元する
        if (savedInstanceState != null) 
        {
            // Restores the history bar selection by document id, as saved in onSaveInstanceState.
            String historyBarSelection = savedInstanceState.getString(KEY_HistoryTabSelection);
            if (historyBarSelection != null) 
            {
        		NtMRUDocList.getInstance().setCurentSelection(historyBarSelection);
        	}
        }

	    NtEditorWindowController controller   = NtEditorWindowController.getInstance();
	    if (controller != null)
        {
            NtNoteController sheet = controller.getMainSheet();
            if ( sheet != null )
            {
                // If the sheet was left in jump-setting mode, that mode's UI is rebuilt on the new
                // controls.
                if ( sheet.getCurrentNoteMode() == NtNoteController.NoteMode.JUMP_SETTING)
                {
                    sheet.resumeJumpSettingMode();
                }
            }
        }	
    }

    public static boolean isOneTapScrollerEnabled()
    {
        return isOneTapScrollerEnabled(NtUserDefaults.getInstance());
    }

    /**
     * True only when the OneTapScroller feature is available and the user setting, which defaults
     * to true, is on.
     */
    public static boolean isOneTapScrollerEnabled(NtUserDefaults defaults)
    {
        return NtFeatureManager.getInstance().isAvailable(NtFeature.OneTapScroller) &&
                defaults.getBoolValue("OneTapScroller", true);
    }

    /**
     * Clears the click listeners on the bar buttons, which capture this activity, when it is
     * destroyed; buttons missing from the layout are skipped.
     */
    void resetBtnOnClickListeners() {

        final int listIDs[] = {
                R.id.editor_commandbar_btn_done,
                R.id.editor_commandbar_btn_newdoc,
                R.id.editor_commandbar_btn_undo,
                R.id.editor_commandbar_btn_redo,
                R.id.editor_commandbar_btn_share,
                R.id.editor_commandbar_btn_anytime,
                R.id.editor_bottombar_pagelist_tab,
                R.id.editor_bottombar_pagelist_prev,
                R.id.editor_bottombar_pagelist_next,
                R.id.editor_bottombar_jumplist_change_tab,
                R.id.editor_bottombar_jumplist_tab,
                R.id.editor_bottombar_jumplist_prev,
                R.id.editor_bottombar_jumplist_next,
                R.id.editor_bottombar_pagelist_change_tab,
                R.id.editor_bottombar_dwindow,
        };

        int ci = listIDs.length;
        for (int i = 0; i < ci; i++) {
            View btn = findViewById(listIDs[i]);
            if (btn != null) {
                btn.setOnClickListener(null);
            }
        }
    }

//  -----------------------------------------------------------------------------------------------

	/**
	 * controller/dungeonMap/pageList/jumpListなどのUIを document にバインドします。
	 */
	void bindUIToDocument(NtNoteController sheet, Bundle savedInstanceState)
	{
		// Binds the dungeon map and scroll buttons to the sheet, initializes both lists (which
		// registers the page-change and link-jump listeners) and shows the document title.
		// savedInstanceState may be null only while neither list is VISIBLE, since the list
		// initializers read it in that case; addMainView meets this by calling initItemList first.
		if(_dungeonMap != null)
		{
			_dungeonMap.bind(sheet);
		}
		if( _scrollButtonManager != null )
		{
			_scrollButtonManager.bind( sheet );
		}
		initPageList(sheet, savedInstanceState);
		initJumpList(sheet, savedInstanceState);
		
        TextView title = (TextView)findViewById(R.id.editor_title_text);
        if (title != null) {
        	title.setText(sheet.getDocument().getDocumentTitleForUi());
        }
	}

//  -----------------------------------------------------------------------------------------------

	void restoreControlStates() {
		// Also called after recreation so the undo and redo buttons match the document.
		NtDocument doc = getDocument();
		if (doc != null) {
			doc.updateUndoRedoCommandState();
		}

        //トライアルモードボタンの制御
        NtTrialManager tmgr = NtTrialManager.getInstance();
        // In trial mode sending is disabled with the DISABLE grayout regardless of other
        // conditions.
        if (tmgr.isTrialMode()) {
            NtCommandManager cmdmgr = _editorWindow.getCommandManager();
            cmdmgr.enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.DISABLE);
        }
	}

	@Override
	public SizeF getDisplaySize()
    {
        // Reads the default display's metrics in pixels, not the size of this window's content
        // area.
        WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = windowmanager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        disp.getMetrics(dm);
		return new SizeF(dm.widthPixels, dm.heightPixels);
    }

//  -----------------------------------------------------------------------------------------------

    @Override
    protected void onPause()
    {
        super.onPause();
        CmLog.debug("EditorActivity.onPause");

        // When finishing, voice recordings are closed and remaining dialogs dismissed before the
        // document is suspended below.
        if( isFinishing() )
        {
            CmLog.info("EditorActivity.onPause ... finishing.");

            NtDocument document = this.getDocument();
            if( document != null )
            {
                NtNoteController doc = document.getMainSheet();
                if( doc != null )
                {
                    VcRecordingsController rc = doc.getRecordingsController();
                    if( rc != null )
                    {
                        rc.handleCloseDocument();
                    }
                }
            }

            // まだ残っていたらダイアログ dismiss
            UiDialog.dismissAllDialogs();
        }

        //ドキュメントをサスペンドさせる
        NtDocument document = this.getDocument();
        // The document is suspended on every pause, finishing or not.
        if (document != null)
        {
        	document.onSuspend();
        }
        // A text-location picker that is actually on screen is canceled so it does not stay
        // waiting across the pause.
        if( _textUnitLocation != null )
        {
        	if( _textUnitLocation.isVisible() == true )
        	{
        		View locationView = _textUnitLocation.getView();
        		if( locationView != null
        				&& locationView.isShown() == true)
        		{
        			_textUnitLocation.cancel();
        		}
        	}
        }
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
        _errorListener.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Product restore runs on every start when the auto-restore setting is on.
        if(LbInAppPurchaseManager.getAutoRestoreSetting())
        {
            LbInAppPurchaseManager.getInstance().restoreProductsAsync(null, false);
        }
    }

    @Override
    protected void    onResume()
    {
        super.onResume();

        CmLog.debug("EditorActivity.onResume");
        _errorListener.onResume();
        UiCurrentActivityManager.getInstance().registerActivity(this);

        // Skipped once the editor window has been detached.
        if (_editorWindow != null) {
        	_fxmanager.updateNotify();

            //詳細ウィンドウ
            boolean enable = _editorWindow.getCommandManager().isCommandEnabled(NtCommand.CMD_DETAIL_WINDOW);
            showHideButton(R.id.editor_bottombar_dwindow, enable);

	        //保留中のFragmentの状態要求を処理する
	        processFragmentStateRequests();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        CmLog.debug("EditorActivity.onStop");
    }

    @Override
    protected void    onRestart()
    {
        super.onRestart();

	    CmLog.debug("EditorActivity.onRestart");
    }

    /**
     * Releases everything this instance registered or added: feature and user default listeners,
     * the editor window controller, history bar, dungeon map, scroll buttons, viewport and cursor
     * views, and the collabo bar listener. Called from onDestroy and from a newer instance's
     * onCreate, so each step checks its field first.
     */
    private void    execDestroy()
    {
        NtMazecImsManager.getInstance().onNAEditorActivityExecDestory();

        // イベントハンドラ削除

        if (_featureChangedEventHandler != null) {
            NtFeatureManager.getInstance().removeFeatureChangedEventListener(_featureChangedEventHandler);
            _featureChangedEventHandler = null;
        }
        // Only the reference is dropped; the editor itself may still be held by RetainData for the
        // next instance.
        _documentEditor = null;

        _menu = null;
        _hover = null;
        
        _playerBar = null;
        _playlist = null;

        detachEditorWindowController();
                
        if (_historyBarDriver != null)
        {
            _historyBarDriver.dispose();
            _historyBarDriver = null;
        }

        if (_dungeonMap != null)
        {
            _dungeonMap.unbind();
            _dungeonMap = null;
        }

        if (_scrollButtonManager != null)
        {
            _scrollButtonManager.unbind();
            _scrollButtonManager = null;
        }
                        
        detachViewport();
			
        detachTextCursorView();

        // The soft-input view is put into RetainData before being detached, so a recreated
        // activity can attach it again in initViewForSoftInput.
        RetainData.setViewForSoftInput( _viewForSoftInput );
        detachViewForSoftInput();

        // Cleared only while still pointing at this instance; a newer instance may already have
        // replaced it.
        if(_instance == this)
        {
            _instance = null;
        }
        // Called after the views are detached, while findViewById still reaches the layout.
        resetBtnOnClickListeners();
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        defaults.removeOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);
        defaults.removeOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);
        LbInAppPurchaseManager.disposeIfExists();

        _errorListener.onDestroy();
        removeCollaboModeBarListeners();
    }

    @Override
    protected void    onDestroy()
    {
        // Unregisters from the input method manager before the shared teardown in execDestroy.
        super.onDestroy();

        CmLog.debug("EditorActivity.onDestroy");

        NtMazecImsManager.getInstance().onDestroyEditorActivity(this);

        execDestroy();
    }

//  -----------------------------------------------------------------------------------------------

    /** NtEditorWindowControllerを解放します */
    void detachEditorWindowController()
    {
        // Removes this activity's page-change and link-jump listeners from the sheet, destroys
        // both list fragments and detaches the view from the editor window.
        if(_editorWindow != null)
        {
            NtNoteController sheet = getMainSheet();
            if(sheet != null)
            {
                sheet.onPageChangedEventListener.remove(this);
                if(_linkJumpChangeListener != null)
                {
                    sheet.getLinkJumpManager().removeListener(_linkJumpChangeListener);
                    _linkJumpChangeListener.dispose();
                    _linkJumpChangeListener = null;
                }
            }
            // Disposes the link-jump listener even when the sheet is already gone, so it still
            // lets go of the activity.
            if(_linkJumpChangeListener != null)
            {
                _linkJumpChangeListener.dispose();
                _linkJumpChangeListener = null;
            }

            if (_pageList != null) _pageList.destroy();
            if (_jumpList != null) _jumpList.destroy();

            // After this the editor window no longer refers to this activity's views, and
            // getDocument returns null.
            _editorWindow.detachView(this);

            _editorWindow = null;
        }
    }

    void detachViewport() {
        // Removes the viewport from its layout and clears its page-turn mediator without
        // destroying it, so a viewport held in RetainData can be added to the next instance's
        // layout.
        if (_rootView != null) {
            NtUserDefaults savedDefaults = NtUserDefaults.getInstance();
            savedDefaults.removeOnChangeListener("PaintResponse", _paintResponseChangedListener);
            RelativeLayout layout = (RelativeLayout)_rootView.getParent();
            if (layout != null) {
                layout.removeView(_rootView);
            }
            // The page-turn mediator refers to this activity, so it is cleared before the viewport
            // is handed on.
            _rootView.setTurnOverMediator(null);
            _rootView = null;
        }
    }
    
    void detachTextCursorView() {
        // All three cursor views are taken to share the insert cursor's parent, as
        // initTextCursorView adds them.
        if (_textCursors != null) {
            final ViewGroup root = (ViewGroup)_textCursors._ins.getParent();
            root.removeView(_textCursors._ins);
            root.removeView(_textCursors._selL);
            root.removeView(_textCursors._selR);
            _textCursors = null;
        }
    }
    
    /**
     * Tears down the editor and saves the note: ends the trial UI, shuts down the viewport and
     * reads srcInfo on the calling thread, then closes the document on a background thread.
     * NtDocumentEditor.CLOSING is true from just before the detach until that close finishes.
     * RetainData is emptied in every case, even when nothing was open.
     */
    private void saveOnClose() {
        // terminate TrialMode
        NtTrialManager trialManager = NtTrialManager.getInstance();
        // Only the trial UI ends here; discardActivity also calls endTrialMode.
        if (trialManager.isTrialMode()) {
            trialManager.endTrialModeUI();
        }

        final Map<String, Object> srcInfo;
        // srcInfo is read before the sheet is detached, since the background task can no longer
        // reach the sheet through this activity.
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet != null) {
            mainSheet.shutdownViewport();
            srcInfo = mainSheet.getEditValueAsDictionary("srcInfo");
        }
        else {
            srcInfo = null;
        }

        try {
            // Submitting an empty task under the name RestoringPage uses cancelAndRunOnBackground
            // to cancel a running page-restore task before saving; an exception from it is only
            // logged.
            CmTaskManager.getInstance().cancelAndRunOnBackground("RestoringPage", new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            CmLog.error(e, "Negligible exception.");
        }
        finally {
            if (_editorWindow != null) {
                final String docid = _editorWindow.getDocumentID();
                final String driveId = _editorWindow.getDriveID();
                // The controller is captured before detachEditorWindowController clears the field,
                // so the background close still has it.
                final NtEditorWindowController window = _editorWindow;
                CmLog.debug("saving %s", docid);
                NtDocumentEditor.CLOSING = true;
                detachEditorWindowController();
                _documentEditor = null;
                // The close runs in the background; the completion callback then notifies the note
                // list and checks auto-sync for the drive, whether or not saving failed.
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The note is sent back to the source app before it is closed.
                        if (srcInfo != null) {
                            handleSendToSrcApp(window.getDocument(), srcInfo);
                        }
                        window.closeDocument(NtEditorWindowController.DiscardOption.Auto);
                    }
                }, null, new CmTaskManager.IOnCompleted() {
                    @Override
                    public void onCompleted(Throwable error) {
                        NtDocumentEditor.CLOSING = false;
                        CmLog.debug("finished saving %s", docid);
                        if (error != null) {
                            CmLog.error(error, "NoteSaveError");
                        }
                        
                        // notify the note list that the document was closed
                        NoteListObserver.getInstance().notifyRequest(docid);
                        
                        // auto-sync
                        DmDCSyncManager.getInstance().checkAndRunAutoSync(CmUtils.getApplicationContext(), false, driveId);
                    }
                });
            }
            // Runs after the background close has been scheduled, not after it has finished.
            RetainData.clearData();
        }
    }
    
    /**
     * Exports the document in the format named by sendbackformat, atdoc with recordings included
     * or pdf, and starts the source app's class with a SENDBACK intent carrying the file URI and
     * MIME type. Other formats send nothing. The intent is started from the current activity on
     * the UI thread, and a missing target activity is ignored.
     */
    private void handleSendToSrcApp(NtDocument doc, final Map<String, Object> info) {
        final String srcPackage = CmUtils.toString(info.get("package"));
        final String srcClass = CmUtils.toString(info.get("class"));
        NtShare.ISendAction action = new NtShare.ISendAction() {
            @Override
            public void sendFile(File file, final String mimeType, String subject, String text, String[] addressArray) {
                final Uri _uri = Uri.fromFile(file);
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent  = new Intent("com.zenvitec.note.SENDBACK");
                        intent.setClassName(srcPackage, srcClass);
                        intent.setDataAndType(_uri, mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            Activity activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
                            activity.startActivity(intent);
                        }
                        catch (ActivityNotFoundException e) {
                        }
                    }
                });
            }
        };
        String sendbackFormat = CmUtils.toString(info.get("sendbackformat"));
        if ("atdoc".equals(sendbackFormat)) {
            NtShare.shareAsAtdoc(doc, VcRecordingsDef.VcConvOption.INCLUDED, action);
        }
        else if ("pdf".equals(sendbackFormat)) {
            NtShare.shareAsPdf(doc, null, action);
        }
    }
    
    /**
     * Ends any trial mode, then relaunches the editor with CMD_DiscardActivity, which closes the
     * current document once it has loaded.
     */
    public static void discardActivity(Activity activity) {
        NtTrialManager trialManager = NtTrialManager.getInstance();
        if (trialManager.isTrialMode()) {
            trialManager.endTrialModeUI();
            trialManager.endTrialMode();
        }
        
        Intent intent = new Intent(CmUtils.getApplicationContext(), EditorActivity.class);
        intent.putExtra(Key_Command, CMD_DiscardActivity);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing editor in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public boolean isClosing() {
        // Read under the same lock that returnToCabinetInternal uses to set the flag.
        synchronized (this) {
            return mClosing;
        }
    }    
    
    @Override
    public void closeDocument() {
        returnToCabinet();
    }
    
    /**
     * The early check avoids asking the trial question while a close is already running; the
     * lasting guard is in returnToCabinetInternal.
     */
    private void returnToCabinet() {
        synchronized (this) {
            if (mClosing) {
                return;
            }
        }
        
        // In trial mode the user is asked first and returnToCabinetInternal runs from the dialog's
        // listener.
        if(NtTrialManager.getInstance().isTrialMode()) {
            CmUtils.yesNoDialog(R.string.Trial_Msg_Ask_Finish_Trial_Mode, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EditorActivity.this.returnToCabinetInternal();
                }
            }, false);
        }
        else {
            returnToCabinetInternal();
        }
    }
        
    /**
     * Sets mClosing under the lock so only the first caller goes on. Save errors are logged and
     * never stop the exit. If another activity is current, this one just finishes; otherwise it
     * starts MainActivity on tablet-sized screens or NoteListViewActivity with the closed note's
     * id and the history bar selection.
     */
    private void returnToCabinetInternal() {
        synchronized (this) {
            if (mClosing) {
                return;
            }
            mClosing = true;
        }
        
        // save on close
        final NtDocument doc = getDocument();
        final String docid = (doc == null? null : doc.getDocumentID());
        
        // The finally block leaves the editor even if saveOnClose throws something the inner catch
        // does not reach.
        try {
            try { 
                saveOnClose();
            }
            catch (Throwable e) {
                CmLog.error(e);
            }
        }
        finally {
            // No note list is started when this editor is no longer in front.
            if (UiCurrentActivityManager.getInstance().getCurrentActivity() != EditorActivity.this) {
                this.finish();
                return;
            }
            
            Intent intent;
            if( CmUtils.isTabletSize() ){
                intent = new Intent( EditorActivity.this, MainActivity.class );
            }else{
                intent = new Intent( EditorActivity.this, NoteListViewActivity.class );
            }
            // docid was read before saveOnClose detached the document, since getDocument returns
            // null afterwards.
            intent.putExtra( "fromEditorActivity", docid );
            {
	            NtMRUDocList mru = NtMRUDocList.getInstance();
	            NtMRUDocList.Item item = mru.getCurrentSelection();
	            // For the selected history entry, its source document id is sent when one is set,
	            // otherwise its own id; both ids are null when nothing is selected.
	            if (item == null) {
	                intent.putExtra("docId", (String)null);
	                intent.putExtra("driveId", (String)null);
	            } else {
	            	String srcDocId = item.srcDocId();
	                if(srcDocId != null && !srcDocId.isEmpty()){
	                	intent.putExtra("docId", srcDocId);
	                }else{
	                	intent.putExtra("docId", item.docId());
	                }
	                intent.putExtra("driveId", item.driveId());
	            }
            }
            // CLEAR_TOP removes activities stacked above an existing note list in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( intent );
            this.finish();
            // Applies the slide animations for the switch to the note list.
            overridePendingTransition(R.anim.slide_in_notelist_from_left, R.anim.slide_out_editor);
        }
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // Replays fragment requests queued while the state was saved, in case onResume has not run
        // yet.
        processFragmentStateRequests();
    }
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CmLog.debug("EditorActivity.onSaveInstanceState");
        // KEY_Resumed is always true when written.
        outState.putBoolean(KEY_Resumed, true);
        outState.putInt(KEY_ShowError, _showError);
        outState.putInt(KEY_PageListShown, _pageListShown);
        outState.putInt(KEY_JumpListShown, _jumpListShown);
        // -1 is saved when there is no jump list.
        outState.putInt(KEY_JumpListPosition, _jumpList != null ? _jumpList.getSelectedIndex() : -1);
        // VISIBLE in _pageListShown or _jumpListShown marks that list as shown; the page list
        // is checked first, so only one list's multi-selection is saved.
        if(_pageListShown == View.VISIBLE && _pageList.isMultiSelectMode()){
            ArrayList<Integer>selections = _pageList.getSelectedItemIndexes();
            outState.putBoolean(KEY_ListMultiSelectionMode, true);
            outState.putIntegerArrayList( KEY_ListMultiSelections, selections);
            
        }else if(_jumpListShown == View.VISIBLE && _jumpList.isMultiSelectMode()){

            ArrayList<Integer>selections = _jumpList.getSelectedItemIndexes();
            outState.putBoolean(KEY_ListMultiSelectionMode, true);
            outState.putIntegerArrayList( KEY_ListMultiSelections, selections);
            
        }else{
            outState.putBoolean(KEY_ListMultiSelectionMode, false);
            outState.putIntegerArrayList( KEY_ListMultiSelections, new ArrayList<Integer>());
        }
        // False is saved when the location fragment does not exist.
        outState.putBoolean(KEY_SetTextUnitLocationShown, _textUnitLocation != null ? _textUnitLocation.isVisible() : false);
        UnTextEditUserInfoView userInfoView = getUnTextEditUserInfoView();
        boolean isUnTextEditUserInfoViewShown 
            = userInfoView != null && userInfoView.getVisibility() == View.VISIBLE;
        outState.putBoolean(KEY_UnTextEditUserInfoViewShown, isUnTextEditUserInfoViewShown  );

        outState.putBoolean(KEY_FullScreen, _fullScreen);
        
        outState.putString(KEY_DocumentId, _documentID);
        outState.putString(KEY_DriveId, _driveID);
        outState.putBoolean(KEY_IsReadOnly, _isReadOnly);

        // save hover selector state
        CustomHoverSelectorView selector = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
        if (selector != null) {
            int[] hoverData = selector.get_restorData();
            outState.putIntArray(KEY_HoverData, hoverData);
        }
        
        // Save NtSearchTextBar info.
        if (_searchTextBar != null) {
            boolean isShown = (_searchTextBar.getVisibility() == View.VISIBLE) ? true : false;
            outState.putBoolean(KEY_SearchTextBarShown, isShown);
        }
        
        boolean isVisible = getTextUnitInputStyleBarVisible();
        outState.putBoolean(KEY_TextUnitInputStyleBarShown, isVisible);
        
        UiTinyPalletViewGroup pallet = UiTinyPalletViewGroup.getPallet();
        if( pallet != null )
            outState.putBoolean(KEY_VoicePalletShown, pallet.getVoicePalletShown());
        
        // From here until processFragmentStateRequests, the fragment show and hide helpers queue
        // requests instead of committing.
        _fragmentSaved = true;
        storeFragmentState( outState, R.id.actionbar, KEY_ActionBarShown );
        storeFragmentState( outState, R.id.bottombar, KEY_BottomBarShown );
        
        // 履歴バー選択情報保存
        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item item = mru.getCurrentSelection();
        // Saved by document id and read back in initControls.
        if (item != null) outState.putString(KEY_HistoryTabSelection, item.docId());

        // ヒントヘルプ種類の保存
        int[] hitHelpKinds =  _fxmanager.getHintHelpVisibleList();
        outState.putIntArray(KEY_HintHelpVisibleList,  hitHelpKinds);
    }
    
    /**
     * Stores true only when the fragment exists and is visible; a missing fragment saves false,
     * which initControls treats as hidden.
     */
    private void storeFragmentState( Bundle state, int id, String key ){
        Fragment f = this.getFragmentManager().findFragmentById( id );
        state.putBoolean( key, f != null && f.isVisible() );
    }
    
    /**
     * Called through OwnerView when the editor window has a note controller for the document. It
     * resets both lists and the player bars, then binds the UI on the UI thread; initItemList must
     * come first so bindUIToDocument, given a null bundle, never reads a saved multi-selection.
     */
    private void addMainView(final DfNoteController rootController) {
        initItemList();
        
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                bindUIToDocument((NtNoteController)rootController, null);
            }
        });
    } 

    @Override
    public void setStopUpdateListLabel(boolean isStop){
        _stopUpdateListLabel = isStop;
    }

    @Override
    public NtSearchTextBar getSearchTextBar() {
        return _searchTextBar;
    }

    @Override
    public void updateSearchTextBarPosition() {
        if (_searchTextBar != null) {
            _searchTextBar.updatePosition(_actionBarShown, getTopAppBarHeight());
        }       
    }
    
    @Override
    public NtTextUnitInputStyleBar getTextUnitInputStyleBar() {
        return (NtTextUnitInputStyleBar)findViewById(R.id.textunit_input_style_bar);
    }
    
    @Override
    public boolean getTextUnitInputStyleBarVisible() {
        NtTextUnitInputStyleBar bar = getTextUnitInputStyleBar();
        return bar != null && bar.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Hiding always applies, as GONE. Showing is refused unless
     * NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown returns true. Nothing happens before
     * the editor window exists.
     */
    @Override
    public void setTextUnitInputStyleBarVisible(boolean visible) {
        // 編集ウィンドウが無い状態では何もせずに帰る.
        if(_editorWindow == null){
            return;
        }
        if(NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown() != visible
                && visible == true){
            return;
        }
        
        getTextUnitInputStyleBar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Registers a page-change handler keyed by this activity, so detachEditorWindowController can
     * remove it, that refreshes the page label on the UI thread; then fills the list starting at
     * the current page.
     */
    private void initPageList(final NtNoteController controller, Bundle savedInstanceState){
        // add event handler
        controller.onPageChangedEventListener.add(this, new ICmEventHandler<PageEventContext>() {
            @Override
            public void invoke(PageEventContext data) {
                CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePageLabel();                        
                    }
                });
                }
            });
        // update pageNavigation buttons.
        updatePageNavigationButtons();
        // init list.
        int gid = controller.getCurrentPageIndex();
        // Filled at the sheet's current page index.
        _pageList.initializeList(controller, gid);
        updatePageLabel();
        // A saved multi-selection is restored only for an open list, matching how
        // onSaveInstanceState wrote it.
        if(_pageListShown == View.VISIBLE){
            boolean isMultiSelectionMode = savedInstanceState.getBoolean(KEY_ListMultiSelectionMode);
            if(isMultiSelectionMode){
                ArrayList<Integer> selections = savedInstanceState.getIntegerArrayList( KEY_ListMultiSelections);
                _pageList.setMultiselections(selections);    
            }
        }
        _pageList.updateListMargin();
        updatePageListInfoIcon();
        updatePageButtonInfoIcon();
        updatePageListTagIcon();
    }

    /**
     * The link-jump listener is created and added only once; later calls for a new sheet keep the
     * existing one.
     */
    private void initJumpList(final NtNoteController controller,Bundle savedInstanceState){
        // add event handler
        if(_linkJumpChangeListener == null) {
            _linkJumpChangeListener = new LinkJumpChangeListener( this );
            controller.getLinkJumpManager().addListener( _linkJumpChangeListener );
        }

        // The buttons are set before the list is filled, and updateJumpLabel refreshes them again
        // after.
        updateJumpNavigationButtons();
        _jumpList.initializeList(controller, _jumpListPosition);
        updateJumpLabel();
        if(_jumpListShown == View.VISIBLE){
            boolean isMultiSelectionMode = savedInstanceState.getBoolean(KEY_ListMultiSelectionMode);
            if(isMultiSelectionMode){
                ArrayList<Integer> selections = savedInstanceState.getIntegerArrayList( KEY_ListMultiSelections);
                _jumpList.setMultiselections(selections);
            }
        }
        _jumpList.updateListMargin();
    }
    
    @Override
    public Viewport getViewport()
    {
    	return _rootView;
    }

	/**
	 * Returns 0 when the bar is hidden, missing or has no view yet; otherwise the view's height,
	 * which is also 0 before the first layout.
	 */
	@Override
	public int getTopAppBarHeight() 
	{
		if(!_actionBarShown) return 0;
		ActionBar bar = getTopAppBar();
		if(bar == null) return 0;
		View view = bar.getView();
		if(view == null) return 0;
		return view.getHeight();
	}
    
    /**
     * The action bar is a fragment in the layout, looked up on each call.
     */
    public ActionBar getTopAppBar()
    {
    	return (ActionBar)getFragmentManager().findFragmentById(R.id.actionbar);
    }
    
	/**
	 * A pressed or selected button gets the push background, with the share variant in collabo
	 * share mode; a released button that is not selected loses its background.
	 */
	@Override
	public void setActionBarButtonPressed(View anchorView, PointF anchorPos, boolean isAnchorred) {
		
		boolean isShared = NsCollaboManager.isShare();
		
		if( isAnchorred ){
	        if( isShared ){
	            anchorView.setBackgroundResource( R.drawable.bar_btn_base_push_share );
	        }else{
	            anchorView.setBackgroundResource( R.drawable.bar_btn_base_push );
	        }
		} else { // release pressed
			if(anchorView.isSelected()){
				 if( isShared ){
			            anchorView.setBackgroundResource( R.drawable.bar_btn_base_push_share );
			        }else{
			            anchorView.setBackgroundResource( R.drawable.bar_btn_base_push );
			        }
			} else {
				anchorView.setBackgroundDrawable(null);
			}
		}
	}
	
	@Override
	public ViewGroup getActionBarButtonsLayer()
	{
		return (ViewGroup)findViewById(R.id.actionbar_button_layer);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// not to display menu when pressed hardware options-menu button.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The item id is used as the PopupCommand ordinal; commands doCommand does not handle go
		// to the framework.
		PopupCommand id = MENU_ID_MAP[menuItem.getItemId()];
		if( doCommand(id) )
			return true;
		else
			return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Dispatches a PopupCommand from a menu. Most cases forward an NtCommand through the editor
	 * window's command manager; others act directly with sharing, dialogs, a settings reset, debug
	 * counters or test purchases. It returns false only for commands not listed, so the caller can
	 * pass them on.
	 */
	public boolean doCommand(PopupCommand id)
	{
		switch (id) {
		case NEW_DUMMY_UNIT:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_ADD_DUMMY_UNIT, null);
			break;
		case LIBRARY_PUTIN_PARTS:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_PUTIN_PARTS, null);
			break;
		case ADD_SHAPE:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_PUTIN_SHAPE, null);
			break;
		case LIBRARY_SELECT_PHOTOLIBRARY:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_SELECT_PHOTOLIBRARY, null);
			break;
		case LIBRARY_CAPTURE_CAMERA:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_TAKE_A_PICTURE, null);
			break;
		case NEW_WEB_UNIT:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_READ_WEBPAGE, null);
			break;
		case NEW_TEXT_UNIT:
			_editorWindow.getCommandManager().execCommand(
					NtCommand.CMD_ADD_TEXT_UNIT, null);
			break;
		case DUMP_DOCUMENT:
			getDocument().dump();
			break;
		case EXPORT:
			break;
		case COPY_PAGE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_COPY, null);
			break;
		case PASTE_PAGE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAGE_PASTE, null);
			break;
		case SPRITE_TEST:
			_rootView.entanglement();
			break;
		case SCREEN_SIZE:
		{
			NtPageController page = _editorWindow.getDocument().getMainSheet().getCurrentPage();
			List<DfController> lst = page.getChildren();
			UnBGFormUnit top = (UnBGFormUnit)(lst.get(NtLayerController.LayerIndex.FORM.intValue()).getChild(0));
			top.sampling();
			break;
		}
		case SYSTEM_RESET:
		    // Resets the system and template settings and then confirms with a cancelable dialog
		    // on the editor window's current activity.
		    NtSystemSettings.getInstance().resetAllSettings();
		    CtTemplateManager.instance().resetAllSettings();
	        AlertDialog.Builder builder = new AlertDialog.Builder(NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme );
	        builder.setMessage("リセットしました。");
	        builder.setTitle("システム設定の初期化");
	        builder.setPositiveButton(R.string.Msg_OK, null);
	        builder.setCancelable(true);
	        AlertDialog newDialog = builder.create();
	        newDialog.show();
			break;
		case ADD_NOTE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCUMENT, null);
			break;				
		case COPY_NOTE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_COPY_CURRENT_DOC, null);
			break;
		case ADD_NOTE_SELECTFORM:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCUMENT_SELECT_PAPER, null);
			break;
		case NEW_DOCTEMPLATE_FROM_CURRENT:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_DOCTEMPLATE_FROM_CURRENT, null);
			break;
			
		case COLLABO_NEW_NORMAL_DOCUMENT:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_COLLABO_NEW_NORMAL_DOCUMENT, null);
			break;
		case ADD_PAGE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NEW_PAGE, null);
			break;
		case ADD_PAGE_SELECTFORM:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SELECTFORM_NEW_PAGE, null);
			break;
		case ADD_PAGE_SELECTDOC:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SELECTDOC_NEW_PAGE, null);
			break;
		case ZOOM_PAPER_ALL:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_ZOOM_ENTIRE_PAPER, null);
			break;
		case ZOOM_PAPER_WIDTH:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_ZOOM_FIT_PAPER_WIDTH, null);
			break;
		case SHOW_SEARCH_TEXT_BAR:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SHOW_SEARCH_TEXT_BAR, null);
			break;
			
		case SHARE_FORMAT_IMAGE:
			NtShare.shareCurrentPageAsImage(getDocument());
			break;
			
		case SHARE_FORMAT_PDF:
			NtShare.shareAsPdf(getDocument(), null);
			break;
		case SHARE_FORMAT_DOC:
			NtShare.shareAsAtdoc(getDocument(), VcRecordingsDef.VcConvOption.SHARED);
			break;
		case SHARE_TUMBLR:
			TumblrSendImage.loginAndSend(this, getDocument());
			break;
		case SENDWINDOW_PRINT:
			NtShare.printDocument(getDocument());
			break;
			
		case SAVE_ALBUM_SELECTION:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, null);
			break;
		
		case SAVE_ALBUM_THISPAGE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, null);
			break;
			
		case SAVE_ALBUM_ALLPAGE:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, null);
			break;
			
		case SEND_TARGET_SERVICE_APPLICATION:
			showSendDialog(id);
			break;
			
		case SEND_TARGET_SERVICE_ALBUM:
			showSendDialog(id);
			break;
			
		case PAPER_SELECT:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAPER_SELECT, null);
			break;
			
		case PAPER_SIZE_SETTING:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAPER_SIZE_SETTING, null);
			break;
			
		case PAPER_BACK_SETTING:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PAPER_BACK_SETTING, null);
			break;
			
		case COVER_SELECT_AND_INSERT:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_COVER_SELECT_AND_INSERT, null);
			break;
			
		case PDF_LOCATION:
		{
			CmContext option = new CmContext();
			// PDF_LOCATION passes this activity in the context under the key EditorActivity.
			option.setExtData("EditorActivity", this);
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PDF_LOCATION,option);
			break;
		}
		case  DOCUMENT_SETTING:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING, null);
			break;
		
		case DOCUMENT_INFO:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_INFO, null);
			break;
			
		case DOCUMENT_SETTING2:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_DOCUMENT_SETTING2, null);
			break;
			
		case NOTETEMPLATE_SETTING:
			_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NOTETEMPLATE_SETTING, null);
			break;
			
		case DEBUG_MENU:
			openDebugMenu();
			break;
		case DEBUG_MENU2:
			openDebugMenu2();
			break;
		case STOP_FILELOG:
			PmCentre.detox("PMVLOGMR");
			CmLog.stopFileLog();
			break;
		case DUMMY_PROMOTION_COUNTER_RESET:
			PromotionDialogManager.Instance().debugSetCounter(0);
			break;
		case DUMMY_CUSTOMER_RATING_PROMOTION_COUNTER_SET:
			PromotionDialogManager.Instance().debugSetCounter(16);
			break;
		case DUMMY_SNS_PROMOTION_COUNTER_SET:
			PromotionDialogManager.Instance().debugSetCounter(3);
			break;
		case DUMMY_DIGITAL_CABINET_PROMOTION_COUNTER_SET:
			PromotionDialogManager.Instance().debugSetCounter(10);
			break;
		case DUMMY_GOLDSERVICE_PROMOTION_COUNTER_SET:
			PromotionDialogManager.Instance().debugSetCounter(50);
			break;
		case SELECT_DC_SERVER:
		{
			FragmentManager fm = getFragmentManager();
			// Each server-select dialog is shown only while no fragment with its tag exists, so
			// repeated taps do not stack dialogs.
			String tag = "DCServerSelectDialog";
			if(fm.findFragmentByTag(tag) == null){
				StoreServerSelectDialog storeServerSelectDialog = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_DC_SERVER);
				storeServerSelectDialog.show(fm, tag);
			}
			break;
		}
		case SELECT_STORE_SERVER:
		{
			FragmentManager fm = getFragmentManager();
			String tag = "StoreServerSelectDialog";
			if(fm.findFragmentByTag(tag) == null){
				StoreServerSelectDialog storeServerSelectDialog = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_STORE_SERVER);
				storeServerSelectDialog.show(fm, tag);
			}
			break;
		}
		case SELECT_LOBBY_SERVER:
		{
			FragmentManager fm = getFragmentManager();
			String tag = "LobbyServerSelectDialog";
			if(fm.findFragmentByTag(tag) == null){
				StoreServerSelectDialog storeServerSelectDialog = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_LOBBY_SERVER);
				storeServerSelectDialog.show(fm, tag);
			}
			break;
		}
		case SELECT_EDITIT_SERVER:
		{
			FragmentManager fm = getFragmentManager();
			String tag = "EditItServerSelectDialog";
			if(fm.findFragmentByTag(tag) == null){
				StoreServerSelectDialog storeServerSelectDialog = new StoreServerSelectDialog(StoreServerSelectDialog.ServerType.FOR_EDITIT_SERVER);
				storeServerSelectDialog.show(fm, tag);
			}
			break;
		}
		case UPDATE_SYSINFO:
			NtSysInfoManager.updateSysInfo();
			break;
		case DUMMY_PURCHASE_PRODUCT_ANYTIMESERVICE_TRIAL:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.anytimeservice.trial", "Anytime有料サービス（無料）");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE1_1MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base1.1month", "シェアサービス 1GB/月×1ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE2_1MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base2.1month", "シェアサービス 5GB/月×1ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE3_1MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base3.1month", "シェアサービス 10GB/月×1ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE1_12MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base1.12month", "シェアサービス 1GB/月×12ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE2_12MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base2.12month", "シェアサービス 5GB/月×12ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_BASE3_12MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.base3.12month", "シェアサービス 10GB/月×12ヶ月");
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_EXTENTION_TYPE1:
			LbInAppPurchaseManager.handleDummyPurchaseOldServiceProduct("com.zenvitec.noteanytime.shareservicenrs.extention.type1", "シェアサービス 増量100MB（購入月のみ有効）");
			break;
		case DUMMY_PURCHASE_PRODUCT_GOLDSERVICE_BASE1_1MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseGoldServiceProduct(LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_1MONTH,R.string.InAppPurchase_GoldService_Base1_1Month);
			break;
		case DUMMY_PURCHASE_PRODUCT_GOLDSERVICE_BASE1_12MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseGoldServiceProduct(LbInAppPurchaseConstants.PRODUCTID_NRS_GOLDSERVICE_BASE1_12MONTH, R.string.InAppPurchase_GoldService_Base1_12Month );
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_EXTENTION_TYPE1_THISMONTH:
			LbInAppPurchaseManager.handleDummyPurchaseGoldServiceProduct(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE1_THISMONTH, R.string.InAppPurchase_ShareService_Extention_Type1_ThisMonth);
			break;
		case DUMMY_PURCHASE_PRODUCT_SHARESERVICE_EXTENTION_TYPE2_12MONTH:
			LbInAppPurchaseManager.handleDummyPurchaseGoldServiceProduct(LbInAppPurchaseConstants.PRODUCTID_NRS_SHARESERVICE_EXTENTION_TYPE2_12MONTH, R.string.InAppPurchase_ShareService_Extention_Type2_12Month);
			break;
		case DUMMY_PURCHASE_PRODUCT_ITEM_MAZEC:
			LbInAppPurchaseManager.handleDummyPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN, R.string.InAppPurchase_Mazec2 );
			break;
		case DUMMY_PURCHASE_PRODUCT_PEN_KARIGURAFI_EX:
			LbInAppPurchaseManager.handleDummyPurchaseProduct(LbInAppPurchaseConstants.PRODUCTID_PEN_KARIGURAFI_EX, R.string.InAppPurchase_Pen_Karigurafi_Ex );
			break;
		case DUMMY_PURCHASE_MONTHLY_SUBSCRIPTION:
			LbInAppPurchaseManager.handleDummyPurchaseMonthlySubscription();
			break;
		case DUMMY_PURCHASE_PRODUCT_RESET:		LbInAppPurchaseManager.handleDummyNotPurchaseProduct();		break;
		case DUMMY_SETTING_AUTO_RESTORE:		LbInAppPurchaseManager.handleDummyChangeAutoRestoreSetting(); break;
		case EXPORT_POISONOUS_MUSHROOM:
		{
			FragmentManager fm = getFragmentManager();
			String dialogTag = "PoisonousMushroomCreatorDialog";
			if(fm.findFragmentByTag(dialogTag) == null){
				PoisonousMushroomCreatorDialog dialog = new PoisonousMushroomCreatorDialog();
				dialog.show(fm, dialogTag);
			}
		}	break;
		case DUMMY_LIBRARY_ITEM_DOWNLOAD_DELETE:
			LbLibraryItemManager.getInstance().cleanupDownloadItem();
			break;
		case DUMMY_LIBRARY_SHEET_DOWNLOAD_DELETE:
			LbLibrarySheetTemplateManager.getInstance().cleanupDownloadSheetTemplate();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Request codes for startActivityForResult. intValue is the number sent, and valueOf(int) maps
	 * a returned number back, giving Unknown for any number not listed, such as 0 or 3.
	 */
	public enum RequestCode {
		AddImageUnit(1),
		EditImage(2),
		AddByCamera(4),
		GetImage(5),
		InAppPurchase(6),	////< 購入用
		AddWebPage(7),		////< Webページを開く
		UpdateWebPage(8),
		DocThumbnailImage(9),	////< 文書のサムネイル
		ExtensionKit(10),
		ExtensionKitCallGooglePlay(11),
		Unknown(-1),	// 不明なリクエストの振り分け先
		;
		
		private int _intValue;
		
		private RequestCode(int intValue) {
			_intValue = intValue;
		}
		
		public int intValue() {
			return _intValue;
		}
		
		/**
		 * Linear search over the values; Unknown itself is returned for -1 as well as for
		 * unmatched numbers.
		 */
		public static RequestCode valueOf(int intValue) {
			for(RequestCode value : RequestCode.values()) {
				if(value.intValue() == intValue) return value;
			}
			return Unknown;
		}
	}
	
	/**
	 * Drops any pending deprecated callback, then starts the activity. A failure to start, such as
	 * no app handling the intent, is only logged.
	 */
	public void openActivity(RequestCode requestCode, Intent intent) {
		_onActivityResults = null;
		try {
			startActivityForResult(intent, requestCode.intValue());
		} catch(Throwable e) {
			//ActivityNotFoundExceptionが出るおそれがある
			CmLog.error(e, "cannot start activity.");
		}
	}
	
	/**
	 * Unlike the plain overload, a failure to start reaches the caller.
	 */
	@Deprecated
	public void openActivity(final RequestCode requestCode, Intent intent, final OnActivityResult onActivityResult) {
		_onActivityResults = onActivityResult;
		
		startActivityForResult(intent, requestCode.intValue());
	}
	
	@Deprecated
	public void openActivity(final RequestCode requestCode, PendingIntent intent, final OnActivityResult onActivityResult) 
		throws IntentSender.SendIntentException  {
		_onActivityResults = onActivityResult;

		// Starts the PendingIntent's sender with an empty fill-in intent and zero flags; the
		// result comes back through onActivityResult under the same request code.
		startIntentSenderForResult(intent.getIntentSender(), requestCode.intValue(), new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
	}

	/*
	 * onActivityResultの横取り用
	 */
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		// Registers this activity as current again, runs and clears the stored callback, then
		// hands the result to the framework. onActivityResult routes every request code it does
		// not handle itself to here.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		if(_onActivityResults != null) {
			_onActivityResults.onActivityResult(RequestCode.valueOf(requestCode), resultCode, data);
			_onActivityResults = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
		if (editorWindow == null) {
			return;
		}
		if (RequestCode.valueOf(requestCode) == RequestCode.InAppPurchase) {
			LbInAppPurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			CmContext cmCtx = null;
			NtCommand command = NtCommand.CMD_INVALID;
			switch (RequestCode.valueOf(requestCode)) {
			case AddWebPage:
				cmCtx = new CmContext();
				cmCtx.setExtData("url", data.getStringExtra("url"));
				// The captured page image comes back through a static field of WebPageActivity,
				// not through the result intent.
				cmCtx.setExtData("imageSource", WebPageActivity.capturedBlob);
				command = NtCommand.CMD_ADD_WEB_UNIT;
				break;
			case UpdateWebPage:
				cmCtx = new CmContext();
				cmCtx.setExtData("unitId", data.getStringExtra("unitId"));
				cmCtx.setExtData("url", data.getStringExtra("url"));
				cmCtx.setExtData("imageSource", WebPageActivity.capturedBlob);
				command = NtCommand.CMD_INTERNAL_UPDATE_WEB_PAGE;
				break;
			case AddImageUnit:
				cmCtx = new CmContext();
				cmCtx.setExtData("imageSource", data.getData());
				command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
				break;
			// The photo file comes from the static field, since this activity may have been
			// recreated while the camera app ran.
			case AddByCamera:
				cmCtx = new CmContext();
				cmCtx.setExtData("imageSource", s_photoFile);
				// With gallery saving on, the file is registered with the gallery and kept.
				if (s_saveToGallery) {
					CmUtils.registerImageToGallery(s_photoFile.getPath(), null);
				} else {
					// ギャラリーに保存しない場合は取り込み後に一時ファイルを削除する
					cmCtx.setExtData("deleteFile", true);
				}
				// Cleared so a later camera result cannot reuse this file.
				s_photoFile = null;
				command = NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT;
				break;
			case GetImage:
				{
					PaperBackground fragment = (PaperBackground) getFragmentManager().findFragmentByTag("PaperBackground");
					if (fragment != null) {
						fragment.setSelectImage(data.getData());
					}
					break;
				}
			case DocThumbnailImage:
				{
					DocumentThumbnail fragment = (DocumentThumbnail) getFragmentManager().findFragmentByTag(DocumentThumbnail.TAG);
					if (fragment != null) {
						fragment.setSelectImage(data.getData());
					}
				}
			default:
				_onActivityResult(requestCode, resultCode, data);
				return;
			}
			// Codes that set no command, such as GetImage, only update their fragment.
			if (NtCommand.CMD_INVALID != command) {
				_firstJob.addOrExecute(command, cmCtx);
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Zooms by amount while keeping point fixed: the content offset, taken into sprite
	 * coordinates, is moved toward point by a factor of 1/amount. Example: point.x = 100, offset.x
	 * = 300 and amount = 2 give offset.x = 100 + 200 / 2 = 200, while the zoom doubles. Nothing
	 * happens without a sheet.
	 */
	void zoomAt(float amount, PointF point) {
		NtNoteController sheet = getMainSheet();
		if(sheet != null) {
			Viewport vp   = sheet.getViewport();
			Stage   stage = vp.getStage();

			NtPageController page = sheet.getCurrentPage();

			PointF offset = vp.getContentOffset();
						   offset = stage.stageToSprite(offset);
			offset.x = point.x + ((offset.x - point.x)/amount); 
			offset.y = point.y + ((offset.y - point.y)/amount); 

			// The zoom is set before the offset so the offset applies at the new scale.
			sheet.setZoom(sheet.getZoom()*amount, true);

			page.setViewportOffset(offset, false);
		}
	}

	/**
	 * Closes the detail window and switches to pen mode when the note is in text mode or not in
	 * edit mode; otherwise the note mode is left as it is.
	 */
	@Override
	public void closeDetailWindowAndEnsurePenMode() {
		closeDetailWindow();
		NtNoteController sheet = getMainSheet();
		if (sheet != null) {
			NtNoteController.NoteMode notemode = sheet.getNoteMode();
			if (notemode == NtNoteController.NoteMode.TEXT) {
				CmContext cmCtx = new CmContext();
				cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
				NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
			} else {
				NtDocument.EditMode editmode = sheet.getEditMode();
				if( editmode != NtDocument.EditMode.EDITMODE ){
					CmContext cmCtx = new CmContext();
					cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
					NtEditorWindowController.getInstance().getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
				}
			}
		}
	}
	
	/** ライブラリからイメージ画像を選択する */
	@Override
	public void selectImageAndAddUnit() {
		// The chooser's result comes back as AddImageUnit and becomes an image unit command in
		// onActivityResult.
		closeDetailWindowAndEnsurePenMode();
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.Library_Select_PhotoLibrary);
		openActivity(RequestCode.AddImageUnit, Intent.createChooser(intent, title));
	}
	
	/**
	 * Names a file tempIdent plus the current date string plus the extension and, while such a
	 * file exists, appends a counter starting at 0. Example: if IMG_ plus the date plus .JPG
	 * exists, the name with 0 after the date is tried next, then 1. The file is only named, never
	 * created.
	 */
	File createUniqueFile(String tempIdent, String fileExtension, File directory) {
		String dateString = CmUtils.getDateStringNow();
		String tempFilePostfix = dateString;
		int suffix = 0;
		while (true) {
			String filename = tempIdent + tempFilePostfix + fileExtension;
			String path = directory.getPath() + "/" + filename;
			File file = new File(path);
			if (!file.exists()) {
				return file;
			}
			tempFilePostfix = dateString + Integer.toString(suffix);
			++suffix;
		}
	}

	/** カメラで画像を撮影してそのイメージを乗せる */
	@Override
	public void captureImageAndAddUnit() {
		// Picks where the camera writes its photo: the pictures directory when SaveCameraRoll is
		// on and external storage is mounted, else the external cache, else the internal cache.
		// s_saveToGallery is turned off whenever the photo goes to a cache directory, so
		// onActivityResult deletes it after import instead of registering it.
		closeDetailWindowAndEnsurePenMode();
	
		// ギャラリーに保存するか?
	    s_saveToGallery = NtUserDefaults.getInstance().getBoolValue("SaveCameraRoll", true);
	        
		// Without mounted external storage, both external choices are skipped and the internal
		// cache is used.
		final boolean isSDCardMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File directory = null;
		if (isSDCardMounted) {
			// ギャラリーに保存する場合は"Pictures"ディレクトリ、取得できなければ外部キャッシュに作成する
			if (s_saveToGallery) {
				directory = CmUtils.getPictureDir();
			}
			if (directory == null) {
				s_saveToGallery = false;
				directory = getExternalCacheDir();
			}
		} 
		if (directory == null) {
			s_saveToGallery = false;
			directory = getCacheDir();
		}
	
		// ファイル名を決定し、File オブジェクトを生成
		s_photoFile = createUniqueFile("IMG_", ".JPG", directory);
		
		// The camera app writes the full-size image to this URI given in EXTRA_OUTPUT.
		final Uri capturedImageUri = Uri.fromFile(s_photoFile);  // 撮影された画像を保存するファイルのURLを生成
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri); // インテントにファイルのURLを指定
		openActivity(RequestCode.AddByCamera, intent);
	}

	/** Webページを追加する */
	@Override
	public void addWebPage() {
		closeDetailWindowAndEnsurePenMode();
		this.prepareWebPage(null, null);
	}

	// unitId指定時は既存のWebユニットを更新する
	@Override
	public void prepareWebPage(final String unitId, String initUrl) {
		WebPageActivity.capturedBlob = null;
		Intent intent = new Intent(this, WebPageActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
        if (initUrl == null) {
            initUrl = "http://www.google.com";
        }
        RequestCode requestcode = RequestCode.AddWebPage;
        intent.putExtra("url", initUrl);
        if(unitId != null) {
	        intent.putExtra("unitId", unitId);
	        requestcode = RequestCode.UpdateWebPage;
        }
		openActivity(requestcode, intent);
	}

	/**
	 * Starts the chooser from the editor window's current activity, cast to EditorActivity, so the
	 * result arrives where the DocumentThumbnail fragment lives.
	 */
	@Override
	public void selectDocThumbnailImage() {
		// 現在のアクティビティを取得
		EditorActivity activity = (EditorActivity)NtEditorWindowController.getCurrentActivity();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.Documentsetting_Thumbnail);
		activity.openActivity(RequestCode.DocThumbnailImage, Intent.createChooser(intent, title));
	}
	
	@Override
	public void selectImageForPaperBackground() {
		// The picked image reaches the PaperBackground fragment through the GetImage branch of
		// onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		final String title = getResources().getString(R.string.SheetBackGround_Image);
		openActivity(RequestCode.GetImage, Intent.createChooser(intent, title));
	}
	// ライブラリからのパーツ追加画面
	@Override
	public void addPartsFromLibrary(final CmContext cmCtx) {
        // At most one library dialog at a time, keyed by a fixed fragment tag.
        FragmentManager fm = getFragmentManager();

		String fragmentTag = "NtEditorWindowController" + "#handlePutInParts";
		if (fm.findFragmentByTag(fragmentTag) == null) {
			closeDetailWindowAndEnsurePenMode();

            // Until LibraryItemVersion equals 4, the library counts as still initializing and only
            // an informational alert is shown, under the same tag.
            NtUserDefaults ud = NtUserDefaults.getInstance();
            // ライブラリの初期化が終わっていなければ案内を表示する
            if (ud.getIntValue("LibraryItemVersion", -1) != 4) {
                Resources resources = getResources();
                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(NtEditorWindowController.getCurrentActivity(), R.style.UiAlertDialogTheme);
                dlgBuilder.setTitle(resources.getString(R.string.Library_Title));
                dlgBuilder.setMessage(resources.getString(R.string.Library_Msg_Initializing));
                dlgBuilder.setPositiveButton(resources.getString(R.string.Msg_OK), null);
                UiAlertDialog dlg = new UiAlertDialog(dlgBuilder);
                dlg.show(fm, fragmentTag);
            } else {
                LibraryViewDialog dialog = new LibraryViewDialog();
                dialog.setCmContext(cmCtx);
                dialog.show(fm, fragmentTag);
            }
		}
	}

	// 図形追加画面
	@Override
	public void addShape(final CmContext cmCtx) {

		// Builds the initial shape style from saved user defaults and opens the shape list under a
		// fixed tag, only when none is showing.
		FragmentManager fm = getFragmentManager();
		String fragmentTag = "NtEditorWindowController"+"#handlePutInShape";

		if(fm.findFragmentByTag(fragmentTag) == null) {
			closeDetailWindowAndEnsurePenMode();
			
			ShapeList dlg = null;
			NtUserDefaults ud = NtUserDefaults.getInstance();
			
			// The dash pattern is stored as generic objects and converted one by one to floats.
			List<Object> temp = (List<Object>)ud.getListValue("ShapeLineDash");
			List<Float> lineDash = null;
			if(temp != null) {
				lineDash = new ArrayList<Float>(temp.size());
				for (int i = 0; i < temp.size(); i++) {
					lineDash.add(CmUtils.toFloat(temp.get(i)));
				}
			}
			List<Integer> lineColors = (List<Integer>)ud.getListValue("ShapeLineColors");
			float lineAlpha = ud.getFloatValue("ShapeLineAlpha", 1);
			float lineWidth = ud.getFloatValue("ShapeLineWidth", 1);
			String fillType = ud.getStringValue("ShapeFillType");
			List<Integer> fillColors = (List<Integer>)ud.getListValue("ShapeFillColors");
			float fillAlpha = ud.getFloatValue("ShapeFillAlpha", 1);
			String arrowType = ud.getStringValue("ShapeArrowType");
			String arrowKinds = ud.getStringValue("ShapeArrowKinds");
			
			String penId;

			// A saved dash pattern selects the standard2 pen as the base style, otherwise
			// standard1.
			if (lineDash == null) {
				penId = "com.zenvitec.pen.builtin.standard1";
			} else {
				penId = "com.zenvitec.pen.builtin.standard2";
			}
			
			NtSystemPenSettings systemPenSettings = (NtSystemPenSettings) NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
			NtPenTemplate penTemplate = systemPenSettings.getPenTemplateById(penId);
			NtPenStyle style = penTemplate.getDefaultStyle();
			
			// With no saved line colors, one default color is used at alpha 1 and width 1 and
			// written to both the standard and gradation color histories.
			if (lineColors == null) {
				lineColors = new ArrayList<Integer>() {{
				     add(Color.argb(255, 0, 122, 255));
				}};
				lineAlpha = 1;
				lineWidth = 1;
				NtInkManager.saveColorHistory(lineColors, "SetPenColorHistoryStandard");
				NtInkManager.saveColorHistory(lineColors, "SetPenColorHistoryGradation");
			}
			if (lineColors != null) {
				style.setInkColors(lineColors);
				// The line color is the first ink color of the list just set.
				style.setLineColor(style.getInkColors().get(0));
				style.inkType = "standard";
				style.lineAlpha = lineAlpha;
				style.lineWidth = lineWidth;
				style.lineDash = lineDash;
			}
				
			// With no saved fill colors, one default fill color at alpha 1 is used and written to
			// the fill color history.
			if (fillColors == null) {
				fillColors = new ArrayList<Integer>() {{
				     add(Color.argb(255, 195, 255, 255));
				}};
				fillAlpha = 1;
				NtInkManager.saveColorHistory(fillColors, "ShapeFillColorHistory");
			}
			if (fillColors != null) {
				// Without a saved fill type, more than one fill color means gradation, a single
				// color means standard.
				if (fillType == null) {
					if (fillColors.size() > 1) {
						style.fillType = "gradation";
					} else {
						style.fillType = "standard";
					}
				} else {
					style.fillType = fillType;
				}
				style.setFillColors(fillColors);
				style.fillAlpha = fillAlpha;
			}
			
			// No saved arrow type gives none with default kinds.
			style.hasArrow = true;
			if (arrowType == null) {
				arrowType = "none";
				arrowKinds = "default";
			}
			if (arrowType != null) {
				style.arrowType = arrowType;
				style.arrowKinds = arrowKinds;
			}
	
			dlg = new ShapeList(style);
			
			dlg.setCmContext(cmCtx);
			dlg.show(fm, fragmentTag);
		}
	}
	
	/**
	 * Switches to pen mode and selects the pen tool before pasted content is added.
	 */
	private void ensureEditMode() {
		// ペンモードにしてペンツールを選択する
		CmContext cmCtx = new CmContext();
		cmCtx.setExtData("index", NtNoteController.NoteMode.PEN);
		_editorWindow.getCommandManager().execCommand(NtCommand.CMD_SET_NOTEMODE, cmCtx);
		_editorWindow.getCommandManager().execCommand(NtCommand.CMD_NAV_PENTOOL, null);
	}
	
	private void setPasteImageJob(Intent intent) {
		// 送り手から渡された画像・テキスト・ページを読み込む
		String type = intent.getType();
		// The type is compared ignoring case.
		if (type.equalsIgnoreCase("image/jpeg") ||
			type.equalsIgnoreCase("image/png")  ||
			type.equalsIgnoreCase("image/gif")  ||
			type.equalsIgnoreCase("image/*")) {
			ensureEditMode();
			
			IntentContent content = IntentContent.getContent(intent, getContentResolver(), null);
			CmContext cmCtx = new CmContext();
			cmCtx.setExtData("imageSource", content);
			_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_IMAGE_UNIT, cmCtx);
			
		} else if (type.equalsIgnoreCase("text/plain")) {
			String strext = intent.getStringExtra(Intent.EXTRA_TEXT);
			if(strext != null) {
				ensureEditMode();
				
				CmContext cmCtx = new CmContext();
			    cmCtx.setExtData("insText", strext);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_TEXT_UNIT, cmCtx);
			}
		} else if (type.equalsIgnoreCase("application/vnd.zenvitec.atdoc.page")) {
			Uri url = intent.getData();
			if(url!=null) {
				ensureEditMode();
				CmContext cmCtx = new CmContext();
				cmCtx.setExtData("insPage", url);
				_firstJob.addOrExecute(NtCommand.CMD_INTERNAL_ADD_PAGE, cmCtx);
			}
		}
	}

	/** キーを押したときのフック */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Mazecが処理したイベントは消費済みとして抜ける
		if (NtMazecImsManager.isUseMazec()) {
			// Keys handled by the input method manager are consumed here and go no further.
			if (NtMazecImsManager.getInstance().onKeyDown(keyCode, event)) {
				return true;
			}
		}
		final boolean isConsumed = true;

		// Ctrl with Z, Y, X, C or V runs undo, redo, cut, copy or paste and consumes the key;
		// other Ctrl combinations go on to the switch below.
		if (event.isCtrlPressed()) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_Z:	// Cmd-Z
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_UNDO, null);
				return isConsumed;
			case KeyEvent.KEYCODE_Y:	// Cmd-Y
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_REDO, null);
				return isConsumed;
			case KeyEvent.KEYCODE_X:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_CUT, null);
				return isConsumed;
			case KeyEvent.KEYCODE_C:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_COPY, null);
				return isConsumed;
			case KeyEvent.KEYCODE_V:
				_editorWindow.getCommandManager().execCommand(NtCommand.CMD_PASTE, new CmContext());
				return isConsumed;
			}
		}

		// Back first closes whatever handleEscapeKey can close. If nothing was closed and no user
		// view is open, it leaves the editor; with a user view open, back goes to the framework.
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 閉じるものがなく、ユーザービューも開いていなければキャビネットに戻る
			if (handleEscapeKey()) {
				return isConsumed;
			}
			if (!isUserViewOpen()) {
				returnToCabinet();
				return isConsumed;
			}
			break;
		// Menu closes an open menu or opens the main menu; the key is then passed on to the
		// framework as well.
		case KeyEvent.KEYCODE_MENU:
			if (!NtEditorWindowController.closeMenu()) {
				openMainMenu(null);
			}
			break;
		case KeyEvent.KEYCODE_ESCAPE:
			handleEscapeKey();
			return isConsumed;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * エスケープキーの処理
	 * @return trueなら処理済み、falseなら未処理
	 */
	private boolean handleEscapeKey() {
		// Closes one thing per press, in this order: the text-location picker, an open menu, the
		// detail window. Returns false only when none of them was open.
		if (_textUnitLocation != null && _textUnitLocation.isVisible()) {
			_textUnitLocation.cancel();
		} else if(!NtEditorWindowController.closeMenu()) {
			if(!isDetailWindowOpen()) {
				return false;
			}
			closeDetailWindow();
		}
		return true;
	}
	
	/** キーを離したときのフック */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//Mazecが処理したイベントは消費済みとして抜ける
		if (NtMazecImsManager.isUseMazec()) {
			// Same handling as onKeyDown for keys the input method manager takes.
			if (NtMazecImsManager.getInstance().onKeyUp(keyCode, event)) {
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}
	
	/** メモリ状況のログ用文字列 */
	private String getMemoryInfo() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// Locale.US keeps the log format the same whatever the device language.
		return String.format(Locale.US, "Memory Available=%d, threshold=%d (lowMemory=%s)",
							memoryInfo.availMem, memoryInfo.threshold, Boolean.toString(memoryInfo.lowMemory));
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Failures while logging or warning the note are only logged.
		try {

			CmLog.info("onLowMemory..." + getMemoryInfo());

			// メモリ不足をノートに通知
			final NtNoteController noteController = getMainSheet();
			if (noteController != null) {
				noteController.onMemoryWarning();
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Every trim level, whatever its value, triggers the same memory warning on the note as
		// onLowMemory.
		CmLog.info("onTrimMemory(%d)...before" + getMemoryInfo(), level);

		// メモリ不足をノートに通知
		final NtNoteController noteController = getMainSheet();
		if (noteController != null) {
			noteController.onMemoryWarning();
		}

		CmLog.info("onTrimMemory(%d)...after " + getMemoryInfo(), level);
	}

    // ソフトキーボード表示・非表示の変化を通知するイベントリスナー
    @Override
    public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener listener) {
        // The soft-input methods all delegate to the detecting layout found in onCreate.
        _detectableSI.setOnShowHideSoftInputListener(listener);
    }

    @Override
    public boolean isSoftInputVisible() {
        return _detectableSI.isSoftInputVisible();
    }

    @Override
    public void setSoftInputDetectable(boolean detectable) {
        _detectableSI.setDetectable(detectable);
    }

    @Override
    public void notifyEnableCommand(final NtCommand command, final boolean enabled) {
        switch (command) {
        case CMD_UNDO:
        case CMD_REDO:
            enableUndoRedo(command, enabled);
            break;
        case CMD_SEND:
            enableButtonOnUIThread(R.id.editor_commandbar_btn_share, enabled);
            break;
        case CMD_PAGE_JUMP:
            _pageList.enableView(enabled);
            break;
        case CMD_PAGE_FORW:
        case CMD_PAGE_BACKW:
            updatePageNavigationButtons();
            break;
        case CMD_JUMP_FORW:
        case CMD_JUMP_BACKW:
            updateJumpNavigationButtons();
            break;
        case CMD_JUMP_LIST_MODE:
            forbidJumpList(!enabled);
            break;
            
        case CMD_DETAIL_WINDOW:
            showHideButtonOnUIThread(R.id.editor_bottombar_dwindow, enabled);
            break;
        }
        
        // The mode bar gets every command, including those handled above.
        if (_modeBarController != null) {
            _modeBarController.notifyEnableCommand(command, enabled);
        }

        // The Fx manager and hover selector are updated on the UI thread.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (_fxmanager != null) {
                    _fxmanager.notifyEnableCommand(command, enabled);
                }
                if (_hover != null) {
                    _hover.notifyEnableCommand(command, enabled);
                }
            }
        });

        if (_menu != null) {
            _menu.notifyEnableCommand(command, enabled);
        }

        if (_playerBar != null) {
            _playerBar.processEnableCommand(command, enabled);
        }
    }
    private void forbidJumpList(final boolean forbid) {
        // Moves itself to the UI thread because it changes fragments and views.
        if (!CmTaskManager.getInstance().isUIThread()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    forbidJumpList(forbid);
                }
            });
            return;
        }
        
        // Forbidding: an open jump list is replaced by the open page list, a jump list showing
        // only its tab by the page list tab, and the switch-to-jump tab is hidden.
        if (forbid) {
            int jvstatus = getJumpListViewStatus();
            if (jvstatus == View.VISIBLE) {
                changeToPageList();
            }
            else if (jvstatus == View.INVISIBLE) {
                setPageListViewStatus(View.INVISIBLE);
                setJumpListViewStatus(View.GONE);
            }
            findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.GONE);
        }
        else {
            // Allowing: the switch-to-jump tab comes back only while the page list is open.
            int pgstatus = getPageListViewStatus();
            if (pgstatus == View.VISIBLE) {
                findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When byalpha is set, a disabled button is drawn at alpha 0.5 and an enabled one at 1.0.
     */
    void enableButton(int btn_id, boolean enalbed, boolean byalpha) {
        View btn = findViewById(btn_id);
        if (btn != null) {
            btn.setEnabled(enalbed);
            if (byalpha) {
                btn.setAlpha(enalbed ? 1.0f : 0.5f);
            }
        }
    }
    /**
     * Posts the change so callers on any thread can use it.
     */
    void enableButtonOnUIThread(final int btn_id, final boolean enable) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(
            new Runnable() {
                @Override
                public void run() {
                    enableButton(btn_id, enable, true);
                }
            }
        );

    }

    /**
     * Hidden buttons are INVISIBLE, so the bar layout keeps their space.
     */
    void showHideButton(int btn_id, boolean show) {
        View btn = findViewById(btn_id);
        if (btn != null) {
            btn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }
    void showHideButtonOnUIThread(final int btn_id, final boolean show) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(
            new Runnable() {
                @Override
                public void run() {
                    showHideButton(btn_id, show);
                }
            }
        );
    }

    /**
     * Targets the floater's undo and redo buttons, without alpha changes.
     */
    void enableUndoRedo(final NtCommand command, final boolean enabled) {
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(
            new Runnable() {
                @Override
                public void run() {
                    switch (command) {
                    case CMD_UNDO:
                        enableButton(R.id.floater_undo, enabled, false);
                        break;
                    case CMD_REDO:
                        enableButton(R.id.floater_redo, enabled, false);
                        break;
                    default:
                    }
                }
            }
        );
    }

    @Override
    public void notifyEditModeChanged(NtDocument.EditMode editMode) {
        final NtDocument.EditMode emode = editMode;
        // Runs on the UI thread since it updates buttons.
        CmTaskManager.getInstance().safeRunOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        updateDetailAndViewModeButton();
                        
                        // Scroll-button condition 1 follows view mode, and the add-page button is
                        // checked again for the new mode.
                        setScrollButtonsCondition(1, emode == NtDocument.EditMode.VIEWMODE);
                        pageAddButtonSetting(emode);
                    }
        });
    }

    @Override
    public void notifyTitleUpdated(final String title) {
        // The history bar is told as well so its entry shows the new title.
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable(){
            @Override
            public void run() {
                TextView v = (TextView) findViewById(R.id.editor_title_text);
                if(v != null) {
                    v.setText(title);
                }
                _historyBarDriver.notifyTitleChanged();
            }
        });
    }

    /**
     * Resets the lists for a newly attached note: the page list to its tab, the jump list out of
     * use with no selection, and any player bar or playlist closed. Fragments are hidden only if
     * currently visible.
     */
    private void initItemList() {
        _pageListShown = View.INVISIBLE;
        _jumpListShown = View.GONE;
        _jumpListPosition = -1;

        if (_pageList.isVisible()) {
            hideFragment(_pageList);
            setScrollButtonsCondition(4, false);
        }

        if (_jumpList.isVisible()) {
            goneFragment(_jumpList);
            setScrollButtonsCondition(8, false);
        }

        // Hiding the player bar also hides the playlist.
        if(isShowPlayerBar()) {
            hidePlayerBar();
        }
        if(isShowPlaylist()) {
            hidePlaylist();
        }
    }

    @Override
    public void updatePageLabel() {
    	
        // Returns early while label updates are stopped, before the bottom bar exists, or without
        // a sheet.
        if(_stopUpdateListLabel) return;
        
        View vB = findViewById(R.id.editor_bottombar_pagelist);
        if(vB == null) {
            return;
        }
        
        final NtNoteController sheet = getMainSheet();
        if (sheet == null) {
            return;
        }
        
        final TextView label = (TextView) findViewById(R.id.editor_bottombar_pagelist_tab_label);
        
        final CmTaskManager tm = CmTaskManager.getInstance();
        // The tab label and navigation buttons are refreshed on the UI thread, asynchronously.
        tm.runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
            	
            	_pageList.updateTabLabel(sheet, label);
            	
                updatePageNavigationButtons();
            } 
        });
    }

    /*
     * Collaboかどうかで制御
     * Collabo：新規ページ追加禁止
     * Local  ：新規ページ追加可
     */
    public void pageAddButtonSetting(NtDocument.EditMode editMode) {
        // The add-page button shows only for a non-collabo, writable note with NewPageToLast
        // available, while the page list is not open and the last page is current. Example: with 5
        // pages it shows on index 4 and is gone on index 3.
        int visibility = View.GONE;
        NtDocument doc = getDocument();
        if(doc != null && !doc.isCollabo() && (!doc.isReadOnly() && (NtFeatureManager.getInstance().isAvailable(NtFeature.NewPageToLast)))) {
            switch(_pageListShown) {
            case View.INVISIBLE:
            case View.GONE:{
                NtNoteController sheet = getMainSheet();
                if (sheet != null) {
                    int currentpage = sheet.getCurrentPageIndex();
                    if(currentpage < (sheet.getNumberOfPages() - 1)) {
                        visibility = View.GONE;
                    }
                    else {
                        visibility = View.VISIBLE;
                    }
                }
                else {
                    visibility = View.GONE;
                }
                break;
            }
            default:
                visibility = View.GONE;
                break;
            }
        }
        
        View btn = findViewById(R.id.editor_bottombar_pagelist_add);
        btn.setVisibility(visibility);
    }

    private void updatePageNavigationButtons() {

        // Moves itself to the UI thread because it changes views.
        if (!CmTaskManager.getInstance().isUIThread()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updatePageNavigationButtons();
                }
            });
            return;
        }

        // Open list: the bar shows, prev, next and add are hidden, and the switch-to-jump tab
        // appears only when jump list mode is enabled. Tab only: prev, next and add follow their
        // commands, add only on the last page. GONE hides the whole page bar.
        switch(_pageListShown) {
        case View.VISIBLE:
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
            findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.GONE);
            findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.GONE);
            NtCommandManager commandManager = _editorWindow.getCommandManager();
            int jumpTabVisibility = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_LIST_MODE)?
                View.VISIBLE: View.GONE;
            findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(jumpTabVisibility);
            break;
        case View.INVISIBLE:{
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
            final NtNoteController sheet = getMainSheet();
            if (sheet != null) {
                commandManager =  _editorWindow.getCommandManager();
                boolean enablePrev = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
                boolean enableNext = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_FORW);
                boolean enableAdd = commandManager.isCommandEnabled(NtCommand.CMD_NEW_PAGE);
                // Add is kept only on the last page. Example: with 3 pages, index 2 keeps it,
                // index 1 drops it.
                if (enableAdd) {
                    int currentpage = sheet.getCurrentPageIndex();
                    if(currentpage == sheet.getNumberOfPages() - 1) {
                        enableAdd = true;
                    }
                    else {
                        enableAdd = false;
                    }
                }

                findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(
                        enablePrev ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(
                        enableNext ? View.VISIBLE : View.GONE);
                findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(
                        enableAdd ? View.VISIBLE : View.GONE);

                findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.GONE);
            }
            break;
        }
        case View.GONE:
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.GONE);
            break;
        default:
            break;
        }
        
        // This runs for every status, including GONE, so the add button always ends up matching
        // pageAddButtonSetting.
        NtNoteController sheet = getMainSheet();
        if(sheet != null) {
            pageAddButtonSetting(sheet.getEditMode());
        }
    }

    /**
     * Hides the page bar and its buttons as INVISIBLE, keeping their space;
     * updatePageNavigationButtonsByShowSoftInput calls it when the keyboard goes away.
     */
    private void hidePageNavigationButtons() {
        findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored while the task manager is busy. GONE does not toggle and only refreshes the
     * buttons.
     */
    private void togglePageList() {
        CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        // Opening or collapsing the list both close the detail window.
        switch(_pageListShown) {
        case View.VISIBLE:
            setPageListViewStatus(View.INVISIBLE);
            closeDetailWindow();
            break;
        case View.INVISIBLE:
            setPageListViewStatus(View.VISIBLE);
            closeDetailWindow();
            break;
        case View.GONE:
            updatePageNavigationButtons();
            updateDetailAndViewModeButton();
            break;
        default:
            break;
        }
    }

    /**
     * The jump list is taken out (GONE) before the page list opens (VISIBLE), so the two are never
     * both open.
     */
    private void changeToPageList() {
        setJumpListViewStatus(View.GONE);
        setPageListViewStatus(View.VISIBLE);
        closeDetailWindow();
    }

    @Override
    public int getPageListViewStatus() {
        return _pageListShown;
    }

    @Override
    public void setPageListViewStatus(int stat) {
        // The one place that changes the page list state: it stores the value, applies it to the
        // fragment (queued while the state is saved), sets scroll-button condition 4 only while
        // open, then refreshes the label, buttons, detail button and info icon.
        _pageListShown = stat;

        setFragmentState(_pageList, stat);
        setScrollButtonsCondition(4, (stat == View.VISIBLE));

        updatePageLabel();
        updatePageNavigationButtons();
        updateDetailAndViewModeButton();
        updatePageButtonInfoIcon();
    }

    /**
     * Defined as the opposite of isJumpListActive, which checks whether the jump bar is VISIBLE.
     */
    public boolean isPageListActive() {
        return !isJumpListActive();
    }

    @Override
    public void updatePageButtonInfoIcon() {
        getDocument();
    }
    @Override
    public void updatePageButtonInfoIcon(int visibility) {
        View icon = findViewById(R.id.editor_bottombar_pagelist_infoIcon);
        if(icon != null) {
            icon.setVisibility(visibility);
        }
    }

    public void updatePageListInfoIcon() {
        updatePageListInfoIcon(null);
    }
    @Override
    public void updatePageListInfoIcon(String pageId) {
        // The pageId is passed to the list as given, null included.
        if(_pageList != null) {
            _pageList.updateInfoIcon(pageId);
        }
    }

    public void updatePageListTagIcon() {
        updatePageListTagIcon(null);
    }
    public void updatePageListTagIcon(String pageId) {
        if(_pageList != null) {
            _pageList.updateTagIcon(pageId);
        }
    }

    @Override
    public void updateJumpLabel() {
        // Same early returns as updatePageLabel.
        if(_stopUpdateListLabel) return;
        
        View vB = findViewById(R.id.editor_bottombar_jumplist);
        if(vB == null) {
            return;
        }
        
        final NtNoteController sheet = getMainSheet();
        if (sheet == null) {
            return;
        }
        
        final TextView label = (TextView) findViewById(R.id.editor_bottombar_jumplist_tab_label);
        
        final CmTaskManager tm = CmTaskManager.getInstance();
        tm.runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
            	
            	// The sheet is fetched again inside the posted runnable, when it runs.
            	_jumpList.updateTabLabel(getMainSheet(), label);
                
                updateJumpNavigationButtons();
            } 
        });
    }

    private void updateJumpNavigationButtons() {
        if (!CmTaskManager.getInstance().isUIThread()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updateJumpNavigationButtons();
                }
            });
            return;
        }

        // Open: only the switch-to-page tab shows. Tab only: prev and next each need their command
        // enabled and a target in the jump list, and hide as INVISIBLE. GONE hides the jump bar.
        switch(_jumpListShown) {
        case View.VISIBLE:
            findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
            findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.GONE);
            findViewById(R.id.editor_bottombar_pagelist_change_tab).setVisibility(View.VISIBLE);
            break;
        case View.INVISIBLE:{
            findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
            final NtNoteController sheet = getMainSheet();
            if (sheet != null) {
                 NtCommandManager commandManager =  _editorWindow.getCommandManager();
                 boolean canPrev = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_BACKW) && _jumpList.havePrev();
                 boolean canNext = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_FORW) && _jumpList.haveNext();
                 
                 findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(
                        canPrev ? View.VISIBLE : View.INVISIBLE);
                 findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(
                        canNext ? View.VISIBLE : View.INVISIBLE);
                 findViewById(R.id.editor_bottombar_pagelist_change_tab).setVisibility(View.GONE);
            }
            break;
        }
        case View.GONE:
            findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Same toggle as togglePageList; for GONE it only refreshes the buttons.
     */
    private void toggleJumpList() {
        CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        switch(_jumpListShown) {
        case View.VISIBLE:
            setJumpListViewStatus(View.INVISIBLE);
            closeDetailWindow();
            break;
        case View.INVISIBLE:
            setJumpListViewStatus(View.VISIBLE);
            closeDetailWindow();
            break;
        case View.GONE:
            updateJumpNavigationButtons();
            break;
        }
        
        // Unlike togglePageList, the detail button is refreshed in every case.
        updateDetailAndViewModeButton();
    }

    private void changeToJumpList() {
    	// Allowed only while jump list mode is enabled; the page list is taken out (GONE) before
    	// the jump list opens, so both are never open together.
    	if(_editorWindow.getCommandManager().isCommandEnabled(NtCommand.CMD_JUMP_LIST_MODE)) {
    		setPageListViewStatus(View.GONE);
    		setJumpListViewStatus(View.VISIBLE);
            closeDetailWindow();
        }
    }

    @Override
    public int getJumpListViewStatus() {
        return _jumpListShown;
    }

    @Override
    public void setJumpListViewStatus(int stat) {
        // Scroll-button condition 8 is set only while the jump list is open.
        _jumpListShown = stat;

        setFragmentState(_jumpList, stat);
        setScrollButtonsCondition(8, (stat == View.VISIBLE));

        updateJumpLabel();
        updateJumpNavigationButtons();
        updateDetailAndViewModeButton();
    }

    private int getNextLinkJump() {
        return _jumpList.getNextLinkJump();
    }

    public boolean canPerformLinkJumpForward() {
        return getNextLinkJump() >= 0;
    }

    @Override
    public void performLinkJumpForward() {
        // A negative index from the jump list means there is no next jump.
        int nextij = getNextLinkJump();
        if (nextij < 0)
            return;
        _jumpList.selectItem(nextij, true, false);
    }

    private int getPrevLinkJump() {
        return _jumpList.getPrevLinkJump();
    }

    /**
     * Same rule as canPerformLinkJumpForward for the previous jump.
     */
    public boolean canPerformLinkJumpBackward() {
        return getPrevLinkJump() >= 0;
    }

    @Override
    public void performLinkJumpBackward() {
        int previj = getPrevLinkJump();
        if (previj < 0)
            return;
        _jumpList.selectItem(previj, true, false);
    }

    public boolean isJumpListActive() {
        // Based on the jump bar's visibility, not on _jumpListShown.
        View tab = findViewById(R.id.editor_bottombar_jumplist);
        
        return tab.getVisibility() == View.VISIBLE;
    }

    @Override
    public DetailWindow getDetailWindow() {
        // Cached after the first lookup by tag; reflectDetailWindowMode clears the cache.
        if (_detailWindow == null)
            _detailWindow = (DetailWindow) getFragmentManager().findFragmentByTag(TAG_DWINDOW);
        return _detailWindow;
    }

    /**
     * Ignored while busy. Opening the detail window first closes an open page or jump list down to
     * its tab (INVISIBLE), then marks the sheet and sets scroll-button condition 16.
     */
    void openDetailWindow() {
    	CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        // Added to the gadget layer on first use, under TAG_DWINDOW.
        if (getDetailWindow() == null) {
            FragmentManager fm = getFragmentManager();
            _detailWindow = new DetailWindow();
            fm.beginTransaction().add(R.id.gadget_layer, _detailWindow, TAG_DWINDOW).commit();
        }

        // ページリストを閉じる
        if(getPageListViewStatus()  == View.VISIBLE) {
            setPageListViewStatus(View.INVISIBLE);
        }
        // ジャンプリストを閉じる
        if(getJumpListViewStatus()  == View.VISIBLE) {
            setJumpListViewStatus(View.INVISIBLE);
        }
        
        // The sheet is put into detail-window mode, which reflectDetailWindowMode reads after
        // recreation.
        NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            sheet.setDetailWindowMode(true);
        }
        
        showFragment(_detailWindow);
        
        // Scroll-button condition 16 follows the detail window.
        setScrollButtonsCondition(16, true);
    }

    @Override
    public void closeDetailWindow() {
        // Does nothing when no window exists or it is no longer attached to an activity.
        if (getDetailWindow() == null || _detailWindow.getActivity() == null) {
            return;
        }

        NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            sheet.setDetailWindowMode(false);
        }

        hideFragment(_detailWindow);

        setScrollButtonsCondition(16, false);
    }

    public boolean isDetailWindowOpen() {
        // Open means it exists and is not hidden.
        return getDetailWindow() != null && !_detailWindow.isHidden();
    }

    @Override
    public void refreshDetailWindow() {
        if(getDetailWindow() != null) {
            _detailWindow.refresh();
        }
	}

    private void reflectDetailWindowMode() {
        // Drops the cached window unless the sheet is in detail-window mode; called from onCreate
        // before any note is loaded.
        NtNoteController sheet = getMainSheet();
        if (sheet == null || !sheet.isDetailWindowMode()) {
            if(getDetailWindow() != null) {
                goneFragment(_detailWindow);
                _detailWindow = null;
            }
        }
    }

	/**
	 * True whenever a fragment tagged UserView exists, hidden or not.
	 */
	public boolean isUserViewOpen() {
		Fragment userView = getFragmentManager().findFragmentByTag("UserView");
        return userView != null;
	}

    @Override
    public TrialModeBar getTrialModeBar() {
        // Looked up by tag once and cached.
        if (_trialModeBar == null) {
            _trialModeBar = (TrialModeBar) getFragmentManager().findFragmentByTag("TrialModeBar");
        }
        return _trialModeBar;
    }

    /**
     * Added to the gadget layer on first use, then shown.
     */
    public void openTrialModeBar() {
        if (getTrialModeBar() == null) {
            FragmentManager fm = getFragmentManager();
            _trialModeBar = new TrialModeBar();
            fm.beginTransaction().add(R.id.gadget_layer, _trialModeBar, "TrialModeBar").commit();
        }
        showFragment(_trialModeBar);
	}

    public void closeTrialModeBar() {
        // Does nothing when the bar is missing or detached.
        if (getTrialModeBar() == null || _trialModeBar.getActivity() == null) {
            return;
        }
        hideFragment(_trialModeBar);
	}

    @Override
    public NsCollaboModeViewBase getCollaboModeBar() {
        // Tablet-sized screens use the bar form, others the dialog form, both under the tag
        // CollaboModeBar; checkCollaboModeBar removes a fragment of the wrong form.
        if (mCollaboModeBar == null) {
            if(CmUtils.isTabletSize()) {
                mCollaboModeBar = (NsCollaboModeBar) getFragmentManager().findFragmentByTag("CollaboModeBar");
            }
            else {
                mCollaboModeBar = (NsCollaboModeDialog) getFragmentManager().findFragmentByTag("CollaboModeBar");
            }
        }
        return mCollaboModeBar;
    }

    @Override public boolean containsInEditorBars(PointF preEventPoint)
    {
        // Maps the point into the action bar view's own coordinates and tests it against the bar's
        // size; false when the bar is missing or hidden.
        boolean ret = false;
        FragmentManager fm = getFragmentManager();
        ActionBar fActionBar = fm != null ? (ActionBar) fm.findFragmentById(R.id.actionbar) : null;
        if (fActionBar != null && fActionBar.isVisible()) {
            RectF r = new RectF(0, 0, fActionBar.getView().getWidth(), fActionBar.getView().getHeight());
            PointF p = CmUtils.transformPoint(preEventPoint, null,  fActionBar.getView());
            if(r.contains(p.x, p.y)) ret = true;
        }
        return ret;
    }

    /**
     * Always false.
     */
    @Override public boolean containsInCollaboModeBar(PointF preEventPoint) {
        return false;
    }

    @Override public boolean isShowEditorBars(){ return _actionBarShown;}

    @Override
    public void hideEditorBars()
    {
        // Clears scroll-button condition 2, skips the status bar call in text mode, gives the
        // lists and playlist a zero top offset, and shows the hover selector's button for bringing
        // the bars back.
        setScrollButtonsCondition(2, false);
        NtNoteController mainSheet = getMainSheet();
        boolean moveIntoFreeWriteMode = mainSheet != null && mainSheet.getNoteMode() == NtNoteController.NoteMode.TEXT;
        if(moveIntoFreeWriteMode == false) {
            hideStatusBar();
        }
        _hover.showShowBarBtn();
        ActionBar window = (ActionBar) getFragmentManager().findFragmentById(R.id.actionbar);
        hideFragment(window);
        _actionBarShown = false;

        if (_pageList != null) _pageList.handleMenuBarStateChanged(0);
        if (_jumpList != null) _jumpList.handleMenuBarStateChanged(0);
        updateDetailAndViewModeButton(false);
        _searchTextBar.updatePosition(false, getTopAppBarHeight());

        if (_playlist != null) {
            _playlist.setTopPadding(0);
        }
    }
    
    @Override
    public void showEditorBars()
    {
        // The new top offset is the action bar view's current height, or 0 when it has no view
        // yet.
        setScrollButtonsCondition(2, true);
        showStatusBar();
        _hover.hideShowBarBtn();
        ActionBar window = (ActionBar) getFragmentManager().findFragmentById(R.id.actionbar);
        showFragment(window);
        _actionBarShown = true;

        int barHeight = 0;
        View view = window.getView();
        if (view != null) barHeight = view.getHeight();
        if (_pageList != null) _pageList.handleMenuBarStateChanged(barHeight);
        if (_jumpList != null) _jumpList.handleMenuBarStateChanged(barHeight);
        updateDetailAndViewModeButton(true);
        _searchTextBar.updatePosition(true, getTopAppBarHeight());

        if (_playlist != null) {
            _playlist.setTopPadding(barHeight);
        }
    }

    @Override
    public void showStatusBar() 
    {
    }

    public void hideStatusBar() 
    {
    }
    
    @Override
    public void showBottomBar()
    {
        // Fragment changes go through showFragment and hideFragment so they are queued while the
        // state is saved.
        Fragment bottombar = getFragmentManager().findFragmentById(R.id.bottombar);
        showFragment(bottombar);
    }

    @Override
    public void hideBottomBar()
    {
        Fragment bottombar = getFragmentManager().findFragmentById(R.id.bottombar);
        hideFragment(bottombar);
    }

    /**
     * Fades in when smoothTransit is set, otherwise appears at once; nothing happens until
     * createZoomBar has added it.
     */
    public void showZoomBar(boolean smoothTransit) {
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_ZOOMBAR);
        if (fragment != null) showFragment(fragment, smoothTransit ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_NONE);
    }

    public void hideZoomBar() {
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_ZOOMBAR);
        if (fragment != null) hideFragment(fragment);
    }

    /**
     * Added hidden to the main layout, so it only appears through showZoomBar; an existing zoom
     * bar is returned instead of adding another.
     */
    public ZoomBar createZoomBar() {
        FragmentManager fm = getFragmentManager();
        ZoomBar fragment = (ZoomBar) fm.findFragmentByTag(TAG_ZOOMBAR);
        if (fragment == null) {
            fragment = new ZoomBar();
            fm.beginTransaction().add(R.id.main, fragment, TAG_ZOOMBAR).hide(fragment).commit();
        }
        return fragment;
    }

    /**
     * Removes the fragment when it exists.
     */
    public void destroyZoomBar() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG_ZOOMBAR);
        if (fragment != null)  fm.beginTransaction().remove(fragment).commit();
    }

    /**
     * Same pattern as the zoom bar, under TAG_COMMAND_FLOATER.
     */
    public void showCommandFloater(boolean smoothTransit) {
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_COMMAND_FLOATER);
        if (fragment != null) showFragment(fragment, smoothTransit ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_NONE);
    }

    public void hideCommandFloater() {
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_COMMAND_FLOATER);
        if (fragment != null) hideFragment(fragment);
    }

    /**
     * Added hidden, like the zoom bar.
     */
    public CommandFloater createCommandFloater() {
        FragmentManager fm = getFragmentManager();
        CommandFloater fragment = (CommandFloater) fm.findFragmentByTag(TAG_COMMAND_FLOATER);
        if (fragment == null) {
            fragment = new CommandFloater();
            fm.beginTransaction().add(R.id.main, fragment, TAG_COMMAND_FLOATER).hide(fragment).commit();
        }
        return fragment;
    }

    public void destroyCommandFloater() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG_COMMAND_FLOATER);
        if (fragment != null) fm.beginTransaction().remove(fragment).commit();
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, FragmentTransaction.TRANSIT_NONE);
    }

    /**
     * While the state is saved the transit is not stored; the replayed show uses TRANSIT_NONE.
     */
    void showFragment(Fragment fragment, int transit) {
        if (_fragmentSaved) {
            requestFragmentState(fragment, View.VISIBLE);
        }
        else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.show(fragment);
            ft.setTransition(transit);
            ft.commit();
        }
    }

    /**
     * Maps a View visibility to fragment show, hide or gone; any other value is ignored.
     */
    void setFragmentState(Fragment fragment, int state) {
        switch (state) {
            case View.VISIBLE : showFragment(fragment); break;
            case View.INVISIBLE : hideFragment(fragment); break;
            case View.GONE : goneFragment(fragment); break;
        }
    }

    /**
     * Queued while the state is saved, committed at once otherwise.
     */
    public void hideFragment(Fragment fragment) {
        if (_fragmentSaved) {
            requestFragmentState(fragment, View.INVISIBLE);
        }
        else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }

    /**
     * Commits the same hide as hideFragment; GONE differs only in the state recorded while
     * requests are queued.
     */
    void goneFragment(Fragment fragment) {
        if (_fragmentSaved) {
            requestFragmentState(fragment, View.GONE);
        }
        else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }

    /**
     * A fragment with a non-empty tag is keyed by tag; others by their id.
     */
    private void requestFragmentState(Fragment fragment, int state) {
        String tag = fragment.getTag();
        if (tag != null && tag.length() > 0) {
            _fragmentStateRequestByTag.put(tag, state);
        }
        else {
            _fragmentStateRequestById.put(fragment.getId(), state);
        }
    }

    /**
     * Clears _fragmentSaved first so the setFragmentState calls below commit directly instead of
     * queuing again. Fragments that no longer exist are skipped, and both maps are cleared after
     * the loops.
     */
    private void processFragmentStateRequests() {
        _fragmentSaved = false;
        if (_fragmentStateRequestByTag.isEmpty() && _fragmentStateRequestById.isEmpty()) return;
        FragmentManager fm = getFragmentManager();
        Fragment fragment;
        for (Map.Entry<String, Integer> requestEntry : _fragmentStateRequestByTag.entrySet()) {
            fragment = fm.findFragmentByTag(requestEntry.getKey());
            if (fragment != null) setFragmentState(fragment, requestEntry.getValue());
        }
        for (Map.Entry<Integer, Integer> requestEntry : _fragmentStateRequestById.entrySet()) {
            fragment = fm.findFragmentById(requestEntry.getKey());
            if (fragment != null) setFragmentState(fragment, requestEntry.getValue());
        }
        _fragmentStateRequestByTag.clear();
        _fragmentStateRequestById.clear();
    }
    
    /**
     * ActionMenuを表示します。
     */
    public void showActionMenu(ArrayList<UiMenuItem> items, View targetView) {
        // Hides the keyboard first. The anchor rectangle is the target view in window coordinates
        // widened by its margins. Example: a 40 by 40 view with 4 px margins on each side gives a
        // 48 by 48 rectangle.
        hideSoftImput();
        CustomMenuView menu = _menu;
        Rect rc = CmUtils.transformRect(new Rect(0, 0,
                targetView.getWidth(), targetView.getHeight()), targetView, null);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)targetView.getLayoutParams();
        rc.left -= lp.leftMargin;
        rc.top -= lp.topMargin;
        rc.right += lp.rightMargin;
        rc.bottom += lp.bottomMargin;
        menu.ShowActionMenu(items, this, rc);
    }
    
    public void hideSoftImput() {
        // On phone-sized screens only, hides the keyboard attached to the focused text unit's
        // soft-input view.
        if(!CmUtils.isTabletSize()){
            NtDocument    doc = _editorWindow != null ? _editorWindow.getDocument() : null;
            NtNoteController   sheet = doc     != null ? doc.getMainSheet() : null;
            NtUnitController   unit  = sheet   != null ? sheet.getFocusUnit() : null;
            if(unit instanceof UnTextUnit){
                View view = ((UnTextUnit)unit).getViewForSoftInput();
                _editorWindow.hideSoftInput(view);
            }
        }
    }
    
    /**
     * Creates the collabo UI on first use: on tablet-sized screens a bar in the editing area with
     * its width listener, on other screens a dialog in its own layer. Only the tablet bar is shown
     * here.
     */
    @Override public void openCollaboModeBar() {
        if (getCollaboModeBar() == null) {
            if(CmUtils.isTabletSize()){
                mCollaboModeBar = new NsCollaboModeBar();
                FragmentManager fm = getFragmentManager();
                fm.beginTransaction().add(R.id.editing_area, mCollaboModeBar,  "CollaboModeBar").commit();
                setCollaboModeBarListeners();
            }else{
                mCollaboModeBar = new NsCollaboModeDialog();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                fm.beginTransaction().add(R.id.collabo_mode_dialog_layer, mCollaboModeBar,  "CollaboModeBar").commit();
                ft.hide(mCollaboModeBar);
                ft.commit();
            }
        }
        if(CmUtils.isTabletSize()){
            showFragment(mCollaboModeBar);
            mCollaboModeBar.show();
        }
    }

    /**
     * A restored collabo fragment of the wrong form for the screen size (a bar on a phone, a
     * dialog on a tablet) is removed at once and false is returned, which makes initControls
     * return to the cabinet. Returns true when there is none or it matches.
     */
    public boolean checkCollaboModeBar(){
        boolean reCreate = false;
        FragmentManager fm = getFragmentManager();
        NsCollaboModeViewBase cm = (NsCollaboModeViewBase)fm.findFragmentByTag("CollaboModeBar");
        if (cm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            if(CmUtils.isTabletSize()){
                if(cm instanceof NsCollaboModeDialog){
                    reCreate = true;
                }
            }else{
                if(cm instanceof NsCollaboModeBar){
                    reCreate = true;
                }
            }
            if(reCreate){
                ft.remove(cm).commit();
                // executePendingTransactions applies the removal immediately instead of on a later
                // pass.
                fm.executePendingTransactions();
                return false;
            }
        }
        return true;
    }
    /**
     * Makes room for the tablet collabo bar: the detail-window button's right margin becomes the
     * bar width plus 20 dp, and the main layout's right margin the bar width. Example: a 300 px
     * bar with 20 dp at 40 px gives a 340 px button margin. The button is relaid only when its
     * margin changes; main is relaid every time.
     */
    private void onCollaboModeBarWidthChanged(int width) {
        View btn = findViewById(R.id.editor_bottombar_dwindow);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        int rightMargin = width + (int)CmUtils.dipToPx(SPACE_BETWEEN_COLLABOBAR_AND_DETAILWINBTN);
        if(rightMargin != lp.rightMargin){
            lp.rightMargin = rightMargin;
            btn.setLayoutParams(lp);
            btn.requestLayout();
        }
        
        _hover.collaboModeBarWidthChanged(width);

        View main = findViewById(R.id.main);
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) main.getLayoutParams();
        flp.rightMargin = width;
        main.requestLayout();
    }

    /**
     * Registers once, on tablet-sized screens, once the bar exists.
     */
    private void setCollaboModeBarListeners() {
        if (CmUtils.isTabletSize() && getCollaboModeBar() != null && mCollaboModeBarWidthChanged == null) {
            mCollaboModeBarWidthChanged = new NsCollaboModeViewBase.ICollaboModeBarWidthChanged() {
                @Override public void onWidthChanged(int newWidth) {
                    onCollaboModeBarWidthChanged(newWidth);
                }
            };
            mCollaboModeBar.addStateChangedListener(mCollaboModeBarWidthChanged);
        }
    }

    private void removeCollaboModeBarListeners() {
        // Removes the width listener registered by setCollaboModeBarListeners.
        if (CmUtils.isTabletSize() && mCollaboModeBarWidthChanged != null) {
            mCollaboModeBar.removeStateChangedListener(mCollaboModeBarWidthChanged);
            mCollaboModeBarWidthChanged = null;
        }
    }

    @Override
    public void closeCollaboModeBar() {
        // Only the tablet bar is hidden; the phone dialog is left alone.
        if (getCollaboModeBar() != null && mCollaboModeBar.getActivity() != null) {
            if (CmUtils.isTabletSize()) {
                mCollaboModeBar.hide();
                hideFragment(mCollaboModeBar);
            }
        }
    }

    /**
     * Moves everything placed under the action bar to the reported height.
     */
    private void onTopAppBarHeightChanged(ActionBar.StatusChangedEventArg e) {
        updateSearchTextBarPosition();
        int barHeight = e.getHeight();
        if (_pageList != null) _pageList.handleMenuBarStateChanged(barHeight);
        if (_jumpList != null) _jumpList.handleMenuBarStateChanged(barHeight);
        if (getPlaylist() != null) _playlist.setTopPadding(barHeight);
        _fxmanager.updateHintHelp();
    }

    @Override
    public void onHistoryBarHeightChanged() {
        // The work is posted to the UI thread with no delay rather than run inline. Lists and
        // playlist follow the action bar height only while it is shown; the search bar is
        // repositioned either way.
        if (_historyBarHeightChangedRunnable == null) {
            _historyBarHeightChangedRunnable  = new Runnable() {
                @Override
                public void run() {
                    if (_actionBarShown) {
                        int barHeight = 0;
                        ActionBar actionBar = (ActionBar) getFragmentManager().findFragmentById(R.id.actionbar);
                        View view = actionBar != null ? actionBar.getView() : null;
                        if (view != null) {
                            barHeight = view.getHeight();
                            if (_pageList != null) _pageList.handleMenuBarStateChanged(barHeight);
                            if (_jumpList != null) _jumpList.handleMenuBarStateChanged(barHeight);
                            if (getPlaylist() != null) _playlist.setTopPadding(barHeight);
                        }
                        _fxmanager.updateHintHelp();
                    }
                    updateSearchTextBarPosition();
                }
            };
        }
        CmTaskManager.getInstance().safeRunOnUIThreadAsync(_historyBarHeightChangedRunnable, 0);
    }

    /**
     * Decision order: hidden bars or a disabled detail-window command hide the button; with no
     * list open it shows; with a list open it shows only in landscape. Example: page list open in
     * portrait gives INVISIBLE.
     */
    private void updateDetailAndViewModeButton(boolean isBarShown) {
        int visibility;
        if (!isBarShown) {
            visibility = View.INVISIBLE;
        }
        else if (!_editorWindow.getCommandManager().isCommandEnabled(NtCommand.CMD_DETAIL_WINDOW)) {
            visibility = View.INVISIBLE;
        }
        else if (_jumpListShown != View.VISIBLE && _pageListShown != View.VISIBLE) {
            visibility = View.VISIBLE;
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        View detail = findViewById(R.id.editor_bottombar_dwindow);
        if (detail != null) detail.setVisibility(visibility);
    }

    /**
     * Uses the current bar state.
     */
    private void updateDetailAndViewModeButton() {
        updateDetailAndViewModeButton(isShowEditorBars());
    }

	/**
	 * Adds main menu items for commands that are surely enabled: note settings and note template
	 * settings (both left out in trial mode), a paper submenu, PDF location for PDF-backed pages,
	 * and Stop Log when file logging is on. Nothing is added without an editor window.
	 */
	public void setMainMenu( ArrayList<UiMenuItem> mis )
	{
		NtCommandManager comman = getCommandManager();
		if( comman == null )
			return;
		
		// トライアル版ではノート設定は表示しない
		{	
			// Note settings are left out in trial mode.
			if( !NtTrialManager.getInstance().isTrialMode() )
			{
				if( comman.isCommandSurelyEnabled(NtCommand.CMD_DOCUMENT_SETTING2) )
				{
					UiMenuItem mi = new UiMenuItem();
					mi.set_command(PopupCommand.DOCUMENT_SETTING2);
					mi.set_captionid(R.string.DocumentSetting_Note_Setting);
					mi.set_NormalIcon_resid( R.drawable.menuicon_doc_setting_n);
					mi.set_PushIcon_resid( R.drawable.menuicon_doc_setting_n);
					mis.add(mi);
				}
			}
			
			{
				{
					if( comman.isCommandSurelyEnabled(NtCommand.CMD_NOTETEMPLATE_SETTING) 
					&&  !NtTrialManager.getInstance().isTrialMode() )
					{
						UiMenuItem mi = new UiMenuItem();
						mi.set_command(PopupCommand.NOTETEMPLATE_SETTING);
						mi.set_captionid(R.string.Editor_NoteTemplate_Setting);
						mi.set_NormalIcon_resid(R.drawable.menuicon_doc_setting_n);
						mi.set_PushIcon_resid(R.drawable.menuicon_doc_setting_n);
						mis.add(mi);
					}
				}
				// Paper change and background settings need a current page whose background can be
				// changed.
				NtPageController pageController = _editorWindow.getDocument().getMainSheet().getCurrentPage();
				boolean	background_is_changeable = pageController.canSetBackgroundImage();	// 現在表示中ページの背景を変更可能
				{
					//  サブメニュ
					{
						ArrayList<UiMenuItem> subMenu = new ArrayList<UiMenuItem>();

						if( background_is_changeable )
						{
							// 用紙変更
							if( _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SELECT) )
							{
								UiMenuItem mi = new UiMenuItem();
								mi.set_command(PopupCommand.PAPER_SELECT);
								mi.set_captionid(R.string.Menu_Paper_Prop);
								mi.set_NormalIcon_resid(R.drawable.menuicon_paper_change_n);
								subMenu.add(mi);
							}
						}
						if( _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_SIZE_SETTING) )
						{
							UiMenuItem mi = new UiMenuItem();
							mi.set_command(PopupCommand.PAPER_SIZE_SETTING);
							mi.set_captionid(R.string.Menu_Paper_Size_Prop);
							mi.set_NormalIcon_resid(R.drawable.menuicon_paper_size_n);
							subMenu.add(mi);
						}
						
						if( background_is_changeable )
						{
							// 背景設定
							if( _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PAPER_BACK_SETTING) )
							{ 
								UiMenuItem mi = new UiMenuItem();
								mi.set_command(PopupCommand.PAPER_BACK_SETTING);
								mi.set_captionid(R.string.Menu_Background_Prop);
								mi.set_NormalIcon_resid(R.drawable.menuicon_paper_bg_n);
								subMenu.add(mi);
							}
						}
						
						// 表紙を選択 / 挿入
						if( _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_COVER_SELECT_AND_INSERT ) )
						{
							UiMenuItem mi = new UiMenuItem();
							mi.set_command( PopupCommand.COVER_SELECT_AND_INSERT );
							mi.set_captionid( R.string.SelectCoverAndInsertMenu );
							mi.set_NormalIcon_resid( R.drawable.menuicon_front_cover );
							subMenu.add(mi);
						}
						
						// The paper submenu is added only when at least one item qualified.
						if( !subMenu.isEmpty() )
						{
							UiMenuItem mi = new UiMenuItem(subMenu, R.string.Menu_PaperOrBackground_Prop, R.drawable.menuicon_paper_setting_n, R.drawable.menuicon_paper_setting_n);
							mis.add(mi);
						}
					}

					// PDF location appears only for a page whose background is a PDF.
					if( pageController.isBackgroundPDF() &&
					   _editorWindow.getCommandManager().isCommandSurelyEnabled(NtCommand.CMD_PDF_LOCATION))
					{
						UiMenuItem mi = new UiMenuItem();
						mi.set_command(PopupCommand.PDF_LOCATION);
						mi.set_captionid(R.string.Menu_Pdf_Location);
						mi.set_NormalIcon_resid(R.drawable.mnu_icon_pdf_location_n);
						mi.set_PushIcon_resid(R.drawable.mnu_icon_pdf_location_n);
						mis.add(mi);
					}
				}
			}

			// Stop Log appears only while file logging is on.
			if( CmLog.isFileLogEnabled() )
			{
				UiMenuItem mi = new UiMenuItem();
				mi.set_command(PopupCommand.STOP_FILELOG);
				mi.set_caption("Stop Log");
				mis.add(mi);
			}
		}
	}
	
    /**
     * Ignored while busy. Without an anchor, the main menu button from the Fx manager is used.
     */
    public void openMainMenu(View anchor)
    {
    	if( CmTaskManager.getInstance().isBusy() )
    		return;
		if ( anchor == null ) {
			anchor = getFxmanager().getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);
		}
        getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_MAIN_MENU, anchor, null, FxManager.FxAnchorState.TOP);
    }

	/**
	 * Ignored while busy, like the main menu.
	 */
	public void openShareMenu(View anchor) {
		if( CmTaskManager.getInstance().isBusy() )
			return;
		ArrayList<UiMenuItem> pmis = new ArrayList<UiMenuItem>();
		setShareMenu(pmis);
		showActionMenu(pmis, anchor);
	}


    
    /**
     * The first three items are always listed; printing needs both a print path and PDF support
     * for the document.
     */
    private void setShareMenu( ArrayList<UiMenuItem> pmis )
	{
		final boolean canCreatePDF = getDocument().canCreatePdf();
		final boolean canPrint     = NtPrintPDF.canPrint();
		
		
		//----------------------------------------
		{
			UiMenuItem mi = new UiMenuItem();
			mi.set_command(PopupCommand.SHARE_TUMBLR);
			mi.set_captionid(R.string.Share_Tumblr);
			mi.set_NormalIcon_resid(R.drawable.menuicon_send_tumblr_n);
			mi.set_PushIcon_resid  (R.drawable.menuicon_send_tumblr_n);
			
			pmis.add(mi);
		}

		//----------------------------------------
		{
			UiMenuItem mi = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_APPLICATION, null, R.string.SendWindow_Application, R.drawable.menuicon_send_appli_n, R.drawable.menuicon_send_appli_n);
			pmis.add(mi);
		}

		//----------------------------------------
		{
			UiMenuItem mi = new UiMenuItem(PopupCommand.SEND_TARGET_SERVICE_ALBUM, null, R.string.Save_To_Album, R.drawable.menuicon_send_file_n, R.drawable.menuicon_send_file_n);
			pmis.add(mi);
		}

		//----------------------------------------

		if( canPrint  &&  canCreatePDF )
		{
			// Added only when the document can make a PDF and printing is possible.
			UiMenuItem mi = new UiMenuItem();
			mi.set_command(PopupCommand.SENDWINDOW_PRINT);
			mi.set_captionid(R.string.SendWindow_Print);
			mi.set_NormalIcon_resid(R.drawable.menuicon_send_printer_n);
			pmis.add(mi);
		}
		
	}
    
    
    /**
     * Static lookup through the current editor window; null when none exists.
     */
    static private NtCommandManager getCommandManager()
    {
    	NtEditorWindowController _editorWindow = NtEditorWindowController.getInstance();
    	if( _editorWindow == null )
    		return null;
    	
    	return _editorWindow.getCommandManager();
    }
	
	/**
	 * Builds the debug items and shows them at the main menu button.
	 */
	@Override
	public void showDebugMenu()
	{
		View anchor = getFxmanager().getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);
		final ArrayList<UiMenuItem> pmis = new ArrayList<UiMenuItem>();
		appendDebugMenu(pmis);
		showActionMenu( pmis, anchor );
	}

	void appendDebugMenu(ArrayList<UiMenuItem> pmis) {
	}

	private void openDebugMenu()
	{
	}

	private void openDebugMenu2()
	{
	}

    /**
     * Menu selection callback: NtCommand ids run through the command manager with the argument as
     * context, and are dropped after the editor window is detached; PopupCommand ids go to
     * doCommand; anything else is ignored.
     */
    @Override
    public void onSelect( View anchor, Object objid, Object objarg )
    {
        if( objid instanceof NtCommand ) {
        	if( _editorWindow != null ) {
        		_editorWindow.getCommandManager().execCommand( (NtCommand) objid, (CmContext) objarg );
        	}
        }
        else
        if( objid instanceof PopupCommand ) {
			PopupCommand cmd = (PopupCommand)objid;
			doCommand(cmd);
		}
    }
	
	/**
	 * When the window regains focus with no UiDialog showing, the focused text unit gets its
	 * soft-input focus and keyboard back, except when the search bar keyword field has focus.
	 */
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		if( !UiDialog.Exists() )
		{
			if( hasFocus )
			{
		    	final View focusedView = getCurrentFocus();
		    	// Keeps the keyboard on the search keyword field instead of moving it to a text
		    	// unit.
		    	boolean ignore = focusedView != null && focusedView.getId() == R.id.stb_keyword;
				if(!ignore) {
					UnTextUnit tu = UnTextUnit.getFocusedTextUnit();
					if( tu != null )
						tu.focusToViewForSoftInputAndShowSoftInput();
				}
			}
		}

		super.onWindowFocusChanged( hasFocus );
	}
	
	/**
	 * Callers use 1 for view mode, 2 for editor bars shown, 4 for page list open, 8 for jump list
	 * open, 16 for detail window open and 32 for text mode. Ignored when scroll buttons are off.
	 */
	private void setScrollButtonsCondition( int condition_flags, boolean set )
	{
		if ( _scrollButtonManager != null ) {
			_scrollButtonManager.setHideCondition(condition_flags, set);
		}
	}


//------------------------------------------------------------------------------
//▼▼▼ EditorActivity２ EditorWindow(NtController)からのコールバック関数 ▼▼▼
//------------------------------------------------------------------------------

	// Editor窓コントローラーからの通知 EditorCallback■NotifySelectCommand
    public boolean notifySelectCommand(NtCommand cmd, int result)
    {
    	// Forwards a command selection to each UI part that exists and returns true if the hover
    	// selector or the detail window reports it handled; the others are told but do not change
    	// the result.
    	boolean ret = false;

		if( _modeBarController != null ){
			_modeBarController.notifySelectCommand( cmd, result );
		}

        if( _hover != null ) {
            if( _hover.notifySelectCommand(cmd, result) ) {
                ret = true;
            }

            UiTinyPalletViewGroup tp = _hover.getTinyPallet();
            if(tp!=null) {
            	tp.notifySelectCommand(cmd, result);
            }
        }

        // The detail window is looked up by tag here, so a restored window is included.
        if( getDetailWindow() != null && _detailWindow.notifySelectCommand(cmd, result) ) {
            ret = true;
        }

        if( cmd == NtCommand.CMD_SET_NOTEMODE )
        {
        	// Condition 32 hides the scroll buttons in text mode.
        	NtNoteController.NoteMode mode = NtNoteController.NoteMode.valueOf(result);
        	// テキストモードのときはスクロールボタンを隠す
        	setScrollButtonsCondition(32, mode==NtNoteController.NoteMode.TEXT);
        }

		if( _fxmanager != null ) {
			_fxmanager.notifySelectCommand( cmd, result );
		}

 		if( _playerBar != null ) {
 			_playerBar.processSelectCommand( cmd, result );
 		}
		
    	return ret;
    }

	/**
	 * False when the fragment does not exist.
	 */
	@Override
	public boolean isShowTextUnitLocationView() {
		return (_textUnitLocation != null) ? _textUnitLocation.isVisible() : false;
	}

	@Override
	public void cancelSetTextUnitLocationView() {
    	if ( _textUnitLocation != null ) {
			_textUnitLocation.cancel();
		}
	}
	
	public void showSetTextUnitLocationView( NtNoteController note )
	{
		showSetTextUnitLocationView(note,null);
	}
	
	/**
	 * Without a listener, a default one closes the view on any tap and ignores taps in text units
	 * and text unit creation.
	 */
	@Override
	public void showSetTextUnitLocationView( NtNoteController note, NtSetTextLocation.NtSetTextLocationListener listener )
	{
		if( listener == null )
			listener = new NtSetTextLocation.NtSetTextLocationListener() {
				
				@Override
				public void tappedInTextUnit( NtUnitController focusTextUnit, NtFocusOption option )
				{
				}
				
				@Override
				public void tapped( boolean isCanceled) {
					EditorActivity.this.closeSetTextUnitLocationView();
				}
				
				@Override
				public void createTextUnit( PointF ptinsertnf )
				{
				}
		};

		// The note configures the fragment before it is shown.
		note.setSetTextLocationViewSettings(_textUnitLocation);
		_textUnitLocation.setTextLocationListener(listener);
	    setFragmentState( _textUnitLocation, View.VISIBLE );
	}
	
	
	@Override
	public void closeSetTextUnitLocationView()
	{
		// Clears the listener, then sets the fragment GONE.
		_textUnitLocation.setTextLocationListener(null);
		setFragmentState( _textUnitLocation, View.GONE );
	}
	
	/**
	 * Looked up on each call.
	 */
	public View getInputViewForTLE() {
		return findViewById(R.id.inputViewForTLE);
	}

	//	コラボモード変化通知  EditorCallback■NotifyCollaboModeChanged
	@Override
    public void collaboModeChanged(boolean isCollaboMode)
    {
		// The mode bar, hover palette, history bar and top bar buttons all follow the new collabo
		// mode.
		_modeBarController.collaboModeChanged();
		_hover.updateSharePallet( false );
        _historyBarDriver.onCollaboModeChanged(isCollaboMode);

		_fxmanager.updateNaviBarRightBtns(isCollaboMode);
    }
	
	/**
	 * Assumes the hover selector and its tiny palette exist.
	 */
	public void updateButtonStatus(){
		_hover.getTinyPallet().updateDetailView();
		_hover.updateBandButtonImage();
	}

	@Override
	public void updateSharePallet(boolean isLayoutUpdate) {
		_hover.updateSharePallet(isLayoutUpdate);
	}
	
	
	//------------------------------------------------------------------------------
	//▲▲▲ EditorActivity２ EditorWindow(NtController)からのコールバック関数 ▲▲▲
	//------------------------------------------------------------------------------
	
	
	@Override
	public final UnTextEditUserInfoView getUnTextEditUserInfoView() {
		return (UnTextEditUserInfoView)findViewById(R.id.unTextEditUserInfoView);
	}
	
	@Override
	public void setTextEditUserInfoViewVisibility(int visibility) {
		UnTextEditUserInfoView textEditUserInfoView = getUnTextEditUserInfoView();
		if ( textEditUserInfoView != null ) {
			textEditUserInfoView.setVisibility(visibility);
		}
	}
	
	@Override
	public VcPlayerBar getPlayerBar(){
		return getPlayerBar(true);
	}
	
	/**
	 * With is_create false this only looks up an existing bar and may return null; with true a
	 * hidden bar is added to the player bar layer on first use.
	 */
	public VcPlayerBar getPlayerBar(boolean is_create){
		if( _playerBar == null ){
    		FragmentManager fm = getFragmentManager();
    		_playerBar = (VcPlayerBar)fm.findFragmentByTag(TAG_PLAYERBAR);
    		if( _playerBar == null && is_create){
    			_playerBar = new VcPlayerBar();
    			// Added hidden; showPlayerBar shows it.
    			fm.beginTransaction().add( R.id.playerbar_layer, _playerBar, TAG_PLAYERBAR ).hide( _playerBar ).commit();
    		}
    	}
    	return _playerBar;
	}

	@Override
	public VcPlaylist getPlaylist(){
		if( _playlist == null ){
			_playlist = (VcPlaylist)getFragmentManager().findFragmentByTag(TAG_PLAYLIST);
		}
    	return _playlist;
	}

	@Override
	public Boolean isShowPlayerBar(){
		// Never creates the bar; false when it does not exist or is hidden.
		return getPlayerBar(false)==null ? false : _playerBar.isHidden()?false:true;
	}

	@Override
	public Boolean isShowPlaylist(){
		return getPlaylist()==null ? false : _playlist.isHidden()?false:true;
	}


	@Override
	public void showPlayerBar(boolean show_play_list){
		// Does nothing when the bar is already showing, so the playlist is only opened together
		// with a newly shown bar.
		if( !isShowPlayerBar() ){
			if ( getPlayerBar() != null ) {
				showFragment(_playerBar);

				if ( show_play_list ) {
					showPlaylist();
				}
			}
		}
	}

	@Override
	public void showPlaylist(){
		// Playlists exist only on tablet-sized screens; elsewhere this does nothing.
		if( CmUtils.isTabletSize() ){
			if( !isShowPlaylist() ){
				if( getPlaylist()==null ){
					FragmentManager fm = getFragmentManager();
					_playlist = new VcPlaylist();
					fm.beginTransaction().add( R.id.playlist_layer, _playlist, TAG_PLAYLIST ).hide( _playlist ).commit();
				}
				showFragment(_playlist);
			}
		}
	}

	@Override
	public void hidePlayerBar(){
		// Hiding the player bar also hides the playlist.
		if( isShowPlayerBar() ){
			goneFragment(_playerBar);
			hidePlaylist();
		}
	}

	@Override
	public void hidePlaylist() {
		if( isShowPlaylist() ){
			goneFragment(_playlist);
		}
	}

	@Override
	public boolean isInstance(Object cls) {
		return cls instanceof EditorActivity;
	}
    @Override
    public NtJumpList<?> getJumpList() {
        return _jumpList;
    }

	/**
	 * Redraws the text style bar and collabo bar on the UI thread when feature availability
	 * changes.
	 */
	private void onFeatureConditionChanged(NtFeatureManager fman){
        CmTaskManager.getInstance().runOnUIThreadAsync(new Runnable() {
            @Override
            public void run() {
                // テキスト入力スタイルバーとコラボモードバーを再描画させる
                NtTextUnitInputStyleBar inputStyleBar = getTextUnitInputStyleBar();
                if (inputStyleBar != null)
                    inputStyleBar.resetButtonStyle();
                NsCollaboModeViewBase collaboModeViewBase = getCollaboModeBar();
                if (collaboModeViewBase != null)
                    collaboModeViewBase.onFeatureConditionChanged();
            }
        });
	}

    /**
     * For sending to an app, the text is collected from the focused text unit or from the text
     * units selected in a drawing unit; an empty string counts as no text and disables the text
     * options. OK then shares as PDF with the chosen page range, as the current page image, text,
     * text file or atdoc. For album saving, OK runs the save command for the chosen pages. Nothing
     * is shown without a main sheet.
     */
    public void showSendDialog(final PopupCommand id) {
		final Mutable<String> sendTextMutable = new Mutable<String>();
		final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
		final NtNoteController noteController = editorWindow.getMainSheet();
		if(noteController!=null) {
			final NtDocument document = noteController.getDocument();

			// Text is only gathered for sending to another app.
			if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id) {
				ArrayList<UnTextUnit> textUnits = null;
				final NtUnitController focusUnit = noteController.getFocusUnit();
				if (focusUnit != null) {
					if (focusUnit instanceof UnTextUnit) {
						final UnTextUnit tu = (UnTextUnit)focusUnit;
						textUnits = new ArrayList<UnTextUnit>();
						textUnits.add(tu);
					}
					else if (focusUnit instanceof DrUnUnitController) {
						final DrUnUnitController du = (DrUnUnitController)focusUnit;
						final List<NtUnitController> list = du.getSelectedUnitControllers();
						if (list != null) {
							for(NtUnitController unitContoroller : list){
								if (unitContoroller instanceof UnTextUnit) {
									final UnTextUnit tu = (UnTextUnit)unitContoroller;
									if(textUnits==null) {
										textUnits = new ArrayList<UnTextUnit>();
									}
									textUnits.add(tu);
								}
							}
						}
					}
				}
				// Text units are joined by extractTextInTextUnits.
				if(textUnits!=null) {
					String sendText = UnTextUnit.extractTextInTextUnits(textUnits);
					if (sendText != null && sendText.length() == 0)
						sendText = null;
					sendTextMutable.setValue(sendText);
				}
			}

			final SendDialog dlg = new SendDialog(id);
			dlg.textEnabled = sendTextMutable.getValue() != null;
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle params, boolean isOk) {
					// Canceling the dialog does nothing.
					if (!isOk) return;
					if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id) {
						final SendDialog.Type type = dlg.getSelectedType();
						if (SendDialog.Type.Pdf == type) {
							NtShare.shareAsPdf(document, dlg.getPageRange());
						}
						else if (SendDialog.Type.Jpeg == type) {
							NtShare.shareCurrentPageAsImage(document);
						}
						else if (SendDialog.Type.Text == type) {
							NtShare.shareAsText(sendTextMutable.getValue(), null);
						}
						else if (SendDialog.Type.TextFile == type) {
							NtShare.shareAsTextFile(sendTextMutable.getValue(), document);
						}
						else if (SendDialog.Type.NoteAnytime == type){
							VcRecordingsDef.VcConvOption option = dlg.isIncludeVoiceFile();
							NtShare.shareAsAtdoc(document, option);
						}
					}
					else if (PopupCommand.SEND_TARGET_SERVICE_ALBUM == id) {
						// The page choice maps to the selection, all pages or the current page.
						final SendDialog.Page page = dlg.getSelectedPage();
						if (SendDialog.Page.SelectedArea == page) {
							editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_SELECTION, null);
						}
						else if (SendDialog.Page.All == page) {
							editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_ALLPAGE, null);
						}
						else if (SendDialog.Page.Current == page) {
							editorWindow.getCommandManager().execCommand(NtCommand.CMD_SAVE_ALBUM_THISPAGE, null);
						}
					}
				}
			});
			dlg.show(getFragmentManager(), "SendDialog");
		}
	}

    /**
     * Delegates to the Fx manager.
     */
    public void setHelpItem(FxManagerDef.FxId fxid, View helpView, Rect padding, FxManager.FxAnchorState anchorState) {
    	_fxmanager.setHelpItem(fxid, helpView, padding, anchorState);
    }
    
	@Override
	public RelativeLayout GetJumpLocationView(){
		return (RelativeLayout)findViewById(R.id.JumpLocationView);
	}

    @Override
    public FxManager getFxmanager(){
        return _fxmanager;
    }

	/**
	 * Returns null on tablet-sized screens or before the history bar driver exists.
	 */
	public ArrayList<UiMenuItem> getMruItemMenu() {
        if (CmUtils.isTabletSize()) {
        	return null;	// サポート外
        }
        return (_historyBarDriver != null) ? _historyBarDriver.getMenuItems() : null;
    }

	/**
	 * Keyboard shown: recompute the page buttons. Keyboard reported hidden: hide them, but only if
	 * isSoftInputVisible also says hidden.
	 */
	public void updatePageNavigationButtonsByShowSoftInput(boolean isShowSoftInput){
		if ( isShowSoftInput ) {
			updatePageNavigationButtons();
		} else {
			if( !isSoftInputVisible() ) {
				hidePageNavigationButtons();
			}
		}
	}

    /**
     * Holds commands that arrive while a note is loading. startLoading opens the queue,
     * addOrExecute queues a command or runs it in the background, and noteLoaded hands the queue
     * to one background task that runs the jobs in order and then marks loading as done. Commands
     * run through whichever editor window is current when they execute and are dropped when there
     * is none. The object travels through RetainData, so a queue begun by one activity instance
     * can be drained after recreation.
     */
    static class FirstJob {

        private ArrayList<Runnable> _jobs = null;
        private boolean _isLoading = false;

        public void startLoading() {
            synchronized (this) {
                _isLoading = true;
            }
        }
        public boolean isLoading() {
            synchronized (this) {
                return _isLoading;
            }
        }
        /**
         * The editor window and command manager are looked up at run time, not when the job was
         * queued.
         */
        private void exec(final NtCommand command, final CmContext context) {
            NtEditorWindowController editor = NtEditorWindowController.getInstance();
            if (editor != null) {
                NtCommandManager cm = editor.getCommandManager();
                if (cm != null) {
                    cm.execCommand(command, context);
                }
            }
        }
        /**
         * The list is created on first use; callers hold the FirstJob lock.
         */
        private void addInternal(final NtCommand command, final CmContext context) {
            if (_jobs == null) {
                _jobs = new ArrayList<Runnable>();
            }
            _jobs.add(new Runnable() {
                @Override
                public void run() {
                    exec(command, context);
                }
            });
        }
        /**
         * Always queues, even when not loading; such jobs run at the next noteLoaded.
         */
        public void add(final NtCommand command, final CmContext context) {
            synchronized (this) {
                addInternal(command, context);
            }
        }
        /**
         * The loading check and the append share one lock with noteLoaded, so a command is either
         * queued before the drain takes the list or runs directly once loading has ended.
         */
        public void addOrExecute(final NtCommand command, final CmContext context) {
            synchronized (this) {
                if (_isLoading) {
                    addInternal(command, context);
                    return;
                }
            }
            // Direct execution also happens in the background, so the caller never waits for the
            // command.
            CmTaskManager tm = CmTaskManager.getInstance();
            tm.ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    exec(command, context);
                }
            }, null, null);
        }
        /**
         * A queue with no jobs only resets the loading flag; calling it without startLoading does
         * no harm.
         */
        public void noteLoaded() {
            synchronized (this) {
                if (_jobs != null) {
                    // The list is swapped for null before the drain is posted, so jobs added later
                    // go into a fresh list.
                    final ArrayList<Runnable> jobs = _jobs;
                    _jobs = null;
                    CmTaskManager tm = CmTaskManager.getInstance();
                    tm.ensureRunOnBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The drain holds the FirstJob lock, so addOrExecute and add callers
                            // wait until the queued jobs have run.
                            synchronized (FirstJob.this) {
                                for (Runnable job : jobs) {
                                    job.run();
                                }
                                jobs.clear();
                            }
                        }
                    }, null, null);
                }
                // Cleared after the drain is posted; later addOrExecute calls run directly.
                _isLoading = false;
            }
        }
    }

    /**
     * Static access to the NtRetainData of the current NtEditorWindowController, holding the
     * objects a recreated activity reuses. Getters return null when there is no editor window or
     * retain data; clearData empties the current store.
     */
    private static class RetainData {

        private static final String KEY_FIRSTJOB = "firstJob";
        private static final String KEY_MAINVIEWPORT = "mainViewport";
        private static final String KEY_VIEWFORSOFTINPUT = "viewForSoftInput";

        /**
         * Reads use the existing store only.
         */
        private static NtRetainData getRetainData() {
            NtEditorWindowController window = NtEditorWindowController.getInstance();
            return window != null ? window.getRetainData() : null;
        }
        /**
         * Writes go through createRetainData; whether it returns the existing store or a new one
         * is up to the controller.
         */
        private static NtRetainData createRetainData() {
            NtEditorWindowController window = NtEditorWindowController.getInstance();
            return window != null ? window.createRetainData() : null;
        }
        private static void setData(String key, Object value) {
            NtRetainData rd = createRetainData();
            if (rd != null) {
                rd.set(key, value);
            }
        }
        private static Object getData(String key) {
            NtRetainData rd = getRetainData();
            if (rd != null) {
                return rd.get(key);
            }
            return null;
        }
        /**
         * Does nothing when no store exists.
         */
        public static void clearData() {
            NtRetainData rd = getRetainData();
            if (rd != null) {
                rd.clear();
            }
        }
        public static void setDocumentEditor(NtDocumentEditor documentEditor) {
            setData("documentEditor", documentEditor);
        }
        public static NtDocumentEditor getDocumentEditor() {
            return (NtDocumentEditor)getData("documentEditor");
        }
        public static void setViewport(MainViewport viewport) {
            setData(KEY_MAINVIEWPORT, viewport);
        }
        public static MainViewport getViewport() {
            return (MainViewport)getData(KEY_MAINVIEWPORT);
        }
        public static void setTextCursors(TextCursors textCursors) {
            setData("textCursors", textCursors);
        }
        public static TextCursors getTextCursors() {
            return (TextCursors)getData("textCursors");
        }
        public static void setViewForSoftInput(View viewForSoftInput) {
            setData(KEY_VIEWFORSOFTINPUT, viewForSoftInput);
        }
        public static View getViewForSoftInput() {
            return (View)getData(KEY_VIEWFORSOFTINPUT);
        }
        public static void setFirstJob(FirstJob firstJob) {
            setData(KEY_FIRSTJOB, firstJob);
        }
        public static FirstJob getFirstJob() {
            return (FirstJob)getData(KEY_FIRSTJOB);
        }
    }

    /**
     * Root viewport that starts loading the document once it has a real size. When it is built
     * with an edit operation, or told documentEditorPrepared before its first layout, it registers
     * a one-shot size handler; the first onSizeChanged fires and drops it. After that,
     * documentEditorPrepared loads at once.
     */
    private static class MainViewport extends Viewport {
        private boolean _initialized = false;
        private CmEventListener<ViewSizeChangedArg> onSizeChangedListener;
        /**
         * Loads the activity's current document editor into the editor window with OwnerView as
         * owner. On success the restoring counter is reset and FirstJob is released; a canceled
         * password prompt returns to the cabinet; any other failure, thrown or reported, goes to
         * onNoteLoadError.
         */
        private void editDocument(NtEditorWindowController.EditOperation mode) {
            final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
            if(editorWindow != null) {
                // Reads the static instance, since this viewport may outlive the activity that
                // created it.
                final EditorActivity activity = EditorActivity._instance;
                try {
                    // An MRU item is passed only for a copied shared note, holding the drive id,
                    // the original document id and the read-only flag.
                    NtMRUDocList.ItemBase mruItem = null;
                    if(activity._copiedDocID != null && !activity._copiedDocID.isEmpty()) {
                        mruItem = new NtMRUDocList.MinItem(activity._driveID,
                                activity._documentID,
                                activity._isReadOnly);
                    }

                    // The display size passed is the full screen in pixels from getDisplaySize.
                    editorWindow.editDocument(ownerView, activity._documentEditor, activity.getDisplaySize(), mode, mruItem,
                            new NtEditorWindowController.ILoadCompleted() {
                        @Override
                        public void onDocumentCompleted(boolean completed, Throwable error) {
                            if (error == null) {
                                // A successful load resets DocumentEditorRestoringCount to 0.
                                NtUserDefaults.getInstance().setValue("DocumentEditorRestoringCount", 0);
                                activity.doAtFirst();
                            } else {
                                // Cancelling the password prompt is not treated as a load error.
                                if (error instanceof CmException) {
                                    if (((CmException)error).getCode() == NtErrorCode.ERROR_CANCEL_PASSWORD_AUTHENTICATION.intValue()) {
                                        // ユーザがパスワード入力をキャンセルしたらキャビネットに戻る
                                        activity.returnToCabinet();
                                        return;
                                    }
                                }
                                activity.onNoteLoadError(error);
                            }
                        }
                    });
                } catch(Throwable e) {
                    // Exceptions thrown while starting the load get the same handling as failures
                    // reported later.
                    activity.onNoteLoadError(e);
                }
            }
        }
       /**
        * The handler that the size listener fires; cleared after the first size change.
        */
       private ICmEventHandler<ViewSizeChangedArg> _handler = null;
        /**
         * Replaces any earlier handler and listener, so only the latest edit operation is loaded.
         */
        private void initOpenDocumentHandler(final NtEditorWindowController.EditOperation mode) {
            _handler = new ICmEventHandler<ViewSizeChangedArg>() {
                @Override
                public void invoke(ViewSizeChangedArg arg) {
                    editDocument(mode);
                }
            };
            // A new listener is made each time, holding only this handler.
            onSizeChangedListener = new CmEventListener<ViewSizeChangedArg>();
            onSizeChangedListener.add(_handler);
        }

        /**
         * Only the first size change starts loading; _initialized then stays true for the
         * viewport's life.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if(!_initialized) {
                _initialized = true;
                if(onSizeChangedListener != null) {
                    onSizeChangedListener.fire(new ViewSizeChangedArg(w, h, oldw, oldh));
                    // The handler is removed right after firing so later size changes do not
                    // reload.
                    onSizeChangedListener.remove(_handler);
                }
                _handler = null;
            }
        }
        /**
         * Moves itself to the UI thread, then either defers the load to the first size change or
         * starts it at once.
         */
        public void documentEditorPrepared(final NtEditorWindowController.EditOperation mode) {
            CmTaskManager tm = CmTaskManager.getInstance();
            if(!tm.isUIThread()) {
                tm.safeRunOnUIThread(new Runnable(){
                    @Override
                    public void run() {
                        documentEditorPrepared(mode);
                    }
                });
                return;
            }
            // Before the first layout the operation is stored; afterwards the load begins
            // immediately.
            if(!_initialized) {
                initOpenDocumentHandler(mode);
            } else {
                editDocument(mode);
            }
        }

        /**
         * No handler is set, so nothing loads until documentEditorPrepared.
         */
        public MainViewport(Context context) {
            super(context);
        }

        /**
         * Loading is deferred until the first size change.
         */
        public MainViewport(Context context, NtEditorWindowController.EditOperation mode) {
            super(context);
            initOpenDocumentHandler(mode);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // On finger up, an unfocused viewport gives focus back to the focused text unit, which
            // also shows the keyboard, or takes it itself; the event is passed on either way.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    // 自身にフォーカスがない場合は、フォーカス中のテキストユニットか自身にフォーカスを戻す。
                    UnTextUnit textUnit = UnTextUnit.getFocusedTextUnit();
                    if (textUnit != null) {
                        textUnit.focusToViewForSoftInputAndShowSoftInput(true);
                    } else {
                        requestFocus();
                    }
                }
            }
            return super.onTouchEvent(ev);
        }
    }
    /**
     * Plain carrier for onSizeChanged's four values, handed to the one-shot load handler.
     */
    static class ViewSizeChangedArg {
        public int w;
        public int h;
        public int oldw;
        public int oldh;
        public ViewSizeChangedArg(int w, int h, int oldw, int oldh) {
            this.w = w;
            this.h = h;
            this.oldw = oldw;
            this.oldh = oldh;
        }
    }
}
