/*
 * Static helpers used across the app: the installed version name, an HMAC-SHA256 signature over
 * sorted parameters, and reading a stream fully into bytes, which DBA.post uses for response
 * bodies.
 */
package jp.co.dratenix.r_ac.common;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 共通処理
 */
public class Util {

	/** 署名用の共有キー */
	private static final String SIGNATURE_KEY = "r_ac_signature_key";

	/**
	 * インストールされているアプリのバージョン名を返す
	 */
	public static String getVersionName(Context context) {
		try {
			// Looks up this app's own package, so the not-found branch below is only a fallback.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An empty string stands in for the version when the lookup fails.
			return "";
		}
	}

	/**
	 * パラメータをキー順に key=value&... で連結し、HMAC-SHA256 の16進文字列を返す
	 */
	public static String makeSignature(TreeMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Keys and values are joined without URL-encoding, and TreeMap iterates in ascending
			// key order, so {b=2, a=1} is signed as "a=1&b=2".
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes("UTF-8"), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(sb.toString().getBytes("UTF-8"))) {
				// %02x pads each byte to two lowercase hex digits and prints negative bytes as
				// unsigned, so the 32-byte MAC becomes 64 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			// Checked failures from the crypto setup are rethrown unchecked, so callers need no
			// try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * ストリームを最後まで読み込んでバイト配列で返す
	 */
	public static byte[] getBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		// read returns -1 only at end of stream and may fill less than the buffer, so only len
		// bytes are copied each time. The stream is not closed here; DBA.post closes it.
		while ((len = is.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}
}
