/*
 * Runs the app's startup sequence once per process. initialize creates the singleton, starts the
 * document, drive and settings frameworks, and compares the stored "LastVersion" with the current
 * version to pick first-run setup or an upgrade. It then registers factories and starts a
 * background CancellableTask. That task installs whichever library data (document templates,
 * items, sheet templates, background images) has a stored version that differs from the expected
 * one, and isNeedToStartup checks the same four keys. installSampleDocumentsToDocumentManager
 * separately unpacks a sample archive into a temporary directory and imports the documents that
 * match the current locale under a sample tag.
 */
package com.zenvitec.nt;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cv.CvResult;
import com.zenvitec.cv.xml.CvZippedXMLConvertUtils;
import com.zenvitec.df.controller.DfUtility;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.dm.DmDocumentManagerInitializer;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.lb.LbLibraryBgImageManager;
import com.zenvitec.lb.LbLibraryDocumentTemplateManager;
import com.zenvitec.lb.LbLibraryItemManager;
import com.zenvitec.lb.LbLibrarySheetTemplateManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.StartupActivity;
import com.zenvitec.ns.INsCollaboAction;
import com.zenvitec.ns.NsCollaboCommand;
import com.zenvitec.nt.pm.PmCentre;
import com.zenvitec.sd.SdDriveManagerInitializer;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.td.manager.TdTagInfoManager;
import com.zenvitec.td.manager.bean.TdFolderInfoBean;
import com.zenvitec.td.manager.bean.TdTagInfoBean;
import com.zenvitec.tle.TextLineExtractorManager;
import com.zenvitec.ui.UiCurrentActivityManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 起動時の前処理クラス<br>
 * バージョンアップ時とサンプルダウンロード処理を含む
 */
public class NtStartup
{
	/**
	 * サンプルドキュメントのtag名
	 */
	private static final String SAMPLE_DOCS_TAG = "Sample for Android";

	/**
	 * インスタンス
	 */
	private static NtStartup _instance = null;

    /**
     * 初期化を呼び出したActivity
     */
	private static WeakReference<Activity> _activity;

	private static boolean s_needZenvitecIdSetup = false;	// アクティベート処理が途中のままだったのでメタモジIDのセットアップが必要
	/**
	 * When true, the background task calls setupCollaboInfo, which waits for the share check to
	 * finish and then sets this back to false.
	 */
	private static boolean s_needShareInfoSetup = false;	// 忘れられた共有情報があるようなのでスキャンしてみる

	/**
	 * サンプルドキュメントをダウンロードするフラグ
	 */
	private boolean m_doSampleDownload = false;

	/**
	 * Read by peekStartupGuideDocID and cleared by popStartupGuideDocID, so pop hands the value
	 * out once.
	 */
	private String m_startupGuideDocID = null;

	/**
	 * Static so cancelSampleDownloadMessage can reach it without an instance.
	 */
	private static AlertDialog _sampleDownloadAlertDialog;

	/**
	 * インスタンス生成
	 */
	private NtStartup() {
	}

	/**
	 * インスタンスを取得
	 * @return
	 */
	public static NtStartup getInstance() {
		// Null until initialize has run; peekStartupGuideDocID and popStartupGuideDocID use
		// _instance directly, so they require initialize to have been called.
		return _instance;
	}

	/**
	 * Prefers the activity passed to initialize. Falls back to the current activity when the weak
	 * reference is unset or has been collected; the result may still be null.
	 */
	static Activity getActivity() {
		Activity activity = null;
		if( null != _activity ) {
			activity = _activity.get();
		}
		if( null == activity ) {
			activity = UiCurrentActivityManager.getInstance().getCurrentActivity();
		}
		return activity;
	}

