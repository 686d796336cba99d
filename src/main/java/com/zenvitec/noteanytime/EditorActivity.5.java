package com.zenvitec.noteanytime;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.df.controller.DfNoteController;
import com.zenvitec.df.controller.PageEventContext;
import com.zenvitec.dm.impl.sync.DmDCSyncManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLinkJumpManager;
import com.zenvitec.nt.NtMRUDocList;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtSearchTextBar;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.nt.itemlist.NtPageList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.cabinet.user.NoteListObserver;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.un.text.TextCursors;
import com.zenvitec.un.text.UnTextEditUserInfoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class EditorActivity extends Activity
    implements MenuEventListener, ActionBarButton.IActionBarContainer, INtEditor,
        HistoryBarDriver.OnHistoryBarHeightChangeListener
{
    NtEditorWindowController _editorWindow;
    NtDocumentEditor _documentEditor;    
    String _documentID = null;
    String _driveID = null;
    boolean _isReadOnly = false;
    
    int _pageListShown = 4;
    NtPageList<?> _pageList;
    int _jumpListShown = 8;
    NtJumpList<?> _jumpList;
    int _jumpListPosition = 0;
    boolean _stopUpdateListLabel = false;
    boolean _actionBarShown = true;
    int _showError = 0;
    boolean _fullScreen = true;
    boolean _fragmentSaved = false;
    
    NtSetTextLocation _textUnitLocation;
    FxManager _fxmanager;

    // SearchTextBar
    NtSearchTextBar  _searchTextBar;

    private boolean mClosing = false;
    
    private PaintResponseChangedEventListener _paintResponseChangedListener = 
        new PaintResponseChangedEventListener();
    
    private LinkJumpChangeListener  _linkJumpChangeListener = null;
    static class LinkJumpChangeListener implements NtLinkJumpManager.NtLinkJumpManagerChangeListener {
        EditorActivity  mOwner;
        LinkJumpChangeListener( EditorActivity owner ){
            mOwner = owner;
        }
        public void sizeChanged() {
            // Size changes may arrive off the UI thread, so the label update is posted to the UI
            // thread.
            CmTaskManager.getInstance().safeRunOnUIThreadAsync( new Runnable() {
                @Override
                public void run() {
                    mOwner.updateJumpLabel();
                }
            });
        }
        /**
         * Clears the back reference to the activity.
         */
        public void dispose(){
            mOwner = null;
        }
    }
    
    MainViewport _rootView;
    private TextCursors _textCursors;

    /**
     * Unregisters the "PaintResponse" listener and removes the viewport from its parent; calling
     * it again does nothing once _rootView is null.
     */
    void detachViewport() {
        if (_rootView != null) {
            NtUserDefaults savedDefaults = NtUserDefaults.getInstance();
            savedDefaults.removeOnChangeListener("PaintResponse", _paintResponseChangedListener);
            RelativeLayout layout = (RelativeLayout)_rootView.getParent();
            if (layout != null) {
                layout.removeView(_rootView);
            }
            _rootView.setTurnOverMediator(null);
            _rootView = null;
        }
    }
    
    /**
     * The insertion cursor and both selection handles are removed from the parent of the insertion
     * cursor.
     */
    void detachTextCursorView() {
        if (_textCursors != null) {
            final ViewGroup root = (ViewGroup)_textCursors._ins.getParent();
            root.removeView(_textCursors._ins);
            root.removeView(_textCursors._selL);
            root.removeView(_textCursors._selR);
            _textCursors = null;
        }
    }
    
    private void saveOnClose() {
        // terminate TrialMode
        NtTrialManager trialManager = NtTrialManager.getInstance();
        if (trialManager.isTrialMode()) {
            trialManager.endTrialModeUI();
        }

        final Map<String, Object> srcInfo;
        NtNoteController mainSheet = getMainSheet();
        if (mainSheet != null) {
            // The viewport is shut down and the source-app info is read while the main sheet is
            // still reachable; the background save runs after the editor window has been detached.
            mainSheet.shutdownViewport();
            srcInfo = mainSheet.getEditValueAsDictionary("srcInfo");
        }
        else {
            srcInfo = null;
        }

        try {
            // Cancels any pending "RestoringPage" task by queuing an empty task under the same
            // name; a failure here is logged and the save in the finally block still runs.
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
                final NtEditorWindowController window = _editorWindow;
                CmLog.debug("saving %s", docid);
                // CLOSING stays true from here until the background save reports completion,
                // including when it ends with an error.
                NtDocumentEditor.CLOSING = true;
                detachEditorWindowController();
                _documentEditor = null;
                // Closing and saving run on a background task, so the activity can finish without
                // waiting for the write; the window is captured in a final local because the field
                // was already detached above.
                CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The document is only sent back to the originating app when the main
                        // sheet carried "srcInfo"; the send happens before the document is closed.
                        if (srcInfo != null) {
                            handleSendToSrcApp(window.getDocument(), srcInfo);
                        }
                        window.closeDocument(NtEditorWindowController.DiscardOption.Auto);
                    }
                }, null, new CmTaskManager.IOnCompleted() {
                    @Override
                    public void onCompleted(Throwable error) {
                        // Cleared in the completion callback rather than after the call, because
                        // the save is still running when ensureRunOnBackground returns.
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
            // Retained data is cleared even when the activity has no editor window.
            RetainData.clearData();
        }
    }
    
    /**
     * Sends the document back to the package and class named in "srcInfo", as an atdoc or a PDF
     * according to "sendbackformat"; any other value sends nothing.
     */
    private void handleSendToSrcApp(NtDocument doc, final Map<String, Object> info) {
        final String srcPackage = CmUtils.toString(info.get("package"));
        final String srcClass = CmUtils.toString(info.get("class"));
        NtShare.ISendAction action = new NtShare.ISendAction() {
            @Override
            public void sendFile(File file, final String mimeType, String subject, String text, String[] addressArray) {
                final Uri _uri = Uri.fromFile(file);
                // The intent is started on the UI thread from whichever activity is current at
                // that time, because this activity may already be finishing.
                CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent  = new Intent("com.zenvitec.note.SENDBACK");
                        intent.setClassName(srcPackage, srcClass);
                        intent.setDataAndType(_uri, mimeType);
                        // NEW_TASK is set because the starting activity is not necessarily the one
                        // being closed.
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
     * Restarts this activity with CLEAR_TOP and a "discardActivity" command; trial mode is ended
     * fully here, not just its UI.
     */
    public static void discardActivity(Activity activity) {
        NtTrialManager trialManager = NtTrialManager.getInstance();
        if (trialManager.isTrialMode()) {
            trialManager.endTrialModeUI();
            trialManager.endTrialMode();
        }
        
        Intent intent = new Intent(CmUtils.getApplicationContext(), EditorActivity.class);
        intent.putExtra("command", "discardActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public boolean isClosing() {
        synchronized (this) {
            return mClosing;
        }
    }    
    
    @Override
    public void closeDocument() {
        returnToCabinet();
    }
    
    /**
     * On trial mode the user is first asked to end the trial; the close only proceeds when the
     * dialog's listener runs.
     */
    private void returnToCabinet() {
        synchronized (this) {
            if (mClosing) {
                return;
            }
        }
        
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
     * The flag is tested and set inside one lock so that only one caller runs the close sequence;
     * a second tap or a dialog answer arriving later returns here without saving twice.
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
        
        try {
            try { 
                saveOnClose();
            }
            catch (Throwable e) {
                CmLog.error(e);
            }
        }
        finally {
            // When another activity has come to the front during the close, this one only finishes
            // and no note list is opened.
            if (UiCurrentActivityManager.getInstance().getCurrentActivity() != EditorActivity.this) {
                this.finish();
                return;
            }
            
            Intent intent;
            // Tablets return to MainActivity; other screen sizes return to the note list activity.
            if( CmUtils.isTabletSize() ){
                intent = new Intent( EditorActivity.this, MainActivity.class );
            }else{
                intent = new Intent( EditorActivity.this, NoteListViewActivity.class );
            }
            intent.putExtra( "fromEditorActivity", docid );
            {
	            NtMRUDocList mru = NtMRUDocList.getInstance();
	            NtMRUDocList.Item item = mru.getCurrentSelection();
	            // With no history selection, both IDs are still put as null so the receiving
	            // activity finds the keys.
	            if (item == null) {
	                intent.putExtra("docId", (String)null);
	                intent.putExtra("driveId", (String)null);
	            } else {
	            	String srcDocId = item.srcDocId();
	                // When the selected history item has a non-empty source document ID, that ID
	                // is passed instead of the item's own ID.
	                if(srcDocId != null && !srcDocId.isEmpty()){
	                	intent.putExtra("docId", srcDocId);
	                }else{
	                	intent.putExtra("docId", item.docId());
	                }
	                intent.putExtra("driveId", item.driveId());
	            }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity( intent );
            this.finish();
            overridePendingTransition(R.anim.slide_in_notelist_from_left, R.anim.slide_out_editor);
        }
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        // Fragment state requests are handled after the base class has restored the view
        // hierarchy.
        processFragmentStateRequests();
    }
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CmLog.debug("EditorActivity.onSaveInstanceState");
        outState.putBoolean("IWillBeBack", true);
        outState.putInt("ShowError", _showError);
        outState.putInt("PageListShown", _pageListShown);
        outState.putInt("JumpListShown", _jumpListShown);
        // -1 is saved as the jump list position when the jump list does not exist.
        outState.putInt("JumpListPosition", _jumpList != null ? _jumpList.getSelectedIndex() : -1);
        // A value of 0 in _pageListShown or _jumpListShown marks that list as shown; the page list
        // is checked first, so only one list's multi-selection is saved.
        if(_pageListShown == 0 && _pageList.isMultiSelectMode()){
            ArrayList<Integer>selections = _pageList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList( "ListMultiSelections", selections);
            
        }else if(_jumpListShown == 0 && _jumpList.isMultiSelectMode()){

            ArrayList<Integer>selections = _jumpList.getSelectedItemIndexes();
            outState.putBoolean("ListMultiSelectionMode", true);
            outState.putIntegerArrayList( "ListMultiSelections", selections);
            
        }else{
            // An empty selection list is always written so that restoring code can read the key
            // unconditionally.
            outState.putBoolean("ListMultiSelectionMode", false);
            outState.putIntegerArrayList( "ListMultiSelections", new ArrayList<Integer>());
        }
        outState.putBoolean("SetTextUnitLocationShown", _textUnitLocation != null ? _textUnitLocation.isVisible() : false);
        UnTextEditUserInfoView userInfoView = getUnTextEditUserInfoView();
        boolean isUnTextEditUserInfoViewShown 
            = userInfoView != null && userInfoView.getVisibility() == View.VISIBLE;
        outState.putBoolean("UnTextEditUserInfoViewShown", isUnTextEditUserInfoViewShown  );

        outState.putBoolean("FullScreen", _fullScreen);
        
        outState.putString("docid", _documentID);
        outState.putString("driveid", _driveID);
        outState.putBoolean("IsReadOnly", _isReadOnly);

        // save hover selector state
        CustomHoverSelectorView selector = (CustomHoverSelectorView)findViewById(R.id.CustomHoverSelectorView);
        if (selector != null) {
            int[] hoverData = selector.get_restorData();
            outState.putIntArray("HoverData", hoverData);
        }
        
        // Save NtSearchTextBar info.
        if (_searchTextBar != null) {
            boolean isShown = (_searchTextBar.getVisibility() == View.VISIBLE) ? true : false;
            outState.putBoolean("SearchTextBarShown", isShown);
        }
        
        boolean isVisible = getTextUnitInputStyleBarVisible();
        outState.putBoolean("TextUnitInputStyleBarShown", isVisible);
        
        UiTinyPalletViewGroup pallet = UiTinyPalletViewGroup.getPallet();
        if( pallet != null )
            outState.putBoolean("VoicePalletShown", pallet.getVoicePalletShown());
        
        // Marked before the fragment visibility is stored, so later code can tell that instance
        // state has already been saved.
        _fragmentSaved = true;
        storeFragmentState( outState, R.id.actionbar, "ActionBarShown" );
        storeFragmentState( outState, R.id.bottombar, "BottomBarShown" );
        
        // 履歴バー選択情報保存
        NtMRUDocList mru = NtMRUDocList.getInstance();
        NtMRUDocList.Item item = mru.getCurrentSelection();
        if (item != null) outState.putString("HistoryBarSelection", item.docId());

        // ヒントヘルプ種類の保存
        int[] hitHelpKinds =  _fxmanager.getHintHelpVisibleList();
        outState.putIntArray("HitHelpVisibleList",  hitHelpKinds);
    }
    
    private void storeFragmentState( Bundle state, int id, String key ){
        Fragment f = this.getFragmentManager().findFragmentById( id );
        // False is stored when the fragment is missing as well as when it is hidden.
        state.putBoolean( key, f != null && f.isVisible() );
    }
    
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
    
    @Override
    public void setTextUnitInputStyleBarVisible(boolean visible) {
        // 編集ウィンドウが無い状態では何もせずに帰る.
        if(_editorWindow == null){
            return;
        }
        // A request to show the bar is ignored when the bar's own setting says it should not be
        // shown; hiding is always applied.
        if(NtTextUnitInputStyleBar.beTextUnitInputStyleBarShown() != visible
                && visible == true){
            return;
        }
        
        getTextUnitInputStyleBar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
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
        _pageList.initializeList(controller, gid);
        updatePageLabel();
        // Multi-selection is only restored into the page list when it was the shown list at save
        // time.
        if(_pageListShown == 0){
            boolean isMultiSelectionMode = savedInstanceState.getBoolean("ListMultiSelectionMode");
            if(isMultiSelectionMode){
                ArrayList<Integer> selections = savedInstanceState.getIntegerArrayList( "ListMultiSelections");
                _pageList.setMultiselections(selections);    
            }
        }
        _pageList.updateListMargin();
        updatePageListInfoIcon();
        updatePageButtonInfoIcon();
        updatePageListTagIcon();
    }

    private void initJumpList(final NtNoteController controller,Bundle savedInstanceState){
        // add event handler
        if(_linkJumpChangeListener == null) {
            _linkJumpChangeListener = new LinkJumpChangeListener( this );
            controller.getLinkJumpManager().addListener( _linkJumpChangeListener );
        }

        updateJumpNavigationButtons();
        _jumpList.initializeList(controller, _jumpListPosition);
        updateJumpLabel();
        // Multi-selection is only restored into the jump list when it was the shown list at save
        // time.
        if(_jumpListShown == 0){
            boolean isMultiSelectionMode = savedInstanceState.getBoolean("ListMultiSelectionMode");
            if(isMultiSelectionMode){
                ArrayList<Integer> selections = savedInstanceState.getIntegerArrayList( "ListMultiSelections");
                _jumpList.setMultiselections(selections);
            }
        }
        _jumpList.updateListMargin();
    }
}
