package com.zenvitec.noteanytime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.INtOwnerView;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.TextCursors;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Editor screen; the single live instance is kept in the static _instance, which OwnerView and the
 * expiration dialog read.
 */
public class EditorActivity extends Activity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor , HistoryBarDriver.OnHistoryBarHeightChangeListener {

	/**
	 * Records in user defaults whether a fatal error hit while the editor was in the foreground,
	 * so a later launch can tell a crash during editing apart from other crashes.
	 */
	static class FatalErrorListener implements NoteAnytimeApplication.IFatalErrorListener {
		boolean mAlive = false;
		
		@Override
		public boolean onFatalError(Thread thread, Throwable e) {
			try {
				// mAlive is true between onCreate/onResume and onPause, so a crash while paused
				// leaves the flag as it was.
				if (mAlive) {
					NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", true);
				}
			} catch (Throwable e2) {
				CmLog.error(e2);
			}
			return false;
		}
		
		/**
		 * Clears the flag on every creation, so a stale true from an earlier run is reset once the
		 * editor opens again.
		 */
		void onCreate() {
			mAlive = true;
			NtUserDefaults.getInstance().setValue("FatalErrorOnEditing", false);
			NoteAnytimeApplication.FatalErrorEvent.getInstance().add(this);
		}
		/**
		 * Must pair with onCreate; otherwise the event keeps a reference to this listener after
		 * the activity is gone.
		 */
		void onDestroy() {
			NoteAnytimeApplication.FatalErrorEvent.getInstance().remove(this);
		}
		void onResume() {
			mAlive = true;
		}
		void onPause() {
			mAlive = false;
		}
	}
	
	/**
	 * Stateless bridge to whatever EditorActivity is current; one shared instance serves all
	 * callers through the static _instance.
	 */
	static final class OwnerView implements INtOwnerView {
		@Override
		public void addMainView(DfNoteController rootController) {
			// Adding a main view is skipped when no editor exists.
			if (EditorActivity._instance != null) {
				EditorActivity._instance.addMainView(rootController);
			}
		}
		@Override
		public Context getAndroidContext() {
			// Returns null when no editor instance is set.
			return EditorActivity._instance;
		}
		@Override
		public Viewport getViewport() {
			// Unlike addMainView, this does not check for null and throws NullPointerException
			// when no editor instance is set.
			return EditorActivity._instance.getViewport();
		}
		@Override
		public INtEditor getEditor() {
			return EditorActivity._instance;
		}
	}
	
	@Deprecated
	public abstract static class OnActivityResult {
		public abstract void onActivityResult(RequestCode requestCode, int resultCode, Intent data);
		protected void execCommand(NtCommand cmd, CmContext ctx) {
			NtEditorWindowController.getInstance().getCommandManager().execCommand(cmd, ctx);
		}
	}


