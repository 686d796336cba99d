/*
 * Maps UI identifiers (FxId) to commands, titles and icons through the table
 * FxManagerDef.fxuiitemlist, builds nested action menus from the static FxId arrays, and runs the
 * chosen command through the current activity's NtCommandManager. A menu is kept only if at least
 * one of its items is enabled, and that check recurses through submenus. Navigation-bar buttons
 * are created by makeNaviBarRightBtns and tagged with their FxId; onClick routes them to execFxUi,
 * and the update and notify methods later refresh their images and enabled state. Help anchors are
 * collected in m_uiPartList for the HelpController. Per-group display counts kept in
 * NtUserDefaults decide whether a hint help is shown.
 */
package com.zenvitec.ui.flexible;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.media.voice.audio.VcRecorder;
import com.zenvitec.media.voice.controller.VcRecordingsManager;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.EditorActivityModeBarController;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtCommandManager;
import com.zenvitec.nt.NtDocument;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtNoteController;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.notify.NtAnytimeNotifyButton;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.CustomHelpView;
import com.zenvitec.ui.CustomMenuView;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.ShowBarButton;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.NoteListViewActivity;
import com.zenvitec.ui.flexible.FxManagerDef.FxId;
import com.zenvitec.ui.flexible.FxManagerDef.MMJFXIdListStruct;
import com.zenvitec.ui.help.HelpController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ActivityのMenuを一括して管理し、コマンドを実行する。
 */
public class FxManager implements View.OnClickListener {
	/**
	 * Held weakly so this manager does not keep the activity alive; getCommandManager,
	 * showActionMenu, getHelpView and showSupportWeb return null or do nothing once it has been
	 * collected.
	 */
	WeakReference<Activity> _activity;
	/**
	 * Filled only by makeNaviBarRightBtns, in creation order; every entry carries its FxId as the
	 * view tag, which updateViewImage, notifyEnableCommand, getVoiceAnchor and getView cast back
	 * without checking.
	 */
	ArrayList<View> _barRightBtns = new ArrayList<View>();
	
	float _density = CmUtils.getDisplayMetrics().density;
	
	/**
	 * Created lazily by launchHelp or restoreHintHelpVisibleList; until then
	 * getHintHelpVisibleList returns null and updateHintHelp does nothing.
	 */
	HelpController			m_helpController;
	/**
	 * Lists that end in FXUIID_NON are cut at that entry by setEnableMenu, isEnable and
	 * makeContextMenu, so anything placed after the terminator is never shown; lists without it
	 * are read to their end.
	 */
	static FxId[] sTextContextMenu = {
			FxId.FXUIID_TEXT_CTX_SELECT,
			FxId.FXUIID_TEXT_CTX_SELECTALL,
			FxId.FXUIID_TEXT_CTX_CUT,
			FxId.FXUIID_TEXT_CTX_COPY,
			FxId.FXUIID_TEXT_CTX_PASTE,
			FxId.FXUIID_TEXT_CTX_REMOVE,
			FxId.FXUIID_TEXT_CTX_DECO_MENU,
			FxId.FXUIID_TEXT_CTX_TEXTALIGN,
			FxId.FXUIID_TEXT_CTX_BULLETEDLIST_MENU,
			FxId.FXUIID_TEXT_CTX_VOICE_MENU,
			FxId.FXUIID_TEXT_CTX_OTHER_MENU,
			FxId.FXUIID_NON
	};
	static FxId[] sTextContextEdit = {
			FxId.FXUIID_TEXT_CTX_CUT,
			FxId.FXUIID_TEXT_CTX_COPY,
			FxId.FXUIID_TEXT_CTX_PASTE,
			FxId.FXUIID_TEXT_CTX_REMOVE,
			FxId.FXUIID_NON
	};
	static FxId[] sTextContextDeco = {
			FxId.FXUIID_TEXT_CTX_TEXTSTROKE_PEN,
			FxId.FXUIID_TEXT_CTX_TEXTFONT,
			FxId.FXUIID_TEXT_CTX_TEXTSIZE,
			FxId.FXUIID_TEXT_CTX_TEXTCOLOR,
			FxId.FXUIID_TEXT_CTX_BACKGROUNDCOLOR,
			FxId.FXUIID_TEXT_CTX_TEXTBOLD,
			FxId.FXUIID_TEXT_CTX_TEXTITALIC,
			FxId.FXUIID_TEXT_CTX_TEXTUNDERLINE,
			FxId.FXUIID_TEXT_CTX_TEXTSTRIKETROUGH,
			FxId.FXUIID_NON
	};
	private static FxId[] sTextContextAlign = {
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_LEFT,
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_CENTER,
			FxId.FXUIID_TEXT_CTX_TEXTALIGN_RIGHT,
			FxId.FXUIID_NON
	};
	static FxId[] sTextContextBulletedlist = {
			FxId.FXUIID_TEXT_CTX_TEXT_BULLETEDLIST,
			FxId.FXUIID_TEXT_CTX_TEXT_NUMBEREDLIST,
			FxId.FXUIID_TEXT_CTX_TEXT_DEMOTE_LISTLEVEL,
			FxId.FXUIID_TEXT_CTX_TEXT_PROMOTE_LISTLEVEL,
			FxId.FXUIID_TEXT_CTX_TEXT_REMOVE_LISTFORMAT,
			FxId.FXUIID_NON
	};
	static FxId[] sTextContextVoice = {
			FxId.FXUIID_TEXT_CTX_VOICE_PLAY_FROM_CREATE_TIME,
			FxId.FXUIID_TEXT_CTX_VOICE_PLAY_TAG,
			FxId.FXUIID_TEXT_CTX_VOICE_ASSOCIATE_TAG,
			FxId.FXUIID_TEXT_CTX_VOICE_DETACH_TAG_SELECTED_OBJECTS,
			FxId.FXUIID_NON
	};
	static FxId[] sTextContextOther = {
			FxId.FXUIID_TEXT_CTX_REEDIT,
			FxId.FXUIID_TEXT_CTX_RECONVERT,
			FxId.FXUIID_TEXT_CTX_INSERTDATE,
			FxId.FXUIID_TEXT_CTX_INSERTLINESEPARATOR,
			FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE,
			FxId.FXUIID_TEXT_CTX_TEXTUNITSTYLE_TO_SYSTEM,
			FxId.FXUIID_TEXT_CTX_SEPARATE_TEXTUNIT,
			FxId.FXUIID_TEXT_CTX_SHARE_OBJECT_INFO_VIEW,
			FxId.FXUIID_TEXT_CTX_WORDREGISTRATION,
			FxId.FXUIID_NON
	};
	/**
	 * Has no FXUIID_NON terminator, so every entry is read; FXUIID_ORDER_MENU,
	 * FXUIID_OPERATION_MENU and FXUIID_VOICE_MENU are menu ids, so they expand into their own
	 * lists as nested submenus.
	 */
	static FxId[] drawcontextmenu = {
			FxId.FXUIID_CUT, FxId.FXUIID_COPY, FxId.FXUIID_PASTE, FxId.FXUIID_REMOVE,	FxId.FXUIID_ORDER_MENU,	FxId.FXUIID_OPERATION_MENU,
			FxId.FXUIID_ADD_TEXT_UNIT, FxId.FXUIID_PUTIN_PARTS, FxId.FXUIID_PUTIN_SHAPE, FxId.FXUIID_EDIT_IMAGE, FxId.FXUIID_EDIT_WEBIMAGE,
			FxId.FXUIID_VOICE_MENU, FxId.FXUIID_COLLABO_MOVE_TO_SHARELAYER
	};
	