	/**
	 * 初期化処理
	 * @param activity
	 */
	public static void initialize( Activity activity ) {
		// A later call only reruns medicalCheck. _instance is never cleared, so the full path
		// below runs once per process.
		if( _instance != null ) {

			// 診療鞄整理
			PmCentre.medicalCheck();

		} else {

			_instance = new NtStartup();
			// Held weakly so keeping the startup activity here does not stop it from being
			// collected after it finishes.
			_activity = new WeakReference<Activity>( activity );

			// 各機能の初期化
			DfUtility.initialize( activity );
			// Must come before onStartup, which reads pen settings from NtSystemSettings.
			NtSystemSettings.initialize( activity );
			// 初期化処理
			_instance.onInitialize();

			// 設定とバージョンチェック
			NtUserDefaults userDefaults = NtUserDefaults.getInstance();
			// -1 means no version was ever stored, which is treated as a first launch.
			int lastVer = userDefaults.getIntValue( "LastVersion", -1 );

			// Raising this sends existing installs through onUpdate. For example, stored 3 gives
			// onUpdate(3, 6) and runs the migration since 3 < 4, while stored 5 skips the
			// migration.
			int currentVer = 6;

			if( -1 == lastVer ) {
				// LastVersion is written only when setup or update returns true, so a failed
				// upgrade is attempted again on the next launch.
				if( _instance.onSetup() ) {
					userDefaults.setValue("LastVersion", currentVer);
				}
			} else {
				if( lastVer < currentVer ) {
					if( _instance.onUpdate(lastVer, currentVer) ) {

						// StartupActivity 経由の場合は画面に表示を出す
						if( activity instanceof StartupActivity ) {
							((StartupActivity)activity).showInfoLabelTextOnMainThread(activity.getString(R.string.Msg_First_Time_Initializing));
						}

						userDefaults.setValue("LastVersion", currentVer);
					}
				}
			}

			// 起動時処理
			_instance.onStartup();

			// キャンセル可能タスクの実行
			_instance.execCancellableTask();
		}
	}

	/**
	 * Does nothing while no dialog is stored.
	 */
	public static void cancelSampleDownloadMessage() {
		if( _sampleDownloadAlertDialog != null ) {
			_sampleDownloadAlertDialog.cancel();
		}
	}

	public void suspend() {

		// 中断または終了処理
		onSuspendOrTerminate();
	}

	/**
	 * Starts a fresh CancellableTask, so library setup that was cancelled or failed earlier is
	 * retried on each resume.
	 */
	public void resume() {

		// キャンセル可能タスクの実行
		execCancellableTask();
	}

	/**
	 * 各種セットアップが必要である場合はtrue
	 * @return
	 */
	public static boolean isNeedToStartup() {
		// The keys and expected numbers must match those in CancellableTask. On a fresh install
		// all four read -1, so this returns true.
		NtUserDefaults userDefaults = NtUserDefaults.getInstance();

		return
			(userDefaults.getIntValue("LibraryDocumentTemplateVersion", -1) != 5) ||
			(userDefaults.getIntValue("LibraryItemVersion", -1) != 4) ||
			(userDefaults.getIntValue("LibraryTemplateVersion", -1) != 4) ||
			(userDefaults.getIntValue("LibraryBgImageVersion", -1) != 4);		
	}

	/**
	 * StartupActivityを表示する必要があるかを返す
	 */
	public static boolean isNeedDisplayStartupActivity() {
		return s_needZenvitecIdSetup || s_needShareInfoSetup || isNeedToStartup();
	}

	/**
	 * 初期化時処理
	 */
	private void onInitialize()
	{
		// Metamojiフレームワークの初期化
		DmDocumentManagerInitializer.doInitialize();
		// Both frameworks must be initialized before DmDocumentManager.getInstance is used below.
		SdDriveManagerInitializer.doInitialize();

        // Sample Tagの削除
        DmDocumentManager docMan = DmDocumentManager.getInstance();
        // Removes the "/Sample for Android/" folder and its tag on each first initialize;
        // installSampleDocumentsToDocumentManager recreates them when samples are installed.
        docMan.deleteFolder(String.format("/%s/", SAMPLE_DOCS_TAG));
        docMan.deleteTag(SAMPLE_DOCS_TAG);

	}
    
	/**
	 * 初回起動時処理
	 */
	private boolean onSetup()
	{
		// StartGuide
		installStartGuide(-1);

        // TLE 初期化
		TextLineExtractorManager.initTextLineExtractorDic();

		// NA1購入状標をセットアップ
		LbInAppPurchaseUtils.setupIsPurchasedNA1NoteSheetItem(null);

		// Always true, so the first run always stores LastVersion.
		return true;
	}

