package com.zenvitec.noteanytime;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.media.voice.controller.VcRecordingsController;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtMazecImsManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiDungeonMapView;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.text.UnTextUnitStateManager;

public class EditorActivity extends Activity
    implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, HistoryBarDriver.OnHistoryBarHeightChangeListener
{
    private static EditorActivity _instance = null;

    HistoryBarDriver _historyBarDriver;
    EditorActivityModeBarController _modeBarController;

    NtEditorWindowController _editorWindow;

//  -----------------------------------------------------------------------------------------------

    UiDungeonMapView                                _dungeonMap;
    ScrollButtonManager                             _scrollButtonManager;

//  -----------------------------------------------------------------------------------------------

    NtDocumentEditor _documentEditor;

    VcPlayerBar _playerBar;
    VcPlaylist _playlist;

//  -----------------------------------------------------------------------------------------------

    /** ページリスト */
    NtPageList<?>   _pageList;

    /** ジャンプリスト */
    NtJumpList<?>     _jumpList;


    NtSearchTextBar _searchTextBar;
    
    NtSetTextLocation _textUnitLocation;

    private View _viewForSoftInput;

    int _pageListShown = View.INVISIBLE;

    int _jumpListShown = View.GONE;
    int _jumpListPosition = 0;

    boolean _actionBarShown = true;

    CustomMenuView _menu = null;

    CustomHoverSelectorView _hover = null;

//  -----------------------------------------------------------------------------------------------

    /** タイトル用GestureDetector */
    GestureDetector _titleGestureDetector;

//  -----------------------------------------------------------------------------------------------

    FxManager _fxmanager;

    FatalErrorListener _errorListener = new FatalErrorListener();

    private LinkJumpChangeListener _linkJumpChangeListener = null;

//  -----------------------------------------------------------------------------------------------

