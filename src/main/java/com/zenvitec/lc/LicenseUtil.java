/*
 * Keeps the license key and the result of the last successful online check in private
 * SharedPreferences, and refreshes that result from the license server. checkExpirationDate posts
 * the key, maps the JSON status to ExpirationStatus, and writes or clears the last-checked and
 * expiration timestamps. The cache predicates read those timestamps through getCacheEnd. The
 * static helpers show dialogs and toasts on the main thread from any thread.
 */
package com.zenvitec.lc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zenvitec.cm.CmLog;
import com.zenvitec.noteanytime.ModelInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ライセンスキーとオンライン確認結果のキャッシュ、ライセンスサーバーとのやりとり。
 * キャッシュは最後にサーバーが有効と答えた日から CACHE_VALID_DAYS 日 (ライセンスの期限まで) 有効。
 */
public class LicenseUtil {

	public enum ExpirationStatus {
		Valid,		// 有効
		Expiring,	// 有効、期限が近い
		Expired,	// 期限切れ
		Invalid,	// サーバーがキーを拒否した
		Error		// 確認できていない
	}

	// 実行時・テスト時にサーバーの URL (例 http://127.0.0.1:8765/) を差し替えるシステムプロパティ
	public static final String SERVER_URL_PROPERTY = "zenvitec.license.server";
	private static final String LICENSE_SERVER_URL_BASE = ModelInfo.BuildOptions.DOWNLOAD_SERVER_URL_BASE;
	private static final String CHECK_PATH = "/license/check";

	private static final String PREFS_NAME = "LicenseUtil";
	private static final String KEY_LICENSE_KEY = "LicenseKey";
	private static final String KEY_LAST_CHECKED = "LastCheckedDate";
	private static final String KEY_EXPIRATION = "ExpirationDate";

	/**
	 * Keeping DAY a long makes products such as CACHE_VALID_DAYS * DAY long too; 62 days is
	 * 5,356,800,000 ms, which is beyond the int range.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final int CACHE_VALID_DAYS = 62;	// オンライン確認なしで使える日数
	private static final int EXPIRING_DAYS = 14;	// 期限が近いとみなす日数
	private static final int TIMEOUT_MS = 15000;

	private final Context _context;
	private final SharedPreferences _storage;

	public LicenseUtil(Context context) {
		// Keeps the application context, so an instance does not hold on to a caller's activity.
		_context = context.getApplicationContext();
		_storage = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public Context getContext() {
		return _context;
	}

	public String getLicenseKey() {
		return _storage.getString(KEY_LICENSE_KEY, null);
	}

	/** 新しいキーを保存する。確認済みのキャッシュは消える */
	public void setLicenseKey(String key) {
		// Clearing both timestamps means a new key is never covered by a check made for the
		// previous one; commit writes synchronously.
		_storage.edit().putString(KEY_LICENSE_KEY, key)
			.remove(KEY_LAST_CHECKED).remove(KEY_EXPIRATION).commit();
	}

	/** ライセンスの期限 (サーバーが有効と答えていなければ null) */
	public Date getExpirationDate() {
		long t = _storage.getLong(KEY_EXPIRATION, 0);
		return (t > 0) ? new Date(t) : null;
	}

	public Date getLastCheckedDateOfValidOnlineLicense(Context context) {
		long t = _storage.getLong(KEY_LAST_CHECKED, 0);
		return (t > 0) ? new Date(t) : null;
	}

	// キャッシュの有効期限: 最後の確認から CACHE_VALID_DAYS 日とライセンス期限の早い方
	private long getCacheEnd() {
		// Returns 0 when there is no key or no successful check, which makes the cache invalid.
		// Example: a check on day 0 with expiration on day 30 gives day 30, and with expiration on
		// day 100 it gives day 62.
		long last = _storage.getLong(KEY_LAST_CHECKED, 0);
		if (getLicenseKey() == null || last <= 0) {
			return 0;
		}
		return Math.min(last + CACHE_VALID_DAYS * DAY, _storage.getLong(KEY_EXPIRATION, 0));
	}