	static FxId[] ordermenu = {
			FxId.FXUIID_ORDER_LEFT, FxId.FXUIID_ORDER_RIGHT, FxId.FXUIID_ORDER_HORIZONTAL,
			FxId.FXUIID_ORDER_TOP, FxId.FXUIID_ORDER_BOTOTM, FxId.FXUIID_ORDER_VERTICAL,
			FxId.FXUIID_ORDER_HORIZONTAL_ADJUST, FxId.FXUIID_ORDER_VERTICAL_ADJUST};

	static FxId[] voicemenu = {
			FxId.FXUIID_VC_PLAY_FROM_AUTHOR_INFO,
			FxId.FXUIID_VC_PLAY_FROM_VOICE_TAG,
			FxId.FXUIID_VC_ADD_INDEX_AND_TAG,
			FxId.FXUIID_VC_DETACH_VOICE_TAG_SELECTED_OBJECTS
	};
	static FxId[] voicePhoneMenu = {
			FxId.FXUIID_VC_SHOW_PLAYLIST,
			FxId.FXUIID_VC_SHOW_WAVE_VIEW,
			FxId.FXUIID_VC_ADD_INDEX
	};
	static FxId[] operationmenu = {
			FxId.FXUIID_GROUPING, FxId.FXUIID_UNGROUP, FxId.FXUIID_CHANGE_STYLE, FxId.FXUIID_CHANGE_SHAPE_STYLE,
			FxId.FXUIID_BRING_TO_FRONT, FxId.FXUIID_BRING_TO_BACK, FxId.FXUIID_SELECT_BELOW, FxId.FXUIID_REGISTERMYITEM,
			FxId.FXUIID_TEXTUNIT_STYLE, FxId.FXUIID_TEXTUNIT_STYLE_TO_SYSTEM, FxId.FXUIID_TEXTUNIT_COMBINE,
			FxId.FXUIID_EDIT_CONVERTTEXT_TOFONT, FxId.FXUIID_EDIT_CONVERTTEXT_TOSTROKE, FxId.FXUIID_CHANGE_WEBPAGE,
			FxId.FXUIID_SHOW_OBJECT_INFO_VIEW
	};
	/**
	 * getMenuList returns this array directly for FXUIID_MAIN_MENU before it consults the table,
	 * so the table entry for the same id is never reached.
	 */
	static FxId[] mainmenu = {
			FxId.FXUIID_NAVI_GROUP, FxId.FXUIID_LOOK_NOTIFY, FxId.FXUIID_NOTE_SETTING, FxId.FXUIID_TEMPLATE_SETTING, FxId.FXUIID_PAPER_MENU, FxId.FXUIID_PDF_LOCATION, FxId.FXUIID_ACCOUNT, FxId.FXUIID_LOGOUT, FxId.FXUIID_SYSTEM_OPTION, FxId.FXUIID_LOOK_MANUAL, FxId.FXUIID_LOOK_STORE, FxId.FXUIID_ABOUT_MENU, FxId.FXUIID_DEBUG_MENU
	};
	static FxId[] mainmenu_share = {
			FxId.FXUIID_NAVI_GROUP, FxId.FXUIID_LOOK_NOTIFY, FxId.FXUIID_NOTE_SETTING, FxId.FXUIID_TEMPLATE_SETTING, FxId.FXUIID_PAPER_MENU, FxId.FXUIID_PDF_LOCATION,
			FxId.FXUIID_SEND_MENU, FxId.FXUIID_ACCOUNT, FxId.FXUIID_LOGOUT, FxId.FXUIID_SYSTEM_OPTION, FxId.FXUIID_LOOK_MANUAL, FxId.FXUIID_LOOK_STORE, FxId.FXUIID_ABOUT_MENU, FxId.FXUIID_DEBUG_MENU
	};
	static FxId[] papermenu = {
			FxId.FXUIID_PAPER_KIND_CHANGE, FxId.FXUIID_PAPER_SIZE_CHANGE, FxId.FXUIID_PAPER_BACKGROUND_SETTING, FxId.FXUIID_PAPER_ENABLE_COVER
	};
	static FxId[] sendmenu = {
			FxId.FXUIID_SEND_TUMBLR, FxId.FXUIID_SEND_APLI, FxId.FXUIID_SAVE_ALBUM
	};
	static FxId[] zoommenu = {
			FxId.FXUIID_ZOOM_ENTRE_PAPER, FxId.FXUIID_ZOOM_FIT_PAPER_WIDTH
	};
	static FxId[] aboutmenu = {
			FxId.FXUIID_LOOK_SUPPORT, FxId.FXUIID_MMJID_SIGNIN, FxId.FXUIID_MMJID_SIGNOUT, FxId.FXUIID_MMJID_ACCOUNT, FxId.FXUIID_LOOK_LEGAL_NOTICES, FxId.FXUIID_VERSION_NO
	};
	static FxId[] collabomenu = {
			FxId.FXUIID_COLLABO_NEW_DOCUMENT, FxId.FXUIID_COLLABO_BECOME_PRESENTER, FxId.FXUIID_COLLABO_RESIGN_PRESENTER,
			FxId.FXUIID_COLLABO_BECOME_CLERK, FxId.FXUIID_COLLABO_RESIGN_CLERK,
			FxId.FXUIID_COLLABO_MANAGE_MEMBER, FxId.FXUIID_COLLABO_DISABLE_WRITE_ACCESS, FxId.FXUIID_COLLABO_ENABLE_WRITE_ACCESS,
			FxId.FXUIID_COLLABO_SWITCH_FREE, FxId.FXUIID_COLLABO_SWITCH_MODERATED,
			FxId.FXUIID_COLLABO_RECEIVE_ALL_DATA,
			FxId.FXUIID_COLLABO_DISTRIBUTE_MENU, FxId.FXUIID_COLLABO_SERVICEINFO
	};
	static FxId[] collabodistributemenu =  {
			FxId.FXUIID_COLLABO_DISTRIBUTE_BY_APPLICATION, FxId.FXUIID_COLLABO_DISTRIBUTE_BY_URL
	};
	/**
	 * FXUIID_NEWPAGE_ADD_MENU, FXUIID_PHOTO_MENU and FXUIID_NOTE_MENU are themselves menu ids, so
	 * makeMenu turns each into a nested submenu built from addpagemenu, photomenu and notemenu.
	 */
	static FxId[] addmenu =  {
			FxId.FXUIID_NEWPAGE_ADD_MENU, FxId.FXUIID_PHOTO_MENU, FxId.FXUIID_PUTIN_SHAPE,
			FxId.FXUIID_PUTIN_PARTS, FxId.FXUIID_READ_WEBPAGE, FxId.FXUIID_NOTE_MENU, FxId.FXUIID_HISTORY_MENU
	};
	static FxId[] addpagemenu =  {
			FxId.FXUIID_NEW_PAGE, FxId.FXUIID_SELECTFORM_NEW_PAGE,
			FxId.FXUIID_SELECTDOC_NEW_PAGE, FxId.FXUIID_PASTETEXT_NEW_PAGE
	};
	static FxId[] photomenu =  {
			FxId.FXUIID_SELECT_PHOTOLIBRARY, FxId.FXUIID_TAKE_A_PICTURE,
	};
	static FxId[] notemenu =  {
			FxId.FXUIID_NEW_DOCUMENT, FxId.FXUIID_NEW_DOCUMENT_SELECT_PAPER, FxId.FXUIID_EDIT_AND_DUPLICATE_DOCUMENT_BY_CURRENT, FxId.FXUIID_COLLABO_NEW_NORMAL_DOCUMENT, FxId.FXUIID_NEW_DOCTEMPLATE_FROM_CURRENT
	};
	static FxId[] cabinetcommandmenu = {
			FxId.FXUIID_LOOK_NOTIFY, FxId.FXUIID_IMPORT_FILE_MENU, FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE, FxId.FXUIID_MEDIA_FILES, FxId.FXUIID_ACCOUNT, FxId.FXUIID_LOGOUT, FxId.FXUIID_SYSTEM_OPTION, FxId.FXUIID_LOOK_MANUAL, FxId.FXUIID_LOOK_STORE, FxId.FXUIID_ABOUT_MENU
	};
	/**
	 * Chosen by getMenuList instead of cabinetcommandmenu when CmUtils.isTabletSize() is false; it
	 * adds the cabinet search submenu and sort entries.
	 */
	static FxId[] cabinetCommandPhoneMenu = {
            FxId.FXUIID_LOOK_NOTIFY, FxId.FXUIID_CABINET_SEARCH_MENU, FxId.FXUIID_CABINET_SORT_CHG, FxId.FXUIID_IMPORT_FILE_MENU, FxId.FXUIID_COLLABO_BROWSE_OWNER_SITE, FxId.FXUIID_MEDIA_FILES, FxId.FXUIID_ACCOUNT, FxId.FXUIID_LOGOUT, FxId.FXUIID_SYSTEM_OPTION, FxId.FXUIID_LOOK_MANUAL, FxId.FXUIID_LOOK_STORE, FxId.FXUIID_ABOUT_MENU
    };
	
