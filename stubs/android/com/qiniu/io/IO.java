// Stand-in for Qiniu's uploader (com.qiniu.io.IO): a small working replacement that multipart-POSTs
// the file (fields token, key, the PutExtra params; part "file") to Conf.UP_HOST + "upload" and calls
// back on the main thread with the JSON reply or the failure.
package com.qiniu.io;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class IO {

	public static void putFile(final Context context, final String token, final String key,
			final Uri uri, final PutExtra extra, final JSONObjectRet ret) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject reply = new JSONObject(post(context, token, key, uri, extra));
					main.post(new Runnable() {
						@Override
						public void run() {
							ret.onSuccess(reply);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							ret.onFailure(e);
						}
					});
				}
			}
		}).start();
	}

	private static String post(Context context, String token, String key, Uri uri, PutExtra extra)
			throws IOException {
		String scheme = uri.getScheme();
		InputStream in = (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
				? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		byte[] data;
		try {
			data = readAll(in);
		} finally {
			in.close();
		}

		String boundary = "----upload" + System.nanoTime();
		HttpURLConnection conn = (HttpURLConnection) new URL(Conf.UP_HOST + "upload").openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			field(out, boundary, "token", token);
			field(out, boundary, "key", key);
			if (extra != null && extra.params != null) {
				for (Map.Entry<String, String> e : extra.params.entrySet()) {
					field(out, boundary, e.getKey(), e.getValue());
				}
			}
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ (key != null ? key : "file") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			out.write(data);
			write(out, "\r\n--" + boundary + "--\r\n");
			out.close();

			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("upload failed: HTTP " + code);
			}
			InputStream reply = conn.getInputStream();
			try {
				return new String(readAll(reply), "UTF-8");
			} finally {
				reply.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void field(OutputStream out, String boundary, String name, String value)
			throws IOException {
		if (value == null) {
			return;
		}
		write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n");
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}
}
