/*
 * Builds the help and support menu entries for an action bar button and carries out the commands
 * chosen from them. The manual, support and SuPen entries are added only when NtSysInfoManager
 * holds a URL under the matching dictionary key, and the same keys are used again at dispatch.
 * Commands arrive as a PopupCommand through handlePopupCommand or as an NtCommand through the
 * static handleCommandExec. Both route to shared helpers that branch on the NtSysInfoManager
 * state: OFFLINE shows an offline message, LOADED opens the URL in a browser, PreviewView or
 * NotifyPreviewActivity, and other states do nothing.
 */
package com.zenvitec.nt.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.noteanytime.ActionBarButton;
import com.zenvitec.noteanytime.EditorActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.ui.NotifyPreviewActivity;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.dialog.ContactUs;
import com.zenvitec.ui.dialog.NotifyAddonStore;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.flexible.FxManager;

import java.util.ArrayList;

public class NtAnytimeNotifyButton extends ActionBarButton {
	
	/**
	 * updateImage reads index 0, so only the first drawable is applied.
	 */
	final int _bar_btn[] = {
			R.drawable.bar_btn_menu,
			R.drawable.bar_btn_menu_i,
			R.drawable.bar_btn_menu_share,
			R.drawable.bar_btn_menu_i_share,
	};
	
	Context _context;
	
	public NtAnytimeNotifyButton(Context context) {
		super(context);
		_context = context;
	}

	public NtAnytimeNotifyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	/**
	 * マニュアル.
	 * @param menus
	 */
	void makeManual(ArrayList<UiMenuItem> menus) {
		// "manual" is the same key handlePopupCommand later uses to look up the page, so the entry
		// appears only while that key holds a URL.
		if (menuEnabled("manual")) {
			menus.add(new UiMenuItem(PopupCommand.MENU_MANUAL, null, R.string.Menu_Manual, R.drawable.menu_anytime_about_manual, R.drawable.menu_anytime_about_manual));
		}
	}

	/**
	 * サポート、別途商品.
	 * @param menus
	 */
	void setMenus(ArrayList<UiMenuItem> menus) {
		// Support and SuPen follow the same rule, each shown only when its own key holds a URL.
		if (menuEnabled("support")) {
			menus.add(new UiMenuItem(PopupCommand.MENU_SUPPORT, null, R.string.Menu_Support, R.drawable.menu_anytime_support_n, R.drawable.menu_anytime_support_n));
		}
		if (menuEnabled("supen")) {
			menus.add(new UiMenuItem(PopupCommand.MENU_SUPEN, null, R.string.Menu_SuPen, R.drawable.menu_anytime_supen_n, R.drawable.menu_anytime_supen_n));
		}
	}

	/**
	 * The title comes from the given string resource; the message body is always the same offline
	 * text.
	 */
	public static void showOfflineMsg(final Context ctx, final int titleResId) {
		String title = ctx.getResources().getString(titleResId);
		CmUtils.confirmDialog(ctx.getResources().getString(R.string.AnytimeNotify_Dialog_Msg_Offline), title, null);
	}

	/**
	 * ボタン上の画像更新.
	 */
	protected void updateImage() {
		int index = 0;
		int resid = _bar_btn[index];

		setImageResource(resid);
		invalidate();
	}

	/**
	 * 共有制御のメニューを表示するか判定する.
	 * @param dicKey		プロパティのキー
	 * @return	true:表示 false:非表示
	 */
	public static boolean menuEnabled(String dicKey) {
		// 辞書データの取得状況で共有制御のメニューを表示するか判定する.
		boolean rc = false;
		// A menu is offered only in state LOADED or OFFLINE and only when its key maps to a non-empty
		// string; in state OFFLINE selecting it shows the offline message instead of the URL.
		final int state = NtSysInfoManager.GetState();

		switch(state) {
		case NtSysInfoManager.State.LOADED :
		case NtSysInfoManager.State.OFFLINE :
			String url;
			url = NtSysInfoManager.GetStringData(dicKey);
			// A null or empty string leaves rc false and the entry hidden.
			if (url != null && url.length() > 0) {
				rc = true;
			}
			break;
		default :
			break;
		}
		return rc;
	}

