package com.velrelor.app.xwywuxtfc.net;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.velrelor.app.xwywuxtfc.uitl.OkHttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Blocking form POST for background threads (AsyncTask.doInBackground). The form is built by
 * OkHttpUtils.newCall, so both helpers encode the params the same way.
 */
public class HttpUtil {

	private static final String CACHE_DIR = "http_cache";

	/**
	 * Posts params to url and returns the answer as a JSON object, or null on any failure: no
	 * network, an HTTP error status, a body that is not a JSON object, or the calling thread being
	 * interrupted. Every good answer is kept in the cache dir under url + params; with fromCache
	 * true no request is sent and the last good answer of that request is returned (null if
	 * there is none).
	 */
	public static JsonObject postResposeJsonObject(String url, Map<String, Object> params, Context context, boolean fromCache) {
		File cacheFile = null;
		if (context != null) {
			String key = url + new TreeMap<String, Object>(params);
			cacheFile = new File(new File(context.getCacheDir(), CACHE_DIR),
					UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
		}
		if (fromCache) {
			return cacheFile == null ? null : toJsonObject(readFile(cacheFile));
		}

		final Call call = OkHttpUtils.newCall(url, params);
		Future<String> future = RequestThreadPool.submit(new Callable<String>() {
			@Override
			public String call() throws IOException {
				try (Response response = call.execute()) {
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code());
					}
					return response.body().string();
				}
			}
		});
		String body;
		try {
			body = future.get();
		} catch (InterruptedException e) {
			call.cancel();
			future.cancel(true);
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			return null;
		}
		JsonObject json = toJsonObject(body);
		if (json != null && cacheFile != null) {
			writeFile(cacheFile, body);
		}
		return json;
	}

	private static JsonObject toJsonObject(String body) {
		if (body == null) {
			return null;
		}
		try {
			JsonElement element = JsonParser.parseString(body);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static String readFile(File file) {
		if (!file.exists()) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Writes a temporary file first and renames it, so a reader never sees half an answer. */
	private static void writeFile(File file, String body) {
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + "." + Thread.currentThread().getId());
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			tmp.delete();
			return;
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
		}
	}
}
