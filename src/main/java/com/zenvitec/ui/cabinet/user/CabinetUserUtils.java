/*
 * Turns cabinet server responses and error codes into user-facing dialogs, and runs account flows
 * such as the startup login prompt, the sync switch and password reset. analiseCabinetUserError
 * filters out null, maintenance and cancelled responses before passing a code to
 * showCabinetUserErrorAlertDialog. That method picks a string resource and shows it through
 * CabinetUtils.showMsgDialog. showLoginDlgWithAfterAction checks saved settings, the guide-hide
 * flag, network availability and a maintenance query; only when all of them allow it does it lend
 * the caller's action to the shared CsShowLoginDialogExecutor while the user info cache is
 * refreshed. Every member is static, and state lives in NtUserDefaults, the saved user info
 * settings and the executor singleton.
 */
package com.zenvitec.ui.cabinet.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.cs.dc.CsCloudService;
import com.zenvitec.cs.dc.CsCloudServiceExecutorAsyncTaskLoader;
import com.zenvitec.cs.dc.CsDigitalCabinetUserManager;
import com.zenvitec.cs.dc.CsShowLoginDialogExecutor;
import com.zenvitec.cs.dc.params.CsGetMaintenanceInfoParam;
import com.zenvitec.cs.dc.response.CsGetMaintenanceInfoResponse;
import com.zenvitec.cs.dc.response.CsResponseBaseAbstract;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.cabinet.user.management.UserManagement;
import com.zenvitec.nt.notify.NtSysInfoManager;
import com.zenvitec.ui.UiCurrentActivityManager;
import com.zenvitec.ui.cabinet.CabinetActivityInterface;
import com.zenvitec.ui.cabinet.CabinetUtils;
import com.zenvitec.ui.dialog.PreviewView;
import com.zenvitec.ui.dialog.UiAlertDialog;

public final class CabinetUserUtils {

    /**
     * Private, so the class is used only through its static members.
     */
    private CabinetUserUtils() {
    }

    /**
     * Analyzes whether the response has an error and, if so, displays an error message based on the error code.
     * @param activity Current activity.
     * @param response Cabinet API response.
     */
    public static void analiseCabinetUserError(Activity activity, CsResponseBaseAbstract response) {

        // A null response is treated like ERROR_GENERAL, so the caller still sees a message.
        if (response == null) {
            // No response: show the general error.
            showCabinetUserErrorAlertDialog(activity, CsCloudService.ERROR_GENERAL);
        } else {
            // Maintenance is checked before errorCode, so a maintenance response shows
            // maintMessage even when it also carries an error code.
            if (response.isUnderMaintenance == true) {
                // During maintenance: display the maintenance message itself.
                CabinetUtils.showMsgDialog(activity, response.maintMessage);
            } else {
                // ERROR_CANCELED is the only value that shows no dialog. Every other code,
                // including unknown ones, produces some message.
                if (response.errorCode != CsCloudService.ERROR_CANCELED) {
                    showCabinetUserErrorAlertDialog(activity, response.errorCode);
                }
            }
        }
    }