	/**
	 * 起動時処理
	 */
	private void onStartup()
	{
    	// 各種アンパック拡張処理の登録
        NtFactoryMaps.registerUnitContainerExtenders();

        // 各種モデル生成メソッドの登録
        NtFactoryMaps.registerModelCreators();

        // トライアルモード用メモリ開放
        NtTrialManager.getInstance().cleanTrialModeGarbage();

        // 診療鞄整理
        PmCentre.medicalCheck();

        // The cast assumes the settings registered under this key are an NtSystemPenSettings.
        NtSystemPenSettings penSet = (NtSystemPenSettings)NtSystemSettings.getInstance().getSettings("MMJNtSystemPenSettings");
        penSet.updateModel();
	}
	
	/**
	 * バージョンアップ時処理
	 */
	private boolean onUpdate(int oldVer, int nowVer)
	{
		// 互換性キャッシュ整理
		NtCompatibilityUtil.clearUncompatibleCache(NtCompatibilityUtil.CompatibleType.All);

		// StartGuide
		installStartGuide(oldVer);

		// TLE
		TextLineExtractorManager.initTextLineExtractorDic();

		// バージョン4未満からの更新時はドキュメントのマイグレーションを行う
		if( oldVer < 4 ) {
	 		// Returning false here skips the purchase-state setup below and leaves LastVersion
	 		// unchanged.
	 		if( !DmDocumentManagerInitializer.conditioningOnUpgrade() )
	 		{
				// `DocumentManager` のマイグレーションに失敗したのでバージョンアップ失敗としてアプリを継続する
	 			return false;
	 		}
		}

		// NA1購入状標をセットアップ
		LbInAppPurchaseUtils.setupIsPurchasedNA1NoteSheetItem(null);

		return true;
	}

	/**
	 * キャンセル可能タスクの実行
	 */
	private void execCancellableTask()
	{
		// 非同期タスクの起動
		CancellableTask task = new CancellableTask();
		// An AsyncTask instance can execute only once, so each call builds a new task;
		// doInBackground runs off the main thread.
		task.execute();
	};

	/**
	 * 中断または終了処理
	 */
	private void onSuspendOrTerminate()
	{
		// なにもしない
	}

	/**
	 * バックグランドで起動時に行う処理<br>
	 * 各ライブラリのセットアップが未完了であれば実行する
	 */
	private class CancellableTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Cancellation is checked only between steps, so a library setup that has already started
		 * runs to completion.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// メタモジID設定が残っていれば行う
			if( s_needZenvitecIdSetup ) {
				NtStartup.this.setupZenvitecId();
			}

			if( s_needShareInfoSetup ) {
				NtStartup.this.setupCollaboInfo();
			}

			// 初回起動時の初期化処理
			NtUserDefaults userDefaults = NtUserDefaults.getInstance();
			// Skips all library work when every stored version already matches.
			if( NtStartup.isNeedToStartup() )
			{
				if( !isCancelled() ) {
					// StartupActivity 経由の場合は画面に表示を出す
					Activity ns = NtStartup.getActivity();
					if( ns instanceof StartupActivity ) {
						((StartupActivity)ns).showInfoLabelTextOnMainThread(ns.getString(R.string.Msg_First_Time_Initializing));
					}
				}

		        if( !isCancelled() ) {
		        	int ver = userDefaults.getIntValue( "LibraryDocumentTemplateVersion", -1 );
		        	if( ver != 5 ){
		        		// ver != -1 tells the manager whether an earlier version was installed or
		        		// this is a first install. The version is saved only on success, so a
		        		// failed step runs again next time.
		        		boolean success = LbLibraryDocumentTemplateManager.getInstance().setupSystemDocumentTemplate(ver != -1);
		        		if( success ){
		        			userDefaults.setValue("LibraryDocumentTemplateVersion", 5);
		        			CmLog.info("LbLibraryDocumentTemplateManager#setupSystemDocumentTemplate Completed.");
		        		}
		        	}
		        }

		        if( !isCancelled() ) {
		            int ver = userDefaults.getIntValue("LibraryItemVersion", -1);
		        	if( ver != 4 ) {
		        		// Same pattern as above with the item version 4; a failure here does not
		        		// stop the later steps.
		        		boolean success = LbLibraryItemManager.getInstance().setupSystemItem(ver != -1, true );
		        		if( success ){
		        			userDefaults.setValue("LibraryItemVersion", 4);
		        			CmLog.info("LbLibraryItemManager#setupSystemItem Completed.");
		        		}
		        	}
				}
				
		        if( !isCancelled() ) {
		            int ver = userDefaults.getIntValue("LibraryTemplateVersion", -1);
		        	if( ver != 4 ) {
		        		boolean success = LbLibrarySheetTemplateManager.getInstance().setupSystemSheetTemplate(ver != -1);
		        		if( success ){
		        			userDefaults.setValue("LibraryTemplateVersion", 4);
		        			CmLog.info("LbLibrarySheetTemplateManager#setupSystemSheetTemplate Completed.");
		        		}
		        	}
				}
	        	
		        if( !isCancelled() ) {
		            int ver = userDefaults.getIntValue("LibraryBgImageVersion", -1);
		            if( ver != 4 ) {
		        		boolean success = LbLibraryBgImageManager.getInstance().setupSystemItem(ver != -1);
		        		if( success ){
		        			userDefaults.setValue("LibraryBgImageVersion", 4);
		        			CmLog.info("LbLibraryBgImageManager#setupSystemItem Completed.");
		        		}
					}
		        }
			}