	static FxId[] cabinetsearchmenu = {
			FxId.FXUIID_CABINET_SEARCHING_SELECT_TAG, FxId.FXUIID_CABINET_SEARCHING_NOTHING_TAG, FxId.FXUIID_CABINET_SEARCHING_STRING, FxId.FXUIID_CABINET_SEARCHING_RELEASE
	};

	static FxId[] importfilemenu =  {
			FxId.FXUIID_IMPORT_DOC, FxId.FXUIID_IMPORT_PDF, FxId.FXUIID_IMPORT_OFFICE
	};
	static FxId[] cabinetaddmenu =  {
			FxId.FXUIID_NEW_DOCUMENT, FxId.FXUIID_CABINET_MAKE_FOLDER, FxId.FXUIID_CABINET_TAG_EDIT, FxId.FXUIID_CABINET_SD_MAKE_DRIVE, FxId.FXUIID_CABINET_SD_ADD_MEMBER
	};
	/**
	 * Pairs a menu id with the array of its entries; instances are created only in
	 * _FxUiDefMenuData.
	 */
	private static class FxUiMenuData{
		public FxUiMenuData(FxId fxid, FxId[] menus)
		{
			super();
			this.fxid = fxid;
			this.menus = menus;
		}
		public FxId fxid;
		public FxId[] menus;
	}

