package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.TrialModeBar;
import com.zenvitec.ui.flexible.FxManager;

/**
 * The list status fields hold Android visibility values: 0 is View.VISIBLE (list open), 4 is
 * View.INVISIBLE (only the tab bar shows), and 8 is View.GONE (the list is not in use). The page
 * list and jump list share one bottom bar. Normally one of them is at 8 while the other is at 0 or
 * 4.
 */
public class EditorActivity extends Activity implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor, com.zenvitec.ui.HistoryBarDriver.OnHistoryBarHeightChangeListener {

    /**
     * The page list starts with its tab shown and its list closed. The jump list starts out of
     * use.
     */
    int _pageListShown = 4;
    int _jumpListShown = 8;
    /**
     * initItemList resets this to -1. It does not start at that value, so code that reads it must
     * accept both values.
     */
    int _jumpListPosition = 0;
    /**
     * When true, both updatePageLabel and updateJumpLabel return at once, so the tab labels and
     * navigation buttons keep their current state.
     */
    boolean _stopUpdateListLabel = false;

    NtEditorWindowController _editorWindow;
    NtPageList<?> _pageList;
    NtJumpList<?> _jumpList;

    DetailWindow _detailWindow;

    TrialModeBar _trialModeBar;

    FrameLayoutDetectableSoftInput _detectableSI;
    HistoryBarDriver _historyBarDriver;

    CustomMenuView _menu = null;
    CustomHoverSelectorView _hover = null;

    // コラボモードバーのView
    private NsCollaboModeViewBase mCollaboModeBar = null;

    FxManager _fxmanager;
    VcPlayerBar _playerBar;
    
    EditorActivityModeBarController _modeBarController;

