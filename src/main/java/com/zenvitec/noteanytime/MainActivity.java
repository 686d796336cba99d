/*
 * Runs the cabinet screen that shows the folder tree, tag folders, shared drives and their notes,
 * and also serves as a static toolkit that other activities call with their own Activity. Most
 * operations are static: they read the current folder from FolderTreeViewFragment, act through
 * DmDocumentManager for the local store or an SdDriveDocumentManager for a shared drive, and then
 * call updateCabinetState to refresh the node view fragment and, when a listener is given, the
 * folder tree. Sync progress arrives through the syncEventHandler_* methods, which update static
 * counters and flags and drive the sync status bar and sync button. Search conditions, sort
 * settings, the sync button mode and per-note sync marks live in static fields, so they outlive
 * any single instance. The instance lifecycle methods wire the buttons, help overlays and a
 * connectivity receiver, and re-register the activity with UiCurrentActivityManager on create,
 * resume and activity results.
 */
package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.cm.UiTimer;
import com.zenvitec.cm.mutable.MutableBoolean;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.params.CsCreateDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteDriveParam;
import com.zenvitec.cs.dc.params.CsDeleteMemberToDriveParam;
import com.zenvitec.cs.dc.params.CsRenameDriveParam;
import com.zenvitec.cs.dc.params.CsReplyToDriveParam;
import com.zenvitec.cs.dc.response.CsCreateDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteDriveResponse;
import com.zenvitec.cs.dc.response.CsDeleteMemberToDriveResponse;
import com.zenvitec.cs.dc.response.CsRenameDriveResponse;
import com.zenvitec.cs.dc.response.CsReplyToDriveResponse;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.fw.sync.DmIntentServiceEventParams;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.dm.impl.sync.FMWebDAVRequest;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.ns.NsCollaboUtils;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdErrCode;
import com.zenvitec.sd.SdError;
import com.zenvitec.sd.SdFailureBlock;
import com.zenvitec.sd.SdSuccessBlock;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdTagBean;
import com.zenvitec.sd.cs.SdCloudService;
import com.zenvitec.sd.cs.SdRequestCanceller;
import com.zenvitec.sd.cs.params.SdGetDrivePropertiesParams;
import com.zenvitec.sd.cs.response.SdGetDrivePropertiesResult;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.ImportActivity;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetNodeViewFragment;
import com.zenvitec.ui.cabinet.CabinetTreeItem;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.cabinet.CloudServiceCallSupport;
import com.zenvitec.ui.cabinet.FolderTreeChangeEventListener;
import com.zenvitec.ui.cabinet.FolderTreeViewFragment;
import com.zenvitec.ui.cabinet.InvitedSharedDriveFragment;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.NoteListViewFragment;
import com.zenvitec.ui.cabinet.user.CabinetUserUtils;
import com.zenvitec.ui.cabinet.user.management.DriveMemberAdminDialog;
import com.zenvitec.ui.cabinet.user.management.DriveMemberDialog;
import com.zenvitec.ui.cabinet.user.management.DriveNameDialog;
import com.zenvitec.ui.dialog.CreateFolder;
import com.zenvitec.ui.dialog.SearchString;
import com.zenvitec.ui.dialog.SearchTagList;
import com.zenvitec.ui.dialog.SortList;
import com.zenvitec.ui.dialog.SystemOption;
import com.zenvitec.ui.dialog.TagList;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.dialog.UiFileSelectDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the folder-tree, folder-change, menu and action-bar callbacks so fragments and
 * dialogs can call back into this activity. The static helpers below accept any Activity and check
 * instanceof CabinetActivityInterface before touching cabinet-only views, so they do nothing
 * visible when called from another screen.
 */