	/**
	 * getMenuList scans this table linearly and takes the first matching id; an id that is not
	 * listed yields null.
	 */
	static FxUiMenuData _FxUiDefMenuData[] = {
		new FxUiMenuData(FxId.FXUIID_DRAW_MENU, drawcontextmenu),
		new FxUiMenuData(FxId.FXUIID_OPERATION_MENU, operationmenu),
		new FxUiMenuData(FxId.FXUIID_VOICE_MENU, voicemenu),
		new FxUiMenuData(FxId.FXUIID_VOICE_PHONE_MENU, voicePhoneMenu),
		new FxUiMenuData(FxId.FXUIID_ORDER_MENU, ordermenu),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_MENU, sTextContextMenu),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_EDIT_MENU, sTextContextEdit),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_DECO_MENU, sTextContextDeco),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_TEXTALIGN, sTextContextAlign),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_BULLETEDLIST_MENU, sTextContextBulletedlist),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_VOICE_MENU, sTextContextVoice),
		new FxUiMenuData(FxId.FXUIID_TEXT_CTX_OTHER_MENU, sTextContextOther),
		new FxUiMenuData(FxId.FXUIID_MAIN_MENU, mainmenu),
		new FxUiMenuData(FxId.FXUIID_ABOUT_MENU, aboutmenu),
		new FxUiMenuData(FxId.FXUIID_PAPER_MENU, papermenu),
		new FxUiMenuData(FxId.FXUIID_SEND_MENU, sendmenu),
		new FxUiMenuData(FxId.FXUIID_ZOOM_MENU, zoommenu),
		new FxUiMenuData(FxId.FXUIID_COLLABO_MENU, collabomenu),
		new FxUiMenuData(FxId.FXUIID_COLLABO_DISTRIBUTE_MENU, collabodistributemenu),
		new FxUiMenuData(FxId.FXUIID_ADD_MENU, addmenu),
		new FxUiMenuData(FxId.FXUIID_NEWPAGE_ADD_MENU, addpagemenu),
		new FxUiMenuData(FxId.FXUIID_PHOTO_MENU, photomenu),
		new FxUiMenuData(FxId.FXUIID_NOTE_MENU, notemenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_COMMAND_MENU, cabinetcommandmenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_ADD_MENU, cabinetaddmenu),
		new FxUiMenuData(FxId.FXUIID_IMPORT_FILE_MENU, importfilemenu),
		new FxUiMenuData(FxId.FXUIID_CABINET_SEARCH_MENU, cabinetsearchmenu),
	};
	
	/**
	 * Returns the shared static array itself, so callers must not modify it. Example:
	 * FXUIID_CABINET_COMMAND_MENU on a non-tablet screen gives cabinetCommandPhoneMenu. getMenus
	 * and makeContextMenu iterate the result without a null check, so they need an id that has a
	 * list.
	 */
	static FxId[] getMenuList(FxId fxid) {
		FxId[] data = null;
		if(fxid == FxId.FXUIID_MAIN_MENU) {
			data =  mainmenu;
		} else if(fxid == FxId.FXUIID_CABINET_COMMAND_MENU) {
            // The tablet check is made on every call, so a change in screen classification takes
            // effect the next time a menu is built.
            if (CmUtils.isTabletSize()) 
            	data =  cabinetcommandmenu;
            else
            	data =  cabinetCommandPhoneMenu;
		} else {
			for(int ix = 0; ix < _FxUiDefMenuData.length; ix++) {
				if(_FxUiDefMenuData[ix].fxid == fxid) {
					data = _FxUiDefMenuData[ix].menus;
					break;
				}
			}
		}
		return data;
	}
	/**
	 * Decides whether an id opens a submenu instead of running a command. makeMenu,
	 * makeContextMenu, isEnable and execFxUi all branch on it, so an id added here also needs a
	 * list in getMenuList.
	 */
	static boolean isMenu(FxId fxid) {
		boolean ret = false;
		switch(fxid) {
			case FXUIID_PAPER_MENU:
			case FXUIID_SEND_MENU:
			case FXUIID_SEND_SNS_MENU:
			case FXUIID_CLOUD_MENU:
			case FXUIID_MAIN_MENU:
			case FXUIID_COLLABO_DISTRIBUTE_MENU:
			case FXUIID_COLLABO_MENU:
			case FXUIID_NEWPAGE_ADD_MENU:
			case FXUIID_PHOTO_MENU:
			case FXUIID_NOTE_MENU:
			case FXUIID_ADD_MENU:
			case FXUIID_CABINET_COMMAND_MENU:
            case FXUIID_CABINET_SEARCH_MENU:
			case FXUIID_MANUAL_MENU:
			case FXUIID_ABOUT_MENU:
			case FXUIID_ABOUT_MENU2:
			case FXUIID_CABINET_ADD_MENU:
			case FXUIID_CABINET_SYNC_MENU:
			case FXUIID_DRAW_MENU:
			case FXUIID_ORDER_MENU:
			case FXUIID_VOICE_MENU:
			case FXUIID_VOICE_PHONE_MENU:
			case FXUIID_OPERATION_MENU:
			case FXUIID_TRANS_TEXT_MENU:
			case FXUIID_EDIT_MENU:
            case FXUIID_DRAW_PHONE_MENU:
            case FXUIID_TEXT_CTX_MENU:
            case FXUIID_TEXT_CTX_EDIT_MENU:
            case FXUIID_TEXT_CTX_DECO_MENU:
            case FXUIID_TEXT_CTX_TEXTALIGN:
            case FXUIID_TEXT_CTX_BULLETEDLIST_MENU:
            case FXUIID_TEXT_CTX_VOICE_MENU:
            case FXUIID_TEXT_CTX_OTHER_MENU:
            case FXUIID_IMPORT_FILE_MENU:
				ret = true;
				break;
		}
		return ret;
	}
	
	public static boolean isHiddenVoiceMenu(FxId fxid) {
		return false;
	}

    /**
     * Records the help anchors for the current screen. m_uiPartList must be created before the
     * first setHelpItem call, because the field is declared without an initializer.
     */
    public FxManager(Activity activity) {
    	_activity = new WeakReference<Activity>(activity);

    	// ヘルプボタンの表示位置を設定／変更する。
    	m_uiPartList = new ArrayList<FxItem>();
    	// Editor anchors are registered without a null check, so the editor layout must contain
    	// all three views; the cabinet branch skips any view the layout does not have.
    	if (activity instanceof EditorActivity) {
    		// ノート編集画面
    		//  ・完了ボタン
    		View containerBtnAnchor = activity.findViewById(R.id.editor_commandbar_btn_done);
    		setHelpItem(FxId.FXUIID_BACK_CABINET, containerBtnAnchor, new Rect(), FxAnchorState.TOP);
    		//  ・ページタブ
    		containerBtnAnchor = activity.findViewById(R.id.editor_bottombar_pagelist_tab);
    		setHelpItem(FxId.FXUIID_PAGE_TAB, containerBtnAnchor, new Rect(), FxAnchorState.BOTTOM);
    		//  ・詳細ウィンドウ
    		containerBtnAnchor = activity.findViewById(R.id.editor_bottombar_dwindow);
    		setHelpItem(FxId.FXUIID_DETAILWINDOW, containerBtnAnchor, new Rect(), FxAnchorState.BOTTOM);
    		
    	} else {
    		// キャビネット画面
    		//  ・キャビネット用＋ボタン
    		View containerBtnAnchor = activity.findViewById(R.id.cabinet_commandbar_btn_addmenu);
    		if (containerBtnAnchor != null) {
    			setHelpItem(FxId.FXUIID_CABINET_ADD_MENU, containerBtnAnchor, new Rect(), FxAnchorState.TOP);
    		}
    		//  ・anytime ボタン
    		containerBtnAnchor = activity.findViewById(R.id.cabinet_anytime_button);
    		if (containerBtnAnchor != null) {
    			setHelpItem(FxId.FXUIID_CABINET_COMMAND_MENU, containerBtnAnchor, new Rect(), FxAnchorState.TOP);
    		}
    		//  ・同期実行
    		containerBtnAnchor = activity.findViewById(R.id.cabinet_refresh_button);
    		if (containerBtnAnchor != null) {
    			setHelpItem(FxId.FXUIID_CABINET_SYNC_BTN, containerBtnAnchor, new Rect(), FxAnchorState.TOP);
    		}
    	}
    }
	/**
	 * Reverse lookup from command to id; returns the first matching table entry, or FXUIID_NON
	 * when the command has none.
	 */
	public static FxId getFxId(NtCommand command) {
		for (MMJFXIdListStruct item : FxManagerDef.fxuiitemlist) {
			if (item.command == command) {
				return item.fxid;
			}
		}
		return FxId.FXUIID_NON;
	}
	/**
	 * Returns CMD_INVALID, never null, when the id has no table entry.
	 */
	public static NtCommand getNtCommand(FxId fxid) {
		for (MMJFXIdListStruct item : FxManagerDef.fxuiitemlist) {
			if (item.fxid == fxid) {
				return item.command;
			}
		}
		return NtCommand.CMD_INVALID;
	}

	/**
	 * Same lookup as getNtCommand; isEnable, execFxUi, makeMenu, findMenu and notifyEnableCommand
	 * all call this one.
	 */
	public static NtCommand getCommand(FxId fxid) {
		for (MMJFXIdListStruct item : FxManagerDef.fxuiitemlist) {
			if (item.fxid == fxid) {
				return item.command;
			}
		}
		return NtCommand.CMD_INVALID;
	}
	/**
	 * Only the first table entry with the id is checked: when its titlekey is 0 the loop breaks
	 * and 0 is returned, and later entries with the same id are not read. makeMenu drops a plain
	 * item whose title is 0.
	 */
	static int getTitle(FxId fxid) {
		for (MMJFXIdListStruct item : FxManagerDef.fxuiitemlist) {
			if (item.fxid == fxid) {
				if(item.titlekey != 0)
					return item.titlekey;
				else
					break;
			}
		}
		return 0;
	}

	/**
	 * Both special ids are resolved from live state on every call rather than from the table, so
	 * their icons follow the notify flag and the recording state. Other ids follow the same
	 * first-entry rule as getTitle, and 0 means no icon.
	 */
	public static int getImage(FxId fxid) {
		if (fxid == FxId.FXUIID_LOOK_NOTIFY) {
			if (NtSysInfoManager.existNotifyFlag()) {
				return R.drawable.menu_anytime_notify_n;
			} else {
				return R.drawable.menu_anytime_no_notify_n;
			}
		} else if (fxid == FxId.FXUIID_VC_NAVIGATION) {
			return getVcNavigationImage();
		}
		
		for (MMJFXIdListStruct item : FxManagerDef.fxuiitemlist) {
			if (item.fxid == fxid) {
				if(item.imageId != 0) {
					return item.imageId;
				} else {
					break;
				}
			}
		}
		return 0;
	}

    /**
     * Priority is recording, then playable, then the plain icon. Example: when the recorder is not
     * recording and the open document's recordings manager has a ticket, bar_btn_voice_playable is
     * returned. The recorder and the editor window controller are used without null checks.
     */
    public static int getVcNavigationImage() {
    	int resource = R.drawable.bar_btn_voice;
    	VcRecorder vcRecorder = VcRecorder.getSharedInstance();
    	if (vcRecorder.getRecordingStatus() == VcRecorder.VC_RECORDING_STATUS.RECORDING) {
    		resource = R.drawable.bar_btn_voice_recording;
    	} else {
    		NtDocument doc = NtEditorWindowController.getInstance().getDocument();
    		VcRecordingsManager vrm = (doc != null) ? doc.getRecordingsManager() : null;
    		if ((vrm != null) && vrm.hasTicket()) {
    			resource = R.drawable.bar_btn_voice_playable;
    		}
    	}
    	return resource;
    }
    
	/**
	 * Builds a new list on each call, so callers may change it freely.
	 */
	public ArrayList<FxId> getMenus(FxId fxid) {
		ArrayList<FxId> list = new ArrayList<FxId>();
		FxId[] data = getMenuList(fxid);
		setEnableMenu(list, data);
		return list;
	}
	/**
	 * Appends to the given list without clearing it; disabled entries are skipped and reading
	 * stops at FXUIID_NON.
	 */
	public void setEnableMenu(List<FxId> list, FxId[] data) {
		for (FxId fxid : data) {
			if (fxid == FxId.FXUIID_NON) {
				break;
			}
			if (isEnable(fxid)) {
				list.add(fxid);
			}
		}
	}
	/**
	 * A menu id counts as enabled when any of its entries is enabled, checked recursively up to
	 * the first enabled one. Example: FXUIID_ADD_MENU is enabled as soon as FXUIID_PUTIN_SHAPE's
	 * command is surely enabled. A menu id with no list counts as enabled.
	 */
	public boolean isEnable(FxId fxid) {
		if (isMenu(fxid)) {
			FxId[] menus = getMenuList(fxid);
			if (menus != null) {
				for (FxId mn : menus) {
					if (mn == FxId.FXUIID_NON) {
						break;
					}
					if (isEnable(mn)) {
						return true;
					}
				}
				return false;
			}
			return true;
		} else if (fxid == FxId.FXUIID_VERSION_NO) {
			return true;
		} else if (fxid == FxId.FXUIID_DEBUG_MENU) {
			return false;
		} else if (fxid == FxId.FXUIID_HISTORY_MENU) {
				if (!CmUtils.isTabletSize()) {
					return false;
				} else {
					return false;
				}
		}
		// A plain id is judged by its mapped command; when no command manager is available (no
		// activity, or an activity type that getCommandManager does not handle), the command
		// counts as enabled.
		NtCommand command = getCommand(fxid);
		if (command != null) {
			NtCommandManager mgr = getCommandManager();
			if (mgr != null) {
				if (!mgr.isCommandSurelyEnabled(command)) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * Dispatches a tap: either a special combined menu, a submenu, or a direct command. anchorview
	 * must be non-null for the menu paths, because showActionMenu reads its size and layout
	 * params.
	 */
	public void execFxUi(FxId fxid, View anchorview, Rect anchorrect, FxAnchorState anchorState) {
		NtEditorWindowController window = NtEditorWindowController.getInstance();
		if(window != null) {
			NtNoteController note = window.getMainSheet();
			if(note != null) {
				// Jump-setting mode is left before anything else runs, so the menu or command that
				// follows acts on the normal note mode.
				if(note.getCurrentNoteMode() == NtNoteController.NoteMode.JUMP_SETTING) {
					window.getCommandManager().execCommand(NtCommand.CMD_EXIT_JUMP_SETTING_MODE, null);
				}
			}
		}

		// Passes false so the soft keyboard stays open for this menu, unlike the other menu paths.
		if(fxid == FxId.FXUIID_FULLSCREEN_MENU) {
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			menus.add(new UiMenuItem(UiMenuItem.MenuKind.F_TOOLS));
			menus.add(new UiMenuItem(UiMenuItem.MenuKind.F_MODES));

			showActionMenu(menus, anchorview, CustomMenuView.MenuDirection.MENU_DOWN, false);
		} else if(fxid == FxId.FXUIID_UNDO_REDO_COMB) {
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			{
				UiMenuItem menu = new UiMenuItem();
				menu.set_command(NtCommand.CMD_UNDO);
				menu.set_captionid(getTitle(FxId.FXUIID_UNDO));
				menu.set_kind(UiMenuItem.MenuKind.UNDO_REDO_COMB);
				menus.add(menu);
			}
			{
				UiMenuItem menu = new UiMenuItem();
				menu.set_command(NtCommand.CMD_REDO);
				menu.set_captionid(getTitle(FxId.FXUIID_REDO));
				menu.set_kind(UiMenuItem.MenuKind.UNDO_REDO_COMB);
				menus.add(menu);
			}
			showActionMenu(menus, anchorview);
		} else if (isMenu(fxid)) {
			execMenu(fxid, anchorview);
		} else {
			// The anchor view travels in the CmContext under the key "AnchorView", so the command
			// can position its own UI against the tapped view; when there is no manager the tap is
			// ignored.
			NtCommandManager mgr = getCommandManager();
			if (mgr != null) {
				NtCommand command = getCommand(fxid);
				CmContext options = new CmContext();
				options.setExtData("AnchorView", anchorview);
				mgr.execCommand(command, options);
			}
		}
	}
	/**
	 * Does nothing while CmTaskManager reports busy, so a tap during a background task shows no
	 * menu.
	 */
	void execMenu(FxId fxid, View anchorview) {
		if (!CmTaskManager.getInstance().isBusy()) {
			ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
			makeMenu(fxid, menus);
			showActionMenu(menus, anchorview);
		}
	}
	/**
	 * Recursively converts the enabled ids into UiMenuItem objects: a submenu is added only when
	 * it has at least one item, and a plain id is added only when it has a title.
	 */
	void makeMenu(FxId fxid, ArrayList<UiMenuItem> menus) {
		ArrayList<FxId> list = getMenus(fxid);
		for (FxId i : list) {
			if(isHiddenVoiceMenu(i))
				continue;
			if (isMenu(i)) {
				ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
				makeMenu(i, submenus);
				if (submenus.size() > 0) {
					// The same resource is passed for both icon arguments, so the submenu icon
					// does not change with its state.
					UiMenuItem menu = new UiMenuItem(submenus, getTitle(i), getImage(i), getImage(i));
					menus.add(menu);
				}
			} else if (i == FxId.FXUIID_NAVI_GROUP) {
				UiMenuItem menu = new UiMenuItem(UiMenuItem.MenuKind.TOOLS);
				menus.add(menu);
			} else if (i == FxId.FXUIID_VERSION_NO) {
				UiMenuItem menu = new UiMenuItem(UiMenuItem.MenuKind.VERSION_INFO);
				menus.add(menu);
			} else if (i == FxId.FXUIID_DEBUG_MENU) {
				UiMenuItem menu = new UiMenuItem();
				menu.set_command(getCommand(i));
				menu.set_caption("デバッグメニュー");
				menu.set_NormalIcon_resid(FxManager.getImage(i));
				menus.add(menu);
			} else if (i == FxId.FXUIID_HISTORY_MENU) {
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor != null) {
					ArrayList<UiMenuItem> submenus = editor.getMruItemMenu();
					if (submenus != null) {
						UiMenuItem menu = new UiMenuItem(submenus, getTitle(i), getImage(i), getImage(i));
						menus.add(menu);
					}
				}
			} else if (getTitle(i) != 0) {
				UiMenuItem menu = new UiMenuItem();
				menu.set_command(getCommand(i));
				menu.set_captionid(getTitle(i));
				menu.set_NormalIcon_resid(FxManager.getImage(i));
				menus.add(menu);
			}
		}
	}

	/**
	 * Default used by execFxUi and execMenu: the menu drops down and the soft keyboard is hidden
	 * first.
	 */
	private void showActionMenu(ArrayList<UiMenuItem> menus, View view) {
		showActionMenu(menus, view, CustomMenuView.MenuDirection.MENU_DOWN, true);
	}
	
	/**
	 * Requires the activity layout to contain R.id.CustomMenuView, since the result is used
	 * without a null check.
	 */
	public void showActionMenu(ArrayList<UiMenuItem> menus, View view, CustomMenuView.MenuDirection dir, boolean hideSoftInput) {
		Activity act = _activity.get();
		if (act != null) {
			if (act instanceof EditorActivity && hideSoftInput) {
				((EditorActivity)act).hideSoftImput();
			}
			CustomMenuView menu = (CustomMenuView) act.findViewById(R.id.CustomMenuView);
			// The view bounds are transformed by CmUtils.transformRect and then grown by the
			// view's margins. Example: a transformed rect (100,10)-(140,50) with 4 px on every
			// margin becomes (96,6)-(144,54).
			Rect r = CmUtils.transformRect(new Rect(0, 0, view.getWidth(), view.getHeight()), view, null);
			// Zero margins are the fallback when the layout params are not margin-aware, so the
			// rect is then left unchanged.
			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(0, 0);
			ViewGroup.LayoutParams lp0 = view.getLayoutParams();
			if (lp0 instanceof ViewGroup.MarginLayoutParams) {
				lp = (ViewGroup.MarginLayoutParams)lp0;
			}
			r.left -= lp.leftMargin;
			r.top -= lp.topMargin;
			r.right += lp.rightMargin;
			r.bottom += lp.bottomMargin;

			// Only selections whose command is an NtCommand are executed; the manager is looked up
			// when the item is picked, not when the menu opens.
			menu.ShowActionMenu(menus, new MenuEventListener() {
				@Override
				public void onSelect(View v, Object command, Object options) {
					if (command instanceof NtCommand) {
						NtCommandManager mgr = getCommandManager();
						if (mgr != null) {
							mgr.execCommand((NtCommand)command, (CmContext)options);
						}
					}
				}
			}, view, r, dir);
		}
	}
	/**
	 * Each supported activity type supplies its own manager; any other type, or a collected
	 * activity, gives null.
	 */
	private NtCommandManager getCommandManager() {
		Activity act = _activity.get();
		if (act instanceof EditorActivity) {
			NtEditorWindowController _editorWindow = NtEditorWindowController.getInstance();
			if(_editorWindow != null) {
				return _editorWindow.getCommandManager();
			}
		} else if (act instanceof MainActivity){
			return ((MainActivity)act).getCommandManager();
		} else if (act instanceof NoteListViewActivity){
			return ((NoteListViewActivity)act).getCommandManager();
		}
		return null;
	}
	/**
	 * Depth-first search for the item bound to fxid's command. For a submenu whose list is
	 * non-null, the match found inside is returned, never the parent; a submenu with a null list
	 * is compared by its own command.
	 */
	static UiMenuItem findMenu(ArrayList<UiMenuItem> menus, FxId fxid) {
		NtCommand command = getCommand(fxid);
		for (UiMenuItem res : menus) {
			if (res.is_haveSubMenu()) {
				ArrayList<UiMenuItem> list = res.get_menus();
				if (list != null) {
					res =  findMenu(list, fxid);
					if (res == null) {
						continue;
					}
				} else if (res.get_command() != command) {
					continue;
				}
			} else if (res.get_command() != command) {
				continue;
			}
			return res;
		}
		return null;	
	}
	/**
	 * Builds a context menu out of already-built items in menus instead of creating new ones, so
	 * only commands present there can appear. ctxFxid must have a list in getMenuList.
	 */
	public static void makeContextMenu(ArrayList<UiMenuItem> contextmenus, FxId ctxFxid, ArrayList<UiMenuItem> menus) {
		FxId[] menulist = getMenuList(ctxFxid);
		for (FxId fxid : menulist) {
			if (fxid == FxId.FXUIID_NON) {
				break;
			}
			if(isHiddenVoiceMenu(fxid))
				continue;
			if (isMenu(fxid)) {
				ArrayList<UiMenuItem> submenus = new ArrayList<UiMenuItem>();
				makeContextMenu(submenus, fxid, menus);
				if (submenus.size() > 0) {
					int resid = getImage(fxid);
					UiMenuItem menu = new UiMenuItem(submenus, getTitle(fxid), resid, resid);
					// Example: if only TEXTBOLD is found for the decoration submenu, that one-item
					// submenu is inserted at index 0; voice submenus always keep their place in
					// order.
					if (submenus.size() == 1
						&& fxid != FxId.FXUIID_TEXT_CTX_VOICE_MENU
						&& fxid != FxId.FXUIID_VOICE_MENU)
					{
						// Inserting at 0 each time means several one-item submenus end up in the
						// reverse of their list order, ahead of all other entries.
						contextmenus.add(0, menu);
					} else {
						contextmenus.add(menu);
					}
				}
			} else {
				UiMenuItem menu = findMenu(menus, fxid);
				if (menu != null) {
					contextmenus.add(menu);
				}
			}
		}
	}
	/**
	 * Returns null when the activity is gone or its layout has no R.id.CustomHelpView.
	 */
	public CustomHelpView getHelpView() {
		Activity act = _activity.get();
		if (act != null) {
			CustomHelpView helpView = (CustomHelpView)act.findViewById(R.id.CustomHelpView);
			return helpView;
		}
		return null;
	}
	public Activity GetActivity() { return _activity.get(); }

	/**
	 * ヒントヘルプのキーを定義するだ。
	 * <Base>		 ：基本操作
		 <Pen>		 ：描画ツールの操作
		 <View>		 ：見方の操作
		 <Share>	 ：共同作業開始
		 
		 <Cabinet>	 ：キャビネットの操作	
	 */
	public enum FxHelpId {
		MMJFX_HELP_GROUP_NON,
		MMJFX_HELP_GROUP_ALL,
		MMJFX_HELP_GROUP_BASE,
		MMJFX_HELP_GROUP_PEN,
		MMJFX_HELP_GROUP_VIEW,
		MMJFX_HELP_GROUP_SHARE,
		MMJFX_HELP_GROUP_SHARE_NEW,
		MMJFX_HELP_GROUP_CABINET_BASE,
		MMJFX_HELP_GROUP_CABINET_BACK;

		/**
		 * These ordinals are what intValue and valueOf exchange, so reordering the constants
		 * changes the meaning of stored ints; an out-of-range value maps to MMJFX_HELP_GROUP_NON.
		 */
		public int intValue() { return ordinal(); }
        private static final FxHelpId[] MAP = values();
        public static FxHelpId valueOf(int ordinal) { return ((ordinal >= 0) && (ordinal < MAP.length)) ? MAP[ordinal] : MMJFX_HELP_GROUP_NON; }
	}

	/**
	 * MMJFX_HELP_GROUP_ALL is shown at once unless help is already visible; every other group is
	 * shown 3000 ms later on the task manager's handler, and only if countAndCheck allows it. The
	 * count is increased even when the help is not shown.
	 */
	public void launchHelp(FxHelpId hid) {
		if (m_helpController == null) {
			WeakReference<FxManager> fxmanager = new WeakReference<FxManager>(this);
	        m_helpController = new HelpController(fxmanager);
		}
		hid = countAndCheck(hid);
		if (hid == FxHelpId.MMJFX_HELP_GROUP_NON)
			return;
		if (hid == FxHelpId.MMJFX_HELP_GROUP_ALL) {
			if (m_helpController.isShown()) {
				return;
			}
			updateHelp(hid);
		} else {
			// Copied into a final local so the delayed Runnable can capture it.
			final FxHelpId hid2 = hid;
			CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
	            public void run() {
	            	updateHelp(hid2);
	            }
	        }, 3000);
		}
	}

	/**
	 * Assumes m_helpController already exists; launchHelp creates it before any path reaches here.
	 */
	void updateHelp(FxHelpId hid) {
		m_helpController.showHelp(hid);
	}

	/**
	 * ヒントヘルプの表示カウントを処理
	 * @param hid
	 * @return ヘルプ表示のID、表示しない場合は ID.MMJFX_HELP_GROUP_NON
	 */
	FxHelpId countAndCheck(FxHelpId hid) {
		// counti is the count before this call. Example: MMJFX_HELP_GROUP_SHARE_NEW is shown for
		// counts 0 and 1 and then returns NON from the third call; MMJFX_HELP_GROUP_CABINET_BACK
		// is shown only on the second call. MMJFX_HELP_GROUP_ALL bypasses counting and is returned
		// unchanged.
		int counti = 0;
		if (hid != FxHelpId.MMJFX_HELP_GROUP_ALL) {
			String key = helpKey(hid);
			if(key != null) {
				NtUserDefaults defaults = NtUserDefaults.getInstance();
				// The map is read, incremented and written back whole under "MMJNtHelpCauseCount";
				// a missing map starts empty, and a key seen for the first time counts as 0.
				@SuppressWarnings("unchecked")
				Map<String, Integer> dic = (Map<String, Integer>)defaults.getMapValue("MMJNtHelpCauseCount");
				if (dic == null) {
					dic = new HashMap<String, Integer>();
				}
				Integer countobj = dic.get(key);
				if (countobj != null) {
					counti = countobj;
				}
				countobj = counti + 1;
				dic.put(key, countobj);
				defaults.setValue("MMJNtHelpCauseCount", dic);
			}
			FxHelpId ret = FxHelpId.MMJFX_HELP_GROUP_NON;
			switch (hid) {
			case MMJFX_HELP_GROUP_BASE:
			case MMJFX_HELP_GROUP_VIEW:
			case MMJFX_HELP_GROUP_PEN:
			case MMJFX_HELP_GROUP_CABINET_BASE:
			case MMJFX_HELP_GROUP_ALL:
			case MMJFX_HELP_GROUP_SHARE:
				if (counti == 0) {
					ret = hid;
				}
				break;
			case MMJFX_HELP_GROUP_SHARE_NEW:
				if (counti <= 1) {
					ret = hid;
				}
				break;
			case MMJFX_HELP_GROUP_CABINET_BACK:
				if (counti == 1) {
					ret = hid;
				}
				break;
			default:
				break;
			}
			hid = ret;
		}
		return hid;
	}
	
	/**
	 * These strings are the keys stored in user defaults, so renaming one restarts its count at
	 * zero; ids without a key return null and are not counted.
	 */
	static String helpKey(FxHelpId hid)
	{
		String name = null;
		switch (hid) {
		case MMJFX_HELP_GROUP_BASE: 			name = "base"; break;      // 基本操作
		case MMJFX_HELP_GROUP_VIEW:				name = "view"; break;      // 見方の操作
		case MMJFX_HELP_GROUP_PEN: 				name = "pen"; break;
		case MMJFX_HELP_GROUP_CABINET_BASE: 	name = "cabinet"; break;
		case MMJFX_HELP_GROUP_SHARE: 			name = "shareBar"; break;
		case MMJFX_HELP_GROUP_SHARE_NEW: 		name = "share"; break;
		case MMJFX_HELP_GROUP_CABINET_BACK: 	name = "cabinetBack"; break;
		default: break;
		}
		return name;
	}

	public enum FxAnchorState {
		TOP,
		RIGHT,
		BOTTOM,
		LEFT,
		CENTER,
	}
	/**
	 * Replaces every earlier entry with the same fxid before adding; setHelpItem below appends and
	 * keeps duplicates.
	 */
	public void putHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		FxItem item = new FxItem();
		item.fxid = fxid;
		item.uiPartView = anchorView;
		item.anchorState = anchorState;
		item.anchorRect = anchorRect;
		// 同じ ID が登録済みの場合は削除
		Iterator<FxItem> i = m_uiPartList.iterator();
		while (i.hasNext()) {
		    FxItem m = i.next();
		    if (m.fxid == fxid) {
		        i.remove();
		    }
		}
		m_uiPartList.add(item);
	}
	
	/**
	 * Appends without removing an earlier entry for the same id, so repeated calls leave several
	 * anchors for one fxid.
	 */
	public void setHelpItem(FxId fxid, View anchorView, Rect anchorRect, FxAnchorState anchorState) {
		FxItem item = new FxItem();
		item.fxid = fxid;
		item.uiPartView = anchorView;
		item.anchorState = anchorState;
		item.anchorRect = anchorRect;
		m_uiPartList.add(item);
	}
	/**
	 * Returns the live list, not a copy; changes made by the caller affect what the help
	 * controller and notifySelectCommand see.
	 */
	public ArrayList<FxItem> getUiPartList() {
		return m_uiPartList;
	}
	/**
	 * Created in the constructor; notifySelectCommand reads it as well as the help code.
	 */
	ArrayList<FxItem> m_uiPartList;
	
	/**
	 * OFFLINE shows the offline message and LOADED opens the hint help page in a browser; any
	 * other state and a null page do nothing.
	 */
	public void showSupportWeb(String page) {
		// The page is inserted verbatim after "?page=" in the stored manual URL, so the caller
		// must pass a value that is already valid in a query string.
		if (page != null) {
			int state = NtSysInfoManager.GetState();
			switch (state) {
			case NtSysInfoManager.State.OFFLINE:
	            NtAnytimeNotifyButton.showOfflineMsg(CmUtils.getApplicationContext(), R.string.Menu_Manual);
				return;
			case NtSysInfoManager.State.LOADED:
				{
					String url = NtSysInfoManager.GetStringData("manual_hinthelp");
					Uri uri = Uri.parse(String.format("%s?page=%s", url, page));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					Activity act = _activity.get();
					if (act != null) {
						act.startActivity(i);
					}
				}
				return;
			default:
				break;
			}
		}
	}

	// 引数のRectのサイズを維持したまま原点をセットする
	public static void MoveRect(Rect rect, int x , int y) {
		// Width and height are taken before the corners move. Example: (10,20)-(50,80) moved to
		// (0,0) becomes (0,0)-(40,60).
		final int w = rect.width();
		final int h = rect.height();
		rect.left = x;
		rect.top = y;
		rect.right = x + w;
		rect.bottom = y + h;
	}

	/**
	 * Button orders for the navigation bar; makeNaviBarRightBtns picks naviBarRightBtns_kigyo on
	 * tablets and naviBarRightBtns_phone_kigyo otherwise.
	 */
	static FxId[] naviBarRightBtns_share = {
		FxId.FXUIID_VC_NAVIGATION,
		FxId.FXUIID_UNDO,
		FxId.FXUIID_REDO,
		FxId.FXUIID_COLLABO_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HELP_MODE,
	};
	static FxId[] naviBarRightBtns = {
		FxId.FXUIID_VC_NAVIGATION,
		FxId.FXUIID_UNDO,
		FxId.FXUIID_REDO,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HELP_MODE,
	};
	static FxId[] naviBarRightBtns_kigyo = {
		FxId.FXUIID_UNDO,
		FxId.FXUIID_REDO,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HELP_MODE,
	};
	static FxId[] naviBarRightBtns_phone_share= {
		FxId.FXUIID_VC_NAVIGATION,
		FxId.FXUIID_UNDO_REDO_COMB,
		FxId.FXUIID_COLLABO_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HIDE_BAR,
	};
	static FxId[] naviBarRightBtns_phone = {
		FxId.FXUIID_VC_NAVIGATION,
		FxId.FXUIID_UNDO_REDO_COMB,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HIDE_BAR,
	};
	static FxId[] naviBarRightBtns_phone_kigyo = {
		FxId.FXUIID_UNDO_REDO_COMB,
		FxId.FXUIID_SEND_MENU,
		FxId.FXUIID_MAIN_MENU,
		FxId.FXUIID_HIDE_BAR,
	};

	/**
	 * Each button is 40 dp square, except the main-menu button, which is 44 dp wide. Each button
	 * is tagged with its FxId and added to _barRightBtns; all except the undo/redo pair also get a
	 * help anchor. Calling this again appends duplicates to both lists.
	 */
	public void makeNaviBarRightBtns(LinearLayout group) {
		Activity context = _activity.get();
		
		int w = (int)CmUtils.dipToPx(40);
		int h = w;
		FxId[] btns;
		if (CmUtils.isTabletSize()) {
			btns = naviBarRightBtns_kigyo;
		} else {
			btns = naviBarRightBtns_phone_kigyo;
		}
		// The share state is read once here; later changes are applied through
		// updateNaviBarRightBtns.
		boolean share = NsCollaboManager.isShare();
		for (FxId fxid : btns) {
			int resid;
			resid = FxManager.getImage(fxid);
			// The main-menu button is an NtAnytimeNotifyButton, so it draws its own image through
			// updateBtnImage instead of using resid.
			if (fxid == FxId.FXUIID_MAIN_MENU) {
				NtAnytimeNotifyButton btn = new NtAnytimeNotifyButton(context);
				btn.setTag(fxid);
				btn.setOnClickListener(this);
				btn.updateBtnImage();
				group.addView(btn, new LinearLayout.LayoutParams((int)CmUtils.dipToPx(44), h));
				_barRightBtns.add(btn);
				setHelpItem(fxid, btn, new Rect(), FxAnchorState.TOP);
			} else if (fxid == FxId.FXUIID_UNDO_REDO_COMB) {
				FxUndoRedoButton btn = new FxUndoRedoButton(context, this);
				btn.setTag(fxid);
				btn.setSize(w , h);
				btn.setButtonImage(resid, w, h, share);
	    		group.addView(btn, new LinearLayout.LayoutParams(w, h));
				_barRightBtns.add(btn);
			} else {
				final Button btn = new Button(context);
				btn.setWidth(w);
				btn.setHeight(h);
				btn.setBackgroundResource(resid);
				btn.setTag(fxid);
				btn.setOnClickListener(this);
				EditorActivityModeBarController.setEtc(btn, resid, w, h, share);
	    		group.addView(btn, new LinearLayout.LayoutParams(w, h));
				_barRightBtns.add(btn);
				setHelpItem(fxid, btn, new Rect(), FxAnchorState.TOP);
			}
		}
	}

	/**
	 * Reapplies every bar button's image for the given share state, for example after
	 * collaboration starts or ends.
	 */
	public void updateNaviBarRightBtns(boolean share) {
		for (View view : _barRightBtns) {
			updateViewImage(view, share);
		}
	}
	/**
	 * The view's tag must be an FxId. The undo/redo pair is redrawn at a fixed 40 dp, while other
	 * buttons use their current measured size, which is 0 before the first layout pass.
	 */
	void updateViewImage(View view, boolean share) {
		FxId fxid = (FxId)view.getTag();
		int resid;
		resid = FxManager.getImage(fxid);
		if (view instanceof FxUndoRedoButton) {
			int w = (int)CmUtils.dipToPx(40);
			final FxUndoRedoButton btn = (FxUndoRedoButton) view;
			btn.setButtonImage(resid, w, w, share);
		} else if (fxid == FxId.FXUIID_MAIN_MENU) {
			NtAnytimeNotifyButton btn = (NtAnytimeNotifyButton) view;
			btn.updateBtnImage();
		} else {
			EditorActivityModeBarController.setEtc(view, resid, view.getWidth(), view.getHeight(), share);
		}
	}
	/**
	 * Only the main-menu button gets a notify-state refresh, and only if it really is an
	 * NtAnytimeNotifyButton.
	 */
	public void updateNotify() {
		for (View view : _barRightBtns) {
			FxId fxid = (FxId)view.getTag();
			if (fxid == FxId.FXUIID_MAIN_MENU) {
				if (view instanceof NtAnytimeNotifyButton) {
					NtSysInfoManager.updateStateAsync((NtAnytimeNotifyButton)view);
				}
			}
		}
	}
	/**
	 * True when at least one entry of the cabinet add menu is enabled right now.
	 */
	public boolean isEnabledCabinetAddMenu() {
		ArrayList<FxId> list = getMenus(FxId.FXUIID_CABINET_ADD_MENU);
		return !list.isEmpty();
	}
	/**
	 * The undo/redo pair handles the command itself; any other button is enabled or disabled when
	 * its id maps to this command, and shown at half opacity while disabled.
	 */
	public void notifyEnableCommand(NtCommand command, boolean enabled) {
		for (View view : _barRightBtns) {
			if (view instanceof FxUndoRedoButton) {
				FxUndoRedoButton btn = (FxUndoRedoButton)view;
				btn.notifyEnableCommand(command, enabled);
			} else {
				FxId fxid = (FxId)view.getTag();
				NtCommand cmd = getCommand(fxid);
				if (cmd == command) {
					view.setEnabled(enabled);
					view.setAlpha(enabled ? 1.0f : 0.5f);
				}
			}
		}
	}
	/**
	 * Walks the help anchors, not _barRightBtns. A FXUIID_FULLSCREEN_MENU anchor must be a
	 * ShowBarButton and reacts only to CMD_SET_NOTEMODE.
	 */
	public void notifySelectCommand(NtCommand command, int selected) {
		for (FxItem item : m_uiPartList) {
			if (item.fxid == FxId.FXUIID_FULLSCREEN_MENU) {
				if (command == NtCommand.CMD_SET_NOTEMODE) {
					ShowBarButton btn = (ShowBarButton)item.uiPartView;
					btn.notifySelectCommand(command, selected);
				}
			} else if (item.fxid == FxId.FXUIID_VC_NAVIGATION) {
				updateVcNavigationImage(item.uiPartView, command);
			}
		}
	}
	/**
	 * Only navigation and start-recording commands change the voice icon; it is redrawn with the
	 * current share state.
	 */
	void updateVcNavigationImage(View view, NtCommand command) {
		switch (command) {
		case CMD_VC_NAVIGATION:
		case CMD_VC_START_RECORDING:
			updateViewImage(view, NsCollaboManager.isShare());
			break;
		default:
			break;
		}
	}
	/**
	 * In the editor, taps are ignored until the note is prepared; the editor window controller is
	 * used without a null check. The tapped view is passed on as the menu anchor.
	 */
	@Override
	public void onClick(View view) {
		Activity act = _activity.get();
		if (act instanceof EditorActivity) {
			NtEditorWindowController _editorWindow = NtEditorWindowController.getInstance();
			if(!_editorWindow.isNotePrepared()) {
				return;
			}
		}
		FxId fxid = (FxId)view.getTag();
		execFxUi(fxid, view, null, FxAnchorState.TOP);
	}
	/**
	 * Prefers the voice button and falls back to the main-menu button, so a bar without a voice
	 * button still has a place to anchor voice UI; null if neither exists.
	 */
	public View getVoiceAnchor() {
		for (View view : _barRightBtns) {
			FxId fxid = (FxId)view.getTag();
			if (fxid == FxId.FXUIID_VC_NAVIGATION) {
				return view;
			}
		}
		for (View view : _barRightBtns) {
			FxId fxid = (FxId)view.getTag();
			if (fxid == FxId.FXUIID_MAIN_MENU) {
				return view;
			}
		}
		return null;
	}

    /**
     * Returns the first bar button whose tag equals fxid, or null; only buttons made by
     * makeNaviBarRightBtns are searched.
     */
    public View getView(FxId fxid) {
        for (View v : _barRightBtns) {
            FxId fx = (FxId)v.getTag();
            if (fx == fxid) {
                return v;
            }
        }
        return null;
    }
    
    /**
     * Returns null until the help controller has been created.
     */
    public int[] getHintHelpVisibleList() {
    	if (m_helpController == null)
    		return null;
    	else
    		return m_helpController.getVisibleList();
    }

    /**
     * Creates the controller first when needed, so saved state can be restored before any help has
     * been launched.
     */
    public void restoreHintHelpVisibleList(int[] data) {
    	if (m_helpController == null) {
			WeakReference<FxManager> fxmanager = new WeakReference<FxManager>(this);
	        m_helpController = new HelpController(fxmanager);
		}
    	m_helpController.restoreVisibleList(data);
    }
    
    /**
     * Does nothing until the help controller exists.
     */
    public void updateHintHelp() {
    	if (m_helpController != null)
    		m_helpController.update();
    }
}
