/*
 * Downloads a JSON system-information file over HTTP at most once per local calendar day, or again
 * when the app version or locale changes. For each known entry it picks the URL or dictionary that
 * fits the current app version and locale, and keeps the results in one process-wide map that the
 * static getters read. updateStateAsync calls updateStateInnerAsync, which either restores the
 * last saved map from NtUserDefaults or starts a DownloadTask. The task's onPostExecute passes the
 * body to connectionDidFinishLoading, which rebuilds the map, checks the notice serial for a new
 * notice and saves everything back. m_state records the outcome, and an optional
 * NtAnytimeNotifyButton is refreshed whenever a path ends with data.
 */
package com.zenvitec.nt.notify;

import android.os.AsyncTask;
import android.os.Handler;

import com.zenvitec.cm.CmJson;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.TimeUtils;
import com.zenvitec.lb.LbInAppPurchaseUtils;
import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocale;
import com.zenvitec.nt.NtLocaleUtils;
import com.zenvitec.nt.NtUserDefaults;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NtSysInfoManager {

    /**
     * Day-only format used by isSameDate; its time zone is reset to the device default on every
     * call, so two instants compare equal only when they fall on the same local calendar day.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

    //
    // sysinfo 取得URLの書式
    //
    public static final String URL_FORMAT = "%ssysinfo_%s.json?last=%s";

    /**
     * Created eagerly at class load; the constructor is private, so every static entry point below
     * works on this one instance and its m_infoDic, m_state and m_http.
     */
    private static NtSysInfoManager s_sharedInstance = new NtSysInfoManager();

    // シングルトンインスタンスを取得する
    protected static NtSysInfoManager getInstance() {
        return s_sharedInstance;
    }

    /**
     * Wildcard key: in the JSON it stands for any app version or any locale, and it is tried after
     * the exact version or locale key misses.
     */
    public static final String JSON_KEY_ALMIGHTY            = "*";
    /**
     * Joins version and locale with an underscore, so version V and locale L give "V_L"; the
     * result is saved after a fetch and compared on the next check to detect a version or locale
     * change.
     */
    public static final String CHECK_VERSION_ANDLOCALE_FORMAT  = "%s_%s";
    
    // －－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
    // ステータス定義
    public class State {
        // ローディング中
        public static final int LOADING = 0;
        // ロード済み 
        public static final int LOADED  = 1;
        // エラー
        public static final int ERROR   = 2;
        // オフライン
        public static final int OFFLINE = 3;
    }
    /**
     * Written by the UI-side methods and also by DownloadTask.doInBackground on a pool thread; the
     * saved map is restored into memory only while this is not LOADED.
     */
    public int m_state = State.LOADING;

    // json keys
    public static final String JSON_KEY_GOOGLEPLAY_MAZEC2                   = "GooglePlay.mazec2";
    public static final String JSON_KEY_SAMPLE_NOTE                         = "sample.note";
    /**
     * Unlike the other entries, the value under this key is read by parseDicFromJsonDic as a whole
     * map per app version, not as a per-locale URL string.
     */
    public static final String JSON_KEY_DC_SUPPORTED_LOCALE                 = "DigitalCabinet.supported_locale";
    public static final String JSON_KEY_WEBSITE_SUPPORT                     = "WebSite.support";
    public static final String JSON_KEY_WEBSITE_SUPEN                       = "WebSite.supen";
    public static final String JSON_KEY_WEBSITE_TOS                         = "WebSite.tos";
    public static final String JSON_KEY_WEBSITE_PRIVACY                     = "WebSite.privacy";
    public static final String JSON_KEY_WEBSITE_ABOUT                       = "WebSite.about";
    public static final String JSON_KEY_WEBSITE_ABOUT_CABINET               = "WebSite.about_cabinet";
    public static final String JSON_KEY_WEBSITE_HELP_DCLOGIN                = "WebSite.help_DCLogin";
    public static final String JSON_KEY_WEBSITE_MANUAL                      = "WebSite.manual";
    public static final String JSON_KEY_WEBSITE_MANUAL_HINTHELP             = "WebSite.manual.hinthelp";
    public static final String JSON_KEY_WEBSITE_NOTIFY                      = "WebSite.notify";
    /**
     * Not top-level keys: these name the fields inside the chosen per-locale entry of
     * WebSite.notify, which hold the notice link and its serial.
     */
    public static final String JSON_KEY_WEBSITE_NOTIFY_URL                  = "url";
    public static final String JSON_KEY_WEBSITE_NOTIFY_SERIAL               = "serial";
    public static final String JSON_KEY_SHARE_WEBSITE_EULA                  = "Share.WebSite.EULA";
    public static final String JSON_KEY_SHARE_WEBSITE_EULA_VERSION          = "Share.WebSite.EULA.version";
    public static final String JSON_KEY_WEBSITE_PROMO_SHARED_DRIVE          = "WebSite.promo.SharedDrive";
    public static final String JSON_KEY_WEBSITE_PROMO_SAFREE                = "WebSite.promo.SAFree";
    public static final String JSON_KEY_WEBSITE_PROMO_NA                    = "WebSite.promo.NA";

    // dictionary data keys
    public static final String INFODIC_KEY_GOOGLEPLAY_MAZEC2                  = "googleplay_mazec2";
    public static final String INFODIC_KEY_SAMPLE_NOTE                        = "sample_note";
    /**
     * Stored as a Map, so read it with GetDictionaryData; GetStringData casts to String and would
     * throw ClassCastException on this entry.
     */
    public static final String INFODIC_KEY_DC_SUPPORTED_LOCALE                = "dc_supported_locale";
    public static final String INFODIC_KEY_SUPPORT                            = "support";
    public static final String INFODIC_KEY_SUPEN                              = "supen";
    public static final String INFODIC_KEY_TOS                                = "tos";
    public static final String INFODIC_KEY_PRIVACY                            = "privacy";
    public static final String INFODIC_KEY_ABOUT                              = "about";
    public static final String INFODIC_KEY_ABOUT_CABINET                      = "about_cabinet";
    public static final String INFODIC_KEY_HELP_DCLOGIN                       = "help_dclogin";
    public static final String INFODIC_KEY_MANUAL                             = "manual";
    public static final String INFODIC_KEY_MANUAL_HINTHELP                    = "manual_hinthelp";
    /**
     * Present only when a non-empty notice URL was found; existNotifyFlag treats its absence as no
     * notice, whatever the stored flag says.
     */
    public static final String INFODIC_KEY_NOTIFY                             = "notify";
    public static final String INFODIC_KEY_SHARE_EULA                         = "share_EULA";
    public static final String INFODIC_KEY_SHARE_EULA_VERSION                 = "share_EULA_version";
    public static final String INFODIC_KEY_PROMO_SHARED_DRIVE                 = "promo_shared_drive";
    public static final String INFODIC_KEY_PROMO_SAFREE                       = "promo_safree";
    public static final String INFODIC_KEY_PROMO_NA                           = "promo_na";

    /**
     * Picked values keyed by INFODIC_KEY_ constants: strings for URLs plus one Map for the
     * supported locales. A successful parse replaces it with a fresh map, while the same-day
     * restore merges the saved map into what is already here.
     */
    protected Map<String, Object> m_infoDic = new LinkedHashMap<String, Object>();
    /**
     * Client for the request in flight; created in updateStateInnerAsync just before a
     * DownloadTask is built, and cleared by connectionAbort or once a body arrives.
     */
    protected HttpClient m_http = null;

    /**
     * Private so s_sharedInstance stays the only instance.
     */
    private NtSysInfoManager() {

    }

    /*
     * ===================================================================================================================
     * 
     * public method
     * 
     * ===================================================================================================================
     */

    /**
     * 最新情報　アップデートチェック
     * 
     * 更新の必要性チェック、情報の取得を行う
     * 
     * ・インターネットに接続しているかチェック
     * ・Appのversion、言語コードが変わったかチェック
     * ・最後に取得した日から、日付が変わったかチェック
     * ・前回までの状態を復元する
     * ・更新する場合は　情報を取得するurlを設定し取得してセーブする
     */
    public static void updateStateAsync() {
        // reload true skips only the already-LOADED shortcut; the same-day, same-version check
        // below still decides whether anything is fetched.
        updateStateAsync(true, null);
    }

    /**
     * Same as the no-argument form, but also refreshes the given badge button once data is
     * available.
     */
    public static void updateStateAsync(NtAnytimeNotifyButton ntAnytimeButton) {
    	updateStateAsync(true, ntAnytimeButton);
    }

    /**
     * 最新情報　アップデートチェック
     * 
     * ・情報取得後 UIの更新を行う
     * 
     * @param reload 強制的に再ロードするかどうかのフラグ。
     * @param ntAnytimeButton notifyバッジレイヤー
     */
    public static void updateStateAsync(boolean reload, NtAnytimeNotifyButton ntAnytimeButton){
    	NtSysInfoManager manager = NtSysInfoManager.getInstance();
        manager.updateStateInnerAsync(reload, ntAnytimeButton);
    }

    /**
     * 「お知らせ」　フラグ取得
     * 
     * 新しい通知があるかどうか取得します
     * 
     * @return 通知フラグ
     */
    public static boolean existNotifyFlag() {
    	NtSysInfoManager manager = NtSysInfoManager.getInstance();
    	
    	// A saved flag is ignored until a notice URL is in the map, so after a restart this reads
    	// false until updateStateAsync has restored or fetched data.
    	if (manager.m_infoDic == null || !manager.m_infoDic.containsKey(INFODIC_KEY_NOTIFY))
    		return false;

    	// Only setUserDefaults raises this flag and only clearNotifyFlag lowers it, so it stays
    	// true across later fetches that bring the same serial.
    	return NtUserDefaults.getInstance().getBoolValue("SysInfoExistNotify", false);
    }

    /**
     * 「お知らせ」　フラグ解除
     * 
     * 通知フラグを解除します
     */
    public static void clearNotifyFlag() {
        // Only the flag is cleared; the stored serial is kept, so the flag returns only when a
        // later fetch brings a different serial.
        NtUserDefaults.getInstance().setValue("SysInfoExistNotify", false);
    }

    /**
     * NtSysInfoManagerの状態を返す
     * 
     * NtSysInfoManager.State.LOADING　ローディング中
     * NtSysInfoManager.State.LOADED   ロード済み
     * NtSysInfoManager.State.ERROR    エラー
     * NtSysInfoManager.State.OFFLINE  オフライン
     */
    public static int GetState() {
    	NtSysInfoManager manager = NtSysInfoManager.getInstance();
        return manager.m_state;
    }

    /**
     * info データを文字列で取得する
     * 
     * @param dicKey データのキー
     */
    public static String GetStringData(String dicKey) {
        if(NtSysInfoManager.getInstance().m_infoDic == null)
            return null;

        Object ob = NtSysInfoManager.getInstance().m_infoDic.get(dicKey);
        // Gives null for a missing key and throws ClassCastException if the key holds a Map, such
        // as the supported-locale entry.
        return (String)ob;
    }

    /**
     * info データを辞書で取得する
     * 
     * @param dicKey データのキー
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> GetDictionaryData(String dicKey) {
        if(NtSysInfoManager.getInstance().m_infoDic == null)
            return null;

        Object ob = NtSysInfoManager.getInstance().m_infoDic.get(dicKey);

        // ob is String.
        if(ob instanceof String){
            // String make JSONObject.
            try {
                // A string value is treated as JSON text and turned into a new map on each call;
                // text that is not a JSON object gives null.
                JSONObject jo = new JSONObject((String)ob);
                return CmJson.createMapFromJson(jo);
            } catch (JSONException e) {
                return null;
            }
        }
        else{
            // Otherwise the stored object itself is returned, or null for a missing key, so
            // callers get the same map instance held in m_infoDic.
            return (Map<String, Object>)ob;
        }
    }

    /**
     * Runs one GET off the UI thread and returns the body as text, or null on any failure. Only a
     * non-null body reaches the parse and button refresh, so a failure leaves the previous map as
     * it was.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        HttpGet getMethod = null;
        // The client made for this fetch; m_http may be replaced by a later update meanwhile.
        final HttpClient m_taskHttp = m_http;
        /**
         * Optional badge to refresh after parsing; may be null.
         */
        NtAnytimeNotifyButton m_ntAnytimeButton = null;

        public DownloadTask(NtAnytimeNotifyButton ntAnytimeButton) {
        	m_ntAnytimeButton = ntAnytimeButton;
        }
        // Note: UI-Thread 以外 で(時間のかかる) 処理を行う
        @Override
        protected String doInBackground(String... urls) {
            String contents = null;
            // Only the first URL argument is used.
            getMethod = new HttpGet( urls[0] );

            HttpResponse response = null;
            try {
                // With no client no request is made, and the else branch below marks the state
                // ERROR.
                if( m_taskHttp != null ) {
                    response = m_taskHttp.execute( getMethod );
                }
            } catch( Exception e ) {
                // A failed execute, including a timeout under the 60-second limits, leaves
                // response null, and the else branch below then sets ERROR.
                CmLog.error(e, "NtSysInfoManager#DonloadTask");
            }

            // Any status below 400 counts as success and its body is read; 400 and above go to
            // ERROR.
            if( response != null &&
                response.getStatusLine().getStatusCode() < HttpStatus.SC_BAD_REQUEST ) {

                InputStream objStream = null;
                try {
                    objStream = response.getEntity().getContent();
                    // Reads UTF-8 line by line and joins the lines with no separator; line breaks
                    // between JSON tokens carry no meaning, so the parsed value is unchanged.
                    BufferedReader objBuf = new BufferedReader(new InputStreamReader(objStream, "UTF-8"));
                    StringBuilder objJson = new StringBuilder();
                    String sLine;
                    while((sLine = objBuf.readLine()) != null)
                    {
                        objJson.append(sLine);
                    }

                    // return result
                    contents = objJson.toString();
                } catch (Exception e) {
                    CmLog.error(e, "[NtSysInfoManager] Request FAILED!!");
                    // A read failure leaves contents null, so onPostExecute does nothing with it.
                    m_state = State.ERROR;
                } finally {
                    if(objStream != null){
                        try {
                            objStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                CmLog.debug("[NtSysInfoManager] Not SuccessStatusCode...");
                m_state = State.ERROR;
            }
            return contents;
        }

        @Override
        protected void onPostExecute(String contents){

            // Runs on the UI thread. A null body means doInBackground already set ERROR, so
            // neither parsing nor the button refresh happens.
            if( contents != null ) {
                // The shared client is dropped before parsing, so the next update starts without
                // one.
                m_http = null;
                connectionDidFinishLoading( contents );
                // 念の為 abort
                connectionAbort();

                // UI update
                if (m_ntAnytimeButton!=null)
                	m_ntAnytimeButton.updateImage();
            }
        }
    }

    /**
     * ネットワーク接続キャンセル
     * 
     * ・期限切れの接続を閉じ、HttpClientを破棄する
     */
    void connectionAbort(){
        // closeExpiredConnections only closes pooled connections whose keep-alive has run out; it
        // does not stop a request in progress. m_http is cleared either way, so the next update
        // builds a new client.
        if( m_http != null ) {
            try {
                m_http.getConnectionManager().closeExpiredConnections();
            } catch(Exception e) {
                CmLog.error(e, "[NtSysInfoManager] URLConnection request cancel FAILED!!");
            }
        }
        m_http = null;
    }

    /**
     * 最新情報取得 非同期処理
     *
     *
     * ・ネットワーク接続チェック
     * ・アップデートチェック
     * ・情報の取得
     */
    synchronized void updateStateInnerAsync(boolean reload, final NtAnytimeNotifyButton ntAnytimeButton) {

        //
        // ネットワーク接続チェック
        //
        if( !LbInAppPurchaseUtils.isNetworkAvailable() ) {
            // 「オフライン」を設定し終了する
            m_state = State.OFFLINE;
            // While offline nothing is fetched or restored and the button is not refreshed; the
            // map keeps whatever it already held.
            return;
        }

        // 読み込み済みチェック
        // reload 指定時は読み込み済みでも続行する
        if( !reload && m_state == State.LOADED ) {
            // Only a call with reload false can stop here; the zero- and one-argument overloads
            // pass true.
            CmLog.debug("[NtSysInfoManager] already loaded.");

            // UI update
            if (ntAnytimeButton!=null)
            	ntAnytimeButton.updateImage();
            return;
        }

        //
        // 読み込みが必要かどうかを、アプリバージョン・言語環境・最終チェック日で判断する
        //
        // 取得するアプリバージョン
        final String versionStr = ModelInfo.getProductVersionToMinor();

        // 取得するアプリ言語
        final String localeStr = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());

        // アプリのversion　言語環境
        final String versionAndlocaleStr = String.format(CHECK_VERSION_ANDLOCALE_FORMAT, versionStr, localeStr);


        final NtUserDefaults defaults = NtUserDefaults.getInstance();

        // 最後にチェックを行ったアプリバージョン、言語環境
        String lastCheckVersionAndLocaleStr = defaults.getStringValue( "SysInfoLastCheckVersionAndLocale" );
        // 最後にチェックを行った日付
        String lastCheckDateStr = defaults.getStringValue( "SysInfoLastCheckDate" );

        // 再読込の判断
        // １．二回目以降の実行
        // ２．（アプリバージョンが変わった　または　言語環境が変わった）　かどうか
        // ３．最後にチェックしてから 0 時を超えたかどうか
        if (lastCheckVersionAndLocaleStr != null &&
                   versionAndlocaleStr.equals(lastCheckVersionAndLocaleStr) &&

                   lastCheckDateStr != null && lastCheckDateStr.length()>0 &&
                   isSameDate(lastCheckDateStr, new Date())) {

            // 前回の状態を復元する
            if (m_state != State.LOADED){

                // Same version, same locale and a check already made today, so the map saved by
                // setUserDefaults is merged in instead of fetching. This happens while m_state is
                // not LOADED; later calls that day only refresh the button.
                Map<String, Object> lastCheckInfos = defaults.getMapValue("SysInfoLastCheckInfos");
                m_infoDic.putAll(lastCheckInfos);

                m_state = State.LOADED;
            }

            CmLog.debug("[NtSysInfoManager] date check. skip.");

            // UI update
            if (ntAnytimeButton!=null)
            	ntAnytimeButton.updateImage();

            return;
        }

        // Builds the URL from a server base taken from a system property or a built-in default, a
        // fixed platform name and the stored last-check date; the format adds no slash after the
        // base. On the first run the date is null, and String.format writes the text "null"; after
        // updateSysInfo it is empty.
        final String url = String.format(URL_FORMAT, System.getProperty("zenvitec.sysinfo.server", "https://cdn.example/"), "Android-Draw-G-Kigyo",
                lastCheckDateStr);

        CmLog.debug("[NtSysInfoManager] SysInfo URL="+url);

        // Drops any earlier client before making a new one, so m_http holds only the newest
        // request's client; an older DownloadTask keeps using the client it captured.
        connectionAbort();
        // make HTTP client
        m_http = new DefaultHttpClient();
        final HttpParams params = m_http.getParams();
        // Connect and read both time out after 60000 ms, so a stalled request ends in the ERROR
        // branch of doInBackground.
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);

        // 非同期に　URLリクエストをして　取得する
        try {
            // m_http must be set before this line, because DownloadTask copies it into m_taskHttp
            // when it is constructed. The thread-pool executor lets this fetch run beside other
            // AsyncTasks instead of waiting in the serial queue.
            new DownloadTask(ntAnytimeButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
        } catch (Exception e) {
            // 失敗した場合は 500ms 後に再実行する
            CmTaskManager.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The retry builds a new DownloadTask, which captures m_http as it stands
                        // 500 ms later. A second scheduling failure sets ERROR only if no earlier
                        // load succeeded.
                        new DownloadTask(ntAnytimeButton).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
                    } catch (Exception inner) {
                        // 遅延処理のタイミングではエラーとする
                        if (m_state != State.LOADED){
                            m_state = State.ERROR;
                        }
                    }
                }
            }, 500);
        }
    }
    
    /**
     * 前回取得した日付が同じかどうかを判断します
     * （ＵＴＣ　⇔　ローカルタイム　変換　注意）
     * @param utcDateStr1 ISO形式（UTC）の日付文字列
     * @param date2 比較する日付
     * @return ローカルタイムで同じ日付ならtrue
     */
    public boolean isSameDate(String utcDateStr1, Date date2) {

    	// Parses the stored ISO text as an instant and formats both instants as yyyy/MM/dd in the
    	// device's current zone. For example, checks at 23:30 and at 00:10 local time fall on
    	// different days, so a refetch happens after only 40 minutes.
    	Date date1 = TimeUtils.isoStringToDate(utcDateStr1);
    	TimeZone tz = TimeZone.getDefault();
    	sdf.setTimeZone(tz);
    	String localTimeStr1 = sdf.format(date1);
    	String localTimeStr2 = sdf.format(date2);
        
    	return localTimeStr1.equals(localTimeStr2);
    }

    /**
     * sysinfoJsonResponce 取得が終了した場合の処理を行う
     * 
     * ・レスポンスデータをパース
     * ・シリアルキーが変わったかどうかチェック
     * ・mapデータをメンバ変数に設定する
     * ・mapデータをNtUserDefaultsに保存する
     *
     * @param contents responceデータ
     */
    synchronized void connectionDidFinishLoading( String contents ) {
        // Any exception while parsing, picking or saving sets ERROR and skips the rest, including
        // a body whose top-level value is not a JSON object, where the cast fails. m_infoDic may
        // by then already be the new, partly filled map.
        try {
            // Create JSON data by contents.
            JSONObject json = (JSONObject)new JSONTokener(contents).nextValue();

            // Create root object by json.
            Map<String, Object> jsonDic = CmJson.createMapFromJson(json);

            CmLog.debug("[NtSysInfoManager]responce============================================================");
            CmLog.debug(contents);
            CmLog.debug("=================================================================================");

            // 取得する言語
            String localeStr = NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale());
            // Starts as the current locale; the lookup below may switch it to the wildcard or
            // English key, while localeStr stays unchanged for the serial key and the other
            // entries.
            String notifyLocaleStr = localeStr;

            // 取得するアプリバージョン
            String versionStr = ModelInfo.getProductVersionToMinor();
            String notifySerial = null;
            String notifyURL = null;


            // 新しいお知らせの取得
            {
                // Lookup order is the version key, then "*"; inside that, the locale, then "*",
                // then English. Example: for version V and locale L with {"*": {"*": {"serial":
                // "7", "url": U}}}, V misses, "*" hits, L misses and "*" hits, giving serial "7"
                // and URL U. A version entry that exists but lacks all three locale keys does not
                // fall back to the "*" version entry, so no notice is found.
                Map<String, Object> notifyDic = (Map<String, Object>)jsonDic.get( JSON_KEY_WEBSITE_NOTIFY );
                if( notifyDic != null && notifyDic.size() > 0 ) {
                    Map<String, Object> localeDic = (Map<String, Object>)notifyDic.get( versionStr );
                    if( localeDic == null ) {
                        localeDic = (Map<String, Object>)notifyDic.get( JSON_KEY_ALMIGHTY );
                    }
                    if( localeDic != null && localeDic.size() > 0 ) {
                        Map<String, Object> urlDic = (Map<String, Object>)localeDic.get( notifyLocaleStr );

                        if( urlDic == null ) {
                            notifyLocaleStr = JSON_KEY_ALMIGHTY;
                            urlDic = (Map<String, Object>)localeDic.get( notifyLocaleStr );

                            if( urlDic == null ) {
                                notifyLocaleStr = NtLocaleUtils.localeStringFromLocale(NtLocale.en);
                                urlDic = (Map<String, Object>)localeDic.get( notifyLocaleStr );
                            }
                        }
                        if( urlDic != null ) {
                            notifySerial = (String)urlDic.get( JSON_KEY_WEBSITE_NOTIFY_SERIAL );
                            notifyURL = (String)urlDic.get( JSON_KEY_WEBSITE_NOTIFY_URL );
                        }
                    }
                }
            }


            //
            // 取得するURL
            // Parse to JSON url string.
            //

            m_infoDic = new LinkedHashMap<String, Object>();

            // 新しいお知らせの取得
            if( notifyURL != null && notifyURL.length() > 0 ) {
                // The notice is stored only with a non-empty URL; a serial without a URL still
                // counts in the change check below, but existNotifyFlag stays false.
                m_infoDic.put( INFODIC_KEY_NOTIFY, notifyURL );
            }
            // Each call adds an entry only when it finds a non-empty value, so keys missing from
            // this response are absent from the new map rather than carried over from the old one.
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_SUPPORT,               INFODIC_KEY_SUPPORT );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_SUPEN,                 INFODIC_KEY_SUPEN );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_TOS,                   INFODIC_KEY_TOS );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_PRIVACY,               INFODIC_KEY_PRIVACY );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_ABOUT,                 INFODIC_KEY_ABOUT   );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_ABOUT_CABINET,         INFODIC_KEY_ABOUT_CABINET   );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_HELP_DCLOGIN,          INFODIC_KEY_HELP_DCLOGIN   );
            // The supported-locale entry is picked by version only and is stored as a Map.
            parseDicFromJsonDic( jsonDic, versionStr, JSON_KEY_DC_SUPPORTED_LOCALE,                      INFODIC_KEY_DC_SUPPORTED_LOCALE   );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_SAMPLE_NOTE,                   INFODIC_KEY_SAMPLE_NOTE );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_MANUAL,                INFODIC_KEY_MANUAL );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_MANUAL_HINTHELP,       INFODIC_KEY_MANUAL_HINTHELP );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_GOOGLEPLAY_MAZEC2,             INFODIC_KEY_GOOGLEPLAY_MAZEC2 );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_SHARE_WEBSITE_EULA,            INFODIC_KEY_SHARE_EULA );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_SHARE_WEBSITE_EULA_VERSION,    INFODIC_KEY_SHARE_EULA_VERSION );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_PROMO_SAFREE,          INFODIC_KEY_PROMO_SAFREE );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_PROMO_NA,              INFODIC_KEY_PROMO_NA );
            parseUrlFromJsonDic( jsonDic, versionStr, localeStr, JSON_KEY_WEBSITE_PROMO_SHARED_DRIVE,     INFODIC_KEY_PROMO_SHARED_DRIVE );

            // 前回のシリアルキーと、現在のシリアルキーを比較し、新しいお知らせがあるかどうかを判断する
            if( notifySerial == null ) {
                // A missing serial counts as empty, so a notice dropped from the JSON also counts
                // as a change when the stored serial was non-empty.
                notifySerial = "";
            }
            final NtUserDefaults defaults = NtUserDefaults.getInstance();
            // Serials are saved per locale, so a locale switch compares against that locale's own
            // last serial. The key uses the current locale even when the notice entry came from
            // the "*" or English fallback.
            String prevSerial = defaults.getStringValue(String.format("SysInfoSerial_%s",localeStr));

            // 新しい通知があるかどうかを取得(シリアルの変更)
            boolean existNotify = !notifySerial.equals(prevSerial);

            // 各種項目の更新
            setUserDefaults(existNotify, versionStr, localeStr, notifySerial);

        } catch(Exception e) {
            CmLog.error(e, "[GetAllPages] JSON parse FAILED!!");
            m_state = State.ERROR;
            return;
        }

        // Reached only when every step, saving included, finished without an exception.
        m_state = State.LOADED;
    }

    /**
     * 各種項目をNtUserDefaultsに更新する
     * @param existNotify 新しいお知らせがあるかどうか
     * @param versionStr アプリバージョン
     * @param localeStr 言語コード
     * @param notifySerial 取得シリアル
     */
    void setUserDefaults(boolean existNotify, String versionStr, String localeStr, String notifySerial){

        // NtUserDefaultsの更新
        final NtUserDefaults defaults = NtUserDefaults.getInstance();

        // シリアルキーに変更があれば　通知フラグを立てる
        if( existNotify ) {
        	// The flag is only raised here, never lowered; clearNotifyFlag is the one place that
        	// lowers it.
        	defaults.setValue("SysInfoExistNotify", true);
        }
        // 最後にチェックした日時を設定
        defaults.setValue("SysInfoLastCheckDate", TimeUtils.dateToISOString(new Date()));
        // Saves the current instant, the version_locale pair, the per-locale serial and the
        // current map. updateStateInnerAsync compares the first two on its next call, and the
        // saved map is what its same-day restore merges back.
        String v_l = String.format(CHECK_VERSION_ANDLOCALE_FORMAT,versionStr,localeStr);
        // 最後にチェックしたアプリバージョン、言語を設定
        defaults.setValue("SysInfoLastCheckVersionAndLocale", v_l );
        // 最後にチェックしたシリアルを設定
        defaults.setValue(String.format("SysInfoSerial_%s",localeStr), notifySerial);
        // 最後にチェックしたMapを保持
        defaults.setValue("SysInfoLastCheckInfos", m_infoDic );
    }

    /**
     * JsonデータからURLを取得し、マップへ入れる
     * 
     * JsonのコードからＵＲＬを取得する（アプリバージョン・言語別）
     * 
     * @param jsonDic Jsonデータ
     * @param versionStr アプリバージョン
     * @param localeStr 言語コード
     * @param jsonKey Jsonのキー文字列
     * @param dicKey 入れる辞書のキー文字列
     */
    @SuppressWarnings("unchecked")
    void parseUrlFromJsonDic( Map<String, Object> jsonDic, String versionStr, String localeStr, String jsonKey, String dicKey ) {
        // Resolves a value in two steps: the version key or "*" selects a locale table, then the
        // locale, "*" and English keys are tried in turn, with empty strings treated as missing.
        // Example: {"*": {"L": "", "*": U}} for locale L gives U.
        String url = null;
        Map<String, Object> keyDic = (Map<String, Object>)jsonDic.get( jsonKey );
        if( keyDic != null && keyDic.size() > 0 ) {
            Map<String, Object> localeDic = (Map<String, Object>)keyDic.get( versionStr );
            if( localeDic == null ) {
                localeDic = (Map<String, Object>)keyDic.get( JSON_KEY_ALMIGHTY );
            }
            if( localeDic != null && localeDic.size() > 0 ) {
                // Values are cast to String; a non-string value throws ClassCastException, which
                // connectionDidFinishLoading turns into ERROR.
                url = (String)localeDic.get( localeStr );
                if( url == null || url.length() == 0 ) {
                    url = (String)localeDic.get( JSON_KEY_ALMIGHTY );
                    if( url == null || url.length() == 0 ) {
                        url = (String)localeDic.get( NtLocaleUtils.localeStringFromLocale(NtLocale.en) );
                    }
                }
            }
        }
        if( url != null && url.length() > 0 ) {
            m_infoDic.put( dicKey, url );
        }
    }

    /**
     * JsonデータにあるMapを取得し、マップへ入れる
     *
     * JsonのコードからMapを取得する（アプリバージョン別）
     *
     * @param jsonDic Jsonデータ
     * @param versionStr アプリバージョン
     * @param jsonKey Jsonのキー文字列
     * @param dicKey 入れる辞書のキー文字列
     */
    @SuppressWarnings("unchecked")
    void parseDicFromJsonDic( Map<String, Object> jsonDic, String versionStr, String jsonKey, String dicKey ) {
        // Picks the version entry, else the "*" entry, with no locale level; the chosen map is
        // stored itself, and only when it is non-empty.
        Map<String, Object> retDic = null;
        Map<String, Object> keyDic = (Map<String, Object>)jsonDic.get( jsonKey );
        if( keyDic != null && keyDic.size() > 0 ) {
            retDic  = (Map<String, Object>)keyDic.get( versionStr );
            if( retDic == null ) {
            	retDic = (Map<String, Object>)keyDic.get( JSON_KEY_ALMIGHTY );
            }
        }
        if( retDic != null && retDic.size() > 0 ) {
            m_infoDic.put( dicKey, retDic );
        }
    }

    /**
     * システム情報アップデート
     * 
     * 最終チェック日時をクリアし、次回のアップデートチェックで再取得させます
     */
    public static void updateSysInfo(){
        // An empty date fails the length check in updateStateInnerAsync, so the next update
        // fetches even on the same day and sends an empty last= value. This call starts no fetch
        // and leaves m_state alone, so a later call with reload false still returns early while
        // LOADED.
        final NtUserDefaults defaults = NtUserDefaults.getInstance();
        defaults.setValue( "SysInfoLastCheckDate", "" );
    }
}
