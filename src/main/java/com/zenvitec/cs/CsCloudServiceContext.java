/*
 * Holds one shared set of client environment values (device, product, locale, time zone) and the
 * REST endpoint for requests. The endpoint falls back to a fixed URL unless a system property or
 * setRestHost supplies another.
 */
package com.zenvitec.cs;

import com.zenvitec.noteanytime.ModelInfo;
import com.zenvitec.nt.NtLocaleUtils;

import java.util.TimeZone;

//
// 外部サービス接続に関する環境情報を保持するクラス
//
public class CsCloudServiceContext
{
	public static final String DC_SERVER_URL = "https://server.example/";

	/** RESTの送信先をこのマシンなどに向ける設定 (例 -Dnoteanytime.cloudServer=http://127.0.0.1:8766/) */
	public static final String REST_HOST_PROPERTY = "noteanytime.cloudServer";

	/**
	 * The instance is built when the class loads, so the system property is read only once; after
	 * that the host can change only through setRestHost.
	 */
	private static CsCloudServiceContext	_instance = new CsCloudServiceContext();
	private String m_restHost;
	private String m_restBasePath = "mmjeditor2/2.0";
	private String	m_deviceName;
	private String	m_productName = "Android-Draw-G-Kigyo";
	private String	m_productVersion = ModelInfo.getProductVersion();
	private String	m_locale = NtLocaleUtils.localeStringFromLocale( 
		NtLocaleUtils.getCurrentLocale() );
	/**
	 * Locale and time zone are captured once at construction, so later changes to the JVM defaults
	 * are not reflected.
	 */
	private String	m_timeZone =TimeZone.getDefault().getDisplayName();

	//==================================================
	// インスタンス管理
	//==================================================
	public static CsCloudServiceContext	getInstance(){
		return _instance;
	}
	
	public static String dcServerURL( ){
		return DC_SERVER_URL;
	}
			
	
	//==================================================
	// コンストラクタ
	//==================================================
	private CsCloudServiceContext(){
		m_deviceName = android.os.Build.BRAND + " " + android.os.Build.MODEL; 
		String restHost = System.getProperty(REST_HOST_PROPERTY);
		// An empty property value is ignored, which leaves getRestHost returning DC_SERVER_URL.
		if (restHost != null && restHost.length() > 0) {
			setRestHost(restHost);
		}
	}

	//==================================================
	// 情報取得
	//==================================================
	public String getRestBasePath(){
		return m_restBasePath;
	}
	
	public void setRestBasePath(String value){
		m_restBasePath = value;
	}
	
	public String getDeviceName(){
		return m_deviceName;
	}

	public String getProductName(){
		return m_productName;
	}
	
	public String getProductVersion(){
		return m_productVersion;
	}
	
	public String getLocale(){
		return m_locale;
	}
	
	public String getTimeZone(){
		return m_timeZone;
	}
	
	/**
	 * リクエスト送信先のホスト
	 */
	public String getRestHost() {
		// The fixed constant unless setRestHost has pointed the calls elsewhere.
		return (m_restHost != null) ? m_restHost : DC_SERVER_URL;
	}
	
	/**
	 * Passing null restores the DC_SERVER_URL fallback in getRestHost.
	 */
	public void setRestHost(String value) {
		m_restHost = value;
	}
	
	public boolean isCheckMaint(){
		return true;
	}
	
	/**
	 * With assertions enabled this throws AssertionError; otherwise it returns an empty string.
	 */
	public String getRootServer() {

		// 呼ばれない想定
		assert(false);
		return "";
	}

}