    /**
     * Displays an error message corresponding to an error code received from the server.
     * @param activity Current activity.
     * @param errorID Error code.
     */
    public static void showCabinetUserErrorAlertDialog(Activity activity, int errorID) {

    	// Starting from the general message means the variable holds a valid resource ID on every
    	// path, not only through the default branch.
    	int msgID = R.string.Cabinet_User_Msg_General_Error;

        // Each code maps to a string resource. For example, 155 selects
        // Cabinet_Error_Message_DriveAlreadyDeleted_Text, while an unlisted code such as 999 falls
        // to default and shows the general error. Java rejects duplicate case labels, so the
        // CsCloudService constants used here cannot equal any of the literal codes in this switch.
        switch (errorID) {
            case 151:                // Permission error.
                msgID = R.string.Cabinet_SdDriveMsgPermission;
                break;
            case 101:
                msgID = R.string.Cabinet_User_Msg_Unsupported_Version_Exception;
                break;
            case 113:
                msgID = R.string.Cabinet_User_Msg_Error_Access_Limit_Exeption;
                break;
            case 114:
                msgID = R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption;
                break;
            case 117:    // Attempted to update a deleted user.
                msgID = R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption;
                break;
            case 155:               // The drive has already been deleted.
                msgID = R.string.Cabinet_Error_Message_DriveAlreadyDeleted_Text;
                break;
            // 141 and 142 share one message, as do 109 and 110 further down.
            case 141:
            case 142:
            	msgID = R.string.Cabinet_User_Msg_Error_Register_Invalid_LockUser;
                break;
            case CsCloudService.ERROR_NOT_LOGIN:
                msgID = R.string.Cabinet_User_Msg_Not_Login_Exception;
                break;
            case CsCloudService.ERROR_LOGIN_FAILED:      // Invalid ID or password.
                msgID = R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass;
                break;
            case -101:
                msgID = R.string.Cabinet_User_Disconnect_Error;
                break;
            case CsCloudService.ERROR_NETWORK:
                msgID = R.string.Cabinet_User_Msg_Network_Error;
            	break;
            case 121:   // The new password does not meet the requirements.
                msgID = R.string.Cabinet_User_Msg_Error_Invalid_New_Password;
                break;
            case 103:     // The email address is invalid.
                msgID = R.string.Cabinet_User_Msg_Register_Invalid_Email;
                break;
            case 107:      // User already exists.
                msgID = R.string.Cabinet_User_Msg_Register_Already;
                break;
            case 104:
                msgID = R.string.Cabinet_User_Msg_Register_Invalid_Password;
                break;
            case 108:  // The Nickname format is invalid.
                msgID = R.string.Cabinet_User_Msg_Error_Invalid_Nickname;
                break;
            case CsCloudService.ERROR_GENERAL:
                msgID = R.string.Cabinet_User_Msg_General_Error;
                break;
            case 109:
            case 110:
                msgID = R.string.Cabinet_User_Msg_Error_Invalid_Productversion;
                break;

            // Anytime
            case 150:
                msgID = R.string.CabinetSdGuestLimitOver_Msg;
                break;

            case 152:
                msgID = R.string.CabinetAnytimeLicenseInvalidException_Msg;
                break;
            case 153:
                msgID = R.string.CabinetAnytimeLicenseExpiredException_Msg;
                break;

            case 154:
                msgID = R.string.CabinetSdTrialCourseMaxDriveCount_Msg;
                break;
            case 158:
                msgID = R.string.Cabinet_UserMsgInvalidDriveName;
                break;
                
            case 156:
                msgID = R.string.Cabinet_SdParticipate_NotInvited_Msg_Error;
                break;
                
            default:
                msgID = R.string.Cabinet_User_Msg_General_Error;
                break;
        }

        // Consumer wording conversion (currently returns the given message unchanged).
        msgID = convertConsumerMessage(msgID);

        // Get the message text.
        String strMsg = activity.getResources().getString(msgID);

        CabinetUtils.showMsgDialog(activity, strMsg);

    }

    /**
     * Holds eight resource IDs searched by checkConvertKey. consumerMsgKey holds the same number
     * of entries, so an index found here is also in range there.
     */
    private static int[] convertKey = {
        R.string.Cabinet_User_Msg_Register_Failed_AddrOrPass,
        R.string.Cabinet_User_Disconnect_Error,
        R.string.Cabinet_User_Msg_Error_Login_Limit_Exeption,
        R.string.Cabinet_User_Msg_Register_Already,
        R.string.Cabinet_User_Msg_Not_Login_Exception,
        R.string.Cabinet_User_Msg_Register_Invalid_Email,
        R.string.Cabinet_User_Msg_Register_Input_Email,
        R.string.Cabinet_User_Msg_Error_Alredy_Withdrawal_Exeption
    };

    /**
     * Entries are in the same order as convertKey, so each standard message pairs with the
     * consumer message at the same index.
     */
    private static int[] consumerMsgKey = {
        R.string.MMJID_CABINET_USER_MSG_REGISTER_FAILED_ADDRORPASS,
        R.string.MMJID_CABINET_USER_SYSOP_DISCONNECT_MSG2,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_LOGIN,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_ALREADY,
        R.string.MMJID_CABINET_USER_MSG_NOT_LOGIN_EXCEPTION,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_EMAIL,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL,
        R.string.MMJID_CABINET_USER_MSG_REGISTER_INVALID_WITHDRAWAL
    };
    
