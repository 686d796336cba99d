/*
 * Decides whether the app's license may be used and, at most about once a month, revalidates it
 * online in a background task. isLicenseCacheValid either sends the user to key entry when the
 * cached online license is not valid, or accepts it and calls checkLicense. checkLicense skips the
 * online check if one already ran this month (or today, when the cache is near expiry); otherwise
 * it starts an AsyncTask that runs checkLicenseTask. The static task and lock fields are shared
 * state: the task field blocks a second concurrent check, and the lock lets a caller off the main
 * thread block until the task finishes. The network error dialog pauses the task thread until its
 * button resumes it.
 */
package com.zenvitec.lc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenvitec.lc.LicenseUtil.ExpirationStatus;
import com.zenvitec.lc.ui.LicenseInfoDialog;
import com.zenvitec.lc.ui.LicenseKeyDialog;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.NtSystemSettings;

import java.util.Calendar;
import java.util.Date;

public class LicenseChecker {

	public interface LicenseCheckCallback {
		public void onProcess();
	}
	
    /**
     * When false, isLicenseCacheValid returns true at once and checkLicense only logs.
     */
    public static boolean ENABLE_LICENSE_CODE = true;
    
    private static boolean LOG_DEBUG = false;
    
    protected static ExpirationStatus mLastStatus = ExpirationStatus.Error;
    /**
     * Non-null only while an online check runs; it also serves as the monitor that
     * stopLicenseChechkTask waits and notifies on.
     */
    private static AsyncTask< Void, Void, Void > mLicenceCheckTask = null;
    /**
     * Created only when checkLicense runs off the main thread; that caller waits on it until
     * onPostExecute notifies it.
     */
    private static Object mLicesneCheckUserThreadLock = null;
    
    //--------------------------------------------------------------------------
    public static boolean isMainThread() {
    	// A thread with no looper gets null from myLooper, so it counts as not main.
    	return ( Looper.myLooper() == Looper.getMainLooper() );
    }
    
    //--------------------------------------------------------------------------
    // stop=true で実行中のチェックタスクを待機させ、false で再開させる
    public static void stopLicenseChechkTask( boolean stop ) {
    	if ( mLicenceCheckTask != null ) {
			try {
				synchronized ( mLicenceCheckTask ) {
					// wait releases the monitor and blocks the calling thread, here the task's
					// background thread, until a notify on the same object; all exceptions are
					// swallowed.
					if ( stop ) mLicenceCheckTask.wait();
					else 		mLicenceCheckTask.notify();
				}
			} catch ( Exception e ) {}
    	}
    }
    
    //--------------------------------------------------------------------------
    // Licenseの有効性を確認
    public static boolean isLicenseCacheValid( Activity context ) {
    	if (!ENABLE_LICENSE_CODE){
    		return true;
    	}

        NtSystemSettings.initialize( context );
        LicenseUtil license = new LicenseUtil(context);
        // A valid cache is accepted at once, and the background recheck runs without UI, so its
        // result never changes this return value.
        if ( license.isOnlineLicenseCacheValid( context ) ){
            checkLicense( context, false );
        } else {
            LicenseKeyInputProxyActivity.show( context );
            return false;
        }
         
        return true;
    }
    