    /**
     * Action Bar/Bottom Bar に含まれる各 View を初期化します。
     */
    void initControls(Bundle savedInstanceState)
    {
        boolean b;

        FragmentManager fm = getFragmentManager();
        NtUserDefaults defaults = NtUserDefaults.getInstance();

        b = true;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean("ActionBarShown");
        if(!b)
        {
            Fragment actionBar = fm.findFragmentById(R.id.actionbar);
            EditorActivity.this.hideFragment(actionBar);
            _actionBarShown = false;
        }
        b = true;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean("BottomBarShown");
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
        switch(_pageListShown)
        {
            // Only VISIBLE, INVISIBLE and GONE are handled; any other stored value leaves the page
            // list as the layout created it.
            case View.VISIBLE:
                _pageList.updateListMargin();
                break;
            case View.INVISIBLE:
                EditorActivity.this.hideFragment(_pageList);
                // Flag 4 marks the page list as closed for the scroll buttons; the jump list uses
                // flag 8, so each list switches its own condition without touching the other's.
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
        switch(_jumpListShown)
        {
            case View.VISIBLE:
                // The jump list shares the bottom area with the page list, so its margin is
                // recomputed on the page list's side when the jump list is the one showing.
                _pageList.updateListMargin();
                // Reselects the saved position so a recreated activity shows the same jump entry
                // that was selected before.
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
            b = savedInstanceState.getBoolean("SetTextUnitLocationShown");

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
            isRestoreUnTextEditUserInfoView = savedInstanceState.getBoolean("UnTextEditUserInfoViewShown");
        }
        setTextEditUserInfoViewVisibility(View.GONE);
        if(isRestoreUnTextEditUserInfoView == true && getMainSheet() != null)
        {
            UnTextUnitStateManager.sharedInstance().checkRestoreEditUserInfo();
        }

        //コラボモードバーが使えない場合はキャビネットに戻って終了
        if(!checkCollaboModeBar())
        {
            returnToCabinet();
            return;
        }

        b = false;
        if(savedInstanceState != null)
            b = savedInstanceState.getBoolean("SearchTextBarShown");
        _searchTextBar.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        
        //
        // NtTextUnit Style Bar View
        //
        b = false;
        if (savedInstanceState != null) {
        	b = savedInstanceState.getBoolean("TextUnitInputStyleBarShown");
        }
        setTextUnitInputStyleBarVisible(b);
        
//
// Voice Pallet と　Toolbar の表示ステータス
//
        boolean isHideToolBar   = true;
        // The two defaults differ on purpose when nothing was saved: the tool bar flag starts true
        // and the voice pallet flag starts false.
        boolean isHidePallet    = false;

        if(savedInstanceState != null)
        {
            // The tool bar flag is read from the same "ActionBarShown" key that decides whether
            // the action bar fragment is hidden above, so both follow one saved value.
            isHideToolBar = savedInstanceState.getBoolean("ActionBarShown");
            isHidePallet = savedInstanceState.getBoolean("VoicePalletShown");
        }

        // The mode bar restores the tool bar and pallet visibility first; only then are collabo
        // mode and button states applied to that restored layout.
        _modeBarController.resumeEtc(isHideToolBar, isHidePallet);
        _modeBarController.collaboModeChanged();
        _modeBarController.updateButtonState();

        //////////////////////////////////////////////////
        //完了ボタン
        //////////////////////////////////////////////////
        View btn = findViewById(R.id.editor_commandbar_btn_done);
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
                if (_editorWindow.isNotePrepared()) {
                    _fxmanager.execFxUi(FxManagerDef.FxId.FXUIID_ADD_MENU, view, new Rect(), FxManager.FxAnchorState.TOP);
                }
            }
        });

        //ツールバー右ボタン作成
        LinearLayout group = (LinearLayout)findViewById(R.id.actionbar_left_sep);
        _fxmanager.makeNaviBarRightBtns(group);

        //////////////////////////////////////////////////
        //ページリストタブ(ツマミ)
        //  1回目のタップで開く、2回目のタップで閉じる
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_tab);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                togglePageList();
            }
        });

        //////////////////////////////////////////////////
        //PREVボタン
        //////////////////////////////////////////////////
        btn = findViewById(R.id.editor_bottombar_pagelist_prev);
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
        if (btn != null)
        {
            _titleGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean  onDown(MotionEvent e)
                {
                    return true;
                }

                @Override
                public boolean  onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
                {
                    try
                    {
                        // Swipe rules in pixels: the main axis must exceed the other axis by more
                        // than 50, travel more than 50 in one direction, and move faster than 200
                        // per second. For example dy = -120 and dx = 30 gives vh = 90, so an
                        // upward fling faster than 200 is a vertical swipe.
                        final int SWIPE_MIN_DISTANCE = 50;
                        final int SWIPE_THRESHOLD_VELOCITY = 200;
                        float vh;
                        float dy = event2.getY() - event1.getY();
                        float dx = event2.getX() - event1.getX();
                        vh = Math.abs(dy) - Math.abs(dx);
                        if (vh > SWIPE_MIN_DISTANCE)
                        {
                            if (dy < -SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                // An upward swipe hides the history bar first while it is visible;
                                // the editor bars are hidden only by a swipe made after the
                                // history bar is gone.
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
                    // Document info opens only outside shared collabo sessions and only when the
                    // command is surely enabled; the tap is consumed in every case.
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
            // Hover data is restored only when the saved state has it; the hint help list is
            // passed on as it was saved, even when it is null.
            int data[] = savedInstanceState.getIntArray("HoverData");
            if (data != null) {
                CustomHoverSelectorView v = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
                v.resume_restorData(data);
            }

            data = savedInstanceState.getIntArray("HitHelpVisibleList");
            _fxmanager.restoreHintHelpVisibleList(data);
        }
        
		//一撫で
		_onShowScrollButtonsChanged.invoke(defaults);
		defaults.addOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);
	
		updateDetailAndViewModeButton(isHideToolBar);
		_searchTextBar.updatePosition(isHideToolBar, getTopAppBarHeight());
		
        // ヒストリバーの選択状態を復元する
        if (savedInstanceState != null) 
        {
            String historyBarSelection = savedInstanceState.getString("HistoryBarSelection");
            if (historyBarSelection != null) 
            {
        		NtMRUDocList.getInstance().setCurentSelection(historyBarSelection);
        	}
        }

	    // If the main sheet was in jump setting mode before the activity was recreated, that mode
	    // is resumed so the user can finish it.
	    NtEditorWindowController controller   = NtEditorWindowController.getInstance();
	    if (controller != null)
        {
            NtNoteController sheet = controller.getMainSheet();
            if ( sheet != null )
            {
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

    public static boolean isOneTapScrollerEnabled(NtUserDefaults defaults)
    {
        // The one tap scroller needs both the feature to be available and the user setting, which
        // is on by default when it was never stored.
        return NtFeatureManager.getInstance().isAvailable(NtFeature.OneTapScroller) &&
                defaults.getBoolValue("OneTapScroller", true);
    }

    /**
     * Clears the click listeners of every bar button so the anonymous listeners, which hold this
     * activity, stop referring to it after destroy. Missing views are skipped.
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
		NtDocument doc = getDocument();
		if (doc != null) {
			doc.updateUndoRedoCommandState();
		}

        //トライアルモードボタンの制御
        NtTrialManager tmgr = NtTrialManager.getInstance();
        // In trial mode the send command is greyed out every time the control states are restored.
        if (tmgr.isTrialMode()) {
            NtCommandManager cmdmgr = _editorWindow.getCommandManager();
            cmdmgr.enableCommand(NtCommand.CMD_SEND, NtCommandManager.Grayout.DISABLE);
        }
	}

	/**
	 * Reports the full pixel size of the default display, not the size of this activity's window.
	 */
	@Override
	public SizeF getDisplaySize()
    {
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

        // Only when the activity is really finishing does it close the recordings of the main
        // sheet and dismiss leftover dialogs; a plain pause keeps both.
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
        if (document != null)
        {
        	document.onSuspend();
        }
        // A location view that is still on screen is cancelled on pause, so the choice is not left
        // half-done while the activity is in the background.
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
        // The activity is unregistered on pause and registered again in onResume, so only a
        // resumed editor counts as the current activity.
        UiCurrentActivityManager.getInstance().unregisterActivity(this);
        _errorListener.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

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

        // Skipped when no editor window is attached, as after detachEditorWindowController has
        // run.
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

//  -----------------------------------------------------------------------------------------------

    private NtFeatureManager.FeatureChangedEventHandler _featureChangedEventHandler = null;

    /**
     * Teardown order: listeners and child views are released first, the editor window is detached
     * before the dungeon map and scroll buttons are unbound, and the view for soft input is handed
     * to RetainData before it is detached.
     */
    private void    execDestroy()
    {
        NtMazecImsManager.getInstance().onNAEditorActivityExecDestory();

        // イベントハンドラ削除

        if (_featureChangedEventHandler != null) {
            NtFeatureManager.getInstance().removeFeatureChangedEventListener(_featureChangedEventHandler);
            _featureChangedEventHandler = null;
        }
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

        // The view for soft input is kept in RetainData so it outlives this instance; the field is
        // detached right after.
        RetainData.setViewForSoftInput( _viewForSoftInput );
        detachViewForSoftInput();

        // Cleared only if the static instance still points here, so a newer activity that has
        // already registered itself is not cleared.
        if(_instance == this)
        {
            _instance = null;
        }
        resetBtnOnClickListeners();
        NtUserDefaults defaults = NtUserDefaults.getInstance();
        // Removes the same handlers that initControls registered, so the user defaults no longer
        // refer to this destroyed activity.
        defaults.removeOnChangeListener("CommandButtons", _onCommandButtonAlignmentChanged);
        defaults.removeOnChangeListener("OneTapScroller", _onShowScrollButtonsChanged);
        LbInAppPurchaseManager.disposeIfExists();

        _errorListener.onDestroy();
        removeCollaboModeBarListeners();
    }

    @Override
    protected void    onDestroy()
    {
        super.onDestroy();

        CmLog.debug("EditorActivity.onDestroy");

        NtMazecImsManager.getInstance().onDestroyEditorActivity(this);

        execDestroy();
    }

//  -----------------------------------------------------------------------------------------------

    /** NtEditorWindowControllerを解放します */
    void detachEditorWindowController()
    {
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
            // Disposes the link jump listener even when there is no main sheet to remove it from,
            // so it is never left alive after detaching.
            if(_linkJumpChangeListener != null)
            {
                _linkJumpChangeListener.dispose();
                _linkJumpChangeListener = null;
            }

            if (_pageList != null) _pageList.destroy();
            if (_jumpList != null) _jumpList.destroy();

            // The window is detached from this activity before the field is cleared, so a later
            // call finds null and does nothing.
            _editorWindow.detachView(this);

            _editorWindow = null;
        }
    }
}
