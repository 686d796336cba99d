/*
 * Shows the note list on phone-size screens; on tablet sizes onCreate only hands over to
 * MainActivity and finishes. On phones, onCreate wires the command-bar buttons to FxManager menus
 * and help overlays. When the launching intent carries a "fromEditorActivity" extra, it posts work
 * that runs the promotion-dialog check, opens the folder holding the returned document and clears
 * the cabinet clipboard; onNewIntent repeats this for an already running instance. onResume
 * rebuilds the list fragment for the current folder through MainActivity and registers this
 * activity as current, and onPause unregisters it. Sync-status and menu callbacks are forwarded to
 * static MainActivity helpers or to the CustomMenuView in the layout.
 */
package com.zenvitec.ui.cabinet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBarButton;
import com.zenvitec.noteanytime.CabinetCommandManager;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtStartup;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HoverCm;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;

import java.util.ArrayList;

public class NoteListViewActivity extends Activity implements CabinetActivityInterface, MenuEventListener, FolderTreeViewFragment.OnFolderClickListener, FolderTreeChangeEventListener, ActionBarButton.IActionBarContainer {
	/**
	 * Bundle key under which onSaveInstanceState stores FxManager's visible hint-help list and
	 * onCreate reads it back on recreation.
	 */
	static final String KEY_HintHelpVisibleList = "HitHelpVisibleList";
	/**
	 * Built in onCreate on top of _cabinetCommandManager, before the tablet check, and exposed
	 * through getCommandManager.
	 */
	NtCommandManager        _commandManager;
	CabinetCommandManager   _cabinetCommandManager;

	/**
	 * Current list fragment, which may be null until onResume runs; it is replaced whenever
	 * MainActivity.updateCabinetNodeViewFragment returns a fragment, otherwise the existing one is
	 * updated in place.
	 */
	private CabinetNodeViewFragment _noteListViewFragment;

	private Activity _activity;
	/**
	 * The MENU key opens the system option menu only while this is non-null.
	 */
	private View _cabinetMenuButton;
	/// 独自ヘルプ用
	private FxManager _fxmanager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NtStartup.initialize(this);

		setContentView(R.layout.activity_note_list);
		_activity = this;

		// Registration tracks the foreground period: onResume registers again and onPause
		// unregisters.
		UiCurrentActivityManager.getInstance().registerActivity(this);
		// コマンドマネージャ
		_cabinetCommandManager = new CabinetCommandManager(this);
		_commandManager = new NtCommandManager(_cabinetCommandManager);