    // ソフトキーボード表示・非表示の変化を通知するイベントリスナー
    @Override
    public void setOnShowHideSoftInputListener(FrameLayoutDetectableSoftInput.OnShowHideSoftInputListener listener) {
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

    /**
     * Callers may be on any thread. Each branch either posts its own work to the UI thread or goes
     * through a method that re-posts itself.
     */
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
        
        // The mode bar, menu and player bar are told on the calling thread. The flexible manager
        // and the hover selector are told inside a UI-thread runnable.
        if (_modeBarController != null) {
            _modeBarController.notifyEnableCommand(command, enabled);
        }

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
    /**
     * When called off the UI thread, this re-posts itself and returns, so the view changes below
     * always run on the UI thread.
     */
    private void forbidJumpList(final boolean forbid) {
        if (!CmTaskManager.getInstance().isUIThread()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    forbidJumpList(forbid);
                }
            });
            return;
        }
        
        // If the jump list is open, the page list is opened in its place. If only the jump tab
        // shows, the page tab takes over. In both cases the tab for switching to the jump list is
        // hidden.
        if (forbid) {
            int jvstatus = getJumpListViewStatus();
            if (jvstatus == 0) {
                changeToPageList();
            }
            else if (jvstatus == 4) {
                setPageListViewStatus(4);
                setJumpListViewStatus(8);
            }
            findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.GONE);
        }
        else {
            // The switch tab comes back only while the page list is open. With only the page tab
            // showing, it stays hidden until the list opens again.
            int pgstatus = getPageListViewStatus();
            if (pgstatus == 0) {
                findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A missing view is ignored. byalpha also dims a disabled button to half opacity, so it looks
     * disabled as well as ignoring taps.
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
     * Undo and redo buttons are enabled or disabled without the alpha change. Any other command
     * passed in does nothing.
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
        CmTaskManager.getInstance().safeRunOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        updateDetailAndViewModeButton();
                        
                        // The scroll-button condition with key 1 is on only while the document is
                        // in view mode.
                        setScrollButtonsCondition(1, emode == NtDocument.EditMode.VIEWMODE);
                        pageAddButtonSetting(emode);
                    }
        });
    }

    @Override
    public void notifyTitleUpdated(final String title) {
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
     * Status fields are reset before the fragments are hidden. The scroll-button conditions for
     * the page list (4) and jump list (8) are cleared only when that list was actually visible.
     */
    private void initItemList() {
        _pageListShown = 4;
        _jumpListShown = 8;
        _jumpListPosition = -1;

        if (_pageList.isVisible()) {
            hideFragment(_pageList);
            setScrollButtonsCondition(4, false);
        }

        if (_jumpList.isVisible()) {
            goneFragment(_jumpList);
            setScrollButtonsCondition(8, false);
        }

        if(isShowPlayerBar()) {
            hidePlayerBar();
        }
        if(isShowPlaylist()) {
            hidePlaylist();
        }
    }

    @Override
    public void updatePageLabel() {
    	
        // Returns quietly when the bar view or the main sheet is missing. The label update itself
        // is posted to the UI thread.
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
        int visibility = View.GONE;
        NtDocument doc = getDocument();
        // The add-page button shows only for a local, writable document with the NewPageToLast
        // feature, while the page list is not open, and only when the current page is the last
        // one. For example, page index 4 of 5 pages shows it, and index 3 of 5 hides it.
        if(doc != null && !doc.isCollabo() && (!doc.isReadOnly() && (NtFeatureManager.getInstance().isAvailable(NtFeature.NewPageToLast)))) {
            switch(_pageListShown) {
            case 4:
            case 8:{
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
        
        // findViewById is not null-checked here, so this must only be called after the layout
        // holding the add button is in place.
        View btn = findViewById(R.id.editor_bottombar_pagelist_add);
        btn.setVisibility(visibility);
    }

    /**
     * When called off the UI thread, this re-posts itself. The add button is set twice: first by
     * the switch, then finally by pageAddButtonSetting, so the second setting is the one that
     * stays.
     */
    private void updatePageNavigationButtons() {

        if (!CmTaskManager.getInstance().isUIThread()) {
            CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    updatePageNavigationButtons();
                }
            });
            return;
        }

        switch(_pageListShown) {
        // Page list open: the prev arrow keeps its space but is hidden, and next and add are
        // removed. The tab for switching to the jump list follows whether CMD_JUMP_LIST_MODE is
        // enabled.
        case 0:
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
            findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.GONE);
            findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.GONE);
            NtCommandManager commandManager = _editorWindow.getCommandManager();
            int jumpTabVisibility = commandManager.isCommandEnabled(NtCommand.CMD_JUMP_LIST_MODE)?
                View.VISIBLE: View.GONE;
            findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(jumpTabVisibility);
            break;
        case 4:{
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.VISIBLE);
            final NtNoteController sheet = getMainSheet();
            if (sheet != null) {
                commandManager =  _editorWindow.getCommandManager();
                boolean enablePrev = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_BACKW);
                boolean enableNext = commandManager.isCommandEnabled(NtCommand.CMD_PAGE_FORW);
                boolean enableAdd = commandManager.isCommandEnabled(NtCommand.CMD_NEW_PAGE);
                // CMD_NEW_PAGE alone is not enough. The add button also needs the current page to
                // be the last page.
                if (enableAdd) {
                    int currentpage = sheet.getCurrentPageIndex();
                    if(currentpage == sheet.getNumberOfPages() - 1) {
                        enableAdd = true;
                    }
                    else {
                        enableAdd = false;
                    }
                }

                // Prev becomes INVISIBLE rather than GONE so the label does not shift sideways.
                // Next and add collapse with GONE.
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
        case 8:
            findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.GONE);
            break;
        default:
            break;
        }
        
        // This runs for every status, including 8, so the add button always ends up matching
        // pageAddButtonSetting.
        NtNoteController sheet = getMainSheet();
        if(sheet != null) {
            pageAddButtonSetting(sheet.getEditMode());
        }
    }

    private void hidePageNavigationButtons() {
        findViewById(R.id.editor_bottombar_pagelist).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_prev).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_next).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_pagelist_add).setVisibility(View.INVISIBLE);
        findViewById(R.id.editor_bottombar_jumplist_change_tab).setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored while the task manager is busy. Status 8 does not toggle and only refreshes the
     * buttons.
     */
    private void togglePageList() {
        CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        switch(_pageListShown) {
        case 0:
            setPageListViewStatus(4);
            closeDetailWindow();
            break;
        case 4:
            setPageListViewStatus(0);
            closeDetailWindow();
            break;
        case 8:
            updatePageNavigationButtons();
            updateDetailAndViewModeButton();
            break;
        default:
            break;
        }
    }

    /**
     * The jump list is taken out (8) before the page list opens (0), so the two are never both
     * open.
     */
    private void changeToPageList() {
        setJumpListViewStatus(8);
        setPageListViewStatus(0);
        closeDetailWindow();
    }

    @Override
    public int getPageListViewStatus() {
        return _pageListShown;
    }

    @Override
    public void setPageListViewStatus(int stat) {
        _pageListShown = stat;

        setFragmentState(_pageList, stat);
        setScrollButtonsCondition(4, (stat == 0));

        updatePageLabel();
        updatePageNavigationButtons();
        updateDetailAndViewModeButton();
        updatePageButtonInfoIcon();
    }

    /**
     * Decided only by whether the jump list bar view is VISIBLE, not by the status fields.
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

    /**
     * Reads getMainSheet again inside the runnable, so the label uses the sheet current when it
     * runs, not the one checked above.
     */
    @Override
    public void updateJumpLabel() {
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

        // Jump list open: prev is hidden, next is removed, and the switch-to-page-list tab is
        // shown. With only the tab showing, each arrow needs both its command enabled and a
        // matching entry in the jump list.
        switch(_jumpListShown) {
        case 0:
            findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.VISIBLE);
            findViewById(R.id.editor_bottombar_jumplist_prev).setVisibility(View.INVISIBLE);
            findViewById(R.id.editor_bottombar_jumplist_next).setVisibility(View.GONE);
            findViewById(R.id.editor_bottombar_pagelist_change_tab).setVisibility(View.VISIBLE);
            break;
        case 4:{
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
        case 8:
            findViewById(R.id.editor_bottombar_jumplist).setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    private void toggleJumpList() {
        CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        // Unlike togglePageList, the detail/view-mode button is refreshed for every status.
        switch(_jumpListShown) {
        case 0:
            setJumpListViewStatus(4);
            closeDetailWindow();
            break;
        case 4:
            setJumpListViewStatus(0);
            closeDetailWindow();
            break;
        case 8:
            updateJumpNavigationButtons();
            break;
        }
        
        updateDetailAndViewModeButton();
    }

    private void changeToJumpList() {
    	// Switching does nothing unless CMD_JUMP_LIST_MODE is enabled.
    	if(_editorWindow.getCommandManager().isCommandEnabled(NtCommand.CMD_JUMP_LIST_MODE)) {
    		setPageListViewStatus(8);
    		setJumpListViewStatus(0);
            closeDetailWindow();
        }
    }

    @Override
    public int getJumpListViewStatus() {
        return _jumpListShown;
    }

    @Override
    public void setJumpListViewStatus(int stat) {
        _jumpListShown = stat;

        setFragmentState(_jumpList, stat);
        setScrollButtonsCondition(8, (stat == 0));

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

    /**
     * A negative index from the jump list means there is no target, and nothing happens.
     */
    @Override
    public void performLinkJumpForward() {
        int nextij = getNextLinkJump();
        if (nextij < 0)
            return;
        _jumpList.selectItem(nextij, true, false);
    }

    private int getPrevLinkJump() {
        return _jumpList.getPrevLinkJump();
    }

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

    /**
     * findViewById is not null-checked, so the bottom bar must already be inflated.
     */
    public boolean isJumpListActive() {
        View tab = findViewById(R.id.editor_bottombar_jumplist);
        
        return tab.getVisibility() == View.VISIBLE;
    }

    /**
     * After a configuration change the cached field is empty, so the fragment is found again by
     * its tag.
     */
    @Override
    public DetailWindow getDetailWindow() {
        if (_detailWindow == null)
            _detailWindow = (DetailWindow) getFragmentManager().findFragmentByTag("DetailWindow");
        return _detailWindow;
    }

    /**
     * Ignored while busy. Opening the detail window first closes an open page or jump list down to
     * its tab (4), then marks the sheet and sets scroll-button condition 16.
     */
    void openDetailWindow() {
    	CmTaskManager taskManager = CmTaskManager.getInstance();
        if(taskManager.isBusy()) return;
        
        if (getDetailWindow() == null) {
            FragmentManager fm = getFragmentManager();
            _detailWindow = new DetailWindow();
            fm.beginTransaction().add(R.id.gadget_layer, _detailWindow, "DetailWindow").commit();
        }

        // ページリストを閉じる
        if(getPageListViewStatus()  == 0) {
            setPageListViewStatus(4);
        }
        // ジャンプリストを閉じる
        if(getJumpListViewStatus()  == 0) {
            setJumpListViewStatus(4);
        }
        
        NtNoteController sheet = getMainSheet();
        if (sheet != null) {
            sheet.setDetailWindowMode(true);
        }
        
        showFragment(_detailWindow);
        
        setScrollButtonsCondition(16, true);
    }

    @Override
    public void closeDetailWindow() {
        // getActivity() null means the fragment is not attached to an activity, so hiding it is
        // skipped.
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
        return getDetailWindow() != null && !_detailWindow.isHidden();
    }

    @Override
    public void refreshDetailWindow() {
        if(getDetailWindow() != null) {
            _detailWindow.refresh();
        }
	}

    /**
     * If the sheet is no longer in detail-window mode, or there is no sheet, the window is removed
     * and the cache is cleared, so the next open builds a new one.
     */
    private void reflectDetailWindowMode() {
        NtNoteController sheet = getMainSheet();
        if (sheet == null || !sheet.isDetailWindowMode()) {
            if(getDetailWindow() != null) {
                goneFragment(_detailWindow);
                _detailWindow = null;
            }
        }
    }

	public boolean isUserViewOpen() {
		Fragment userView = getFragmentManager().findFragmentByTag("UserView");
        return userView != null;
	}

    @Override
    public TrialModeBar getTrialModeBar() {
        if (_trialModeBar == null) {
            _trialModeBar = (TrialModeBar) getFragmentManager().findFragmentByTag("TrialModeBar");
        }
        return _trialModeBar;
    }

    /**
     * The fragment is created and added under its tag only once. Later calls just show it again.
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
        if (getTrialModeBar() == null || _trialModeBar.getActivity() == null) {
            return;
        }
        hideFragment(_trialModeBar);
	}

    /**
     * Tablets use the bar fragment and other sizes use the dialog. Both are stored under the same
     * "CollaboModeBar" tag and cached after the first lookup that finds one.
     */
    @Override
    public NsCollaboModeViewBase getCollaboModeBar() {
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


}