    //--------------------------------------------------------------------------
    protected static void checkLicense( final Context context, final boolean showUI ) {
    	log( "checkLicense: <start>" );
    	// Only one check runs at a time; a call while a task exists just logs and returns.
    	if ( mLicenceCheckTask != null ) {
    		log( "checkLicense: <aborted> mLicenseCheckTask != null" );    	
		} else {
	    	if (ENABLE_LICENSE_CODE) {			
	    		boolean check = true;
	    		final LicenseUtil license = new LicenseUtil( context );
	    		if ( license.isOnlineLicenseCacheValid( context ) ) { 
	    			// キャッシュの有効期限をつぶさに確認し、ここに来ている時点ではキャッシュ有効と判断
	    			Date lastCheckedDate = license.getLastCheckedDateOfValidOnlineLicense( context );			
	    			Calendar now = Calendar.getInstance();
	    			now.setTime( new Date() );
	    			Calendar last = Calendar.getInstance();
	    			last.setTime( lastCheckedDate );
	    			boolean isExpiring = license.isOnlineLicenseCacheExpiring( context );
	    	        // Example: last check on day 3, now day 20 of the same month and year. If not
	    	        // expiring, the check is skipped; if expiring, the days differ, so it runs. A
	    	        // different month or year always runs it.
	    	        if ( ( now.get( Calendar.YEAR ) == last.get( Calendar.YEAR ) ) &&
	    	           ( now.get( Calendar.MONTH ) == last.get( Calendar.MONTH ) ) &&
	    	           ( !isExpiring || ( now.get( Calendar.DATE ) == last.get( Calendar.DATE ) ) ) ) {
	    	        	
	    	            check = false; // 今月すでにチェック済み（更新期限が近い場合は本日チェック済み）なら、オンラインチェックを実行しない
	    	        }
	    		} 
	    		if ( check ) {
	    			mLicenceCheckTask = new AsyncTask< Void, Void, Void >() {
						@Override
						protected Void doInBackground( Void... params ) {
							log( "checkLicenseTask: <start>" );
							checkLicenseTask( context, license, showUI );
							log( "checkLicenseTask: <end>" );
							return null;
						}
						@Override
						protected void onPostExecute( Void result ) {
							// Wakes the caller thread that blocked in checkLicense.
							if ( mLicesneCheckUserThreadLock != null ) {
								synchronized ( mLicesneCheckUserThreadLock ) {
									mLicesneCheckUserThreadLock.notify();
								}
							}
							mLicesneCheckUserThreadLock = null;
							// Clearing the field lets the next checkLicense start a new task.
							mLicenceCheckTask = null;
						}
	    			};
	    			// The thread pool lets this task run in parallel rather than queue behind
	    			// other AsyncTasks on the default serial executor.
	    			mLicenceCheckTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	    			// The main thread must not block, so only other threads wait here for the task
	    			// to end.
	    			if ( !isMainThread() ) {
	    				try {
	    					mLicesneCheckUserThreadLock = new Object();
	    	    			synchronized ( mLicesneCheckUserThreadLock ) {
	    	    				mLicesneCheckUserThreadLock.wait();
	    	    			}
	    	    		} catch ( Exception e ) {}
	    			}
	    		}
	    	}
			log( "checkLicense: <end>" );
		}
    }
    
    //--------------------------------------------------------------------------
    public static void checkLicenseTask( final Context context, final LicenseUtil license, final boolean showUI ) {
    	ExpirationStatus status = ExpirationStatus.Error; 
    	// With showUI, each exception shows a dialog that pauses this thread until it is
    	// dismissed, then retries; without UI the first exception ends the task. An Error result
    	// without an exception is retried at once.
    	while ( status == ExpirationStatus.Error ) {
			try {
				status = license.checkExpirationDate( context );
			} catch ( Exception e ) {
				if ( showUI ) showAlertDialog( context, R.string.licensekey_err_network ); 
				else return;
			}
		}
    	log( "checkLicenseTask: status = " + status );
    	// Activatable licenses get the key dialog only when showUI is set; otherwise the three
    	// message lines, if any, are shown as a toast.
    	if ( license.canActivate( context ) ) {
    		if ( showUI ) {
	    		LicenseKeyDialog.showLicenseInputDialog( context, license, status );
    		}
    	} else {
    		String message[] = LicenseInfoDialog.getMessage( license, status );
    		if ( message != null ) {
    			LicenseUtil.showToast( context, message[ 0 ] + "\n" + message[ 1 ] + "\n" + message[ 2 ] );
    		}
    	}
    }
    
    //--------------------------------------------------------------------------
    private static void showAlertDialog( final Context context, final int msgId ) {
		final String title = context.getString( R.string.lisence_title_license_info );
		final String msg = context.getString( msgId );
		LicenseUtil.showAlertDialog( context, title, msg, 
			new DialogInterface.OnClickListener() {
				@Override
	            public void onClick( DialogInterface dialog, int which ) {
					// 少し遅らせて、待機中のチェックタスクを再開する
					Handler handler = new Handler();
					// Runs 100 ms after the tap, on the looper of the thread that handles the
					// click, and wakes the paused task thread.
					handler.postDelayed( new Runnable() {
						@Override
						public void run() {
							stopLicenseChechkTask( false );
						}
					}, 100 );
	            }   
        	} 
        );
		// Blocks the calling thread, normally the task's background thread, after the dialog is
		// requested, so the retry loop waits for the user.
		stopLicenseChechkTask( true );    	
    }
    
    //--------------------------------------------------------------------------
    private static void log( String msg ) {
    	if ( LOG_DEBUG ) 
    		Log.i( "mmjlicense", msg );
    }
    
}
