package com.zenvitec.noteanytime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.graphics.PointF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.ct.template.CtTemplateManager;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.lb.LbInAppPurchaseConstants;
import com.zenvitec.lb.LbInAppPurchaseManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.media.voice.controller.VcRecordingsDef;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtLayerController;
import com.zenvitec.nt.NtPageController;
import com.zenvitec.nt.NtShare;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.cabinet.PromotionDialogManager;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.nt.sns.TumblrSendImage;
import com.zenvitec.ui.HistoryBarDriver;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.dialog.PoisonousMushroomCreatorDialog;
import com.zenvitec.ui.library.develop.StoreServerSelectDialog;
import com.zenvitec.un.form.UnBGFormUnit;
import java.util.List;

public class EditorActivity extends Activity
	implements
		MenuEventListener,
		ActionBarButton.IActionBarContainer, 
		INtEditor,
		HistoryBarDriver.OnHistoryBarHeightChangeListener
{
	/**
	 * Indexed by menu item id in onOptionsItemSelected, so the order of PopupCommand constants is
	 * the id scheme; reordering the enum changes which command an existing id selects.
	 */
	static final PopupCommand[] MENU_ID_MAP = PopupCommand.values();
	
	MainViewport _rootView;
	boolean _actionBarShown = true;
    NtEditorWindowController _editorWindow;
    
    @Override
    public Viewport getViewport()
    {
    	return _rootView;
    }

	/**
	 * Returns 0 when the bar is hidden, its fragment is not attached, or its view is not yet
	 * created, so callers can lay out before the bar exists.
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
    
    public ActionBar getTopAppBar()
    {
    	// Null when no fragment is attached under R.id.actionbar; callers must check.
    	return (ActionBar)getFragmentManager().findFragmentById(R.id.actionbar);
    }
    
	/**
	 * A pressed button always gets the push background; on release it keeps that background only
	 * while selected, otherwise the background is cleared. The share variant is used while
	 * collaboration sharing is active.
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
	
	/**
	 * Returning false suppresses the hardware options menu; commands arrive through doCommand
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// not to display menu when pressed hardware options-menu button.
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The menu item id is taken as an ordinal of PopupCommand, so items must be added with id
		// equal to the enum ordinal; an id outside 0..values().length-1 throws
		// ArrayIndexOutOfBoundsException before any command runs.
		PopupCommand id = MENU_ID_MAP[menuItem.getItemId()];
		if( doCommand(id) )
			return true;
		else
			return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Returns true when the command was handled here, including cases that deliberately do
	 * nothing; false only for commands not listed, letting the caller fall back to the default
	 * handling.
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
		// Accepted as handled with no action, so the menu does not fall through to the superclass.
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
			// Assumes the current page's child at the FORM layer index exists and that its first
			// child is a UnBGFormUnit; a page without that layer or with another unit type there
			// throws instead of returning false.
			UnBGFormUnit top = (UnBGFormUnit)(lst.get(NtLayerController.LayerIndex.FORM.intValue()).getChild(0));
			top.sampling();
			break;
		}
		case SYSTEM_RESET:
		    // Both the system settings and the template manager are reset before the confirmation
		    // is shown, so the message only appears once both calls have returned.
		    NtSystemSettings.getInstance().resetAllSettings();
		    CtTemplateManager.instance().resetAllSettings();
	        // The dialog is built on the activity the editor window controller reports as current,
	        // not necessarily this one, so it appears over whichever editor is in front.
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
			
		// Both send targets go to the same dialog; the command itself is passed so the dialog can
		// tell which target was chosen.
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
			// The command reads this activity back out of the context's extra data under this key,
			// so the key string must match on both sides.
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
			// The call is made before file logging stops.
			PmCentre.detox("PMVLOGMR");
			CmLog.stopFileLog();
			break;
		case DUMMY_PROMOTION_COUNTER_RESET:
			// Zero clears the promotion counter; the other promotion cases set it to fixed values
			// (16, 3, 10, 50) to exercise each promotion without waiting for real use.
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
			String tag = "DCServerSelectDialog";
			// The fixed tag keeps a second tap from stacking another server selection dialog while
			// one is still attached to the fragment manager.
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
			// Each server type uses its own tag, so dialogs for different servers can be open
			// together, but only one per type.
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
		// These cases register a purchase for an old service product id with a display name given
		// inline; the gold service and item cases below pass a constants id and a string resource
		// instead.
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
			// Same guard as the server dialogs: a dialog already shown under this tag is not
			// created again.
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
}