	/**
	 * Forwards size changes of the link jump list to the owner's jump label on the UI thread.
	 */
	static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
		EditorActivity mOwner;
		LinkJumpChangeListener(EditorActivity owner) {
			mOwner = owner;
		}
		@Override
		public void sizeChanged() {
			// sizeChanged may arrive off the UI thread, so the label update is posted instead of
			// run directly.
			CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
				@Override
				public void run() {
					// If dispose() runs before the posted task, mOwner is null here and the call
					// throws.
					mOwner.updateJumpLabel();
				}		
			});
		}
		/**
		 * Drops the owner reference so this listener does not keep the activity alive after it is
		 * unregistered.
		 */
		public void dispose() {
			mOwner = null;
		}
	}
	private class PaintResponseChangedEventListener implements ICmEventHandler<NtUserDefaults>{
		@Override
		public void invoke(NtUserDefaults arg) {
			// Reapplies the minimum paint interval to the main viewport whenever the pen response
			// setting changes.
			setMinPaintInterval(arg, _rootView);
		}
	}
	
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
	 * These instance-state keys share several string values with the public Key_ intent extras
	 * below ("docid", "driveid", "copiedDocId", "IsReadOnly"), so the two sets must stay in step.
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
	/**
	 * The stored string is "HitHelpVisibleList"; renaming it would lose state already saved under
	 * that key.
	 */
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	static final String KEY_HistoryTabSelection = "HistoryBarSelection";
	static final String KEY_HoverData = "HoverData";
	static final String KEY_ShowError = "ShowError";
	static final String KEY_ListMultiSelectionMode = "ListMultiSelectionMode";
	static final String KEY_ListMultiSelections = "ListMultiSelections";
	static final String KEY_BottomBarShown = "BottomBarShown";
	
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
	 * Values for _showError; 0 means no error is pending.
	 */
	static final int SHOWERROR_DM = 2;
	static final int SHOWERROR_ERRORINFO = 3;
	static final int SHOWERROR_LOADNOTE = 1;
	static final boolean SHOW_STATUSBAR_ALWAYS = true;
	static final boolean SUPPRESS_ROTATION_ON_LOADING = false;
	private static final boolean S_RETURN_TO_CABINET_ON_FINISHING_PAUSE = false;
	private static final String TAG_COMMAND_FLOATER = "CommandFloater";
	private static final String TAG_DWINDOW = "DetailWindow";
	private static final String TAG_PLAYERBAR = "PlayerBar";
	private static final String TAG_PLAYLIST = "Playlist";
	private static final String TAG_TRIALMODEBAR = "TrialModeBar";
	private static final String TAG_ZOOMBAR = "ZoomBar";
	
	/** メインビューポート */
	MainViewport _rootView;
	/** テキストカーソル */
	private TextCursors _textCursors;
	NtSetTextLocation	_textUnitLocation;
	/** 文字検索バー */
	NtSearchTextBar _searchTextBar;
	/** スクロールボタン */
	ScrollButtonManager _scrollButtonManager;
	GestureDetector _titleGestureDetector;

	private static EditorActivity _instance;
	static boolean _hasGuidanceShown = false;
	private static final INtOwnerView ownerView = new OwnerView();
	static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();
	static boolean s_saveToGallery = false;
	static File s_photoFile = null;

	/** モードバーの表示制御 */
	EditorActivityModeBarController _modeBarController;
	/** History Barのドライバー */
	HistoryBarDriver _historyBarDriver;
	/** ページ一覧 */
	NtPageList<?> _pageList;
	/** ジャンプ一覧 */
	NtJumpList<?> _jumpList;
	/** ドキュメントエディタ */
	NtDocumentEditor _documentEditor;
	VcPlayerBar _playerBar;
	VcPlaylist _playlist;
	/** 試用版最下縁表示バー */
	TrialModeBar _trialModeBar;
	/** 詳細操作ウィンドウ */
	DetailWindow _detailWindow;
	/** エディタ用ウインドウ・コントローラ */
	NtEditorWindowController _editorWindow;
	FxManager _fxmanager;
	UiDungeonMapView _dungeonMap;
	FrameLayoutDetectableSoftInput _detectableSI;
	private View _viewForSoftInput;
	/** コネクティビティ */
	BroadcastReceiver m_connectivityActionReceiver;
	

	
	String _documentID = null;
	String _driveID = null;
	String _copiedDocID = null;
	boolean _isReadOnly = false;
	/**
	 * Initial values of the page and jump list display state.
	 */
	int _pageListShown = 4;
	int _jumpListShown = 8;
	int _jumpListPosition = 0;
	boolean _stopUpdateListLabel = false;
	boolean _actionBarShown = true;
	CustomMenuView _menu = null;
	CustomHoverSelectorView _hover = null;
	FatalErrorListener _errorListener = new FatalErrorListener();
	int _showError = 0;
	String _errorMessage = null;

	boolean _fullScreen = true;

	boolean _fragmentSaved = false;
	/**
	 * Fragment state changes requested while _fragmentSaved is true are kept here, by tag and by
	 * id.
	 */
	HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<String, Integer>();
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<Integer, Integer>();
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
			// Defaults to 1 when the setting is absent; 0 removes the spacer (GONE), and any other
			// value keeps its space but hides it (INVISIBLE).
			int alignment = defaults.getIntValue("CommandButtons", 1);
			View space = findViewById(R.id.editor_bottombar_commands_align);
			space.setVisibility(alignment==0 ? View.GONE : View.INVISIBLE);
		}
	};
	
	/** スクロールボタンの表示/非表示ハンドラ */
	private ICmEventHandler<NtUserDefaults> _onShowScrollButtonsChanged = new ICmEventHandler<NtUserDefaults>() {
		@Override
		public void invoke(NtUserDefaults defaults) {
			// Creates the scroll buttons at most once and destroys them when disabled, so repeated
			// notifications never stack managers.
			if (EditorActivity.isOneTapScrollerEnabled(defaults)) {
				if (_scrollButtonManager==null) {
					_scrollButtonManager = new ScrollButtonManager((RelativeLayout) findViewById(R.id.main));
					// Binds to the current main sheet, which is null when no document is loaded.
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

	private OnActivityResult _onActivityResults = null;

	private NsCollaboModeViewBase mCollaboModeBar = null;

	private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;

	/**
	 * Gap between the collaboration bar and the detail window button, in layout units used by the
	 * width-change handler.
	 */
	private final int SPACE_BETWEEN_COLLABOBAR_AND_DETAILWINBTN = 20;
	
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
	 * Null until the editor window controller exists.
	 */
	private NtDocument getDocument() {
		return (_editorWindow!=null) ? _editorWindow.getDocument() : null;
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Null when there is no window controller, no document, or no main sheet.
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
	 * Returns false and shows a blocking dialog once the current time is at or after the fixed
	 * cutoff; otherwise returns true and shows nothing.
	 */
	private boolean checkExpirationDate() {
		Calendar expire = Calendar.getInstance();
		// Calendar months are zero-based, so 5 means June; seconds are set but milliseconds keep
		// the current value.
		expire.set(2013, 5, 1, 0, 0, 0);
		Calendar now = Calendar.getInstance();
		boolean ret = true;
		// compareTo >= 0 means the cutoff moment itself already counts as expired.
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
							// Tablets go back to MainActivity and phones to the note list.
							if (CmUtils.isTabletSize()) {
								// タブレット用
								intent = new Intent(EditorActivity._instance, MainActivity.class);
							} else {
								// スマホ用
								intent = new Intent(EditorActivity._instance, NoteListViewActivity.class);
							}
							// Starts the next screen before finishing so the user is not dropped
							// out of the app.
							startActivity(intent);
							finish();
						}
					}
			);
			// Not cancelable, so the dialog can only close through the OK button, which leaves the
			// editor.
			builder.setCancelable(false);
			AlertDialog dlg = builder.create();
			dlg.show();
			ret = false;
		}
		return ret;
	}
}