	/**
	 * Returns false for commands not handled here so the caller can process them; each handled
	 * command returns true.
	 */
	public boolean handlePopupCommand(Activity act, PopupCommand index) {
		if(index == PopupCommand.MENU_NOTICE){
			handleNotify(act);
		} else if(index == PopupCommand.MENU_ADDONSTORE){
			handleAddonStore(act);
			
		} else if(index == PopupCommand.MENU_MANUAL){
			showURLByBrowserWithDicKey(act, "manual", R.string.Menu_Manual);

		} else if(index == PopupCommand.MENU_SUPPORT){
			showURLByBrowserWithDicKey(act, "support", R.string.Menu_Support);

		} else if(index == PopupCommand.MENU_SUPEN){
			showURLByBrowserWithDicKey(act, "supen", R.string.Menu_SuPen);

 		} else if(index == PopupCommand.MENU_CONTACTUS){
			handleContactUs(act);

		} else {
			return false;
		}
		return true;
	}

	/**
	 * Static counterpart of handlePopupCommand keyed by NtCommand; commands not listed are
	 * ignored.
	 */
	public static void handleCommandExec(Activity act, NtCommand command) {
		if (command == NtCommand.CMD_LOOK_NOTIFY){
			handleNotify(act);
		} else if (command == NtCommand.CMD_LOOK_STORE){
			handleAddonStore(act);
        } else if (command == NtCommand.CMD_LOOK_MANUAL){
        	showURLByBrowserWithDicKey(act, "manual", R.string.Menu_Manual);
        } else if (command == NtCommand.CMD_LOOK_SUPPORT){
        	showURLByBrowserWithDicKey(act, "support", R.string.Menu_Support);
        } else if (command == NtCommand.CMD_LOOK_SUPEN){
        	showURLByBrowserWithDicKey(act, "supen", R.string.Menu_SuPen);
        } else if (command == NtCommand.CMD_LOOK_LEGAL_NOTICES) {
            // The tag check stops a second legal-notices dialog from opening; the page is a
            // bundled asset, so it does not depend on the sysinfo state.
            if (act.getFragmentManager().findFragmentByTag("SystemOption_LegalNotices") == null) {
                PreviewView dlg = new PreviewView();
                dlg.setHeaderButton(true);
                dlg.setTitle(R.string.SystemOption_LegalNotices);
                dlg.setUrl("file:///android_asset/webview/LegalNotices.html");
                dlg.show(act.getFragmentManager(), "SystemOption_LegalNotices");
            }
        }
	}

	/**
	 * アドオンストア画面の起動
	 * @param act
	 */
	public static void handleAddonStore(Activity act) {
    	// No tag check here, so each call shows another store dialog.
    	NotifyAddonStore dialog = new NotifyAddonStore();
    	dialog.show(act.getFragmentManager(), "Add-On Store");

	}

	/**
	 * お知らせ画面の表示
	 * @param act
	 */
	public static void handleNotify(Activity act) {
    	// State OFFLINE shows the offline message, state LOADED shows the "notify" page, and any
    	// other state does nothing.
    	final int state = NtSysInfoManager.GetState();
    	switch(state) {
    	case NtSysInfoManager.State.OFFLINE :
    		showOfflineMsg(act, R.string.Menu_Notice);
    		break;
    	case NtSysInfoManager.State.LOADED :
    		// Passing -1 fails the 0<titleResourceKey test in showPreviewViewWithDicKey, so the
    		// notice dialog gets no title.
    		showPreviewViewWithDicKey(act, "notify", -1);
    		// The flag is cleared only in LOADED state, after the page is shown; for an
    		// EditorActivity host, its FxManager is then refreshed.
    		NtSysInfoManager.clearNotifyFlag();
    		// お知らせNEWマークの削除対応
    		if(act instanceof EditorActivity) {
    			EditorActivity editor = (EditorActivity) act;
    			FxManager fxmanager = editor.getFxmanager();
    			fxmanager.updateNotify();
    		}

    		break;
    	default :
    		break;
    	}
	}