		// 得られたデータを元に本棚画面を構成する
		if( CmUtils.isTabletSize() ) {
			// On tablet sizes MainActivity shows the list itself, so this activity starts it and
			// finishes; _fxmanager is not created on this path and no buttons are wired.
			returnToMainActivity();
		}
		else {
			// Drives the command and add menus and the help overlays launched by the buttons
			// below, and is saved and restored through KEY_HintHelpVisibleList.
			_fxmanager = new FxManager(this);

			// フラグメット配置
			getFragmentManager();
			// キャビネットバーボタン
			Button btn = (Button)this.findViewById(R.id.cabinet_list_button);
			if( btn!=null ) {
				int w = (int)CmUtils.dipToPx(40);
				int h = (int)CmUtils.dipToPx(35);
				Bitmap image = HoverCm.getRealSizeImage( R.drawable.cabinet_icon_list_n ); 
				EditorActivityModeBarController.setSelectBtn(btn,image,w,h,false);
				btn.setSelected(false);
				btn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View v ) {
						// Marks the list button selected just before leaving for MainActivity.
						btn.setSelected(true);
						returnToMainActivity();
					}
				});
			}
			// システム設定ボタンをクローズ
			View imgBtn = this.findViewById(R.id.cabinet_system_button);
			if( imgBtn!=null )  imgBtn.setVisibility(View.GONE);
			// 同期キャンセルボタンを非表示にし、動作を設定
			imgBtn = this.findViewById(R.id.cabinet_synccancel_button);
			if( imgBtn!=null ) {
				// Hidden at start; if it is shown later, a click stops DC sync through
				// MainActivity.
				imgBtn.setVisibility(View.GONE);
				imgBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						MainActivity.stopDCSync();
					}
				});
			}
			// 更新ボタンを表示しない
			imgBtn = this.findViewById(R.id.cabinet_refresh_button);
			if( imgBtn!=null )  imgBtn.setVisibility(View.GONE);
			// Anytime ? ボタン動作設定（コマンドメニュー）
			imgBtn = this.findViewById(R.id.cabinet_anytime_button);
			if( imgBtn!=null ) {
				final View anchor = imgBtn;
				imgBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// Opens the cabinet command menu anchored above the button (TOP anchor
						// state).
						_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_COMMAND_MENU, anchor, null, FxManager.FxAnchorState.TOP);
					}
				});
			}
			// 下部追加ボタン動作設定（追加メニュー）
			imgBtn = this.findViewById(R.id.cabinet_commandbar_btn_addmenu);
			if( imgBtn != null ) {
				final View anchor = imgBtn;
				imgBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view)
					{
						_fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_CABINET_ADD_MENU, anchor, null, FxManager.FxAnchorState.TOP);
					}
				});
			}
			// ヘルプボタン
			imgBtn = findViewById( R.id.cabinet_commandbar_btn_help );
			if( imgBtn!=null ) {
				imgBtn.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_ALL);
					}
				} );
			}
			// ノート編集終了通知
			Intent intent = getIntent();
			// Only the presence of this extra matters for the branches below; a null value means
			// the activity was not started from the editor.
			final String back = intent.getStringExtra("fromEditorActivity");
			if( back!=null ) {
				// The note list fragment is not made yet (onResume makes it), so the content view
				// is used.
				View view = findViewById(android.R.id.content);
				if( view != null ) {
					// Posting defers the editing-finished handling until after onResume has made
					// the list, so the folder holding the returned document opens on a ready list.
					view.post(new Runnable() {
						@Override
						public void run() {
							notifyFinishEditing(back);
							// docId and driveId come from the same launching intent; this activity
							// is passed both as the first argument and as the last one.
							String docId = intent.getStringExtra("docId");
							String driveId = intent.getStringExtra("driveId");
							MainActivity.openFolderContainsDocument(NoteListViewActivity.this, driveId, docId, NoteListViewActivity.this);
							// The clipboard is cleared only after the folder holding the document
							// has been opened.
							NtCabinetClipboard.clearData();
						}
					} );
				}
			}
			// リストには初回起動でも独自ヘルプは必ず出す
			if( back!=null || savedInstanceState==null ) {
				// Help is launched on a return from the editor or on a fresh start. For example,
				// after a rotation savedInstanceState is non-null and back is null, so nothing is
				// launched and only the saved list is restored below.
				_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
				_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
			}
			// インスタンスの再生成対応。ヘルプを再表示する
			if( savedInstanceState!=null ) {
				int[] data = savedInstanceState.getIntArray( KEY_HintHelpVisibleList );
				// A missing key yields null, in which case nothing is restored.
				if( data!=null ) _fxmanager.restoreHintHelpVisibleList(data);
			}
		}
	}

	@Override protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Stores which hint-help items are visible so onCreate can restore them after recreation.
		int[] data = _fxmanager.getHintHelpVisibleList();
		outState.putIntArray( KEY_HintHelpVisibleList, data );
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// For an already running instance the list fragment can already exist, so the
		// editor-return work is posted to its view; if the fragment or its view is null, that work
		// is skipped but help is still launched.
		MainActivity.updateIfNeeded(this);

		// ノート編集終了通知
		final String back = intent.getStringExtra("fromEditorActivity");
		if( back!=null && _noteListViewFragment != null ) {
			View view = _noteListViewFragment.getView();
			if( view != null ) {
				view.post(new Runnable() {
					@Override
					public void run() {
						notifyFinishEditing(back);
						// The extras come from the new intent parameter; getIntent() would still
						// return the launching intent because setIntent is not called here.
						String docId = intent.getStringExtra("docId");
						String driveId = intent.getStringExtra("driveId");
						MainActivity.openFolderContainsDocument(NoteListViewActivity.this, driveId, docId, NoteListViewActivity.this);
						NtCabinetClipboard.clearData();
					}
				} );
			}
		}
		// 編集から戻った場合は独自ヘルプを出す
		if( back!=null ) {
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BASE);
			_fxmanager.launchHelp(FxManager.FxHelpId.MMJFX_HELP_GROUP_CABINET_BACK);
		}
		super.onNewIntent(intent);
	}

	/**
	 * MainActivity へ戻り、このアクティビティを終了する<br>
	 */
	private void returnToMainActivity() {
		// CLEAR_TOP brings an existing MainActivity forward and drops the activities above it;
		// finish() ends this one as well, and the transition set afterward applies to this exit.
		Intent i= new Intent(_activity, MainActivity.class);	
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		startActivity(i);	
		finish();	
		overridePendingTransition(R.anim.slide_in_tree,R.anim.slide_out_notelist_from_right);
	}
	
	/**
	 * ノート編集終了通知<br>
	 * @param lastDocumentID 最後に編集を終えたノートのドキュメントID
	 */
	private void notifyFinishEditing(final String lastDocumentID) {
		// Whether a dialog appears is decided by PromotionDialogManager, which receives 0.0 and
		// this activity.
		PromotionDialogManager.Instance().mayShowPromotionDialog(0.0, this);
	}

	public void showActionMenu(ArrayList<UiMenuItem> menuList,View view) {
		CustomMenuView menuView = (CustomMenuView) findViewById(R.id.CustomMenuView);
		// Maps the view's bounds through CmUtils.transformRect and widens them by the margins. For
		// example, a 100x40 view mapped to (10,20) with 4px margins gives (6,16)-(114,64). The
		// layout params must be MarginLayoutParams, or the cast throws.
		Rect viewRect = new Rect(0,0,view.getWidth(),view.getHeight());
		viewRect = CmUtils.transformRect(viewRect, view, null);
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		viewRect.left -= lp.leftMargin;
		viewRect.top -= lp.topMargin;
		viewRect.right += lp.rightMargin;
		viewRect.bottom += lp.bottomMargin;

		menuView.ShowActionMenu(menuList, this, viewRect);
	}

	public void setMainMenu(ArrayList<UiMenuItem> menuItems) {
	}
	private void openSystemOptionMenu( View view ) {
		// Builds a new list through setMainMenu and shows it anchored to the given view.
		ArrayList<UiMenuItem> menuItems = new ArrayList<UiMenuItem>();
		setMainMenu( menuItems );
		showActionMenu(menuItems,view);
	}

	@Override
	public void onSelect(View view, Object userMenuID, Object param) {
	}
	@Override
	public void onFolderItemClick( CabinetTreeItem item ) {
		// ドリルダウンとして画面構築を行う
		CabinetNodeViewFragment fragment = MainActivity.updateCabinetNodeViewFragment(_activity, item);
		if( fragment!=null ) {
			_noteListViewFragment = fragment;
		}
		else {
			if(_noteListViewFragment != null) {
				_noteListViewFragment.update(item, false);
			}
		}
	}
	@Override
	public void onFolderOpened( CabinetTreeItem item ) {
		// ツリーを展開する操作があったので状態を保持しておく
		FolderTreeViewFragment.setCurrentFolder( _activity, item );
	}
	@Override
	public void onFolderChanged() {
		// スマートフォン表示ではツリーは無いのでなにもしないこととする
	}
	@Override
	public void ShowContextMenu(ArrayList<UiMenuItem> menuList,   MenuEventListener menuListener,Rect anchorRect) {
		CustomMenuView memuView = (CustomMenuView)findViewById(R.id.CustomMenuView);
		memuView.ShowContextMenu(menuList, menuListener,anchorRect);
	}
	@Override
	public void ShowThumbView(Rect anchorRect, String docId, int parentViewWidth) {
		CustomMenuView menuView = (CustomMenuView)findViewById(R.id.CustomMenuView);
		menuView.ShowThumbView(anchorRect, docId, parentViewWidth);
	}
	@Override
	public void reloadAllView() {
		if(null != _noteListViewFragment ) {
			// After the list reloads, the current folder is corrected against the tree.
			_noteListViewFragment.reloadAllView();
		}
		FolderTreeViewFragment.correctCurrent( _activity, this );
	}

	@Override
	public void showSyncStatusView(String str ) {
		MainActivity.showSyncStatusView(this, str);
	}
	@Override
	public void hideSyncStatusView() {
		MainActivity.hideSyncStatusView(this);
	}
	@Override
	public void setDeletedNoteCount( int count ) {
		MainActivity.setDeletedNoteCount(this, count);
	}
	
	@Override
	public void showNoteListSyncInfo(ArrayList<String> documentIds, boolean syncWay) {
		MainActivity.showNoteListSyncInfo(this, documentIds, syncWay);
	}

	@Override
	public void showNoteListSyncInfo(String documentId, boolean syncWay) {
		MainActivity.showNoteListSyncInfo(this, documentId, syncWay);
	}

	@Override
	public void hideNoteListSyncInfo(ArrayList<String> documentIds) {
		MainActivity.hideNoteListSyncInfo(this, documentIds);
	}
	
	@Override
	public void hideNoteListSyncInfo(String documentId) {
		MainActivity.hideNoteListSyncInfo(this, documentId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// An open custom menu consumes any key press; the key only closes that menu.
		if (closeMenu() == true)
		{
			return true;
		}
				
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if( _cabinetMenuButton!=null )  openSystemOptionMenu( _cabinetMenuButton );
			return true;
		case KeyEvent.KEYCODE_BACK:
			// "UserView" が表示されている場合は既定の処理に任せる
			if( getFragmentManager().findFragmentByTag("UserView")!=null ) break;
			// Back returns to MainActivity instead of the default finish.
			returnToMainActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	boolean closeMenu()
	{
		CustomMenuView menuView = (CustomMenuView)findViewById(R.id.CustomMenuView);
		// A true result means a menu was closed and the key is consumed.
		return menuView.CloseMenu();
	}
	
	// アクションバーボタン処理用
	@Override
	public void setActionBarButtonPressed(View v, PointF ancPos, boolean pressed) {
		// The pressed background is set while pressed and cleared on release.
		if(pressed) {
			v.setBackgroundResource(R.drawable.bar_btn_base_push);
		}else {
			v.setBackgroundDrawable(null);
		}
	}

	@Override
	public ViewGroup getActionBarButtonsLayer() {
		return (ViewGroup)findViewById(R.id.actionbar_button_layer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 前の状態を復帰する可能性があるので更新する
		CabinetNodeViewFragment fragment = MainActivity.updateCabinetNodeViewFragment(this, FolderTreeViewFragment.getCurrentFolder());
		if( fragment!=null )  _noteListViewFragment = fragment;
		if( _noteListViewFragment==null )  _noteListViewFragment = (CabinetNodeViewFragment)getFragmentManager().findFragmentById(R.id.cabinet_node_view);
		
		UiCurrentActivityManager.getInstance().registerActivity(this);

		// Anytimeボタンの表示更新
		View v = findViewById( R.id.cabinet_anytime_button );
		// The anytime button is refreshed only when it is an NtAnytimeNotifyButton.
		if( v!=null && v instanceof NtAnytimeNotifyButton )  NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)v);
		// 同期ステータスの表示更新
		String strSync = MainActivity.getSyncInfoString();
		// Both a null and an empty sync string hide the status view.
		if( strSync==null || strSync.isEmpty() ) {
			this.hideSyncStatusView();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dismissed only when the activity is finishing, not on an ordinary pause.
		if( this.isFinishing() ) {
			// 終了時はダイアログを全て閉じる
			UiDialog.dismissAllDialogs();
		}
		UiCurrentActivityManager.getInstance().unregisterActivity(this);
	}

	public void setHelpItem(FxManagerDef.FxId fxId, View targetView, Rect targetRect, FxManager.FxAnchorState anchorState) {
		// Uses _fxmanager, which exists only on the phone path of onCreate.
		_fxmanager.setHelpItem(fxId, targetView, targetRect, anchorState);
	}

	public FxManager getFxManager() {
		return _fxmanager;
	}

	public NtCommandManager getCommandManager() {
		return _commandManager;
	}
}
