package com.zenvitec.noteanytime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.ui.NsCollaboModeBar;
import com.zenvitec.ns.ui.NsCollaboModeDialog;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CommandFloater;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.ZoomBar;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditorActivity extends Activity
    implements MenuEventListener,
    ActionBarButton.IActionBarContainer,
    INtEditor,
    HistoryBarDriver.OnHistoryBarHeightChangeListener
{

    NtEditorWindowController _editorWindow;
    private NsCollaboModeViewBase mCollaboModeBar = null;

    /** FXマネージャ */
    FxManager _fxmanager;
    /** 再生リスト */
    VcPlaylist  _playlist;
    /** デタールリストページ */
    NtPageList    <?> _pageList;
    /** デタールリストジャンプ */
    NtJumpList     <?> _jumpList;
    /** ページリストの表示状態 */
    int _pageListShown  = View.INVISIBLE;
    int _jumpListShown  = View.GONE;

    NtSearchTextBar _searchTextBar;

    /** アクションバーの表示状態 */
    boolean _actionBarShown = true;

    /** メニュー */
    CustomMenuView  _menu = null;
    /** ホバーセレクタ */
    CustomHoverSelectorView _hover = null;

    /**
     * Tests whether the point lies in the visible action bar. The point is transformed into the
     * bar view's own coordinates and checked against (0,0,width,height).
     */
    @Override public boolean containsInEditorBars(PointF preEventPoint)
    {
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

    @Override public boolean containsInCollaboModeBar(PointF preEventPoint) {
        return false;
    }

    @Override public boolean isShowEditorBars(){ return _actionBarShown;}

    /**
     * In TEXT note mode the status bar is left alone. Lists, playlist padding and the search bar
     * are given a top bar height of 0.
     */
    @Override
    public void hideEditorBars()
    {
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
    
    /**
     * Lists and playlist get the action bar's current view height. If the view does not exist yet,
     * they get 0.
     */
    @Override
    public void showEditorBars()
    {
        setScrollButtonsCondition(2, true);
        showStatusBar();
        _hover.hideShowBarBtn();
        ActionBar window = (ActionBar) getFragmentManager().findFragmentById(R.id.actionbar);
        showFragment(window);
        _actionBarShown = true;

        // The height is read after showFragment has only committed. It may still be 0 or stale
        // until layout; onTopAppBarHeightChanged later delivers the real value.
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
        Fragment bottombar = getFragmentManager().findFragmentById(R.id.bottombar);
        showFragment(bottombar);
    }

    @Override
    public void hideBottomBar()
    {
        Fragment bottombar = getFragmentManager().findFragmentById(R.id.bottombar);
        hideFragment(bottombar);
    }

    public void showZoomBar(boolean smoothTransit) {
        Fragment fragment = getFragmentManager().findFragmentByTag("ZoomBar");
        if (fragment != null) showFragment(fragment, smoothTransit ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_NONE);
    }

    public void hideZoomBar() {
        Fragment fragment = getFragmentManager().findFragmentByTag("ZoomBar");
        if (fragment != null) hideFragment(fragment);
    }

    /**
     * Reuses the existing "ZoomBar" fragment if there is one. A new one is added hidden, so it
     * needs showZoomBar to appear.
     */
    public ZoomBar createZoomBar() {
        FragmentManager fm = getFragmentManager();
        ZoomBar fragment = (ZoomBar) fm.findFragmentByTag("ZoomBar");
        if (fragment == null) {
            fragment = new ZoomBar();
            fm.beginTransaction().add(R.id.main, fragment, "ZoomBar").hide(fragment).commit();
        }
        return fragment;
    }

    public void destroyZoomBar() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ZoomBar");
        if (fragment != null)  fm.beginTransaction().remove(fragment).commit();
    }

    /**
     * The fade transition is used only when smoothTransit is set.
     */
    public void showCommandFloater(boolean smoothTransit) {
        Fragment fragment = getFragmentManager().findFragmentByTag("CommandFloater");
        if (fragment != null) showFragment(fragment, smoothTransit ? FragmentTransaction.TRANSIT_FRAGMENT_FADE : FragmentTransaction.TRANSIT_NONE);
    }

    public void hideCommandFloater() {
        Fragment fragment = getFragmentManager().findFragmentByTag("CommandFloater");
        if (fragment != null) hideFragment(fragment);
    }

    /**
     * Same pattern as createZoomBar: one tagged instance, added hidden.
     */
    public CommandFloater createCommandFloater() {
        FragmentManager fm = getFragmentManager();
        CommandFloater fragment = (CommandFloater) fm.findFragmentByTag("CommandFloater");
        if (fragment == null) {
            fragment = new CommandFloater();
            fm.beginTransaction().add(R.id.main, fragment, "CommandFloater").hide(fragment).commit();
        }
        return fragment;
    }

    public void destroyCommandFloater() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag("CommandFloater");
        if (fragment != null) fm.beginTransaction().remove(fragment).commit();
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, 0);
    }

    /**
     * While _fragmentSaved is set, the change is queued by tag or id and not committed.
     * processFragmentStateRequests later replays it, so the last request for a fragment wins.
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
     * States other than VISIBLE, INVISIBLE and GONE are ignored.
     */
    void setFragmentState(Fragment fragment, int state) {
        switch (state) {
            case View.VISIBLE : showFragment(fragment); break;
            case View.INVISIBLE : hideFragment(fragment); break;
            case View.GONE : goneFragment(fragment); break;
        }
    }

    public void hideFragment(Fragment fragment) {
        if (_fragmentSaved) {
            requestFragmentState(fragment, View.INVISIBLE);
        }
        else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.setTransition(0);
            ft.commit();
        }
    }

    /**
     * GONE is applied with the same hide transaction as INVISIBLE. The difference is kept only so
     * a queued request can be replayed with its original state.
     */
    void goneFragment(Fragment fragment) {
        if (_fragmentSaved) {
            requestFragmentState(fragment, View.GONE);
        }
        else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.setTransition(0);
            ft.commit();
        }
    }

    boolean _fragmentSaved = false;
    HashMap<String, Integer> _fragmentStateRequestByTag = new HashMap<String, Integer>();
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, Integer> _fragmentStateRequestById = new HashMap<Integer, Integer>();

    /**
     * A fragment with a non-empty tag is keyed by tag, otherwise by its container id. A fragment
     * with neither an empty tag nor a unique id can collide with another entry in the id map.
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
     * Clears _fragmentSaved first, so the replayed setFragmentState calls commit directly instead
     * of queueing again into the maps being iterated. Both maps are cleared only after replay, and
     * requests for fragments no longer found are dropped.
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
        // Soft input is hidden before the menu is shown.
        hideSoftImput();
        CustomMenuView menu = _menu;
        // The anchor is the target view's rectangle in window coordinates, widened by its margins.
        // The layout params must be MarginLayoutParams or the cast fails.
        Rect rc = CmUtils.transformRect(new Rect(0, 0,
                targetView.getWidth(), targetView.getHeight()), targetView, null);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)targetView.getLayoutParams();
        rc.left -= lp.leftMargin;
        rc.top -= lp.topMargin;
        rc.right += lp.rightMargin;
        rc.bottom += lp.bottomMargin;
        menu.ShowActionMenu(items, this, rc);
    }
    
    /**
     * Applies only on non-tablet sizes and only when the focused unit of the main sheet is a text
     * unit.
     */
    public void hideSoftImput() {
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
                // The add is committed on its own new transaction, and the hide goes into the
                // separate transaction ft. The phone dialog is therefore added and then hidden by
                // two commits, and is never shown here.
                fm.beginTransaction().add(R.id.collabo_mode_dialog_layer, mCollaboModeBar,  "CollaboModeBar").commit();
                ft.hide(mCollaboModeBar);
                ft.commit();
            }
        }
        // Only the tablet bar is shown on open. The phone dialog stays as added above.
        if(CmUtils.isTabletSize()){
            showFragment(mCollaboModeBar);
            mCollaboModeBar.show();
        }
    }

    /**
     * Returns false after removing a "CollaboModeBar" fragment whose type does not match the
     * current screen size (a dialog on a tablet or a bar on a phone). executePendingTransactions
     * makes the removal take effect before the caller creates a new one. Returns true if there is
     * none or it already matches.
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
                fm.executePendingTransactions();
                return false;
            }
        }
        return true;
    }
    
    private NsCollaboModeViewBase.ICollaboModeBarWidthChanged mCollaboModeBarWidthChanged = null;
    /**
     * Keeps the detail-window button 20dp clear of the collabo bar. For example, a width of 300
     * with dipToPx(20) giving 40 sets a right margin of 340. The layout param is reassigned only
     * when the value changes. The main area's right margin always equals the bar width.
     */
    private void onCollaboModeBarWidthChanged(int width) {
        View btn = findViewById(R.id.editor_bottombar_dwindow);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn.getLayoutParams();
        int rightMargin = width + (int)CmUtils.dipToPx(20.f);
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
     * Registers at most one width listener, and only on tablets where the bar is a
     * NsCollaboModeBar.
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

    /**
     * Clears the field so setCollaboModeBarListeners can register again later.
     */
    private void removeCollaboModeBarListeners() {
        if (CmUtils.isTabletSize() && mCollaboModeBarWidthChanged != null) {
            mCollaboModeBar.removeStateChangedListener(mCollaboModeBarWidthChanged);
            mCollaboModeBarWidthChanged = null;
        }
    }

    @Override
    public void closeCollaboModeBar() {
        // getActivity() is null when the fragment is not attached, and then nothing is hidden.
        if (getCollaboModeBar() != null && mCollaboModeBar.getActivity() != null) {
            if (CmUtils.isTabletSize()) {
                mCollaboModeBar.hide();
                hideFragment(mCollaboModeBar);
            }
        }
    }

    private void onTopAppBarHeightChanged(ActionBar.StatusChangedEventArg e) {
        updateSearchTextBarPosition();
        int barHeight = e.getHeight();
        if (_pageList != null) _pageList.handleMenuBarStateChanged(barHeight);
        if (_jumpList != null) _jumpList.handleMenuBarStateChanged(barHeight);
        if (getPlaylist() != null) _playlist.setTopPadding(barHeight);
        _fxmanager.updateHintHelp();
    }

    private Runnable _historyBarHeightChangedRunnable;

    @Override
    public void onHistoryBarHeightChanged() {
        // A single Runnable is created once and reused. It is posted asynchronously so heights are
        // read after pending layout. When the action bar is hidden, only the search bar position
        // is refreshed.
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
     * The button shows only while bars are shown and the detail-window command is enabled. In that
     * case it is visible if neither the page nor the jump list is visible, or in landscape. In
     * portrait with a list shown it is hidden.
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

    private void updateDetailAndViewModeButton() {
        updateDetailAndViewModeButton(isShowEditorBars());
    }
}