    /**
     * Returns key exactly as given; the two key tables and checkConvertKey play no part in the
     * result.
     */
    private static int convertConsumerMessage(int key) {
    	int result = key;
    	return result;
    }

    
    /**
     * Searches convertKey in order and returns the first matching index, or -1 when the loop runs
     * past the end. For example, the first entry gives 0 and an ID that is not listed gives -1.
     */
    private static int checkConvertKey(int key) {
    	int index;
    	int keyCount = convertKey.length;
    	for (index = 0; index < keyCount; index++) {
    		if (convertKey[index] == key) {
    			break;
    		}
    	}
    	// index only reaches keyCount when no break happened, meaning no entry matched.
    	if (index >= keyCount) {
    		index = -1;
    	}
    	return index;
    }
    
	/**
	 * Returns false and shows the change-password prompt when email is empty; any non-empty string
	 * passes without a format check. email must not be null, because length() is called on it.
	 */
	public static boolean isCheckForgotPassword(Activity activity, String email) {
		boolean ret = true;

		// Check for an empty entry.
		if (email.length() <= 0) {
			CabinetUtils.showMsgDialog(activity, activity.getResources().getString(R.string.SystemOption_Msg_CabinetUser_ChangePassword_1));
			ret = false;
		}

		return ret;
	}
	
	/**
	 * The behaviour depends on NtSysInfoManager.GetState(). State LOADED opens the URL stored under
	 * key in a preview. State OFFLINE shows the offline message. Any other state does nothing.
	 */
	public static void jumpURL(FragmentManager fm, Activity activity, String key, int title_id ) {
		if (NtSysInfoManager.GetState() == NtSysInfoManager.State.LOADED) {
			// The preview is shown under this same tag, so a second call while one is open adds
			// nothing new.
			if (fm.findFragmentByTag("SystemOption_AboutUs") == null) {
				String url = NtSysInfoManager.GetStringData(key);

				PreviewView dlg = new PreviewView();
				dlg.setHeaderButton(true);
				dlg.setTitle(title_id);
				dlg.setUrl(url);
				dlg.show(fm, "SystemOption_AboutUs");
			}
		} else if (NtSysInfoManager.GetState() == NtSysInfoManager.State.OFFLINE) {
			// The offline notice reuses the page title and the same fragment tag as the preview.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.UiAlertDialogTheme);
			Resources res = activity.getResources();
			alertDialogBuilder.setTitle(res.getString(title_id));
			alertDialogBuilder.setMessage(res.getString(R.string.AnytimeNotify_Dialog_Msg_Offline));
            alertDialogBuilder.setPositiveButton(res.getString(R.string.Msg_OK), null);
            (new UiAlertDialog(alertDialogBuilder)).show(fm, "SystemOption_AboutUs");
		}
	}
	
	/**
	 * Shows the login dialog at startup when needed; otherwise runs afterAction directly.
	 * @param afterAction Action to run afterwards.
	 */
    public static void showLoginDlgWithAfterAction(ICabinetUserAction afterAction, Activity startupActivity) {
        // A null afterAction makes the whole method do nothing.
        if (afterAction != null) {
            // Without a startup activity the login flow is skipped and the action runs at once
            // with false.
            if (startupActivity == null) {
                afterAction.action(false);
            } else {
                NtUserDefaults defaults = NtUserDefaults.getInstance();

                final CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
                // For users of type 4 the login dialog is not offered here. If the
                // isMMJIDSetupFinished flag is unset, sync is switched on first, and then the
                // action runs.
                if (user != null && user.userType == 4) {
                    boolean isMMJIDSetupFinished = defaults.getBoolValue("isMMJIDSetupFinished", false);
                    if (isMMJIDSetupFinished == false) {
                        updateUserInfoUseSync(true);
                    }
                    afterAction.action(false);
                    return;
                }

                // When the guide-hide flag is set, login is skipped and the action runs directly.
                boolean guideHide = defaults.getBoolValue("ZenviTec_ID_Guide_Hide", false);
                if (guideHide == true) {
                    afterAction.action(false);
                    return;
                }                

                // The network check comes before the maintenance query, so no server call is
                // attempted while offline.
                if (LbInAppPurchaseUtils.isNetworkAvailable() == false) {
                    afterAction.action(false);
                    return;
                }

                CsGetMaintenanceInfoParam mcheckParam = new CsGetMaintenanceInfoParam(false);
                CsGetMaintenanceInfoResponse mcheckResult = CsCloudService.executeGetMaitenanceInfoWitParams(mcheckParam);
                // The login flow starts only when the server answered, is not under maintenance,
                // and the call did not fail with ERROR_NETWORK. Otherwise the action runs directly.
                if (mcheckResult != null && (!mcheckResult.isUnderMaintenance && mcheckResult.errorCode != CsCloudService.ERROR_NETWORK)) {

                    // The executor is a shared instance, so the action and startup mode set here
                    // are visible to whatever the cache update triggers.
                    final CsShowLoginDialogExecutor executor = CsShowLoginDialogExecutor.getInstance();
                    executor.setAfterAction(afterAction);
                    executor.setStartupMode(true);

                    final CsDigitalCabinetUserManager mgr = new CsDigitalCabinetUserManager();
                    // Any login interaction happens inside this update. On this path the action is
                    // held by the executor and is not called directly by this method.
                    mgr.updateUserInfoCacheSync(CsCloudServiceExecutorAsyncTaskLoader.AutoLoginBehavior.MODE_DO_USER_INTERACTION_IF_WARING);

                    // Resetting after the update stops the shared executor from carrying this
                    // action or startup mode into later, unrelated uses.
                    executor.setAfterAction(null);
                    executor.setStartupMode(false);
                } else {
                    afterAction.action(false);
                    return;
                }
            }
        }

    }
    