	public boolean isOnlineLicenseCacheValid(Context context) {
		return System.currentTimeMillis() < getCacheEnd();
	}

	public boolean isOnlineLicenseCacheExpiring(Context context) {
		// True from 14 days before the cache end. With no cache the end is 0, so this is true as
		// well.
		return System.currentTimeMillis() >= getCacheEnd() - EXPIRING_DAYS * DAY;
	}

	/** 有効なライセンスがなく、キー入力で有効にできる状態か */
	public boolean canActivate(Context context) {
		return !isOnlineLicenseCacheValid(context);
	}

	/**
	 * 保存されたキーをライセンスサーバーで確認し、結果をキャッシュする。
	 * 通信できない、または答えが読めないときは IOException (呼び出し側が再試行する)。
	 */
	public ExpirationStatus checkExpirationDate(Context context) throws IOException {
		// A missing or empty key is reported as Invalid without contacting the server.
		String key = getLicenseKey();
		if (key == null || key.length() == 0) {
			return ExpirationStatus.Invalid;
		}
		String base = System.getProperty(SERVER_URL_PROPERTY, LICENSE_SERVER_URL_BASE);
		URL url = new URL(base + ModelInfo.BuildOptions.LICENSE_SERVER_BASE_PATH + CHECK_PATH);
		String body = "key=" + URLEncoder.encode(key, "UTF-8")
			+ "&product=" + URLEncoder.encode(ModelInfo.BuildOptions.BUILD_PRODUCT_NAME, "UTF-8");

		// The connection is disconnected in finally, including when a non-200 code throws; network
		// errors propagate as IOException.
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		String answer;
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("license server: HTTP " + code);
			}
			answer = readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}

		ExpirationStatus status;
		try {
			JSONObject json = new JSONObject(answer);
			String result = json.getString("status");
			if ("valid".equals(result)) {
				Date expires = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(json.getString("expires"));
				// The server sends a date only, and adding one day keeps the license valid through
				// the end of that date in the default time zone.
				long end = expires.getTime() + DAY;	// 期限日の終わりまで有効
				long now = System.currentTimeMillis();
				// A "valid" answer whose date has already passed counts as Expired, and its cache
				// is cleared below.
				if (end <= now) {
					status = ExpirationStatus.Expired;
				} else {
					_storage.edit().putLong(KEY_LAST_CHECKED, now).putLong(KEY_EXPIRATION, end).commit();
					// Under 14 days remaining gives Expiring; for example, 10 days left is
					// Expiring and 20 days left is Valid.
					status = (end - now < EXPIRING_DAYS * DAY) ? ExpirationStatus.Expiring : ExpirationStatus.Valid;
				}
			} else if ("expired".equals(result)) {
				status = ExpirationStatus.Expired;
			} else if ("invalid".equals(result)) {
				status = ExpirationStatus.Invalid;
			} else {
				// Unknown statuses, malformed JSON and unparsable dates all surface as
				// IOException, just as network failures do.
				throw new IOException("license server: unknown status " + result);
			}
		} catch (JSONException e) {
			throw new IOException("license server: " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("license server: " + e.getMessage());
		}
		if (status == ExpirationStatus.Expired || status == ExpirationStatus.Invalid) {
			// 拒否されたらキャッシュを消す (キーは再入力用に残す)
			_storage.edit().remove(KEY_LAST_CHECKED).remove(KEY_EXPIRATION).commit();
		}
		CmLog.info("license check: " + status);
		return status;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		// Reads until end of stream and decodes the body as UTF-8 only once all bytes are
		// collected, so characters split across reads stay intact.
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}

	/** OK ボタンだけのダイアログ (どのスレッドからでも呼べる) */
	public static void showAlertDialog(final Context context, final String title, final String msg, final DialogInterface.OnClickListener listener) {
		// Posting to the main looper lets worker threads show UI; the dialog can only be closed
		// with OK.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok, listener)
					.setCancelable(false)
					.show();
			}
		});
	}

	/** どのスレッドからでも呼べる Toast */
	public static void showToast(final Context context, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
