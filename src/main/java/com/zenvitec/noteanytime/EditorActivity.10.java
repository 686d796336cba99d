package com.zenvitec.noteanytime;
import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.mutable.Mutable;
import com.zenvitec.ex.SendDialog;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.media.voice.ui.VcPlayerBar;
import com.zenvitec.media.voice.ui.VcPlaylist;
import com.zenvitec.ns.ui.NsCollaboModeViewBase;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtFocusOption;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtPrintPDF;
import com.zenvitec.nt.NtSetTextLocation;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtTextUnitInputStyleBar;
import com.zenvitec.nt.NtTrialManager;
import com.zenvitec.nt.NtUnitController;
import com.zenvitec.nt.itemlist.NtJumpList;
import com.zenvitec.ui.CustomHoverSelectorView;
import com.zenvitec.ui.DetailWindow;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.ScrollButtonManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.UiTinyPalletViewGroup;
import com.zenvitec.ui.dialog.UiDialog;
import com.zenvitec.ui.flexible.FxManager;
import com.zenvitec.ui.flexible.FxManagerDef;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextEditUserInfoView;
import com.zenvitec.un.text.UnTextUnit;
import java.util.ArrayList;
import java.util.List;

public class EditorActivity
	extends Activity
	implements MenuEventListener,
			   ActionBarButton.IActionBarContainer,
			   INtEditor,
			   HistoryBarDriver.OnHistoryBarHeightChangeListener
{
	CustomHoverSelectorView _hover=null;
	NtEditorWindowController _editorWindow = null;
	HistoryBarDriver _historyBarDriver = null;
	DetailWindow _detailWindow = null;
	NtJumpList<?> _jumpList = null;
    NtSetTextLocation _textUnitLocation = null;
    ScrollButtonManager _scrollButtonManager = null;
	EditorActivityModeBarController _modeBarController = null;
    FxManager _fxmanager = null;
    VcPlayerBar _playerBar = null;
    VcPlaylist _playlist = null;

	public void setMainMenu( ArrayList<UiMenuItem> mis )
	{
		NtCommandManager comman = getCommandManager();
		if( comman == null )
			return;
		
		// トライアル版ではノート設定は表示しない
		{	
			// In trial mode the note settings and note template settings items are left out.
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
				// This reads _editorWindow directly, unlike getCommandManager above, so it assumes
				// the field is set whenever the singleton exists.
				NtPageController pageController = _editorWindow.getDocument().getMainSheet().getCurrentPage();
				boolean	background_is_changeable = pageController.canSetBackgroundImage();	// 現在表示中ページの背景を変更可能
				{
					//  サブメニュ
					{
						// Paper and background items are grouped into one submenu, and the submenu
						// entry is added only if at least one item in it is enabled.
						ArrayList<UiMenuItem> subMenu = new ArrayList<UiMenuItem>();

						// Paper select and background settings depend on whether the current
						// page's background can be changed. Paper size and cover insertion do not.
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
						
						if( !subMenu.isEmpty() )
						{
							UiMenuItem mi = new UiMenuItem(subMenu, R.string.Menu_PaperOrBackground_Prop, R.drawable.menuicon_paper_setting_n, R.drawable.menuicon_paper_setting_n);
							mis.add(mi);
						}
					}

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

			// The file log stop item appears only while file logging is enabled. Its caption is a
			// literal string, not a resource.
			if( CmLog.isFileLogEnabled() )
			{
				UiMenuItem mi = new UiMenuItem();
				mi.set_command(PopupCommand.STOP_FILELOG);
				mi.set_caption("Stop Log");
				mis.add(mi);
			}
		}
	}
	
    public void openMainMenu(View anchor)
    {
    	// The menu is not opened while the task manager is busy. A null anchor falls back to the
    	// main menu button's view.
    	if( CmTaskManager.getInstance().isBusy() )
    		return;
		if ( anchor == null ) {
			anchor = getFxmanager().getView(FxManagerDef.FxId.FXUIID_MAIN_MENU);
		}
        getFxmanager().execFxUi(FxManagerDef.FxId.FXUIID_MAIN_MENU, anchor, null, FxManager.FxAnchorState.TOP);
    }

	public void openShareMenu(View anchor) {
		if( CmTaskManager.getInstance().isBusy() )
			return;
		ArrayList<UiMenuItem> pmis = new ArrayList<UiMenuItem>();
		setShareMenu(pmis);
		showActionMenu(pmis, anchor);
	}


    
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
			UiMenuItem mi = new UiMenuItem();
			mi.set_command(PopupCommand.SENDWINDOW_PRINT);
			mi.set_captionid(R.string.SendWindow_Print);
			mi.set_NormalIcon_resid(R.drawable.menuicon_send_printer_n);
			pmis.add(mi);
		}
		
	}
    
    
    /**
     * Returns null when there is no editor window singleton, and callers must check for this.
     */
    static private NtCommandManager getCommandManager()
    {
    	NtEditorWindowController _editorWindow = NtEditorWindowController.getInstance();
    	if( _editorWindow == null )
    		return null;
    	
    	return _editorWindow.getCommandManager();
    }
	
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

    @Override
    public void onSelect( View anchor, Object objid, Object objarg )
    {
        // NtCommand selections run through the command manager with objarg as their context, and
        // PopupCommand selections go to doCommand. Any other id type is ignored.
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
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		// Soft input is not brought back while a UiDialog exists. It is also skipped when focus is
		// on the keyword field, so that field keeps the keyboard.
		if( !UiDialog.Exists() )
		{
			if( hasFocus )
			{
		    	final View focusedView = getCurrentFocus();
		    	boolean ignore = focusedView != null && focusedView.getId() == R.id.stb_keyword;
				if(!ignore) {
					UnTextUnit tu = UnTextUnit.getFocusedTextUnit();
					if( tu != null )
						tu.focusToViewForSoftInputAndShowSoftInput();
				}
			}
		}

		// The super call runs after the focus handling on every path.
		super.onWindowFocusChanged( hasFocus );
	}
	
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
    	// Returns true if either the hover selector or the detail window reported that it handled
    	// the command. Every listener is still notified whatever the earlier results were.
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

        // getDetailWindow is checked for null, but _detailWindow is what gets notified, so the
        // field must already hold the window whenever the getter returns non-null.
        if( getDetailWindow() != null && _detailWindow.notifySelectCommand(cmd, result) ) {
            ret = true;
        }

        if( cmd == NtCommand.CMD_SET_NOTEMODE )
        {
        	// In text note mode, flag 32 is set as a hide condition for the scroll buttons; any
        	// other mode clears that same flag, so conditions set by other flags are not touched.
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
	
	@Override
	public void showSetTextUnitLocationView( NtNoteController note, NtSetTextLocation.NtSetTextLocationListener listener )
	{
		// When no listener is given, a default one is used that only closes the location view on
		// tap; text unit taps and creation requests are ignored.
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

		note.setSetTextLocationViewSettings(_textUnitLocation);
		_textUnitLocation.setTextLocationListener(listener);
	    setFragmentState( _textUnitLocation, View.VISIBLE );
	}
	
	
	@Override
	public void closeSetTextUnitLocationView()
	{
		// The listener is cleared before the view is hidden, so no callback reaches a listener
		// that is no longer current.
		_textUnitLocation.setTextLocationListener(null);
		setFragmentState( _textUnitLocation, View.GONE );
	}
	
	public View getInputViewForTLE() {
		return findViewById(R.id.inputViewForTLE);
	}

	//	コラボモード変化通知  EditorCallback■NotifyCollaboModeChanged
	@Override
    public void collaboModeChanged(boolean isCollaboMode)
    {
		_modeBarController.collaboModeChanged();
		_hover.updateSharePallet( false );
        _historyBarDriver.onCollaboModeChanged(isCollaboMode);

		_fxmanager.updateNaviBarRightBtns(isCollaboMode);
    }
	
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
	 * With is_create false this never creates a fragment, so state queries such as isShowPlayerBar
	 * do not add a player bar as a side effect. When null, it first looks up an existing fragment
	 * by the "PlayerBar" tag, which lets it reuse one the fragment manager already holds.
	 */
	public VcPlayerBar getPlayerBar(boolean is_create){
		if( _playerBar == null ){
    		FragmentManager fm = getFragmentManager();
    		_playerBar = (VcPlayerBar)fm.findFragmentByTag("PlayerBar");
    		if( _playerBar == null && is_create){
    			_playerBar = new VcPlayerBar();
    			fm.beginTransaction().add( R.id.playerbar_layer, _playerBar, "PlayerBar" ).hide( _playerBar ).commit();
    		}
    	}
    	// Creating the fragment only adds it and hides it in the same transaction; it is never
    	// shown here, so callers must show it themselves (showPlayerBar does this through
    	// showFragment).
    	return _playerBar;
	}

	@Override
	public VcPlaylist getPlaylist(){
		if( _playlist == null ){
			_playlist = (VcPlaylist)getFragmentManager().findFragmentByTag("Playlist");
		}
    	return _playlist;
	}

	@Override
	public Boolean isShowPlayerBar(){
		// Returns false both when no player bar exists and when it exists but is hidden; only a
		// created and unhidden fragment counts as shown.
		return getPlayerBar(false)==null ? false : _playerBar.isHidden()?false:true;
	}

	@Override
	public Boolean isShowPlaylist(){
		return getPlaylist()==null ? false : _playlist.isHidden()?false:true;
	}


	@Override
	public void showPlayerBar(boolean show_play_list){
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
		if( CmUtils.isTabletSize() ){
			if( !isShowPlaylist() ){
				if( getPlaylist()==null ){
					FragmentManager fm = getFragmentManager();
					// The new fragment is added hidden under the "Playlist" tag so later
					// getPlaylist calls can find it, and is then unhidden by showFragment below.
					_playlist = new VcPlaylist();
					fm.beginTransaction().add( R.id.playlist_layer, _playlist, "Playlist" ).hide( _playlist ).commit();
				}
				showFragment(_playlist);
			}
		}
	}

	@Override
	public void hidePlayerBar(){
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

	private void onFeatureConditionChanged(NtFeatureManager fman){
        // The redraw is posted to the UI thread because this notice may arrive on another thread.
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

    public void showSendDialog(final PopupCommand id) {
		// The text to send is held in a Mutable so that the dialog's close listener can read the
		// value computed here.
		final Mutable<String> sendTextMutable = new Mutable<String>();
		final NtEditorWindowController editorWindow = NtEditorWindowController.getInstance();
		final NtNoteController noteController = editorWindow.getMainSheet();
		if(noteController!=null) {
			final NtDocument document = noteController.getDocument();

			if (PopupCommand.SEND_TARGET_SERVICE_APPLICATION == id) {
				// Collects the focused text unit, or the text units selected inside a drawing
				// unit. When nothing qualifies, the list stays null and the text option is
				// disabled.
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
				if(textUnits!=null) {
					String sendText = UnTextUnit.extractTextInTextUnits(textUnits);
					// Extracted text that is empty is treated as null, which disables the text
					// option in the dialog as well.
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
					// Cancelling the dialog does nothing. Otherwise the action taken depends on
					// which popup command opened the dialog.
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

	public ArrayList<UiMenuItem> getMruItemMenu() {
        // No history menu is offered on tablet-size screens, and null is returned when there is no
        // history bar.
        if (CmUtils.isTabletSize()) {
        	return null;	// サポート外
        }
        return (_historyBarDriver != null) ? _historyBarDriver.getMenuItems() : null;
    }

	public void updatePageNavigationButtonsByShowSoftInput(boolean isShowSoftInput){
		// The navigation buttons are hidden only when the soft input really is not visible, since
		// the notice alone is not trusted.
		if ( isShowSoftInput ) {
			updatePageNavigationButtons();
		} else {
			if( !isSoftInputVisible() ) {
				hidePageNavigationButtons();
			}
		}
	}
}