public class MainActivity extends Activity implements CabinetActivityInterface,
		FolderTreeViewFragment.OnFolderClickListener, FolderTreeChangeEventListener,
		MenuEventListener, ActionBarButton.IActionBarContainer {

	/**
	 * Sort settings for the note list, read and written through the static getters and setters
	 * below; the default is descending on the "update" key until setNoteListAscending or
	 * setNoteListSortKey change it.
	 */
	private static boolean static_noteListAscending = false;
	private static String static_noteListSortKey = "update";
	/**
	 * The four search fields are always replaced together by setSearchCondition. A true
	 * searchNothing selects notes without tags (see searchNothingTag); liftSearchCondition resets
	 * all four to null and false.
	 */
	private static String static_searchTitleString = null;
	private static String static_searchTextString = null;
	private static ArrayList<Object> static_searchTags = null;
	private static boolean static_searchNothing = false;
	/**
	 * Text currently shown in the sync status bar; null or empty means no text is stored. onResume
	 * decides from it whether to bring the bar back, while hideSyncStatusView and
	 * syncEventHandler_ProcessEnd reset it to null.
	 */
	private static String static_syncInfoString = null;
	/**
	 * Pending timer that hides the last-synced time 4000 ms after it appears. clearSyncStatusTimer
	 * cancels it whenever new status text is forced onto the bar, so a stale hide cannot remove
	 * fresher text.
	 */
	private static UiTimer _showSyncStatusTimer = null;
	/**
	 * static_syncStoppedFlg is set when a sync process did not start and is cleared at process
	 * end; while it is set, hideSyncStatusView only hides the bar if status text is stored. The
	 * start and tag-lock flags are raised at process start; the tag lock drops again at tags end,
	 * and both drop at process end.
	 */
	private static boolean static_syncStoppedFlg = false;
	private static boolean static_startSyncFlg = false;
	/**
	 * Set when updateCabinetState found no node view fragment to refresh. onNewIntent calls
	 * updateIfNeeded, which then lifts the search condition and refreshes the current folder
	 * again.
	 */
	private static boolean static_needUpdate = false;
	private static boolean static_tagDBLockedFlg = false;
    /**
     * Drive ids whose invitation was accepted in participateSharedDrive while their first sync is
     * still pending. isSyncWaitingInvitedDrive queries this set and syncEventHandler_Sd_DrivesEnd
     * empties it.
     */
    private static Set<String> static_syncWaitingInvitedDriveList = new HashSet<String>();

	/**
	 * Created and registered in onCreate; onDestroy unregisters it only while the field is
	 * non-null and then sets it to null, so unregisterReceiver runs at most once per receiver.
	 */
	BroadcastReceiver m_connectivityActionReceiver;

	/**
	 * Progress counters for one notes sync: _allNoteCount comes from the "count" parameter at
	 * NotesStart, _syncCount and _deleteNum grow as each note finishes in ANoteEnd, and _syncValue
	 * is the derived progress share between 0 and 40.
	 */
	private static int _allNoteCount;
	private static int _deleteNum;
	private static int _syncCount;
	private static int _syncValue;
    /**
     * Current look of the sync (refresh) button, set by the changeBtnSync*Image methods.
     * clickSyncBtn and clickSyncBtnCore stop a running sync instead of starting one while it is
     * Cancel.
     */
    public static SyncButtonMode static_SyncButtonMode;
    /**
     * NotMember is set when the user is not of userType 4 or sync use is off, Normal when nothing
     * is pending, WaitSync when the local store or any drive still needs syncing, and Cancel when
     * the button shows the cancel image.
     */
    public enum SyncButtonMode{
        NotMember,
        Normal,
        WaitSync,
        Cancel,
    }

    /**
     * Maps each note id currently marked as syncing to its direction, true meaning upload.
     * hideNoteListSyncInfo acts only for ids present here, and the map is emptied at both the
     * start and the end of a sync process.
     */
    public static final Map<String, Boolean> _docIdToSyncWay = new HashMap<String, Boolean>();

    /**
     * _reloadAllViewFlg is raised when a whole process, a folder sync or a notes sync starts, and
     * makes ProcessEnd reload every view. _failedTaggeddrivecopy is raised by
     * syncEventHandler_TaggedDriveError and makes ProcessEnd clear the cloud and WebDAV sessions.
     */
    private static boolean _reloadAllViewFlg = false;
    private static boolean _failedTaggeddrivecopy = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// An open custom menu consumes every key: closeMenu returns true, handled stays true and
		// the key is not passed to the superclass. With no menu open, the menu key opens the
		// cabinet command menu on tablets, but only while _cabinetMenuButton has been set, and the
		// system option dialog on phones.
		if (closeMenu() == false) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (CmUtils.isTabletSize()) {
					if (_cabinetMenuButton != null) {
						_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_COMMAND_MENU,
								_cabinetMenuButton, null, FxManager.FxAnchorState.TOP);
					}
				} else {
                    showSystemOption(getFragmentManager(), this);
				}

				// handle manually
				handled = true;

                break;
			default:
				handled = super.onKeyDown(keyCode, event);
			}
		}

		return handled;
	}

	/**
	 * Returns what CustomMenuView.CloseMenu reports; onKeyDown reads true as "a menu was open and
	 * has been closed".
	 */
	boolean closeMenu() {
		CustomMenuView menuView = (CustomMenuView)findViewById(R.id.CustomMenuView);
		return menuView.CloseMenu();
	}

	private MainActivity _activity;
	private View _cabinetMenuButton;

	CabinetCommandManager _cabinetCommandManager;
	NtCommandManager _commandManager;
	private FxManager _fxmanager;

	public static boolean getNoteListAscending() {
		return static_noteListAscending;
	}

	public static void setNoteListAscending(boolean value) {
		static_noteListAscending = value;
	}

	public static String getNoteListSortKey() {
		return static_noteListSortKey;
	}

	public static void setNoteListSortKey(String value) {
		static_noteListSortKey = value;
	}

	public static String getSearchTitleString() {
		return static_searchTitleString;
	}

	public static String getSearchTextString() {
		return static_searchTextString;
	}

	public static ArrayList<Object> getSearchTags() {
		return static_searchTags;
	}

	public static boolean getSearchNothings() {
		return static_searchNothing;
	}

	/**
	 * 同期ステータス表示用テキストを設定
	 */
	public static void setSyncInfoString(String value) {
		static_syncInfoString = value;
	}

	/**
	 * 同期ステータス表示用テキストを取得
	 */
	public static String getSyncInfoString() {
		return static_syncInfoString;
	}

	/**
	 * Replaces all four search fields in one step. Passing null for every string and list and
	 * false for nothing clears the filter, as liftSearchCondition does.
	 */
	public static void setSearchCondition(ArrayList<Object> tags,
			String noteTitle, String noteText, boolean nothing) {

		static_searchTitleString = noteTitle;
		static_searchTextString = noteText;
		static_searchTags = tags;
		static_searchNothing = nothing;
	}

	public static boolean getStartSyncFlg() {
		return static_startSyncFlg;
	}

	public static boolean getTagDBLockedFlg() {
		return static_tagDBLockedFlg;
	}

	/**
	 * Makes sure the node view pane holds the fragment class the tree item needs: an invited
	 * shared drive needs InvitedSharedDriveFragment, anything else NoteListViewFragment. Returns
	 * the new fragment when a replacement was committed, or null when the existing one already
	 * matches; callers read null as "update the existing fragment yourself". Example: a
	 * NoteListViewFragment in the pane and an item of type SHARED_DRIVE_INVITED produce a new
	 * InvitedSharedDriveFragment.
	 */
	public static CabinetNodeViewFragment updateCabinetNodeViewFragment(
			final Activity activity, final CabinetTreeItem treeItem) {
		CabinetNodeViewFragment curFragment = (CabinetNodeViewFragment) activity
				.getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		CabinetNodeViewFragment newFragment = null;

		if (curFragment == null) {
			newFragment = createCabinetNodeViewFragment(treeItem);
		} else {
			String curFragmentName = curFragment.getClass().getName();
			String newFragmentName = getCabinetNodeViewFragmentName(treeItem);
			if (curFragmentName == null
					|| curFragmentName.equals(newFragmentName) == false) {
				// Only a class change replaces the fragment, so moving between two ordinary
				// folders keeps the same NoteListViewFragment. A null treeItem gives a null name,
				// createCabinetNodeViewFragment then returns null, and nothing is replaced.
				newFragment = createCabinetNodeViewFragment(treeItem);
			}
		}

		// switch to new cabinet node view fragment
		if (newFragment != null) {
			// use replace instead of add because we don't require transition
			// animation and it's easy to manage (avoid duplicate or overlap)
			FragmentTransaction ft = activity.getFragmentManager()
					.beginTransaction();
			ft.replace(R.id.cabinet_node_view, newFragment);
			// FragmentTransaction.commit is asynchronous, so findFragmentById may still return the
			// old fragment until the transaction has run.
			ft.commit();
		} else {
			// use old one
			newFragment = null;
		}

		return newFragment;
	}

	/**
	 * Maps a tree item to the class name of the fragment it needs; a null item gives null, which
	 * createCabinetNodeViewFragment turns into no fragment at all.
	 */
	private static String getCabinetNodeViewFragmentName(CabinetTreeItem treeItem) {
		String s;
		if (treeItem == null) {
			s = null;
		} else {
            CabinetTreeItem.Type type = treeItem.getType();
			if (type == CabinetTreeItem.Type.SHARED_DRIVE_INVITED) {
				s = InvitedSharedDriveFragment.class.getName();
			} else {
				s = NoteListViewFragment.class.getName();
			}
		}

		return s;
	}

	private static CabinetNodeViewFragment createCabinetNodeViewFragment(CabinetTreeItem treeItem) {
		CabinetNodeViewFragment fragment = null;
		String fragmentName = getCabinetNodeViewFragmentName(treeItem);
		if (fragmentName != null) {
			if (fragmentName.equals(NoteListViewFragment.class.getName())) {
				fragment = new NoteListViewFragment();
			} else if (fragmentName.equals(InvitedSharedDriveFragment.class.getName())) {
				fragment = new InvitedSharedDriveFragment();
			}
		}

		return fragment;
	}

	/**
	 * 起動、初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register an Activity's BroadcastReceiver receiver for connectivity.
		m_connectivityActionReceiver = new BroadcastReceiver()		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				boolean bConnect = (ni != null && ni.isConnected()) ? true : false;
				DmDCSyncManager.getInstance().handleConnectivityChange(bConnect);
			}
		};
		// Registered right after super.onCreate so connectivity changes reach the sync manager for
		// the whole life of this instance; onDestroy unregisters it.
		registerReceiver(m_connectivityActionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		//initialize anytime
		NtStartup.initialize(this);

		// The cabinet command manager is built before the layout is inflated, and NtCommandManager
		// wraps it; getCommandManager hands out the wrapper.
		_activity = this;
		_cabinetCommandManager = new CabinetCommandManager(this);
		_commandManager = new NtCommandManager(_cabinetCommandManager);

        UiCurrentActivityManager.getInstance().registerActivity(this);

		// Android requires window features to be requested before any content is set, otherwise
		// requestFeature throws, so the action bar feature is requested ahead of setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_main);
		// FxManager is created after setContentView because the help items below are anchored to
		// views from this layout.
		_fxmanager = new FxManager(this);

		// The list button is drawn at 40 x 35 dp in its selected state and, when tapped, opens the
		// phone note list activity for the current folder.
		Button btn = (Button)findViewById(R.id.cabinet_list_button);
		if (btn != null) {
			int w = (int) CmUtils.dipToPx(40);
			int h = (int) CmUtils.dipToPx(35);
			Bitmap image = HoverCm.getRealSizeImage(R.drawable.cabinet_icon_list_n);
			EditorActivityModeBarController.setSelectBtn(btn, image, w, h, false);

			btn.setSelected(true);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showNoteListView(FolderTreeViewFragment.getCurrentFolder());
				}
			});
		}

		// The sync cancel and refresh buttons start hidden; the cancel button stops a running sync
		// through stopDCSync.
		View imgBtn = findViewById(R.id.cabinet_synccancel_button);
		if (imgBtn != null) {
			imgBtn.setVisibility(View.GONE);
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					stopDCSync();
				}
			});
		}
		imgBtn = findViewById(R.id.cabinet_refresh_button);
		if (imgBtn != null) {
			imgBtn.setVisibility(View.GONE);
		}
		imgBtn = findViewById(R.id.cabinet_system_button);
		if (imgBtn != null) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					showSystemOption(getFragmentManager(), MainActivity.this);
				}
			});
		}
		// The anytime button anchors the cabinet command menu, opened with the TOP anchor state;
		// the anchor is copied into a final local so the listener can reach it.
		imgBtn = findViewById(R.id.cabinet_anytime_button);
		if (imgBtn != null) {
			final View anchor = imgBtn;
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.execFxUi(
							FxManagerDef.FxId.FXUIID_CABINET_COMMAND_MENU,
							anchor, null,
							FxManager.FxAnchorState.TOP);
				}
			});
		}

		// The add menu button is drawn at 40 x 40 dp and opens the cabinet add menu anchored to
		// itself.
		imgBtn = findViewById(R.id.cabinet_commandbar_btn_addmenu);
		if( imgBtn != null ) {
			final int w = (int)CmUtils.dipToPx(40);
			EditorActivityModeBarController.setEtc(imgBtn, R.drawable.bar_btn_addmenu, w, w, false);
			final View anchor = imgBtn; // must be final
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_ADD_MENU, anchor, null, FxManager.FxAnchorState.TOP);
				}
			});
		}

		imgBtn = findViewById(R.id.cabinet_commandbar_btn_help);
		if( imgBtn != null ) {
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					_fxmanager.launchHelp( FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
				}
			});
		}

// ヘルプ設定
		View target = findViewById(R.id.cabinet_multiselect_button);
		// Both help items use an empty Rect with CENTER anchoring, so FxManager places them by the
		// anchor view alone; missing views are skipped.
		if( target != null ) {
			_fxmanager.setHelpItem( FxManagerDef.FxId.FXUIID_CABINET_EDIT_BTN, target, new Rect(), FxManager.FxAnchorState.CENTER);
		}
		target = findViewById(R.id.cabinet_search_button);
		if( target != null ) {
			_fxmanager.setHelpItem( FxManagerDef.FxId.FXUIID_CABINET_SEARCH_MENU, target, new Rect(), FxManager.FxAnchorState.CENTER);
		}

// ヘルプ表示
		Intent intent = getIntent();
		// An editor hands control back with the "fromEditorActivity" extra; its value only decides
		// that this path runs, the docId and driveId extras decide which folder opens.
		final String back = intent.getStringExtra("fromEditorActivity");
		if (back != null) {
			ViewGroup declarView = (ViewGroup) findViewById(android.R.id.content);
			if (declarView != null) {
				// Posted to the content view so the promotion dialog, folder navigation and
				// clipboard clearing run after onCreate has returned and the layout's fragments
				// exist. The folder shown becomes the one holding the note named by the docId and
				// driveId extras.
				declarView.post(new Runnable() {
					@Override
					public void run() {
						notifyFinishEditing(back);
						String docId = intent.getStringExtra("docId");
						String driveId = intent.getStringExtra("driveId");
						openFolderContainsDocument(MainActivity.this, driveId, docId, MainActivity.this);
						NtCabinetClipboard.clearData();
					}
				});
			}
		}
		// On tablets the cabinet help is launched for a fresh start or a return from the editor,
		// but not when the activity is recreated from saved state.
		if (CmUtils.isTabletSize() && ((back != null) || (savedInstanceState == null))) {
// ヘルプログ通知の表示
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
// ヘルプログの「使い方に戻す」の表示
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}

// ヘルプ状態の復元
		if( savedInstanceState != null ){
			// Restores which hint help items were visible, as written under the same key by
			// onSaveInstanceState; a missing array leaves FxManager's defaults.
			int[] data = savedInstanceState.getIntArray(KEY_HintHelpVisibleList);
			if( data != null ) {
				_fxmanager.restoreHintHelpVisibleList(data);
			}
// ヘルプ状態復元完了
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// A reused instance first applies any refresh that updateCabinetState had to defer, then
		// handles an editor return exactly as onCreate does.
		updateIfNeeded(this);

		final String back = intent.getStringExtra("fromEditorActivity");
		if (back != null) {
			ViewGroup declarView = (ViewGroup) findViewById(android.R.id.content);
			if (declarView != null) {
				declarView.post(new Runnable() {
					@Override
					public void run() {
						notifyFinishEditing(back);
						String docId = intent.getStringExtra("docId");
                        String driveId = intent.getStringExtra("driveId");
                        openFolderContainsDocument(MainActivity.this, driveId, docId, MainActivity.this);
						NtCabinetClipboard.clearData();
					}
				});
			}
		}
		// Unlike onCreate, help is launched here only for an editor return, since a new intent
		// never comes with saved state.
		if (CmUtils.isTabletSize() && (back != null)) {
			// ヘルプログ通知の表示
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);

			// ヘルプログの「使い方に戻す」の表示
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}

		// On phones the add menu button is enabled, or disabled and drawn at half opacity,
		// according to whether FxManager currently allows the cabinet add menu.
		if (CmUtils.isTabletSize() == false) {
			View btn = findViewById(R.id.cabinet_commandbar_btn_addmenu);
			if (btn != null) {
				boolean enabled = _fxmanager.isEnabledCabinetAddMenu();
				btn.setEnabled(enabled);
				btn.setAlpha(enabled ? 1.0f : 0.5f);
			}
		}

		super.onNewIntent(intent);
	}

	/**
	 * Any error from the promotion dialog is logged as ignorable and swallowed, so returning from
	 * the editor never fails because of it.
	 */
	private void notifyFinishEditing(String back) {
		// handle promotion
		try{
			PromotionDialogManager.Instance().mayShowPromotionDialog(0, this);
		} catch (Throwable e){
			CmLog.error(e, "Ignorable: PromotionDialogManager.mayShowPromotionDialog error");
		}
	}

	/**
	 * Starts the phone note list activity and replaces the default transition with a slide in from
	 * the right while the tree slides out.
	 */
	private void showNoteListView(CabinetTreeItem item) {

		Intent i = new Intent(this, NoteListViewActivity.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.slide_in_notelist_from_right,R.anim.slide_out_tree);
	}

	/**
	 * 共通メニュー表示
	 */
	public void showActionMenu(ArrayList<UiMenuItem> directItems, View view) {

		showActionMenu(this, directItems, this, view);
	}
	/**
	 * Converts the anchor view's own bounds with CmUtils.transformRect, then widens the rectangle
	 * by the view's margins so the menu is placed around the view's whole margin box. Example: a
	 * 100 x 40 view with 8 px margins on every side gives a 116 x 56 anchor. The view's layout
	 * params must be MarginLayoutParams, or the cast throws.
	 */
	public static void showActionMenu(Activity activity,
			ArrayList<UiMenuItem> directItems,
			MenuEventListener listener, View view) {

		CustomMenuView menu = (CustomMenuView) activity.findViewById(R.id.CustomMenuView);
		Rect anchor = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		anchor.left -= lp.leftMargin;
		anchor.top -= lp.topMargin;
		anchor.right += lp.rightMargin;
		anchor.bottom += lp.bottomMargin;
		menu.ShowActionMenu(directItems, listener, anchor);
	}

	/**
	 * 検索メニュー表示 タブレット式
	 */
	public void openSearchMenu(View view) {

		_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_SEARCH_MENU, view, null, FxManager.FxAnchorState.TOP);
	}

	/**
	 * キャビネット表示の更新
	 */
	private static void updateCabinetState(Activity activity,
			CabinetTreeItem currentDisplayedFolder,
			FolderTreeChangeEventListener folderChangeEventListener) {

		// Common refresh used after the folder, note, drive and search changes in this class: the
		// node view fragment shows currentDisplayedFolder, or, with no fragment in the pane,
		// static_needUpdate records that a refresh is owed. A non-null listener then rebuilds the
		// folder tree and selects the displayed folder; the search helpers pass null and so leave
		// the tree alone.
		CabinetNodeViewFragment fragment = (CabinetNodeViewFragment) activity
				.getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		if (fragment != null) {
			fragment.update(currentDisplayedFolder, true);
			static_needUpdate = false;
		} else {
			static_needUpdate = true;
		}

		if (folderChangeEventListener != null) {
			folderChangeEventListener.onFolderChanged();
			folderChangeEventListener.onFolderOpened(currentDisplayedFolder);
		}
	}

	/**
	 * 絞り込みタグの設定ダイアログ表示
	 */
	public static void showSearchTagListDialog(final Activity activity) {
		// Builds the candidate tags from the current folder: local folders list the tags used in
		// that folder, resolving each id through getTag; the all-notes, recycle bin and template
		// views list every local tag; shared drive items list the tags of that drive folder. Any
		// other folder type, such as the shared drive parent, returns without a dialog.
		try {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			ArrayList<Object> tagInfoList = new ArrayList<Object>();
			final CabinetTreeItem currentFolder = FolderTreeViewFragment.getCurrentFolder();
			switch (currentFolder.getType()) {
			case LOCAL_ROOT:
			case LOCAL_FOLDER:
			{
				ArrayList<Object> tagIds = dm.getTagsInFolder(currentFolder.getAbsPath());
				for (Object tagId : tagIds) {
					tagInfoList.add(dm.getTag((String)tagId));
				}
				break;
			}
			case ALL_NOTE:
			case RECYCLE_BIN:
			case TEMPLATE:
			{
				ArrayList<TdTagInfoBean> tdTags = dm.getTagList();
				for (Object tag : tdTags) {
					tagInfoList.add(tag);
				}
				break;
			}
			case SHARED_DRIVE:
			case SHARED_DRIVE_OWN:
			case SHARED_DRIVE_FOLDER:
			{
				// A drive without a document manager leaves the list empty and the dialog still
				// opens.
				SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(currentFolder.getDriveId());
				if (sd != null) {
					List<SdTagBean> sdTags = sd.getTagsInFolder(currentFolder.getAbsPath());
					for (Object tag : sdTags) {
						tagInfoList.add(tag);
					}
				}
				break;
			}
			default:
				return;
			}

			SearchTagList dlg = new SearchTagList(tagInfoList);
			// Only a confirmed dialog refreshes the view, and no tree listener is passed, so the
			// folder tree itself is not rebuilt.
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle args,
						boolean done) {
					if (done) {
						updateCabinetState(activity, currentFolder, null);
					}
				}
			});
			dlg.show(activity.getFragmentManager(), "SearchTagList");
		} catch (CmException ex) {
			CmLog.error(ex, "[MainActivity] :: ERROR showSearchTagListDialog:");
			CabinetUtils.dmErrorAnalise(activity, ex);
		}
	}

	/**
	 *タグなしノートの設定
	 */
	public static void searchNothingTag(final Activity activity) {
		// Clears the title, text and tag filters, sets the no-tag flag, and refreshes the current
		// folder without touching the tree.
		setSearchCondition(null, null, null, true);
		CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
		updateCabinetState(activity, currentDisplayedFolder, null);
	}

	/**
	 * タイトル・本文によるタグの絞り込み設定ダイアログの表示
	 */
	public static void refinementString(final Activity activity) {
		// SearchString is told whether the current folder is on a shared drive; getCurrentFolder
		// must not be null here.
		SearchString dlg = new SearchString(FolderTreeViewFragment.getCurrentFolder().isSharedDrive());
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean done) {
				if (done) {
					CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
					updateCabinetState(activity, currentDisplayedFolder, null);
				}
			}
		});
		dlg.show(activity.getFragmentManager(), "SearchString");
	}

	public static void updateIfNeeded(Activity activity) {

		// Does nothing unless an earlier updateCabinetState found no fragment; in that case the
		// search condition is lifted, which refreshes the current folder once more.
		if (static_needUpdate) {
			liftSearchCondition(activity);
		}
	}

	/**
	 * 絞り込みの解除
	 */
	public static void liftSearchCondition(final Activity activity) {

		// Clearing every field and then refreshing shows the current folder unfiltered.
		setSearchCondition(null, null, null, false);
		CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
		updateCabinetState(activity, currentDisplayedFolder, null);
	}

	/**
	 * ソート順位設定ダイアログの表示。
	 */
	public static void showSortListDialog(FragmentManager mgr, final Activity activity,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		// A confirmed sort change refreshes the current folder and, through the listener, the
		// folder tree.
		SortList dlg = new SortList();
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean newTag) {
				if (newTag) {
					CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
					updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
				}
			}
		});
		dlg.show(mgr, "SortList");
	}

	/**
	 * タグ管理ダイアログの表示
	 */
	public static void showTagListDialog(FragmentManager mgr, final Activity activity,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		// Opens only while the node pane holds a note list. The dialog gets the current folder's
		// drive id, null or empty for the local store, along with that note list and the tree
		// listener.
		NoteListViewFragment noteList = getNoteListViewFragment(activity);
		if (noteList != null) {
			String driveID = FolderTreeViewFragment.getCurrentFolder().getDriveId();
			TagList dlg = new TagList(driveID, noteList, folderChangeEventListener);
			dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
				@Override
				public void onDialogClosed(String tag, Bundle args, boolean newTag) {
					if (newTag) {
						CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
						updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
					}
				}
			});
			dlg.show(mgr, "TagList");
		}
	}

	/**
	 * システムメニューダイアログの表示。
	 */
	public static void showSystemOption(FragmentManager mgr, Activity activity) {
		// The dialog is looked up by its tag first, so pressing the menu key and the system button
		// in turn never stacks two SystemOption dialogs; a null manager shows nothing.
		if (mgr != null && mgr.findFragmentByTag("SystemOption") == null) {
			SystemOption dlg = new SystemOption();
			dlg.show(mgr, "SystemOption");
		}
	}

	/**
	 * Finishes the caller and starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so an existing
	 * MainActivity in the task is brought to the top and the activities above it are closed.
	 */
	public static void restartMainActivity(Activity activity) {
		final Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.finish();
		activity.startActivity(intent);
	}

	/**
	 * フォルダ（タグ）をクリック
	 */
	@Override
	public void onFolderItemClick(CabinetTreeItem item) {

		// On tablets the node pane is swapped if the item needs another fragment class; otherwise
		// the existing fragment is updated, but only when the clicked item differs from the
		// current folder. On phones only a tap on the folder that is already current opens the
		// note list, and not while a custom menu popup is visible.
		if (CmUtils.isTabletSize()) {
			if (updateCabinetNodeViewFragment(this, item) == null) {
				// old style
				CabinetNodeViewFragment nodeViewFragment = (CabinetNodeViewFragment) getFragmentManager()
						.findFragmentById(R.id.cabinet_node_view);
				if (FolderTreeViewFragment.getCurrentFolder().equals(item) == false) {
					nodeViewFragment.update(item, true);
				}
			}

		} else if (FolderTreeViewFragment.getCurrentFolder().equals(item)) {
			CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
			if (menu.isCurrentPopupVisible() == false) {
				showNoteListView(item);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**************
	 * Implement MenuEventListener
	 ***************/

	@Override
	public void onSelect(View view, Object index, Object options) {
	}

	@Override
	public void ShowContextMenu(ArrayList<UiMenuItem> directItems,
			MenuEventListener listener, Rect menuArea) {
		// Context menus are shown by the activity-wide CustomMenuView, which receives the items,
		// listener and screen area unchanged.
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.ShowContextMenu(directItems, listener, menuArea);
	}

	/**
	 * 共通メニュー表示のレイアウトの閉じる
	 */
	public void CloseContextMenu() {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.CloseMenu();
	}

	@Override
	public void ShowThumbView(Rect rect, String docId, int parentViewWidth) {
		CustomMenuView menu = (CustomMenuView) findViewById(R.id.CustomMenuView);
		menu.ShowThumbView( rect,  docId,  parentViewWidth);
	}

	/**************
	 * Implement CabinetActivityInterface
	 ***************/

	@Override
	public void reloadAllView() {

		// On tablets the node pane is first reconciled with the current folder, and only when no
		// swap happens is the existing fragment asked to reload. On every device size the folder
		// tree is then rebuilt.
		FragmentManager mgr = getFragmentManager();

		if (CmUtils.isTabletSize()) {
			CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();

			if (updateCabinetNodeViewFragment(this, currentDisplayedFolder) == null) {
				// get current node view fragment
				CabinetNodeViewFragment nodeViewFragment = (CabinetNodeViewFragment) mgr.findFragmentById(R.id.cabinet_node_view);
				if (nodeViewFragment != null) {
					nodeViewFragment.reloadAllView();
				}
			}
		}

		FolderTreeViewFragment folderTree = (FolderTreeViewFragment) mgr.findFragmentById(R.id.folder_tree_view_fragmnet);
		if (folderTree != null) {
			folderTree.reinitalize();
		}
	}

	@Override
	public void showSyncStatusView(String message) {
	    showSyncStatusView(this, message);
	}

	public static void showSyncStatusView(final Activity activity,final String message) {
		// Automatic syncs run without visible progress: the bar is hidden instead of showing the
		// message. Manual syncs go through forceShowSyncStatusView.
		boolean isAuto = DmDCSyncManager.getInstance().isProcessingAsAutomatic();
		if (isAuto)
		{
			hideSyncStatusView(activity);
		}
		else
		{
			forceShowSyncStatusView(activity, message);
		}
	}

	public static void forceShowSyncStatusView(final Activity activity,final String message) {
	    // A pending auto-hide is cancelled first, so the 4-second timer from
	    // showSyncBeforeDateTime cannot hide this new text. The message is also stored in
	    // static_syncInfoString, which onResume uses to bring the bar back.
	    clearSyncStatusTimer();
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressIndicator);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		static_syncInfoString = message;

		showSyncStatusViewControl(activity);
		TextView textview = (TextView) activity.findViewById(R.id.cabinet_syncstatus_text);
		if (textview != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			Resources res = activity.getResources();
			// Progress text uses the normal left and top margins, whereas the last-synced text in
			// showSyncBeforeDateTime uses the time left margin and no top margin.
			lp.setMargins(
					res.getDimensionPixelSize(R.dimen.syncstatusview_normal_leftmargin),
					res.getDimensionPixelSize(R.dimen.syncstatusview_normal_topmargin),
					0, 0);
			lp.gravity = Gravity.CENTER_VERTICAL;
			textview.setLayoutParams(lp);
			textview.setText(message);
		}
	}

	/**
	 * Acts only while the bar is not yet visible, so repeated progress messages do not restart the
	 * fade. Phones fade the bar in from transparent over 3000 ms; tablets show it at once.
	 */
	private static void showSyncStatusViewControl(final Activity activity) {
		ViewGroup layout = (ViewGroup)activity.findViewById(R.id.SyncStatusView);
		if (CmUtils.isTabletSize()) {
			if (layout != null && layout.getVisibility() != View.VISIBLE) {
				layout.setVisibility(View.VISIBLE);
			}
		} else {
			if (layout != null && layout.getVisibility() != View.VISIBLE) {
				AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(3000);
				layout.setVisibility(View.VISIBLE);
				layout.startAnimation(animation);
			}
		}
	}

	/**
	 * Shows the last-synced time only for users whose userType is 4. If the caller reports a stop
	 * while a sync mode is still running, the bar is hidden instead. Otherwise the time appears
	 * only when no sync text is stored, so an active progress message is never replaced.
	 */
	public static void showSyncBeforeDateTime(final Activity activity, boolean isSyncModeStop)
	{
		if (activity == null) return;

		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userinfo = settings.getUserInfo();
		if (userinfo.userType != 4) return;

		DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		if ((isSyncModeStop == true) && (syncMgr.getRunningSyncMode() != DmDCSyncManager.SYNC_MODE_NONE))
		{
			hideSyncStatusView(activity);
		}
		else if (!((static_syncInfoString != null) && (static_syncInfoString.isEmpty() == false)))
		{
			// A missing date or a time of zero or less appends the unknown text; otherwise
			// TimeUtils formats the date after the fixed prefix.
			Date syncDate = syncMgr.getLastSyncedTime();
			String strTemp = activity.getResources().getString(R.string.Cabinet_Sunc_Before_Time);
			if (syncDate != null) {
				if ((syncDate.getTime() <= 0l)) {
					strTemp += activity.getResources().getString(R.string.Cabinet_Sunc_Before_Unknown);
				} else {
					strTemp += TimeUtils.getDateTimeText(syncDate);
				}
			} else {
				strTemp += activity.getResources().getString(R.string.Cabinet_Sunc_Before_Unknown);
			}

			// The spinner is made INVISIBLE rather than GONE, so it keeps its space and the text
			// does not shift.
			ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressIndicator);
			if (progress != null) {
				progress.setVisibility(View.INVISIBLE);
			}

	        showSyncStatusViewControl(activity);

			TextView textview = (TextView) activity
					.findViewById(R.id.cabinet_syncstatus_text);
			if (textview != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources res = activity.getResources();
				lp.setMargins(
						res.getDimensionPixelSize(R.dimen.syncstatusview_time_leftmargin),
						0, 0, 0);
				lp.gravity = Gravity.CENTER_VERTICAL;
				textview.setLayoutParams(lp);
				textview.setText(strTemp);
			}

			// Replaces any earlier timer; after 4000 ms hideSyncStatusView runs, and it still
			// applies its own conditions at that moment.
			clearSyncStatusTimer();
			_showSyncStatusTimer = new UiTimer();
			_showSyncStatusTimer.schedule(new Runnable() {
				@Override public void run() {
					hideSyncStatusView(activity);
				}
			}, 4000);
		}
	}

	/**
	 * Cancels and forgets the pending auto-hide; safe to call when none exists.
	 */
	private static void clearSyncStatusTimer() {
		if (_showSyncStatusTimer != null) {
			_showSyncStatusTimer.cancel();
			_showSyncStatusTimer = null;
	    }
	}

	@Override
	public void hideSyncStatusView() {
		hideSyncStatusView(this);
	}
	public static void hideSyncStatusView(Activity activity) {
		// Hides the bar and forgets its text unless a sync was reported as not started and no text
		// is stored. Example: after syncEventHandler_ProcessNotStarted sets static_syncStoppedFlg
		// with the text null, calls here leave the bar as it is until ProcessEnd clears the flag.
		if (	(static_syncStoppedFlg == false) ||
				((static_syncInfoString != null) && (static_syncInfoString.isEmpty() == false)))
		{
			static_syncInfoString = null;

			ViewGroup layout = (ViewGroup) activity.findViewById(R.id.SyncStatusView);
			if (CmUtils.isTabletSize()) {
				if (layout != null) {
					layout.setVisibility(View.INVISIBLE);
				}
			} else {
				if (layout != null) {
					layout.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/* ------------------------------------------------
	 * ツリーメニュー削除ノート数
	 */
	@Override
	public void setDeletedNoteCount(int noteCount) {

		setDeletedNoteCount(this, noteCount);
	}
	/**
	 * The deleted-note count is stored by FolderTreeViewFragment; the activity is not needed for
	 * that.
	 */
	public static void setDeletedNoteCount(final Activity activity, int noteCount) {

		FolderTreeViewFragment.setDeletedNoteCount(noteCount);
	}

	/* ------------------------------------------------
	 * リストノート同期情報
	 */
	@Override
	public void showNoteListSyncInfo(ArrayList<String> docIDs, boolean isUpload) {

		showNoteListSyncInfo(this, docIDs, isUpload);
	}
	/**
	 * Applies the single-note version to each id in order; a null list does nothing.
	 */
	public static void showNoteListSyncInfo(Activity activity, ArrayList<String> docIDs, boolean isUpload) {

		if (docIDs != null) {
			int count = docIDs.size();
			for (int i = 0; i < count; i++) {
				String docId = docIDs.get(i);
				showNoteListSyncInfo(activity, docId, isUpload);
			}
		}
	}

	@Override
	public void showNoteListSyncInfo(String docID, boolean isUpload) {

		showNoteListSyncInfo(this, docID, isUpload);
	}
	public static void showNoteListSyncInfo(Activity activity, String docID, boolean isUpload) {

		// remember docIds and its status
		if (docID != null) {
		    // The direction is recorded even when no note list is visible, so a later
		    // hideNoteListSyncInfo can still clear it; a null id is not recorded but is still
		    // passed to the fragment.
		    _docIdToSyncWay.put(docID, isUpload);
		}

		// Null when the node view is not a note list, e.g. while an invited drive view is shown.
		NoteListViewFragment noteList = getNoteListViewFragment(activity);
		if (noteList != null) {
			noteList.showNoteListSyncInfo(docID, isUpload);
		}
	}

	@Override
	public void hideNoteListSyncInfo(ArrayList<String> docIDs) {

		hideNoteListSyncInfo(this, docIDs);
	}
	public static void hideNoteListSyncInfo(Activity activity, ArrayList<String> docIDs) {

		if (docIDs != null) {
			int count = docIDs.size();
			for (int i = 0; i < count; i++) {
				String docId = docIDs.get(i);
				hideNoteListSyncInfo(activity, docId);
			}
		}
	}

	@Override
	public void hideNoteListSyncInfo(String docID) {

		hideNoteListSyncInfo(this, docID);
	}
	public static void hideNoteListSyncInfo(Activity activity, String docID) {

		// Ids missing from _docIdToSyncWay are ignored, so a hide for a note whose start was never
		// seen, or one arriving after the map was cleared, changes nothing.
		if (docID != null && _docIdToSyncWay.containsKey(docID)) {
			_docIdToSyncWay.remove(docID);
			NoteListViewFragment noteList = getNoteListViewFragment(activity);
			if (noteList != null) {
				noteList.hideNoteListSyncInfo(docID);
			}
		}
	}

    /**
     * instanceof is false for null as well, so an empty pane and an invited drive fragment both
     * return null.
     */
    public static NoteListViewFragment getNoteListViewFragment(Activity activity) {

		NoteListViewFragment noteList = null;
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		if(fragment instanceof NoteListViewFragment) {
			noteList = (NoteListViewFragment)fragment;
		}
		return noteList;
	}

	/**
	 * 起動するたびに呼ばれる。
	 */
	@Override
	public void onStart () {
		super.onStart();

        // restore
        if(LbInAppPurchaseManager.getAutoRestoreSetting()) {
            // run restore procedure
            LbInAppPurchaseManager.getInstance().restoreProductsAsync(null, false);
        }
	}

	@Override
	public void onResume() {
		super.onResume();

        // onPause unregisters this activity, so each resume registers it again.
        UiCurrentActivityManager.getInstance().registerActivity(this);

		// restore tree <-> view relationship
		if (CmUtils.isTabletSize()) {
			// On tablets the node pane is reconciled with the current folder, since it may have
			// changed while another activity was in front.
			CabinetTreeItem curTreeItem = FolderTreeViewFragment.getCurrentFolder();
			if (curTreeItem != null) {
				updateCabinetNodeViewFragment(this, curTreeItem);
			}
		}

		// Anytime usage update
		View btn = findViewById(R.id.cabinet_anytime_button);
		// Reads as "btn is non-null and is an NtAnytimeNotifyButton"; only then is its state
		// updated asynchronously.
		if (!(btn == null || !(btn instanceof NtAnytimeNotifyButton))) {
			NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)btn);
		}

		// update sync status view
		{
			// Restores the sync bar from the stored text; during an automatic sync
			// showSyncStatusView hides it instead.
			String strSync = getSyncInfoString();
			if ((strSync != null) && (strSync.isEmpty() == false)) {
				showSyncStatusView(strSync);
			} else {
				hideSyncStatusView();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// All UiDialog dialogs are dismissed only when the activity is really finishing, not on an
		// ordinary pause.
		if (this.isFinishing()){
			UiDialog.dismissAllDialogs();
		}

        UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, and the field is cleared so this cannot happen
		// twice.
		if (m_connectivityActionReceiver != null)
		{
			unregisterReceiver(m_connectivityActionReceiver);
			m_connectivityActionReceiver = null;
		}

		super.onDestroy();

        // _activity is only ever set to this instance in onCreate, so it is cleared when this
        // instance is destroyed.
        if (_activity == this) {
            _activity = null;
        }

        // dispose
        LbInAppPurchaseManager.disposeIfExists();
	}

	/**************
	 * Implement FolderTreeChangeEventListener
	 ***************/

	@Override
	public void onFolderOpened(CabinetTreeItem item) {

		// Selects the opened folder in the tree fragment, if that fragment exists in this layout.
		FolderTreeViewFragment folderTree = (FolderTreeViewFragment) getFragmentManager()
				.findFragmentById(R.id.folder_tree_view_fragmnet);
		if (folderTree != null) {
			folderTree.updateSelectedFolder(item, true);
		}
	}

	@Override
	public void onFolderChanged() {

		// Rebuilds the folder tree after a structural change; does nothing when the tree fragment
		// is absent.
		FolderTreeViewFragment folderTree = (FolderTreeViewFragment) getFragmentManager()
				.findFragmentById(R.id.folder_tree_view_fragmnet);
		if (folderTree != null) {
			folderTree.reinitalize();
		}
	}

	/**
	 * アプリの再開
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	static final String KEY_Resumed = "IWillBeBack";
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	/**
	 * アプリの途中終了
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

// ヘルプ状態の保存
		int[] data = _fxmanager.getHintHelpVisibleList();
		outState.putIntArray(KEY_HintHelpVisibleList, data );
	}

	/**
	 * Tablet only. The first child of main_activity_layout is taken as the folder tree pane; its
	 * width returns to cabinetFolderTreeWidth and the tree view inside becomes visible.
	 * closeFolderTree reverses both steps with WRAP_CONTENT and GONE.
	 */
	public void openFolderTree() {
		if (CmUtils.isTabletSize()) {
			// restore
			LinearLayout layout = (LinearLayout) findViewById(R.id.main_activity_layout);
			View folderTree = layout.getChildAt(0);
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) folderTree
					.getLayoutParams();
			lparams.width = getResources().getDimensionPixelSize(R.dimen.cabinetFolderTreeWidth);

			// open
			View treeView = folderTree.findViewById(R.id.cabinet_folder_tree_view);
	        treeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shrinks the tree pane to its content and removes the tree view from layout, leaving the rest
	 * of the pane in place.
	 */
	public void closeFolderTree() {
		if (CmUtils.isTabletSize()) {
			View folderTree = ((LinearLayout) findViewById(R.id.main_activity_layout))
					.getChildAt(0);

			// stretch
			((LinearLayout.LayoutParams) folderTree.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;

			// close
			folderTree.findViewById(R.id.cabinet_folder_tree_view).setVisibility(View.GONE);
		}
	}

	/**
	 * フォルダの作成。
	 */
	public static void createNewFolder(final Activity activity, CabinetTreeItem currentFolder,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		CreateFolder dlg = new CreateFolder(currentFolder);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle args, boolean done) {
			}
		});
		dlg.show(activity.getFragmentManager(), "CreateFolder");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // register this activity to handle processing
        UiCurrentActivityManager.getInstance().registerActivity(this);

		// handle InApp purchase
		if(requestCode == EditorActivity.RequestCode.InAppPurchase.intValue()) {
			// Android delivers activity results before onResume, so registration is repeated
			// first. Results for the in-app purchase request code go to LbInAppPurchaseManager;
			// all others fall through to the default handling.
			LbInAppPurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * フォルダの削除
	 * 共通部分
	 */
	public static void deleteFolder(final Activity activity,
			final CabinetTreeItem targetFolder,
			final FolderTreeChangeEventListener folderChangeEventListener)
	{
		// A non-empty drive id marks a shared drive folder; null or empty means the local store.
		final String driveId = targetFolder.getDriveId();
		boolean isSharedDrive = false;
		if (driveId != null && !driveId.isEmpty()) {
			isSharedDrive = true;
		}
		final boolean isSharedDriveFolder = isSharedDrive;

		// delete callback
		final DialogInterface.OnClickListener deleteBtnListener =
				new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				try {
					// decide current location
					CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
					// When the folder being deleted is the one on screen, its parent becomes
					// current first, so the refresh below shows a folder that still exists.
					if (targetFolder.equals(currentDisplayedFolder)) {
				        FolderTreeViewFragment.setCurrentFolder(activity, targetFolder.getParent());
				        currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
					}

					if (isSharedDriveFolder == false) {
						DmDocumentManager mgr = DmDocumentManager.getInstance();
						mgr.deleteFolderRecursive(targetFolder.getAbsPath());
					} else {
						// Shared drive folders are deleted by that drive's document manager with
						// null callbacks; the refresh follows immediately rather than on
						// completion.
						SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
						sdDocMan.deleteFolder(targetFolder.getAbsPath(), null, null);
					}

					updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
					// update shortcut
					ShortcutManager.checkAllShortcutsInWidget();
				} catch (CmException ex) {
					CmLog.error(ex, "[MainActivity] :: ERROR deleteFolder#onClick:");
					CabinetUtils.dmErrorAnalise(activity, ex);
				}
			}
		};

		Resources res = activity.getResources();
		AlertDialog.Builder alertDialogBuilder;
		alertDialogBuilder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
		// Shared drive folders, and local folders whose subtree holds no notes, get a plain yes/no
		// confirmation. Local folders with notes offer three buttons: trash the notes and delete,
		// the neutral button that runs the same delete listener as the plain case, or cancel.
		if (isSharedDrive || (targetFolder.getDescendantNoteCount() <= 0)) {
			// ノートがなければ、単純削除
			alertDialogBuilder.setMessage(res.getString(R.string.Cabinet_Msg_Delete_Folder_Only));
			alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_YES), deleteBtnListener);
			alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_NO), null);
		} else {
			// 親フォルダに移動する削除のほかに、ゴミ箱に移動する選択肢もある
			alertDialogBuilder.setMessage(res.getString (R.string.Cabinet_Msg_Folder_Delete_Message));
			alertDialogBuilder.setPositiveButton(res.getString(R.string.Cabinet_DeleteNote_Trash),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								deleteFolderAndMoveToTrashNote(activity, targetFolder, folderChangeEventListener);
							} catch (CmException ex) {
								CmLog.error(ex, "[MainActivity] :: ERROR deleteFolder#onClick:");
								CabinetUtils.dmErrorAnalise(activity, ex);
							}
						}
					});
			alertDialogBuilder.setNeutralButton(res.getString(R.string.Cabinet_Move_Parent_Folder), deleteBtnListener);
			alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_CANCEL), null);
		}
		// Not cancelable, so the dialog closes only through one of its buttons.
		alertDialogBuilder.setCancelable(false);

		// show message box
		AlertDialog ad = alertDialogBuilder.create();
		ad.show();
	}

	/**
	 * フォルダ配下ノートのゴミ箱へ移動
	 * フォルダの削除が目的。
	 */
	private static void deleteFolderAndMoveToTrashNote(final Activity activity,
			final CabinetTreeItem targetFolder,
			final FolderTreeChangeEventListener folderChangeEventListener) {
		// Collects every note id in the subtree first, so the confirmation message and the yes
		// button both work on exactly that set. Only local folders reach here, because
		// deleteFolder offers the trash choice only when the folder is not on a shared drive.
		final Resources res =activity.getResources();

		final DmDocumentManager mgr = DmDocumentManager.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
		final ArrayList<String> docIDs = new ArrayList<String>();
		getDocIdInFolderTreeRecursive(activity, docIDs, targetFolder);
		builder.setMessage(CabinetUtils.prepareDeleteNoteMessage (true, null, docIDs, null));
		builder.setPositiveButton(res.getString(R.string.Msg_YES),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// decide current location
							CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
							if (targetFolder.equals(currentDisplayedFolder)) {
						        FolderTreeViewFragment.setCurrentFolder(activity, targetFolder.getParent());
						        currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
							}

							// delete
							for (int i=0; i<docIDs.size(); i++) {
								mgr.moveToTrash (docIDs.get(i));
							}
							mgr.deleteFolderRecursive(targetFolder.getAbsPath());

							updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
							// update shortcut
							ShortcutManager.checkAllShortcutsInWidget();
						} catch (CmException ex) {
							CmLog.error(ex, "[MainActivity] :: ERROR deleteFolderAndMoveToTrashNote:");
							CabinetUtils.dmErrorAnalise(activity, ex);
						}
					}
				});
		builder.setNegativeButton(res.getString(R.string.Msg_NO), null);
		builder.setCancelable(false);

		AlertDialog trashDeleteDlg = builder.create();
		trashDeleteDlg.show();
	}

	/**
	 * 配下の取得
	 * ノートID取得が目的。
	 */
	private static void getDocIdInFolderTreeRecursive (final Activity activity, ArrayList<String> docIDs,
			final CabinetTreeItem currentFolder)
	{
		// Depth-first walk: adds the folder's own note ids, then recurses into each child.
		// Example: folder A holding a1 with child B holding b1 yields [a1, b1]. An exception is
		// caught at the level where it occurs, so ids gathered before it are kept.
		try {
			List<CabinetTreeItem> folders = currentFolder.getChildren();
			docIDs.addAll(CabinetUtils.getDocumentIDs(currentFolder, null));
			for (CabinetTreeItem folder : folders) {
				getDocIdInFolderTreeRecursive (activity, docIDs, folder);
			}
		} catch (CmException ex) {
			CmLog.error(ex, "[MainActivity] :: ERROR getDocIdInFolderTreeRecursive:");
			CabinetUtils.dmErrorAnalise(activity, ex);
		}
	}

	/**
	 * コピー
	 */
	public static void copyFolderForContextmenu (CabinetTreeItem folderInfo) {
		// Stores the folder in the clipboard as type 1 with mode 1; moveFolderForContextmenu uses
		// mode 2. pasteForContextmenu reads both codes back.
		NtCabinetClipboard.setData(1, 1, folderInfo.getTagId(), folderInfo.getAbsPath(), folderInfo.getDriveId());
	}

	/**
	 * 移動
	 */
	public static void moveFolderForContextmenu (CabinetTreeItem folderInfo) {
		NtCabinetClipboard.setData(1, 2, folderInfo.getTagId(), folderInfo.getAbsPath(), folderInfo.getDriveId());
	}

	/**
	 * Wraps each child of the item as a TdFolderInfoBean built from its absolute path and drive
	 * id; copyFolder passes this as the target's sibling list.
	 */
	private static ArrayList<Object> getSubFolderList (CabinetTreeItem item) throws CmException {
		ArrayList<Object> result = new ArrayList<Object> ();
		for (CabinetTreeItem child : item.getChildren()) {
			result.add (TdFolderInfoBean.beanWithAbsPath (child.getAbsPath(), child.getDriveId()));
		}
		return (result);
	}

	/**
	 * 貼り付け
	 * 上記のコピー，移動操作に対して有効
	 */
	public static void pasteForContextmenu(final Activity activity, CabinetTreeItem targetFolderInfo, final CabinetTreeItem currentDisplayedFolder,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		// Folders can only be pasted within one drive; across drives an explanatory message is
		// shown, its text chosen by whether the target is local. For a folder copy the target
		// folder is also passed as the folder to refresh.
		NtCabinetClipboard.Data fromData = NtCabinetClipboard.getData();

		// type: 1 = folder, 2 = note / mode: 1 = copy, 2 = move
		if (1 == fromData._type) {
			String toDriveId = targetFolderInfo.getDriveId();
			boolean isSameDrive = isSameDrive(fromData._driveID, toDriveId);
			if (isSameDrive == false) {
				if (isLocalDrive(toDriveId)) {
					CmUtils.confirmDialog(R.string.CabinetSdFolderCopyAndMoveFromDrive_Msg, 0, null);
				} else {
					CmUtils.confirmDialog(R.string.CabinetSdFolderCopyAndMoveToDrive_Msg, 0, null);
				}
			} else {
				if (1 == fromData._mode) {
					copyFolder(fromData, targetFolderInfo, activity, targetFolderInfo, folderChangeEventListener);
				} else {
					moveFolder(fromData, targetFolderInfo, activity, folderChangeEventListener);
				}
			}
		} else if (2 == fromData._type) {
			if (fromData._mode == 1 ) {
				copyNote(fromData, targetFolderInfo, activity, currentDisplayedFolder);
			} else {
				moveNote(fromData, targetFolderInfo, activity, currentDisplayedFolder);
			}
		}
	}

	/**
	 * Null and empty both denote the local store.
	 */
	private static boolean isLocalDrive(String driveId) {
		return ((driveId == null) || (driveId.isEmpty()));
	}

	/**
	 * Two local ids match whatever their form, so (null, "") gives true; otherwise drive ids must
	 * be equal, e.g. ("d1", "d1") gives true and ("d1", null) false.
	 */
	private static boolean isSameDrive(String driveId1, String driveId2) {
		if (isLocalDrive(driveId1)) {
			return isLocalDrive(driveId2);
		}
		else {
			return driveId1.equals(driveId2);
		}
	}

	/**
	 * フォルダのコピー
	 */
	@SuppressWarnings("unchecked")
	private static void copyFolder (NtCabinetClipboard.Data fromData, CabinetTreeItem toFolder, final Activity activity,
			final CabinetTreeItem currentDisplayedFolder, final FolderTreeChangeEventListener folderChangeEventListener) {

		Resources res =activity.getResources();
		// Local copy works on tag name lists: when checkCopyFolderFrom refuses, a message is shown
		// and nothing is copied; otherwise the copy runs and the view refreshes.
		if (isLocalDrive(fromData._driveID)) {
			@SuppressWarnings("rawtypes")
			ArrayList fromTags = TdUtils.getTagNameList(fromData._absPath);
			@SuppressWarnings("rawtypes")
			ArrayList toTags = TdUtils.getTagNameList(toFolder.getAbsPath());
			@SuppressWarnings("rawtypes")
			ArrayList subFolders = getSubFolderList(toFolder);
			DmDocumentManager dm = DmDocumentManager.getInstance();
			try {
				if (dm.checkCopyFolderFrom (fromTags, toTags, subFolders) == false) {
					CabinetUtils.showMsgDialog(activity, res.getString(R.string.Cabinet_Not_Copy_Folder) );
				} else {
					dm.copyFolder(fromTags, toTags, subFolders, true);
					updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
				}
			} catch (CmException ex) {
				CmLog.error(ex, "[MainActivity] :: ERROR copyFolder:");
				CabinetUtils.dmErrorAnalise(activity, ex);
			}
		} else {
			// pasteForContextmenu has already ensured source and target share a drive, so the
			// source drive's manager performs the copy with the target's current child order;
			// refresh or error handling happens in the callbacks.
			SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(fromData._driveID);
			ArrayList<String> childrenOrder = new ArrayList<String>();
			for (CabinetTreeItem child : toFolder.getChildren()) {
				childrenOrder.add(child.getTagId());
			}
			sdDocMan.copyFolderFrom(SdUtils.tagsFromPath(fromData._absPath), toFolder.getTags(), childrenOrder, true,
					// on success
					new SdSuccessBlock() {
						@Override
						public Void call() throws Exception {
							updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
							return null;
						}
					},
					// on failure
					new SdFailureBlock() {
						@Override
						public Void call() throws Exception {
							CabinetUtils.sdErrorAnalize(activity, this.getArgument());
							return null;
						}
					});
		}
	}

	/**
	 * 移動
	 */
	public static void moveFolder (final NtCabinetClipboard.Data fromData, final CabinetTreeItem toFolder, final Activity activity,
			final FolderTreeChangeEventListener folderChangeEventListener) {
		// Moving from the clipboard without a position uses 1, which places the folder inside
		// toFolder.
		moveFolder (fromData, toFolder, activity, folderChangeEventListener, 1);
	}
	/**
	 * 移動
	 */
	@SuppressWarnings({"unchecked" })
	public static void moveFolder (final NtCabinetClipboard.Data fromData, final CabinetTreeItem toFolder, final Activity activity,
			final FolderTreeChangeEventListener folderChangeEventListener, final int movePosition) {

		// movePosition 0 places the folder just before toFolder and 2 just after it, both among
		// toFolder's siblings; any other value, such as the default 1, moves it into toFolder as
		// its first child. Positions are compared as strings against these constants.
		final String POSITION_PREVIOUS = "0";
		final String POSITION_AFTER    = "2";
		Resources res = activity.getResources();
		if (isLocalDrive(fromData._driveID)) {
			@SuppressWarnings("rawtypes")
			final ArrayList fromTags = TdUtils.getTagNameList(fromData._absPath);
			String fromTagId = (String)fromTags.get(fromTags.size() - 1);
			CabinetTreeItem toParentFolder = (String.valueOf(movePosition).equals(POSITION_PREVIOUS) || String.valueOf(movePosition).equals(POSITION_AFTER)) ? toFolder.getParent() : toFolder;
			@SuppressWarnings("rawtypes")
			final ArrayList toTags = TdUtils.getTagNameList(toParentFolder.getAbsPath());
			@SuppressWarnings("rawtypes")
			ArrayList subFolders = new ArrayList();
			// Example: siblings [A, B, C], toFolder B and moved folder X. Position 2 gives the
			// order [A, B, X, C] and position 0 gives [A, X, B, C]. Moving into B whose children
			// are [D] gives [X, D].
			if (String.valueOf(movePosition).equals(POSITION_PREVIOUS) || String.valueOf(movePosition).equals(POSITION_AFTER)) {
				// 上または下へに移動
				for (CabinetTreeItem child : toParentFolder.getChildren()) {
					if (toFolder.getTagId().equals(child.getTagId())) {
						if (String.valueOf(movePosition).equals(POSITION_AFTER)) {
							// 下へ移動
							subFolders.add(child.getTagId());
							subFolders.add(fromTagId);
						} else {
							// 上へ移動
							subFolders.add(fromTagId);
							subFolders.add(child.getTagId());
						}
					} else {
						subFolders.add(child.getTagId());
					}
				}
			} else {
				subFolders.add(fromTagId);
				for (CabinetTreeItem child : toParentFolder.getChildren()) {
					subFolders.add(child.getTagId());
				}
			}
			final DmDocumentManager dm = DmDocumentManager.getInstance();
			try {
				if (dm.checkMoveFolder (fromTags, toTags, subFolders) == false) {
					CabinetUtils.showMsgDialog(activity, res.getString(R.string.Cabinet_Not_Move_Folder) );
				} else {
					dm.moveFolder(fromTags, toTags, subFolders, true);
					// After a successful move the moved folder's last tag is appended to the
					// target tags to form its new path, e.g. [A, X] moved into [B] becomes [B, X].
					// That folder becomes the displayed one, and shortcuts learn the old and new
					// paths.
					toTags.add(fromTags.get(fromTags.size() -1));
					CabinetTreeItem currentFolder = CabinetTreeItem.createAsFolder(TdUtils.createAbsPath(toTags), null);
					NtCabinetClipboard.clearData();
					updateCabinetState(activity, currentFolder, folderChangeEventListener);
					ShortcutManager.notifyFolderMove(TdUtils.createAbsPath(fromTags), TdUtils.createAbsPath(toTags));
				}
			} catch (CmException ex) {
				// The clipboard is emptied on failure as well as on success.
				NtCabinetClipboard.clearData();
				CmLog.error(ex, "[MainActivity] :: ERROR moveFolder:");
				CabinetUtils.dmErrorAnalise(activity, ex);
			}
		} else {
	        // Shared drive moves build the same ordering from tag lists. On success the clipboard
	        // is cleared and the view refreshes toFolder rather than the moved folder's new place;
	        // on failure only the cannot-move message appears and the clipboard is kept.
	        SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(fromData._driveID);
			final List<String> fromTags = SdUtils.tagsFromPath(fromData._absPath);
			String fromTagId = fromTags.get(fromTags.size() - 1);
			List<String> toParentChildrenOrder = new ArrayList<String>();
			final List<String> toParentTags;
			if (String.valueOf(movePosition).equals(POSITION_PREVIOUS) || String.valueOf(movePosition).equals(POSITION_AFTER)) {
				// 上または下へに移動
				CabinetTreeItem toParentFolder = toFolder.getParent();
				toParentTags = toParentFolder.getTags();
				for (CabinetTreeItem child : toParentFolder.getChildren()) {
					if (toFolder.getTagId().equals(child.getTagId())) {
						if (String.valueOf(movePosition).equals(POSITION_AFTER)) {
							// 下へ移動
							toParentChildrenOrder.add(child.getTagId());
							toParentChildrenOrder.add(fromTagId);
						} else {
							// 上へ移動
							toParentChildrenOrder.add(fromTagId);
							toParentChildrenOrder.add(child.getTagId());
						}
					} else {
						toParentChildrenOrder.add(child.getTagId());
					}
				}
			} else {
				toParentTags = toFolder.getTags();
				toParentChildrenOrder.add(fromTagId);
				for (CabinetTreeItem child : toFolder.getChildren()) {
					toParentChildrenOrder.add(child.getTagId());
				}
			}
	        sdDocMan.moveFolderFrom(fromTags, toParentTags, toParentChildrenOrder, true,
				// on success
				new SdSuccessBlock() {
					@Override
					public Void call() throws Exception {
						NtCabinetClipboard.clearData();
						updateCabinetState(activity, toFolder, folderChangeEventListener);
						return null;
					}
				},
				// on failure
				new SdFailureBlock() {
					@Override
					public Void call() throws Exception {
						CabinetUtils.showMsgDialog(activity, res.getString(R.string.Cabinet_Not_Move_Folder) );
						return null;
					}
				});

		}
	}

	/**
	 * 並べ替え時フォルダオーダー変更
	 */
	public static void reOrderFolder(final CabinetTreeItem currentFolder, final ArrayList<Object> parentTag, final ArrayList<Object> foldersOrder,
			final Activity activity, final FolderTreeChangeEventListener folderChangeEventListener) {

		// Shared drive folders are reordered through their drive's manager, with results in
		// callbacks; local folders are reordered at once and errors are reported through
		// dmErrorAnalise.
		if (currentFolder.isSharedDrive()) {
	        SdDriveDocumentManager sd = SdDriveManager.getInstance().getDocumentManagerByDriveId(currentFolder.getDriveId());
	        if (sd != null) {
				sd.reOrderFolderIn(CabinetUtils.ObjectListToStringList(parentTag), CabinetUtils.ObjectListToStringList(foldersOrder),
						// on success
						new SdSuccessBlock() {
							@Override
							public Void call() throws Exception {
								updateCabinetState(activity, currentFolder, folderChangeEventListener);
								return null;
							}
				    	},
						// on failure
						new SdFailureBlock() {
							@Override
							public Void call() throws Exception {
								CabinetUtils.sdErrorAnalize(activity, this.getArgument());
								return null;
							}
						});
			}
		} else {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			try {
				dm.reOrderFolderIn(parentTag,foldersOrder);
				updateCabinetState(activity, currentFolder, folderChangeEventListener);
			} catch (CmException ex) {
				CmLog.error(ex, "[MainActivity] :: ERROR reOrderFolder:");
				CabinetUtils.dmErrorAnalise(activity, ex);
			}
		}
	}

	/**
	 * ノートのコピー
	 */
	private static void copyNote(final NtCabinetClipboard.Data fromData, final CabinetTreeItem toFolder, final Activity activity,
			final CabinetTreeItem currentDisplayedFolder) {

		// Handles four cases by source and target: local to local, local to a shared drive, a
		// shared drive to local, and one shared drive to the same or another drive. Each runs on a
		// background thread behind the wait screen, issues one copy per clipboard note id on the
		// UI thread and, if no failure was recorded, refreshes the view and calls simpleAutoSync
		// for the target drive.
		final String fromDriveId = fromData._driveID;
		final String toDriveId = toFolder.getDriveId();
		final boolean fromDriveIsLocal = isLocalDrive(fromDriveId);
		final boolean toDriveIsLocal = isLocalDrive(toDriveId);
		// Shared between the background loop and the callbacks. The loop reads it right after
		// posting each copy, so only a failure recorded by then stops further copies; any recorded
		// failure also skips the final refresh and auto sync.
		final MutableBoolean isFailure = new MutableBoolean(false);

		if (fromDriveIsLocal && toDriveIsLocal) {

			final CmTaskManager tm = CmTaskManager.getInstance();
			tm.invokeWaitScreenNow();

			final DmDocumentManager dm = DmDocumentManager.getInstance();
			final ArrayList<Object> toTags = TdUtils.getTagNameList(toFolder.getAbsPath());
			tm.runOnBackground(new Runnable() {
				@Override public void run() {
					for(final String docId : fromData._objectIDs) {
						tm.safeRunOnUIThread(new Runnable() {
							@Override public void run() {
								try {
									dm.copyDocumentFile(docId, toTags);
								} catch (CmException ex) {
									CmLog.error(ex, "[MainActivity] :: ERROR copyNote:");
									CabinetUtils.dmErrorAnalise(activity, ex);
									isFailure.setValue(true);
								}
							}
						});
						if (isFailure.getValue()) break;
					}
					if (isFailure.getValue() == false) {
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							public void run() {
								// update
								updateCabinetState(activity, currentDisplayedFolder, null);
								// simple auto sync
								simpleAutoSync(activity, toDriveId);
							}
						});
					}
					tm.revokeWaitScreenNow();
				}
			});

		} else {

			// callbacks
			final SdSuccessBlock success = new SdSuccessBlock() {
				@Override
				public Void call() throws Exception {
					return null;
				}
			};
			final SdFailureBlock failure = new SdFailureBlock() {
				@Override
				public Void call() throws Exception {
					CabinetUtils.sdErrorAnalize(activity, this.getArgument());
					isFailure.setValue(true);
					return null;
				}
			};

			if (fromDriveIsLocal) {

				final CmTaskManager tm = CmTaskManager.getInstance();
				tm.invokeWaitScreenNow();
				tm.runOnBackground(new Runnable() {
					@Override public void run() {
						// The target drive's manager is looked up once on the background thread
						// and reused for every note.
						final SdDriveDocumentManager toDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(toDriveId);
						for (final String docId : fromData._objectIDs) {
							tm.safeRunOnUIThread(new Runnable() {
								@Override public void run() {
									toDocMan.copyDocumentFromLocalDrive(docId, toFolder.getTags(), success, failure);
								}
							});
							if (isFailure.getValue()) break;
						}
						if (isFailure.getValue() == false) {
							tm.safeRunOnUIThread(new Runnable() {
								public void run() {
									// update
									updateCabinetState(activity, currentDisplayedFolder, null);
									// simple auto sync
									simpleAutoSync(activity, toDriveId);
								}
							});
						}
						tm.revokeWaitScreenNow();
					}
				});

			} else {

				final SdDriveDocumentManager fromDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(fromDriveId);

				final CmTaskManager tm = CmTaskManager.getInstance();
				tm.invokeWaitScreenNow();
				tm.runOnBackground(new Runnable() {
					@Override public void run() {
						for (final String docId : fromData._objectIDs) {
							// With a shared drive as source, each note's contents are fetched
							// first; only after that succeeds is the copy to the local store or to
							// the other drive's manager posted to the UI thread.
							fromDocMan.getDocumentContents (docId,
								// canceller
								new SdRequestCanceller(),
								// success callback
								new SdSuccessBlock() {
									@Override public Void call() throws Exception {
										tm.runOnUIThread(new Runnable() {
											@Override public void run() {
												if (toDriveIsLocal) {
													fromDocMan.copyDocumentToLocalDrive(docId, toFolder.getTags(), success, failure);
												} else {
													SdDriveDocumentManager toDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(toDriveId);
													fromDocMan.copyDocument(docId, toDocMan, toFolder.getTags(), success, failure);
												}
											}
										});
										return null;
									}
								},
								// failure callback
								new SdFailureBlock() {
									@Override public Void call() throws Exception {
										CabinetUtils.sdErrorAnalize(activity, this.getArgument());
										isFailure.setValue(true);
										return null;
									}
								});
							// The wait screen is revoked only after the loop and the refresh have
							// been scheduled, in every outcome.
							if (isFailure.getValue()) break;
						}
						if (isFailure.getValue() == false) {
							CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
								public void run() {
									// update
									updateCabinetState(activity, currentDisplayedFolder, null);
									// simple auto sync
									simpleAutoSync(activity, toDriveId);
								}
							});
						}
						tm.revokeWaitScreenNow();
					}
				});

			}
		}
	}

	/**
	 * ノートの移動
	 */
	private static void moveNote(final NtCabinetClipboard.Data fromData,
			final CabinetTreeItem toFolder, final Activity activity,
			final CabinetTreeItem currentDisplayedFolder) {
		// Notes move only within one drive; otherwise a message explains it, its text chosen by
		// whether the source is local.
		final String fromDriveId = fromData._driveID;
		final String toDriveId = toFolder.getDriveId();
		boolean fromDriveIsLocal = isLocalDrive(fromDriveId);

		Resources res = activity.getResources();
		if (isSameDrive(fromDriveId, toDriveId) == false) {
			if (fromDriveIsLocal) {
				CmUtils.confirmDialog(R.string.CabinetSdNoteCopyAndMoveToDrive_Msg, 0, null);
			} else {
				CmUtils.confirmDialog(R.string.CabinetSdNoteCopyAndMoveFromDrive_Msg, 0, null);
			}
		} else if (fromDriveIsLocal) {
			DmDocumentManager dm = DmDocumentManager.getInstance();
			try {
				ArrayList<Object> fromTags = TdUtils.getTagNameList(fromData._absPath);
				ArrayList<Object> toTags = TdUtils.getTagNameList(toFolder.getAbsPath());
				// Only the first note is checked with checkMoveDocument; when it passes, every
				// clipboard note is moved between the same two tag lists.
				if (dm.checkMoveDocument(fromData._objectIDs.get(0), fromTags, toTags)) {
					for (String docId : fromData._objectIDs) {
						dm.moveDocument(docId, fromTags, toTags);
					}
					NtCabinetClipboard.clearData();
					updateCabinetState(activity, currentDisplayedFolder, null);
				} else {
					CabinetUtils.showMsgDialog(activity, res.getString(R.string.Cabinet_Not_Move_Folder));
				}
			} catch (CmException ex) {
				NtCabinetClipboard.clearData();
				CmLog.error(ex, "[MainActivity] :: ERROR moveNote:");
				CabinetUtils.dmErrorAnalise(activity, ex);
			}
		} else {
			// Source and target are the same drive here, so the target drive's manager moves the
			// whole id list in one call.
			SdDriveDocumentManager toDriveMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(toDriveId);
			toDriveMan.moveDocument (
					fromData._objectIDs,
					SdUtils.tagsFromPath(fromData._absPath),
					toFolder.getTags(),
					// on success
					new SdSuccessBlock() {
						@Override public Void call() throws Exception {
							// clear clipboard
							NtCabinetClipboard.clearData();
							// update cabinet tree and list
							updateCabinetState(activity, currentDisplayedFolder, null);
							return null;
						}
					},
					// on failure
					new SdFailureBlock() {
						@Override public Void call() throws Exception {
							CabinetUtils.sdErrorAnalize(activity, getArgument());
							return null;
						}
					});
		}
	}


	/**
	 * 初期フォルダが存在しないディレクトリの場合はnullを返す。
	 */
	public static File ensureInitialFileDirExist(File initialDir) {
		// A path that does not exist or is a plain file becomes null, so the picker falls back to
		// its own default; null stays null.
		if (initialDir != null && (!initialDir.exists() || !initialDir.isDirectory())) {
			initialDir = null;
		}

		return initialDir;
	}

	/**
	 * PDF読込時の初期フォルダを指定する。
	 */
	public static File getInitialPdfFileDir() {
		NtUserDefaults def = NtUserDefaults.getInstance();
		// Falls back from LastPdfDir to LastAtdocDir to null; e.g. with only LastAtdocDir set, the
		// PDF picker starts there, provided that folder still exists.
		String path = def.getStringValue("LastPdfDir", def.getStringValue("LastAtdocDir", null));
		File dir = (path != null ? new File(path) : null);
		dir = ensureInitialFileDirExist(dir);
		return dir;
	}

	public static void importPdfFile(final Activity activity) {

		// Imports are refused while the tag database is locked by a sync, which holds from
		// ProcessStart until TagsEnd or ProcessEnd.
		if (getTagDBLockedFlg()) {
			CabinetUtils.showCabinetAlertDialog(activity, activity.getResources().getString(R.string.Cabinet_Msg_Error_Sync_Stop));
		} else {
			final NtUserDefaults def = NtUserDefaults.getInstance();
			final String[] ext = { ".pdf" };
			UiFileSelectDialog.selectFile(getInitialPdfFileDir(), ext, true, 0,
					activity.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult() {
						@Override
						public void fileSelected(File file, File baseDir) {
							// The chosen base directory is stored before the file is checked, so
							// the next PDF picker opens there even when file is null.
							def.setValue("LastPdfDir", baseDir.getPath());
							if (file != null) {
								doImportFile(activity, file);
							}
						}
					});
		}
	}

	/**
	 * MSOfficeファイル読込時の初期フォルダを指定する。
	 */
	public static File getInitialMsOfficeFileDir() {
		NtUserDefaults def = NtUserDefaults.getInstance();
		String path = def.getStringValue("LastMsOfficeDir", def.getStringValue("LastAtdocDir", null));
		File dir = (path != null ? new File(path) : null);
		dir = ensureInitialFileDirExist(dir);
		return dir;
	}

	public static void importMsOfficeFile(final Activity activity) {
		// Offered only when ExGoogleDriveManager reports support; the picker opens only when the
		// extension kit check returns SUCCESS, and it lists the extensions that manager supports.
		if (ExGoogleDriveManager.isSupport()) {
			if (getTagDBLockedFlg()) {
				CabinetUtils.showCabinetAlertDialog(activity, activity.getResources().getString(R.string.Cabinet_Msg_Error_Sync_Stop));
			} else if (activity != null && (ExGoogleDriveManager.checkExtensionKit() == ExGoogleDriveManager.ConvertResult.SUCCESS)) {
				final NtUserDefaults def = NtUserDefaults.getInstance();
				final String[] ext = ExGoogleDriveManager.getSupportExts();
				UiFileSelectDialog.selectFile(getInitialMsOfficeFileDir(), ext, true, 0,
						activity.getFragmentManager(),
						new UiFileSelectDialog.IFileSelectionResult() {
							@Override
							public void fileSelected(File file, File baseDir) {
								def.setValue("LastMsOfficeDir", baseDir.getPath());
								if (file != null) {
									doImportFile(activity, file);
								}
							}
						});
			}
		}
	}

	/**
	 * 隼ノートファイル読込時の初期フォルダを指定する。
	 */
	public static File getInitiaHayabusaDocFileDir() {
		NtUserDefaults def = NtUserDefaults.getInstance();
		// The reverse of the PDF chain: LastAtdocDir first, then LastPdfDir, then null.
		String path = def.getStringValue("LastAtdocDir", def.getStringValue("LastPdfDir", null));
		File dir = (path != null ? new File(path) : null);
		dir = ensureInitialFileDirExist(dir);
		return dir;
	}

	/**
	 * 隼ノートファイルの読込
	 */
	public static void importHayabusaDoc(final Activity activity) {

		if (getTagDBLockedFlg()) {
			CabinetUtils.showCabinetAlertDialog(activity, activity.getResources().getString(R.string.Cabinet_Msg_Error_Sync_Stop));
		} else {
			// file filter
			final String[] ext;
			{
				final String[] extClip = { ".atdoc", ".atshare" };
				final String[] extnote = { ".atdoc" };
				final String[] extList = { ".atdoc", ".atshare", ".state" };
				final String[] extNoteList = { ".atdoc", ".state" };

				// Of the filter sets declared above, only the plain .atdoc one is applied.
				ext = extnote;
			}

			// select file
			final NtUserDefaults def = NtUserDefaults.getInstance();
			UiFileSelectDialog.selectFile(getInitiaHayabusaDocFileDir(), ext, true, 0,
					activity.getFragmentManager(),
					new UiFileSelectDialog.IFileSelectionResult() {
						@Override
						public void fileSelected(File file, File baseDir) {
							def.setValue("LastAtdocDir", baseDir.getPath());
							if (file != null) {
								doImportFile(activity, file);
							}
						}
					});
		}
	}

	/**
	 * ファイルのインポート (内部キック)
	 */
	public static void doImportFile(Activity activity, File file) {
		// Hands the file to ImportActivity as an ACTION_VIEW intent with a file Uri, the same form
		// an external viewer request takes.
		Intent intent = new Intent(activity, ImportActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.fromFile(file));
		activity.startActivity(intent);
	}



	/**
	 * 同期ボタン
	 */
    public static void clickSyncBtn(final Activity activity) {
        // Cancel mode stops the running sync. Otherwise users of userType 4 who have sync use off
        // are first asked to confirm; any other user, including a missing user info, gets a prompt
        // whose positive sign-in button also leads to clickSyncBtnCore.
        if( static_SyncButtonMode == SyncButtonMode.Cancel ){
            stopDCSync();
        } else {
            CsDCUserInfo userInfo = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
            if (userInfo != null && userInfo.userType == 4) {

                if (CabinetUserUtils.isUseSync() == false) {
                    Resources res = activity.getResources();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
                    alertDialogBuilder.setTitle(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_TITLE));
                    alertDialogBuilder.setMessage(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_MSG));
                    alertDialogBuilder.setPositiveButton(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_USED_BTN),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    clickSyncBtnCore(activity);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_NONUSED_BTN),
                            null);
                    alertDialogBuilder.setCancelable(false);
                    CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
                } else {
                    clickSyncBtnCore(activity);
                }
            } else {
                Resources res = activity.getResources();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
                alertDialogBuilder.setTitle(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_TITLE));
                alertDialogBuilder.setMessage(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_MSG2));
                alertDialogBuilder.setPositiveButton(res.getString(R.string.MMJID_SIGNIN_LABEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                clickSyncBtnCore(activity);
                            }
                        });
                alertDialogBuilder.setNegativeButton(res.getString(R.string.Msg_CANCEL),
                        null);
                alertDialogBuilder.setCancelable(false);
                CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
            }
        }
    }

    private static void clickSyncBtnCore(final Activity activity) {
        if( static_SyncButtonMode == SyncButtonMode.Cancel ){
            stopDCSync();
        } else {
            // With no drives under the shared drive parent a full sync starts at once; otherwise a
            // menu anchored on the refresh button lets the user choose all drives or the current
            // drive.
            if (FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO.getChildren().isEmpty()) {
                startDCSync(activity, true);
            } else {
                ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
                menus.add(new UiMenuItem(PopupCommand.SYNC_ALL_DRIVE, null,
                        R.string.CabinetSdMenu_FullSync, R.drawable.menu_icon_sync_all, R.drawable.menu_icon_sync_all));
                menus.add(new UiMenuItem(PopupCommand.SYNC_CURRENT_DRIVE, null,
                        R.string.CabinetSdMenu_CurrentSync, R.drawable.menu_icon_sync_drive, R.drawable.menu_icon_sync_drive));
                showActionMenu(
                        activity,
                        menus,
                        new MenuEventListener() {
                            public void onSelect(View view, Object index, Object options) {
                                boolean allSync = ((PopupCommand)index == PopupCommand.SYNC_ALL_DRIVE);
                                startDCSync(activity, allSync);
                            }
                        },
                        activity.findViewById(R.id.cabinet_refresh_button)
                );
            }
        }
    }

    /**
     * 同期開始
     */
    public static boolean startDCSync(Activity activity) {
        return startDCSync(activity, true);
    }

    /**
     * A partial sync depends on the current folder: the shared drive parent syncs all shared
     * drives, a shared drive item syncs the selected drive, and anything else uses startAllSync.
     * When the manager reports a start, the sync button is disabled and cabinet activities force
     * the user-sync message onto the bar.
     */
    public static boolean startDCSync(Activity activity, boolean isAll) {
		DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		boolean started;
		if (isAll) {
			started = syncMgr.startFullSync(activity);
		} else {
			CabinetTreeItem currentItem = FolderTreeViewFragment.getCurrentFolder();
			if (currentItem.getType() == CabinetTreeItem.Type.SHARED_DRIVE_PARENT) {
				started = syncMgr.startAllSharedDrivesSync(activity);
			} else if (currentItem.isSharedDrive()) {
				started = syncMgr.startSelectedDriveSync(activity);
			} else {
				started = syncMgr.startAllSync(activity);
			}
		}
        if (started) {
            disabledSyncButton(activity);
            if (activity instanceof CabinetActivityInterface) {
                forceShowSyncStatusView(activity, activity.getResources().getString(R.string.Cabinet_Sync_User));
            }
        }
        return started;
    }

    /**
     * 同期中止
     */
    public static void stopDCSync() {

		// Stopping is delegated entirely to DmDCSyncManager; the button and bar are updated later
		// by the sync events.
		DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		syncMgr.stopSync();
	}

	/**
	 * 同期ボタン
	 */
	public static void refreshSyncButton(final Activity activity) {

		// update ui
		final CmTaskManager tm = CmTaskManager.getInstance();
		tm.safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Disables the refresh button and redraws it as Normal; because the image is chosen on the UI
	 * thread from isEnabled, the disabled drawable is used.
	 */
	public static void disabledSyncButton(final Activity activity)
	{
		if (activity == null ) return;

		final ImageView syncBtn = (ImageView) activity.findViewById(R.id.cabinet_refresh_button);
		if (syncBtn != null) {
			syncBtn.setEnabled(false);
			changeBtnSyncImageNormal(activity, syncBtn);
		}
	}

	/**
	 * Users not of userType 4, or with sync use off, get the NotMember image. Otherwise the wait
	 * image appears when local sync is due or any drive needs syncing, and the normal image when
	 * nothing is pending.
	 */
	private static void changeSyncButtonImage(final Activity activity, final ImageView syncBtn) {

		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo userinfo = settings.getUserInfo();
		if ((userinfo.userType != 4) ||
				(!CabinetUserUtils.isUseSync())){
			changeBtnSyncBeforeImage(activity, syncBtn);
			return;
		}

		try {
			boolean ret = DmDCSyncManager.getInstance().toDoSync();
			boolean ret2 = false;

			SdDriveManager dmgr = SdDriveManager.getInstance();
			// One drive whose manager reports needSyncFlag is enough for the wait image, so the
			// loop stops at the first.
			for (SdDriveBean bean : dmgr.getDriveAll()) {
				SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(bean.getDriveId());
				if (ddmgr != null && ddmgr.needSyncFlag()) {
					ret2 = true;
					break;
				}
			}
			if (ret == false && ret2 == false) {
				// OK
				changeBtnSyncImageNormal(activity, syncBtn);
			} else {
				changeBtnSyncWaitImage(activity, syncBtn);
			}
		} catch (Exception e) {
			// Any exception while checking falls back to the normal image.
			changeBtnSyncImageNormal(activity, syncBtn);
		}
	}

	private static void changeBtnSyncImageNormal(final Activity activity, final ImageView syncBtn) {

		// do on UI thread
		final CmTaskManager tm = CmTaskManager.getInstance();
		// Runs on the UI thread; unlike the other image methods it gives the button no margins,
		// only the 54 dp width.
		tm.safeRunOnUIThread(new Runnable() {
			public void run() {
		        static_SyncButtonMode = SyncButtonMode.Normal;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources res = activity.getResources();

				lp.width = (int)CmUtils.dipToPx(54);
				syncBtn.setLayoutParams(lp);
				if (syncBtn.isEnabled()) {
					syncBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_icon_refresh));
				} else {
					syncBtn.setImageDrawable(res.getDrawable(R.drawable.cabinet_icon_refresh_d));
				}
			}
		});
	}

	private static void changeBtnSyncWaitImage(final Activity activity, final ImageView syncBtn) {

		// do on UI thread
		final CmTaskManager tm = CmTaskManager.getInstance();
		// Also posted to the UI thread: sets mode WaitSync and the normal margins before choosing
		// the enabled or disabled wait drawable.
		tm.safeRunOnUIThread(new Runnable() {
			public void run() {
		        static_SyncButtonMode = SyncButtonMode.WaitSync;

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				Resources res = activity.getResources();
				lp.setMargins(
						res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginleft),
						res.getDimensionPixelSize(R.dimen.syncbutton_normal_matgintop),
						res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginright),
						res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginbottom));
				lp.width = (int)CmUtils.dipToPx(54);
				syncBtn.setLayoutParams(lp);
				if (syncBtn.isEnabled()) {
					syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_sync_wait_n));
				} else {
					syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_sync_wait_d));
				}
			}
		});
	}

	private static void changeBtnSyncBeforeImage(final Activity activity, final ImageView syncBtn) {
        // Unlike the Normal and WaitSync variants this runs on the calling thread, so callers must
        // already be on the UI thread.
        static_SyncButtonMode = SyncButtonMode.NotMember;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		Resources res = activity.getResources();
		lp.setMargins(
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginleft),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matgintop),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginright),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginbottom));
		lp.width = (int)CmUtils.dipToPx(54);
		syncBtn.setLayoutParams(lp);
		if (syncBtn.isEnabled()) {
			syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_before));
		} else {
			syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_before_d));
		}
	}

	private static void changeBtnSyncCancelImage(final Activity activity, final ImageView syncBtn) {
        // The cancel look is wider, 69 dp instead of 54, and uses its own left margin; it also
        // runs on the calling thread.
        static_SyncButtonMode = SyncButtonMode.Cancel;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		Resources res = activity.getResources();
		lp.setMargins(
				res.getDimensionPixelSize(R.dimen.syncbutton_cancel_matginleft),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matgintop),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginright),
				res.getDimensionPixelSize(R.dimen.syncbutton_normal_matginbottom));
		lp.width = (int)CmUtils.dipToPx(69);
		syncBtn.setLayoutParams(lp);
		if (syncBtn.isEnabled()) {
			syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_cancel));
		} else {
			syncBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.cabinet_icon_cancel_d));
		}
	}

	/**
	 * Re-enables the refresh button and picks its image from the current user and sync state;
	 * non-cabinet activities are left alone.
	 */
	public static void forceButtonChange(final Activity activity) {

		if (activity instanceof CabinetActivityInterface) {
			ImageView syncBtn = (ImageView)activity.findViewById(R.id.cabinet_refresh_button);
			if (syncBtn != null) {
				syncBtn.setEnabled(true);
				changeSyncButtonImage(activity, syncBtn);
			}
		}
	}



	/* ------------------------------------------------
	 * ActionBarButtonPressed
	 */
	@Override
	public void setActionBarButtonPressed(View button, PointF point, boolean is_pressed) {
		// Pressed buttons get the push background; releasing removes the background entirely.
		if( is_pressed ){
			button.setBackgroundResource(R.drawable.bar_btn_base_push);
		} else {
			button.setBackgroundDrawable(null);
		}
	}

	@Override
	public ViewGroup getActionBarButtonsLayer() {
		return (ViewGroup)findViewById(R.id.actionbar_button_layer);
	}



	/* ------------------------------------------------
	 * Sync処理
	 */
    public static void syncEventHandler_ProcessStart(final Activity activity, DmIntentServiceEventParams arg) {

		// set sync flags
		static_startSyncFlg = true;
		// Start of a whole sync process: both flags rise, which blocks imports until tags finish;
		// every view is marked for reload, the tagged-drive failure flag is reset and cabinet
		// activities show the start message. The per-note sync map is then emptied for this run.
		static_tagDBLockedFlg = true;
        // reload all view if need
        _reloadAllViewFlg = true;
        _failedTaggeddrivecopy = false;

		if (activity instanceof CabinetActivityInterface) {
			refreshSyncButton(activity);
            ((CabinetActivityInterface)activity).showSyncStatusView(activity.getResources().getString(R.string.Cabinet_Sync_Start));
		}

		// clear docIdToSyncWay
        _docIdToSyncWay.clear();
	}

	/** On end of sync service process */
    public static void syncEventHandler_ProcessEnd(Activity activity, DmIntentServiceEventParams arg) {

        //Tagged drive update失敗時だけ、再ログイン
        if (_failedTaggeddrivecopy) {
			// Clearing both sessions makes the next cloud or WebDAV request sign in again.
			CsCloudService.clearSession();
			FMWebDAVRequest.clearSession();
		}
        // clear docIdToSyncWay
        _docIdToSyncWay.clear();

        // reload all view if need
        if (_reloadAllViewFlg)
		{
            CabinetUtils.reloadAllView(activity);
		}

		// Hides the sync bar and recomputes the sync button for cabinet activities; the reload
		// above applies to any activity.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).hideSyncStatusView();
			forceButtonChange(activity);
		}

		_reloadAllViewFlg = false;

		// Every sync flag and the stored status text are reset, which also re-enables imports and
		// lets hideSyncStatusView hide normally again.
		static_syncStoppedFlg = false;
		static_startSyncFlg = false;
		static_tagDBLockedFlg = false;
		static_syncInfoString = null;

		// update shortcut
		try {
			// A failing shortcut check is only logged, so the remaining cleanup still runs.
			ShortcutManager.checkAllShortcutsInWidget();
		} catch (Exception ex) {
			CmLog.error(ex);
		}

        _failedTaggeddrivecopy = false;
    }

	/** On start of notes sync service process */
    public static void syncEventHandler_NotesStart(Activity activity, DmIntentServiceEventParams arg) {

		// Notes sync reports 5% at its start. Its parameters carry the note ids ("entityIds") and
		// their count ("count"); the counters restart at zero for the ANoteEnd calculation, and
		// the listed notes are marked through showNoteListSyncInfo with isUpload false.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Note), 5));
		}

		ConcurrentHashMap<String, Serializable> exParams = arg.getExParams();
		ArrayList<String> docIDs = (ArrayList<String>)exParams.get("entityIds");
		_allNoteCount = (Integer)exParams.get("count");
		_syncCount = 0;
		_syncValue = 0;
		_deleteNum = 0;

		// reload all view if need
        _reloadAllViewFlg = true;

		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showNoteListSyncInfo(docIDs, false);
		}
	}

	/** On end of notes sync service process */
    public static void syncEventHandler_NotesEnd(Activity activity, DmIntentServiceEventParams arg) {

		// Only when at least one note was uploaded, downloaded or deleted are the deleted count
		// pushed to the tree and all views reloaded.
		if (_syncCount > 0) {
			if (activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)activity).setDeletedNoteCount(_deleteNum);
				((CabinetActivityInterface)activity).reloadAllView();
			}
		}
	}

    /** On start of a note sync service process */
    public static void syncEventHandler_ANoteStart(Activity activity, DmIntentServiceEventParams arg) {

		ConcurrentHashMap<String, Serializable> exParams = arg.getExParams();
		// "deleteUpload" actions produce no status. Other actions choose the upload, download or
		// generic message with progress 35 plus _syncValue, which therefore ranges from 35 to 75
		// as notes finish.
		if ("deleteUpload".equals(exParams.get("action"))) {
			return;
		}

		if (((String)exParams.get("action")).equals("upload")) {
			if (activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_User_Sync_Event_Upload_Note), _syncValue+35));
			}
		} else if (((String)exParams.get("action")).equals("download")) {
			if (activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_User_Sync_Event_Download_Note), _syncValue+35));
			}
		} else {
			if (activity instanceof CabinetActivityInterface) {
				((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Note), _syncValue+35));
			}
		}

		// The note is marked with isUpload true whatever the action was.
		if (activity instanceof CabinetActivityInterface) {
			String docID = (String)exParams.get("entityId");
			((CabinetActivityInterface)activity).showNoteListSyncInfo(docID, true);
		}
	}

	/** On end of a note sync service process */
    public static void syncEventHandler_ANoteEnd(Activity activity, DmIntentServiceEventParams arg) {

		ConcurrentHashMap<String, Serializable> exParams = arg.getExParams();
		if ("deleteUpload".equals(exParams.get("action"))) {
			return;
		}

		// Deletes count toward both totals, uploads and downloads only toward _syncCount, and any
		// other action adds nothing but still recomputes progress.
		if ("delete".equals(exParams.get("action"))) {
			_deleteNum++;
			_syncCount++;
		} else if ("upload".equals(exParams.get("action")) || "download".equals(exParams.get("action"))) {
			_syncCount++;
		}
		// Progress share is floor(40 x finished / total), capped at 40. Example: 3 of 10 notes
		// gives floor(12.0) = 12, so the next note starts at 47%. A total of 0 makes the float
		// quotient infinite, which the cap turns into 40, or NaN for 0 of 0, which the int cast
		// turns into 0.
		float countValue = (float)_syncCount/(float)_allNoteCount;
 		int syncvalue = (int)Math.floor(40*countValue);
 		if (syncvalue > 40) {
			syncvalue = 40;
		}
 		_syncValue = syncvalue;

		if (activity instanceof CabinetActivityInterface) {
			String docID = (String)exParams.get("entityId");
			((CabinetActivityInterface)activity).hideNoteListSyncInfo(docID);
		}
	}

	/** On start of folders sync service process */
    public static void syncEventHandler_FoldersStart(Activity activity, DmIntentServiceEventParams arg) {

        //フォルダ同期が走った場合はとりあえず更新
        _reloadAllViewFlg = true;

		// Folder sync reports 20% at its start.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Folder), 20));
		}
	}

	/** On end of folders sync service process */
    public static void syncEventHandler_FoldersEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On start of tags sync service process */
    public static void syncEventHandler_TagsStart(Activity activity, DmIntentServiceEventParams arg) {

		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Tag), 30));
		}
	}

	/** On end of tags sync service process */
    public static void syncEventHandler_TagsEnd(Activity activity, DmIntentServiceEventParams arg) {

		// The tag lock drops here, before the process ends, so imports are allowed again once tags
		// are done.
		static_tagDBLockedFlg = false;
	}

	/** On start of library items sync service process */
    public static void syncEventHandler_LibraryItemsStart(Activity activity, DmIntentServiceEventParams arg) {

		// Library items report 90% at their start; these fixed values do not depend on how many
		// items there are.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Library_Item), 90));
		}
	}

	/** On end of library items sync service process */
    public static void syncEventHandler_LibraryItemsEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On start of library sheets sync service process */
    public static void syncEventHandler_LibrarySheetsStart(Activity activity, DmIntentServiceEventParams arg) {

		// Library sheets report 80% at their start.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Library_Paper), 80));
		}
	}

	/** On end of library sheets sync service process */
    public static void syncEventHandler_LibrarySheetsEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On start of library templates sync service process */
    public static void syncEventHandler_LibraryTemplatesStart(Activity activity, DmIntentServiceEventParams arg) {

		// Library templates report 75% at their start.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_Library_NoteStyle), 75));
		}
	}

	/** On end of library templates sync service process */
    public static void syncEventHandler_LibraryTemplatesEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On start of product licenses sync service process */
    public static void syncEventHandler_ProductLicenseStart(Activity activity, DmIntentServiceEventParams arg) {

		// Product licenses report 10% at their start, the same value as ink.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_Sync_InAppPurchase_Start), 10));
		}
	}

	/** On end of product licenses sync service process */
    public static void syncEventHandler_ProductLicenseEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On start of product ink sync service process */
    public static void syncEventHandler_InkStart(Activity activity, DmIntentServiceEventParams arg) {

		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface) activity).showSyncStatusView(getSyncStatusMessage(activity.getResources().getString(R.string.Cabinet_sync_ink_status_view), 10));
		}
	}

	/** On end of product ink sync service process */
    public static void syncEventHandler_InkEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On before process of sync service */
    public static void syncEventHandler_BeforeProcess(Activity activity, DmIntentServiceEventParams arg) {

		// The button is disabled before the process begins, so it cannot start a second sync
		// meanwhile.
		disabledSyncButton(activity);
	}

	/** On start of tagged drive process of sync service */
    public static void syncEventHandler_TaggedDriveStart(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On end of tagged drive process of sync service */
    public static void syncEventHandler_TaggedDriveEnd(Activity activity, DmIntentServiceEventParams arg) {
	}

	/** On process not started of sync service */
    public static void syncEventHandler_ProcessNotStarted(Activity activity, DmIntentServiceEventParams arg) {

		// Marks the sync as stopped, then shows the last-synced time, which appears only when no
		// status text is stored.
		static_syncStoppedFlg = true;
		showSyncBeforeDateTime(activity, false);
	}

	/** 容量オーバーエラーによる停止 */
	public static void syncEventHandler_StopErrorPaymentRequired(Activity activity, DmIntentServiceEventParams arg) {

		// The storage-full message differs for users with the Gold feature and for all others.
		if(NtFeatureManager.getInstance().isAvailable(NtFeature.Gold)){
			CabinetUtils.showCabinetAlertDialog(activity, activity.getResources().getString(R.string.Cabinet_User_Msg_Out_Of_Storage_Space_For_Gold));
		}
		else {
			CabinetUtils.showCabinetAlertDialog(activity, activity.getResources().getString(R.string.Cabinet_User_Msg_Out_Of_Storage_Space_For_Consumer));
		}
	}

	/** タグシェアドライブ更新失敗 */
	public static void syncEventHandler_TaggedDriveError(Activity activity, DmIntentServiceEventParams arg) {

        // Only recorded here; ProcessEnd clears the sessions once the whole process is over.
        _failedTaggeddrivecopy = true;
        CmLog.error("[MainActivity] :: ERROR syncEventHandler_TaggedDriveError");
	}

	/** ドライブ同期開始 */
	public static void syncEventHandler_Sd_OneDriveStart(Activity activity, DmIntentServiceEventParams arg) {
		if (activity instanceof CabinetActivityInterface) {
			// Converts any "%@" placeholder in the loaded string to "%s" so String.format can
			// insert the drive name from the "driveName" parameter.
			String message = String.format(CmUtils.loadString(R.string.CabinetSd_DriveSyincStart)
					.replace("%@", "%s"), arg.getExParams().get("driveName"));
			((CabinetActivityInterface) activity).showSyncStatusView(message);
		}
	}

	/** ドライブ同期終了 */
	public static void syncEventHandler_Sd_OneDriveEnd(Activity activity, DmIntentServiceEventParams arg) {
		if (activity instanceof CabinetActivityInterface) {
			// Only a single-drive sync ("single" true) checks that drive's status afterwards.
			// Expired wins over out of space when both bits are set, and a drive without status
			// shows nothing.
			Boolean single = (Boolean) arg.getExParams().get("single");
			String driveId = (String) arg.getExParams().get("driveId");
			if (single != null && single) {
				SdDriveManager dmgr = SdDriveManager.getInstance();
				SdDriveBean bean = dmgr.getDriveById(driveId);
				if (bean != null && bean.getStatus() != null) {
					int status = bean.getStatus();

					if ((SdDriveBean.STATUS_EXPIRED & status) > 0) {
						CabinetUtils.showCabinetAlertDialog(activity, String
								.format(CmUtils.loadString(
										R.string.Cabinet_Error_Message_DriveNoLongerValid_Text)
										.replace("%@", "%s"), bean.getName()));
					} else if ((SdDriveBean.STATUS_OUT_OF_SPACE & status) > 0) {
						CabinetUtils.showCabinetAlertDialog(activity, String
								.format(CmUtils.loadString(
										R.string.Cabinet_Error_Message_DiskQuotaExceed_Text)
										.replace("%@", "%s"), bean.getName()));
					}
				}
			}
		}
	}

	/** 全ドライブ同期終了 */
    public static void syncEventHandler_Sd_DrivesEnd(Activity activity, DmIntentServiceEventParams arg) {
        if (activity instanceof CabinetActivityInterface) {
            // After all drives finish, the waiting-invitation set is emptied, and at most one
            // alert appears: for the first drive in getDriveAll order whose status has the expired
            // or out-of-space bit, checking expired first for each drive.
            static_syncWaitingInvitedDriveList.clear();
            SdDriveManager dmgr = SdDriveManager.getInstance();
            for (SdDriveBean bean : dmgr.getDriveAll()) {
                if(bean.getStatus() != null) {
                    int status = bean.getStatus();
                    if ((SdDriveBean.STATUS_EXPIRED & status) > 0) {
                        CabinetUtils.showCabinetAlertDialog(activity, String
                                .format(CmUtils
                                                .loadString(R.string.Cabinet_Error_Message_DriveNoLongerValid_Text)
                                                .replace("%@", "%s"),
                                        bean.getName()));
                        return;
                    } else if ((SdDriveBean.STATUS_OUT_OF_SPACE & status) > 0) {
                        CabinetUtils.showCabinetAlertDialog(activity, String
                                .format(CmUtils
                                                .loadString(R.string.Cabinet_Error_Message_DiskQuotaExceed_Text)
                                                .replace("%@", "%s"),
                                        bean.getName()));
                        return;
                    }
                }
            }
        }
    }

	/** ノート同期開始 */
	public static void syncEventHandler_Sd_NotesStart(Activity activity, DmIntentServiceEventParams arg) {
		// Marks every note in "entityIds" as syncing with isUpload false; a cabinet activity
		// forwards this to the note list when one is visible.
		if (activity instanceof CabinetActivityInterface) {
			// update note list if user is watching the target drive
			ArrayList<String> docIDs = (ArrayList<String>)arg.getExParams().get("entityIds");
			((CabinetActivityInterface) activity).showNoteListSyncInfo(docIDs, false);
		}
	}

	/** ノート同期終了 */
	public static void syncEventHandler_Sd_NotesEnd(Activity activity, DmIntentServiceEventParams arg) {
		if (activity instanceof CabinetActivityInterface) {
		}
	}

	/** 個別ノート同期開始 */
	public static void syncEventHandler_Sd_OneNoteStart(Activity activity, DmIntentServiceEventParams arg) {
		if (activity instanceof CabinetActivityInterface) {
			// Unknown actions show no message, but the note is still marked with isUpload true.
			String actKey = (String) arg.getExParams().get("action");
			if ("upload".equals(actKey)) {
				((CabinetActivityInterface) activity).showSyncStatusView(CmUtils.loadString(R.string.Cabinet_User_Sync_Event_Upload_Note));
			} else if ("download".equals(actKey)) {
				((CabinetActivityInterface) activity).showSyncStatusView(CmUtils.loadString(R.string.Cabinet_User_Sync_Event_Download_Note));
			} else if ("delete".equals(actKey)) {
				((CabinetActivityInterface) activity).showSyncStatusView(CmUtils.loadString(R.string.Cabinet_Sync_Note));
			}

			// update note list if user is watching the target drive
			String docID = (String) arg.getExParams().get("entityId");
			((CabinetActivityInterface) activity).showNoteListSyncInfo(docID, true);
		}
	}

	/** 個別ノート同期終了 */
	public static void syncEventHandler_Sd_OneNoteEnd(Activity activity, DmIntentServiceEventParams arg) {
		// Clears the note's mark; ids never marked are ignored by hideNoteListSyncInfo.
		if (activity instanceof CabinetActivityInterface) {
			// update note list if user is watching the target drive
			String docID = (String) arg.getExParams().get("entityId");
			((CabinetActivityInterface) activity).hideNoteListSyncInfo(docID);
		}
	}


    /**
     * Appends a space, the number and a percent sign; e.g. ("Syncing", 47) gives "Syncing 47%".
     */
    public static String getSyncStatusMessage (String mainMessage, int syncValue) {
		String strTemp = mainMessage;
		strTemp += " " + String.valueOf(syncValue);
		strTemp += "%";
		return (strTemp);
    }



    /**
     * Asks for a drive name starting from an empty field; a confirmed dialog sends the create
     * request on a background thread.
     */
    private static void createDriveCore(final Activity activity) {
		@SuppressWarnings("deprecation")
		final DriveNameDialog dlg = new DriveNameDialog("");
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			public void onDialogClosed(String tag, final Bundle params, final boolean done) {
				if (done) {
				// ドライブ名の取得
					final String newDriveName = dlg.getDriveName();
				// ドライブ作成リクエストの実行
					CmTaskManager.getInstance().runOnBackground(new Runnable() {
						@Override
						public void run() {
			                CsCreateDriveParam param = new CsCreateDriveParam();
			                param.driveName = newDriveName;
							@SuppressWarnings("deprecation")
							final CsCreateDriveResponse result = (CsCreateDriveResponse)CsCloudService.executeWithAutoLoginFor("executeCreateDriveWithParam", param);
							// The result is handled on the UI thread; on success the new drive is
							// marked to be selected once sync completes and a sync that only adds
							// shared drives starts. A null result or any error code goes to
							// analiseCabinetUserError.
							CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
								@Override public void run() {
									if (result != null && result.errorCode == CsCloudService.ERROR_NONE) {
			                            FolderTreeViewFragment.setItemActivatingAfterSync(result.driveId);
										DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
									} else {
										CabinetUserUtils.analiseCabinetUserError(activity, result);
									}
								}
							});
						}
					});
				}
			}
		});
		dlg.show(activity.getFragmentManager(), "DriveNameDialog");
    }

	/** ドライブ作成 */
	public static void createDrive(final Activity activity) {

		// Creating a drive needs userType 4 and the CreateSharedDrive feature. Users with sync off
		// must first confirm, which also turns sync use on; without the feature the add-on store
		// opens, and other users see the registration message.
		CsDCUserInfoSettings settings = CsDCUserInfoSettings.getInstanceFromSystemSettings();
		CsDCUserInfo info = settings.getUserInfo();
		if ( (info != null) && (info.userType == 4)) {
			if (NtFeatureManager.getInstance().isAvailable(NtFeature.CreateSharedDrive)) {
				if (CabinetUserUtils.isUseSync() == false) {
					Resources res = activity.getResources();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity,R.style.UiAlertDialogTheme);
					alertDialogBuilder.setTitle(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_TITLE));
					alertDialogBuilder.setMessage(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_MSG));
					alertDialogBuilder.setPositiveButton(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_USED_BTN),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									CabinetUserUtils.updateUserInfoUseSync(true);
									createDriveCore(activity);
								}
							});
					alertDialogBuilder.setNegativeButton(res.getString(R.string.MMJID_IS_USED_CLOUD_DLG_NONUSED_BTN),
							null);
					alertDialogBuilder.setCancelable(false);
					CabinetUtils.showCabinetAlertDialog(activity, alertDialogBuilder);
				} else  {
					createDriveCore(activity);
				}
			} else {
				NsCollaboUtils.jumpAddOnStoreToAnytimeService();
			}
		} else {
			NsCollaboUtils.showCabinetUserRegistrationMessage(R.string.MMJID_CABINET_SD_MSG_NOT_REGIST_USER_FOR_USE);
		}
	}

	/** ドライブメンバーダイアログ表示 */
	public static void showDriveMember(final Activity activity, final String driveId) {

		SdDriveManager driveMan = SdDriveManager.getInstance();
		// Drive administrators get the admin member dialog; all other members, and unknown drive
		// ids, get the plain member dialog.
		SdDriveBean drive = driveMan.getDriveById(driveId);
		if (drive != null && drive.isAdmin()) {
			DriveMemberAdminDialog dlg = new DriveMemberAdminDialog(driveId);
			dlg.show(activity.getFragmentManager(), "DriveMemberAdminDialog");
		} else {
			DriveMemberDialog dlg = new DriveMemberDialog(driveId);
			dlg.show(activity.getFragmentManager(), "DriveMemberDialog");
		}
	}

	/** ドライブを抜ける */
	public static void leaveDrive(final Activity activity, final String driveId,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		// After the user confirms, the server request to leave the drive runs on a background
		// thread with automatic login.
		CmUtils.yesNoDialog(R.string.CabinetSdMsg_RemoveFromMemberConfirm, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CmTaskManager.getInstance().runOnBackground(new Runnable() {
					@Override
					public void run() {
			            CsDeleteMemberToDriveParam param = new CsDeleteMemberToDriveParam();
			            param.driveId = driveId;
						@SuppressWarnings("deprecation")
						final CsDeleteMemberToDriveResponse result = (CsDeleteMemberToDriveResponse)CsCloudService.executeWithAutoLoginFor("executeUnreferenceDriveWithParam", param);
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override public void run() {
								if (result != null && result.errorCode == CsCloudService.ERROR_NONE) {
							    	SdDriveManager sdDriveMan = SdDriveManager.getInstance();
							    	// Only after the server accepts is the drive's local data
							    	// cleared; on success the view moves to the shared drive
							    	// parent.
							    	sdDriveMan.clearDrive(driveId, true,
									// on success
									new SdSuccessBlock() {
										@Override
										public Void call() throws Exception {
											updateCabinetState(activity, FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO, folderChangeEventListener);
											return null;
										}
									},
									// on failure
									new SdFailureBlock() {
										@Override
										public Void call() throws Exception {
											CabinetUtils.sdErrorAnalize(activity, this.getArgument());
											return null;
										}
									});
								} else {
									CabinetUserUtils.analiseCabinetUserError(activity, result);
								}
							}
						});
					}
				});
			}
		}, false);
	}

	/** ドライブ使用容量の確認 */
	public static void checkDriveUsage(final Activity activity, final String driveId) {

		CmTaskManager.getInstance().runOnBackground(new Runnable() {
			@Override
			public void run() {
				// The drive's document manager must exist here, since its cloud service sends the
				// properties request.
				SdCloudService cloud = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId).getCloudService();
				final SdGetDrivePropertiesResult result = (SdGetDrivePropertiesResult)cloud.executeWithAutoLoginFor(
						"executeGetDrivePropertiesWithParams", new SdGetDrivePropertiesParams());

				CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
					@Override public void run() {
						// A null result is reported as an unknown error; success shows the used
						// amount in a confirm dialog titled with the usage caption.
						if (result == null) {
							CabinetUtils.sdErrorAnalize(activity, new SdError(SdErrCode.UnkownError));
						} else if (result.errorCode == CsCloudService.ERROR_NONE) {
							CmUtils.confirmDialog(result.amountUsed, activity.getResources().getString(R.string.CabinetSd_AmountUsedTitle), null);
						} else {
							SdError error;
							switch (result.errorCode) {
							// Server error codes 11007, 11011 and 11008 and ERROR_NETWORK
							// map to specific errors; anything else is treated as a server error.
							case 11007:
								error = new SdError(SdErrCode.DriveAccessDeniedError);
								break;
							case 11011:
								error = new SdError(SdErrCode.DriveAlreadyDeletedError);
								break;
							case 11008:
								error = new SdError(SdErrCode.OperationDeniedError);
								break;
							case CsCloudService.ERROR_NETWORK:
								error = new SdError(SdErrCode.NetworkError);
								break;
							default:
								error = new SdError(SdErrCode.ServerError);
								break;
							}
							// An already deleted drive clears the local drive with mode 1 and
							// denied access with mode 0, each after a message; all other errors go
							// to sdErrorAnalize.
							if (error.getErrCode() == SdErrCode.DriveAlreadyDeletedError) {
								CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
							} else if(error.getErrCode() == SdErrCode.DriveAccessDeniedError) {
								CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
							} else {
								CabinetUtils.sdErrorAnalize(activity, error);
							}
						}
					}
				});
			}
		});
	}

	/** ドライブ名変更ダイアログ表示 */
	public static void renameDrive(final Activity activity, final String driveId,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		final String oldDriveName;
		SdDriveManager sdDriveMan = SdDriveManager.getInstance();
		// An unknown drive starts the dialog with an empty name.
		SdDriveBean driveBean = sdDriveMan.getDriveById(driveId);
		if (driveBean != null) {
			oldDriveName = driveBean.getName();
		} else {
			oldDriveName = "";
		}
		final DriveNameDialog dlg = new DriveNameDialog(oldDriveName);
		dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
			@Override
			public void onDialogClosed(String tag, Bundle params, boolean done) {
				if (done) {
					final String newDriveName  = dlg.getDriveName();
					// サーバに名前変更リクエストを送信して成功したらサーバに変更を適用
					if (oldDriveName.equals(newDriveName) == false) {
						// An unchanged name sends no request.
						CmTaskManager.getInstance().runOnBackground(new Runnable() {
							@Override
							public void run() {
				                CsRenameDriveParam param = new CsRenameDriveParam();
				                param.driveId = driveId;
				                param.driveName = newDriveName;
								@SuppressWarnings("deprecation")
								final CsRenameDriveResponse result = (CsRenameDriveResponse)CsCloudService.executeWithAutoLoginFor("executeRenameDriveWithParam", param);
								CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
									@Override public void run() {
										// A null result is passed as is to
										// analiseCabinetUserError.
										if (result == null) {
											CabinetUserUtils.analiseCabinetUserError(activity, result);
										} else if (result.errorCode == CsCloudService.ERROR_NONE) {
											sdDriveMan.updateDriveName(driveId, newDriveName,
												// on success
												new SdSuccessBlock() {
													@Override
													public Void call() throws Exception {
														CabinetTreeItem currentDisplayedFolder = FolderTreeViewFragment.getCurrentFolder();
														// The displayed item's tag id is overwritten with
														// the new drive name before the refresh, so the
														// current item carries the new name.
														currentDisplayedFolder.setTagId(newDriveName);
														updateCabinetState(activity, currentDisplayedFolder, folderChangeEventListener);
														return null;
													}
												},
												// on failure
												new SdFailureBlock() {
													@Override
													public Void call() throws Exception {
														CabinetUtils.sdErrorAnalize(activity, this.getArgument());
														return null;
													}
												});
										} else if (result.errorCode == 155) {
											CabinetUtils.showMessageAndClearDrive(activity, driveId, 1);
										} else if (result.errorCode == 157) {
											CabinetUtils.showMessageAndClearDrive(activity, driveId, 0);
										} else {
											CabinetUserUtils.analiseCabinetUserError(activity, result);
										}
									}
								});
							}
						});
					}
				}
			}
		});
		dlg.show(activity.getFragmentManager(), "DriveNameDialog");
	}

	/** ドライブを削除 */
    public static void deleteDrive(final Activity activity, final String driveId,
			final FolderTreeChangeEventListener folderChangeEventListener) {

		// After confirmation the server deletes the drive; on success the local copy is cleared
		// and the view moves to the shared drive parent, on failure the user error is analysed.
		CmUtils.yesNoDialog(R.string.CabinetSdMsg_DeleteDriveConfirm, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CmTaskManager.getInstance().runOnBackground(new Runnable() {
					@Override
					public void run() {
		                CsDeleteDriveParam param = new CsDeleteDriveParam();
		                param.driveId = driveId;
						@SuppressWarnings("deprecation")
						final CsDeleteDriveResponse result = (CsDeleteDriveResponse)CsCloudService.executeWithAutoLoginFor("executeDeleteDriveWithParam", param);
						CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
							@Override public void run() {
								if (result != null && result.errorCode == CsCloudService.ERROR_NONE) {
									SdDriveManager sdDriveMan = SdDriveManager.getInstance();
									sdDriveMan.clearDrive(driveId, true,
									// on success
									new SdSuccessBlock() {
										@Override
										public Void call() throws Exception {
											updateCabinetState(activity, FolderTreeViewFragment.SHARED_DRIVE_PARENT_FOLDER_INFO, folderChangeEventListener);
											return null;
										}
									},
									// on failure
									new SdFailureBlock() {
										@Override
										public Void call() throws Exception {
											CabinetUtils.sdErrorAnalize(activity, this.getArgument());
											return null;
										}
									});
							    } else {
							    	CabinetUserUtils.analiseCabinetUserError(activity, result);
							    }
							}
						});
					}
				});
			}
		}, false);
	}

	/** ドライブ招待チェック */
	public static void handleHasInvitation(final Activity activity) {
		// Reacting to an invitation only reloads every view of a cabinet activity.
		if (activity instanceof CabinetActivityInterface) {
			((CabinetActivityInterface)activity).reloadAllView();
		}
	}

	/** ドライブ参加 */
	public static boolean participateSharedDrive(final Activity activity, final String driveId) {

		boolean result = true;
		DmDCSyncManager syncMgr = DmDCSyncManager.getInstance();
		// Joining is refused while any sync runs, and false is returned; otherwise true is
		// returned at once and the outcome arrives later in the callbacks.
		if (syncMgr.isProcessing() == true) {
			CabinetUtils.showCabinetAlertDialog(activity, CmUtils.loadString(R.string.Cabinet_Msg_Error_Sync_Stop));
			result = false;
        } else {
            CsReplyToDriveParam param = new CsReplyToDriveParam();
            param.driveId = driveId;
            param.isAccept = true;
            new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeReplyToDriveWithParams",
                param, new CloudServiceCallSupport.ServiceCallbacks<CsReplyToDriveResponse>() {
                //Posting the result of API call, invoked from UI thread
                @Override
                public void onPostCall(CsReplyToDriveResponse result) {
                    if (result != null && result.errorCode == CsCloudService.ERROR_NONE) {
                        // An accepted drive is remembered as waiting until the drives sync ends,
                        // and a sync that only adds shared drives is started.
                        static_syncWaitingInvitedDriveList.add(driveId);
                        DmDCSyncManager.getInstance().startAllSharedDriveSyncWithAdditionOnlyOption(activity);
                    }
                    //Update the node view manually
                    CabinetNodeViewFragment fragment = (CabinetNodeViewFragment)activity
                        .getFragmentManager().findFragmentById(R.id.cabinet_node_view);
                    if(fragment != null) {
                        // The node view is refreshed for its own item whether or not the reply
                        // succeeded.
                        fragment.update(fragment.getCabinetTreeItem(), true);
                    }
                }
                //Invoked from background thread
                @Override
                public void onPostCallInBackgroundThread(CsReplyToDriveResponse result) {
                    // Runs on the background thread; only a non-null result with an error code
                    // refreshes the invited-drive list.
                    if(result != null && result.errorCode != CsCloudService.ERROR_NONE) {
                        SdDriveManager.getInstance().updateInvitedDriveList();
                    }
                }
            });
        }
        return result;
	}

	/** ドライブ参加拒否 */
	public static boolean rejectSharedDrive(final Activity activity, final String driveId) {
        CsReplyToDriveParam param = new CsReplyToDriveParam();
        param.driveId = driveId;
        param.isAccept = false;
        new CloudServiceCallSupport(activity).callMethodAsyncWithLoginDialog("executeReplyToDriveWithParams",
            param, new CloudServiceCallSupport.ServiceCallbacks<CsReplyToDriveResponse>() {
            //Posting the result of API call, invoked from UI thread
            @Override
            public void onPostCall(CsReplyToDriveResponse result) {
                //Update all views manually
                CabinetUtils.reloadAllView(activity);
            }
            //Invoked from background thread
            @Override
            public void onPostCallInBackgroundThread(CsReplyToDriveResponse result) {
                // Declining always refreshes the invited-drive list in the background, whatever
                // the result; the method returns true immediately.
                SdDriveManager.getInstance().updateInvitedDriveList();
            }
        });
		return true;
	}

	/** ユーザが現在参加しようとしている参加待ちのドライブか */
	public static boolean isSyncWaitingInvitedDrive(String driveId) {
		Boolean result = false;
		// Linear search of the waiting set; a null driveId never matches because equals is called
		// on the stored ids.
		for (String syncWaitingDriveId : static_syncWaitingInvitedDriveList) {
			if (syncWaitingDriveId.equals(driveId)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean canMakeFolder() {

		boolean result = true;
        // Folders cannot be made in the all-notes, recycle bin, template, shared drive parent or
        // invited drive views; every other type allows it.
        switch (FolderTreeViewFragment.getCurrentFolder().getType()) {
        case ALL_NOTE:
        case RECYCLE_BIN:
        case TEMPLATE:
        case SHARED_DRIVE_PARENT:
        case SHARED_DRIVE_INVITED:
            result = false;
        }
        return (result);
	}

	public void setHelpItem( FxManagerDef.FxId fxid, View anchorView,  Rect anchorRect, FxManager.FxAnchorState anchorState) {
		_fxmanager.setHelpItem( fxid, anchorView, anchorRect, anchorState);
	}

	public FxManager getFxManager() {
		return _fxmanager;
	}

	public NtCommandManager getCommandManager(  ) {
		return _commandManager;
	}

	/***************************************************************************
	 *
	 * Simple Auto Sync
	 *
	 **************************************************************************/

	/**
	 * 簡易自動同期
	 * @param activity カレントアクティビティ
	 * @param driveId 同期するドライブのID（空の場合はローカルの同期を行う）
	 */
	public static void simpleAutoSync(Activity activity, String driveId) {

		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		if (syncManager.isProcessing() == false) {
			// A null or empty drive id means the local store: upload and download both due start a
			// full auto sync, only one of them starts that direction, and neither starts nothing.
			// A drive id syncs that drive only when it reports work; nothing starts while a sync
			// is running.
			if ((driveId == null) || (driveId.isEmpty())) {
				boolean needToUpload = syncManager.toDoUploadSync();
				boolean needToDownload = syncManager.toDoDownloadSync();
				if ((needToUpload == true) && (needToDownload == true)) {
					syncManager.startAllAutoSync(activity);
				} else if ((needToUpload == true) && (needToDownload == false)) {
					syncManager.startUploadAutoSync(activity);
				} else if ((needToUpload == false) && (needToDownload == true)) {
					syncManager.startDownloadAutoSync(activity);
				}
			} else {
				if (syncManager.toDoDriveSync(driveId) == true) {
					syncManager.startSharedDriveAutoSync(activity, driveId);
				}
			}
		}
	}

	/**
	 * 簡易自動同期（変更のみ）
	 * @param activity カレントアクティビティ
	 * @param driveId 同期要求フラグをリセットするドライブのID
	 */
	public static void simpleAutoSyncEx(Activity activity, String driveId) {

		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
		if (syncManager.isProcessing() == false) {
			// Resets the drive's need-sync flag before starting an auto sync for changes, and only
			// when no sync is running and syncing is allowed.
			if (syncManager.canSync() == true) {
				if (driveId != null) {
					SdDriveDocumentManager dmgr = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
					dmgr.resetNeedSyncFlag();
				}

				syncManager.startAutoSyncForChanges(activity);
			}
		}
	}

    /**
     * 簡易自動同期(共有ドライブ限定)
     * @param activity カレントアクティビティ
     * @param driveId 同期するドライブのID
     */
	@SuppressWarnings("unused")
	public static boolean simpleDriveAutoSync(Activity activity, String driveId) {

		DmDCSyncManager syncManager = DmDCSyncManager.getInstance();
        // Unlike simpleAutoSync it checks neither isProcessing nor whether the drive has work;
        // canSync alone decides, and the return value says whether a sync was requested.
        if (syncManager.canSync() == false) {
			return false;
		} else {
			syncManager.startSharedDriveAutoSync(activity, driveId);
        	return true;
        }
    }


	public static void openFolderContainsDocument(Activity activity, String driveId, String docId, final FolderTreeChangeEventListener listener) {

		// Finds the folder holding a note and shows it, if different from the current one; a null
		// or empty docId does nothing.
		if ((docId != null) && (docId.isEmpty() == false)) {
			CabinetTreeItem oldFolder = FolderTreeViewFragment.getCurrentFolder();
			CabinetTreeItem.Type oldType = oldFolder.getType();

			CabinetTreeItem newFolder = null;
			if ((driveId != null) && (driveId.isEmpty() == false)) {
				SdDriveDocumentManager sdDocMan = SdDriveManager.getInstance().getDocumentManagerByDriveId(driveId);
				if (sdDocMan != null) {
					switch (oldType) {
					case SHARED_DRIVE:
					case SHARED_DRIVE_OWN:
					case SHARED_DRIVE_FOLDER:
						// When the current item is on the same drive, the folder changes only if
						// the note's tags differ from the current folder's. For another drive the
						// case falls through to default, which always builds the note's folder.
						if (driveId.equals(oldFolder.getDriveId())) {
							if (sdDocMan.getDocumentInfo(docId) != null) {
								List<String> newTags = sdDocMan.getTagNameListForDocument(docId);
								List<String> oldTags = oldFolder.getTags();
								if (newTags == null) {
									newTags = new ArrayList<String>();
								}
								if (oldTags == null) {
									oldTags = new ArrayList<String>();
								}
								// Example: note tags [a, b] against folder tags [a] differ in
								// size, so the folder matching [a, b] is opened; [b, a] against
								// [a, b] matches and nothing changes.
								if ((newTags.size() != oldTags.size()) || (newTags.containsAll(oldTags) == false)) {
									newFolder = CabinetTreeItem.createFromTags(sdDocMan.getAbsPathMatchTags(newTags), driveId);
								}
							}
							break;
						}
					default:
						{
							List<String> newTags = sdDocMan.getTagNameListForDocument(docId);
							newFolder = CabinetTreeItem.createFromTags(sdDocMan.getAbsPathMatchTags(newTags), driveId);
						}
						break;
					}
				}
			} else {
				DmDocumentManager dmDocMan = DmDocumentManager.getInstance();
				switch (oldType) {
				case LOCAL_ROOT:
				case LOCAL_FOLDER:
					// A local note that no longer exists leaves the current folder unchanged.
					if (dmDocMan.getDocumentInfo(docId) != null) {
						List<Object> newTags = dmDocMan.getTagIdListForDocument(docId);
						List<Object> oldTags = oldFolder.getTagsObject();
						if (newTags == null) {
							newTags = new ArrayList<Object>();
						}
						if (oldTags == null) {
							oldTags = new ArrayList<Object>();
						}
						if ((newTags.size() != oldTags.size()) || (newTags.containsAll(oldTags) == false)) {
							newFolder = CabinetTreeItem.createFromTags(dmDocMan.getAbsPathMatchTags(newTags));
						}
					}
					break;
				// The all-notes view already contains every note, so it is kept.
				case ALL_NOTE:
					break;
				default:
					// From other views, such as the recycle bin or templates, the view moves to
					// the note's own local folder.
					List<Object> newTags = dmDocMan.getTagIdListForDocument(docId);
					newFolder = CabinetTreeItem.createFromTags(dmDocMan.getAbsPathMatchTags(newTags));
					break;
				}
			}

			if (newFolder != null) {
				// The refresh also updates the tree through the listener, selecting the new
				// folder.
				updateCabinetState(activity, newFolder, listener);
			}
		}
	}
}