	/**
	 * お問い合わせ画面の表示
	 * @param act
	 */
	void handleContactUs(Activity act) {
        // The Japanese locale gets the in-app ContactUs dialog, which the tag check stops from
        // opening twice; every other locale opens the ContactUs_URL string resource in a browser.
        if (NtLocaleUtils.getCurrentLocale().equals(NtLocale.ja)) {
            if (act.getFragmentManager().findFragmentByTag("ContactUs") == null) {
                ContactUs dlg = new ContactUs();
                dlg.show(act.getFragmentManager(), "ContactUs");
            }
        } else {
            Uri uri = Uri.parse(act.getResources().getString(R.string.ContactUs_URL));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            act.startActivity(i);
        }

	}

	/**
	 * ブラウザ表示
	 * @param act
	 */
	public static void showURLByBrowserWithDicKey(Activity act, String dicKey, int menuSupportResId){
    	// Same state split as handleNotify: OFFLINE shows the offline message titled by
    	// menuSupportResId, LOADED opens the dicKey URL through an ACTION_VIEW intent, and other
    	// states do nothing.
    	final int state = NtSysInfoManager.GetState();

    	switch(state) {
    	case NtSysInfoManager.State.OFFLINE :
    		showOfflineMsg(act, menuSupportResId);
    		break;
    	case NtSysInfoManager.State.LOADED :
    		// The popup menu offers these entries only after menuEnabled has found a non-empty
    		// value for dicKey.
    		Uri uri = Uri.parse(NtSysInfoManager.GetStringData(dicKey));
    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
    		act.startActivity(i);
    		break;
    	default :
            break;
    	}
	}

	/**
	 * WebView
	 */
	static void showPreviewViewWithDicKey(Activity act, String dicKey, int titleResourceKey){
    	final int state = NtSysInfoManager.GetState();

    	switch(state) {
    	case NtSysInfoManager.State.OFFLINE :
    		showOfflineMsg(act, titleResourceKey);
    		break;
    	case NtSysInfoManager.State.LOADED :
    		String urlstr = NtSysInfoManager.GetStringData(dicKey);

			PreviewView dialog = new PreviewView();
			// The fragment is tagged with dicKey, and a title is set only for a positive resource
			// id.
			if (0<titleResourceKey)
				dialog.setTitle(titleResourceKey);
			dialog.setUrl(urlstr);
			dialog.show(act.getFragmentManager(), dicKey);
    		break;
    	default :
            break;
		}
	}
	/**
	 * Unlike showPreviewViewWithDicKey, LOADED starts NotifyPreviewActivity instead of a dialog
	 * and passes the key and title id as extras. That intent is built and started from the
	 * activity UiCurrentActivityManager reports as current; act is used only for the offline
	 * message.
	 */
	static void showNotifyPreviewViewWithDicKey(Activity act, String dicKey, int titleResourceKey){
    	final int state = NtSysInfoManager.GetState();

    	switch(state) {
    	case NtSysInfoManager.State.OFFLINE :
    		showOfflineMsg(act, titleResourceKey);
    		break;
    	case NtSysInfoManager.State.LOADED :
    		Activity currentActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            Intent i = new Intent(currentActivity, NotifyPreviewActivity.class);
            i.putExtra(NotifyPreviewActivity.Key_DicKey, dicKey);
            i.putExtra(NotifyPreviewActivity.Key_TitleResourceKey, titleResourceKey);
            currentActivity.startActivity(i);
    		break;
    	default :
            break;
		}
	}

	/**
	 * Public entry to the protected updateImage, so outside code can refresh the button image.
	 */
	public void updateBtnImage() {
		updateImage();
	}
}