			return null;
		};
	}

	/**
	 * メタモジIDのセットアップ(アクティベート)
	 */
	void setupZenvitecId() {
		// do nothing yet.
	}

	/**
	 * 共有情報のセットアップ
	 */
	void setupCollaboInfo () {
		CmLog.debug("NtStartup:setupCollaboInfo");

		// A count of 1 turns the callback-based check into a blocking call. await has no timeout,
		// so this background thread waits until action is invoked.
		final CountDownLatch latch = new CountDownLatch(1);
		NsCollaboCommand.checkCollaboInfoWithAfterAction(new INsCollaboAction(){
			@Override
			public void action(boolean isCancelled) {
				latch.countDown();
			}
					
		}, getActivity());
		
		try {
			latch.await();
		} catch (InterruptedException e) {
			// An interrupt is only logged, and execution continues as if the check had finished.
			CmLog.error(e, "NtStartup:setupCollaboInfo error.");
		}
		
		// Cleared even after an interrupt, so the check is not repeated by later tasks.
		s_needShareInfoSetup = false;

		// ── もしStartupActivityで起動していたらMainActivityを起動させて自身は終了

		try {
			// startMainActivity has to run on the UI thread. The activity is looked up when the
			// runnable runs, not when it is posted.
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					Activity ns = NtStartup.getActivity();
					if( ns instanceof StartupActivity ) {
						((StartupActivity)ns).startMainActivity();
					}
				}
			});
		}
		catch(Exception e) {
			CmLog.error(e, "NtStartup#StartupActivity startMainActivity Failed." );
        }
	}

	/**
	 * サンプルデータのインストール
	 * @param file
	 * @return
	 */
	public static boolean installSampleDocumentsToDocumentManager(File file, ArrayList<String> docids ) {

		// Declared outside the try so the finally block can delete it on every exit path.
		File workDir = null;
		try
		{
			workDir = createTempDirectory( ".sample" );
			if( null == workDir )
			{
				CmLog.error( "[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: tempdirectory create error!" );
				return false;
			}

			// Any result other than Success aborts before the tag or folder is touched.
			CvResult.Import result = CvZippedXMLConvertUtils.uncompressDocumentNoCkeckAsync(file, workDir, null);
			if( CvResult.Import.Success != result )
			{
				CmLog.error( "[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: archive uncompress error!" );
				return false;
			}


            // Create SampleTasg if necessary
            TdTagInfoManager tagMgr = TdTagInfoManager.getInstance();
            if( !tagMgr.existsTagInfo(SAMPLE_DOCS_TAG) ) {
            	// Creates the tag only if it is missing, with color value 1L.
            	TdTagInfoBean tagInfo = TdTagInfoBean.beanWithTagNameAndColor( SAMPLE_DOCS_TAG, 1L );
            	tagMgr.createTagInfo(tagInfo);
            }

            // Create SampleFolder if necessary
            ArrayList<Object> sampleTagList = new ArrayList<Object>();
            sampleTagList.add( SAMPLE_DOCS_TAG );
            // The folder is derived from the tag list and created only if its path does not exist
            // yet.
            TdFolderInfoBean folderInfo = TdFolderInfoBean.beanWithTagsList(sampleTagList);
            TdFolderManager folderMgr = TdFolderManager.getInstance();
        	DmDocumentManager docMgr = DmDocumentManager.getInstance();
        	if( !folderMgr.existsFolder(folderInfo.absPath) ){
        		docMgr.createFolder(folderInfo);
        	}

	        // Get indexfile
	        String _locale = NtLocaleUtils.localeStringFromLocale( NtLocaleUtils.getCurrentLocale() );
		    File indexFile = new File(workDir, "index.dat");

		    // index.dat must sit at the archive root with a "samples" array. A missing file or key
		    // throws and is caught below, which returns false.
		    String jstr = CmUtils.readStringFromFile(indexFile);
		    JSONObject jobj = new JSONObject(jstr);
	        JSONArray samples = jobj.getJSONArray("samples");
	        int sampleCount = samples.length();
	        for( int sampleIndex = 0; sampleIndex < sampleCount; ++sampleIndex )
	        {
	        	JSONObject sample = samples.getJSONObject( sampleIndex );

	        	// check target locale
	        	JSONArray targetLocale = sample.optJSONArray("targetLocale");
	        	// Entries without a targetLocale array are skipped instead of being installed for
	        	// every locale.
	        	if( null == targetLocale ) {
	    			continue;
	        	}
	        	
	        	if( !checkTargetLocale(targetLocale, _locale)) {
	    			continue;
	        	}

	        	// A missing stateFile throws and aborts the remaining entries, while documents
	        	// already imported stay imported.
	        	String stateFileStr = (String)sample.get("stateFile");

	    		File sampleFile = new File(workDir, stateFileStr);
	    		
	    		// Each import carries the sample tag. Ids are collected only when the caller
	    		// passed a list.
	    		String resultDocId = docMgr.importDocumentBinaryToStorageWithTags(sampleFile, sampleTagList);
	    		if (docids != null) {
		    		docids.add( resultDocId );
	    		}

	        }
		}
		catch( Exception e ) {
			// Any exception returns false, even though docids may already hold ids from earlier
			// iterations.
			CmLog.error( "[NtStartup] :: ERROR installSampleDocumentsToDocumentManager: " + e.getMessage() );
			return false;
		}
		finally{
			if( null != workDir ) {
				// Runs whether the install succeeds or fails, and removes the unpacked archive
				// once workDir exists.
				CmUtils.deleteDirOrFile( workDir );
			}
		}
		
		return true;
	}
	
	/**
	 * 指定されたtargetlocalesがlocaleに含まれていればtrue
	 * @param targetLocales
	 * @param locale
	 * @return
	 * @throws Exception
	 */
    private static boolean checkTargetLocale(JSONArray targetLocales, String locale ) throws Exception
    {
    	// "*" matches every locale. For example, ["ja", "*"] with "en" returns true at index 1,
    	// and an empty array returns false. A non-string entry throws ClassCastException to the
    	// caller.
    	int count = targetLocales.length();
    	for( int idx=0; idx<count; idx++ ){
    		String target = (String) targetLocales.get( idx );
    		if( target.equals("*") || target.equals(locale) ){
    			return true;
    		}
    	}

    	return false;
    }
	/**
	 * テンポラリディレクトリを作成する.
	 */
	private static synchronized File createTempDirectory(String prefix) {

		File dir;
		try {
			File work = CmUtils.getTemporaryDataDirectory();
			// createTempFile reserves a unique name such as ".sample" plus digits. The file is
			// then deleted and recreated as a directory; synchronized keeps calls in this class
			// from interleaving.
			dir = File.createTempFile(prefix, "", work);
			try {
				CmUtils.deleteDirOrFile(dir);
			} catch(Exception e) {}
			// null tells installSampleDocumentsToDocumentManager to stop with false.
			if (!dir.mkdir()) {
				CmLog.warn("cannot create temporary directory.");
				dir = null;
			}
		} catch(Exception e) {
			CmLog.warn("failed to create temporary directory. : "+e.toString());
			dir = null;
		}
		
		return dir;
	}

	private void installStartGuide(int versions) {
		// do nothing
	}

	/**
	 * Reads the id without clearing it, unlike popStartupGuideDocID.
	 */
	public static String peekStartupGuideDocID(){
		return _instance.m_startupGuideDocID;
	}

	public static String popStartupGuideDocID(){
		String ret = _instance.m_startupGuideDocID;
		_instance.m_startupGuideDocID = null;
		return ret;
	}

}