    /**
     * Always returns false, whatever the saved useSync value is.
     */
    public static boolean isUseSync() {
    	boolean isOk = false;
    	return isOk;
    }
    
    /**
     * Updates useSync in the saved user info and refreshes the cabinet views.
     */
    public static void updateUserInfoUseSync(final boolean useSync) {
    	// Changes are written back through updateUserInfoForSettings. When no user info is saved,
    	// nothing happens, not even a view refresh.
    	final CsDCUserInfoSettings setting = CsDCUserInfoSettings.getInstanceFromSystemSettings();
        final CsDCUserInfo userInfo = setting.getUserInfo();

        if (userInfo != null) {
            userInfo.useSync = useSync;
            setting.updateUserInfoForSettings(userInfo);

            final Activity curActivity = UiCurrentActivityManager.getInstance().getCurrentActivity();
            // Only activities implementing CabinetActivityInterface get their sync button
            // refreshed.
            if (curActivity instanceof CabinetActivityInterface) {
            	MainActivity.refreshSyncButton(curActivity);
            }

            // Turning sync off clears every drive and then reloads views for the current activity,
            // whatever its type; turning it on does neither.
            if (useSync == false) {
                CabinetUtils.clearAllDrive(true);
            	CabinetUtils.reloadAllView(curActivity);
            }
        }
    }

    public static void forgetPassword(final String email, final Activity ac, final OnSuccessListener listener) {
		// A null or empty email shows the input prompt, and a badly formed address shows a second
		// message. Only a valid address reaches the confirmation dialog.
		if (email == null || email.length() == 0) {
			CmUtils.confirmDialog(R.string.MMJID_CABINET_USER_MSG_REGISTER_INPUT_EMAIL, 0, null);
		} else if (UserManagement.isMailaddress(email) == false) {
			CmUtils.confirmDialog(R.string.MMJID_ALERT_NOT_SET_METAMOJIID, 0, null);
		} else {
        	CmUtils.yesNoDialog(
        			R.string.CabinetUserPasswordResetConfirmMessage,
        			0,
        			new DialogInterface.OnClickListener() {
        				@Override
		                public void onClick(DialogInterface dialog, int which) {
		                    // Only the positive button leads to onSuccess; any other button calls
		                    // onClose. isCheckForgotPassword repeats the empty check, which passes
		                    // here because empty input was already rejected. listener must be
		                    // non-null when the dialog is answered.
		                    if (which == DialogInterface.BUTTON_POSITIVE) {
		                        if (isCheckForgotPassword(ac, email)) {
		                        	listener.onSuccess();
		                        }
		                    } else {
		                    	listener.onClose();
		                    }
		                }
		            },
        			true);
		}
	}

    /**
     * Callback for forgetPassword. onSuccess fires after the user confirms a reset for a non-empty
     * address, and onClose fires when any other button answers the dialog.
     */
    public interface OnSuccessListener {
    	void onSuccess();
    	void onClose();
    }
}
