package com.velrelor.app.xwywuxtfc.commons;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velrelor.app.xwywuxtfc.R;
import com.velrelor.app.xwywuxtfc.net.NetworkUtils;
import com.velrelor.app.xwywuxtfc.uitl.ImageUtils;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers: app state, times, network, images and sharing. Times from the server are unix
 * seconds; times of the device are milliseconds.
 */
public class Common {

	private static final long ONE_DAY = 24 * 60 * 60;
	private static final String APP_LINK = "https://play.google.com/store/apps/details?id=";
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** True while the app's process is in the foreground, i.e. the user is using the app. */
	public static boolean isAction(Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/** True when more than a day lies between createTime and now, both in unix seconds. */
	public static boolean isPassOneDay(long createTime, long now) {
		return now - createTime > ONE_DAY;
	}

	/** True while the VIP end time (unix seconds) is still in the future. */
	public static boolean getIsValidBySystemTime(long endTime) {
		return endTime * 1000 > System.currentTimeMillis();
	}

	/** Unix seconds as a date, e.g. 2024-03-05. */
	public static String getTimeFromParses(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time * 1000));
	}

	/** Unix seconds as month and day, e.g. 03-05. */
	public static String getTimeMDFromParses(long time) {
		return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(time * 1000));
	}

	/** A device time in milliseconds as the time of day, e.g. 23:05. */
	public static String millsToDaytime(long millis) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
	}

	/** The app's version name, or "" if the manifest gives none. */
	public static String getSoftwareVersion(Context context) {
		try {
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** length random letters and digits, used as a payment nonce. */
	public static String getRandomString(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		}
		return sb.toString();
	}

	/** The WeChat Pay signature form of a text: its MD5 in upper-case hex. */
	public static String getWecahtSign(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isConnectInternet(Context context) {
		return NetworkUtils.isConnectInternet(context);
	}

	public static boolean isWifiActive(Context context) {
		return NetworkUtils.isWifi(context);
	}

	/**
	 * Downloads and decodes the image at url. Blocking: call it off the main thread. Returns null
	 * if the download or the decoding fails.
	 */
	public static Bitmap getBitMBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try (InputStream in = conn.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** A blurred copy of bitmap, for backdrops; the original is left as it is. */
	public static Bitmap blurBitmap(Bitmap bitmap, Context context) {
		return ImageUtils.blur(bitmap, 20);
	}

	/** Opens the system share sheet with a link to the app. */
	public static void doShare(Context context) {
		String appName = context.getString(R.string.app_name);
		startShare(context, appName, appName + "\n" + APP_LINK + context.getPackageName());
	}

	/**
	 * Opens the system share sheet with the book's name and its page, SHARE_URL + cid + "/gid/" +
	 * gid. The description and the image are not part of a text share.
	 */
	public static void doShareUrl(Context context, String cid, String gid, String name, String description, String img) {
		startShare(context, name, name + "\n" + Urls.SHARE_URL + cid + "/gid/" + gid);
	}

	/**
	 * Tells the server that a book was shared: gid, type_id, num and uid, form-posted to
	 * SHARE_REPORT. The answer is not used.
	 */
	public static void doShareReport(String gid, int type, int num, int uid) {
		Map<String, Object> params = new HashMap<>();
		params.put("gid", gid);
		params.put("type_id", type);
		params.put("num", num);
		params.put("uid", uid);
		OkHttpUtils.post(Urls.SHARE_REPORT, new OkHttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onFailure(Exception e) {
			}
		}, params);
	}

	private static void startShare(Context context, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_title)));
	}
}
