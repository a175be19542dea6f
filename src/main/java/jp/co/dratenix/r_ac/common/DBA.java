/*
 * Blocking HTTP client for the booking API. Each public method names an endpoint and passes
 * alternating field names and values to post. post form-encodes them, sends them by POST to the
 * base URL plus the endpoint name, and parses the reply as one JSON object. Every exception,
 * including a connection failure, a timeout, an HTTP error status raised by getInputStream and a
 * body that is not JSON, is caught and turned into null, which the screens treat as a connection
 * error. Because the calls block, the activities call them from worker threads.
 */
package jp.co.dratenix.r_ac.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * APIサーバとの通信クラス
 * 各APIへフォーム項目をPOSTし、返却されたJSONを返す(応答がない場合はnull)
 * 接続先はシステムプロパティ r_ac.api_url で指定する
 */
public class DBA {

	/**
	 * Used when the system property r_ac.api_url is unset. Endpoint names are appended directly,
	 * so any base URL must end with a slash, as this one does.
	 */
	public static final String DEFAULT_API_URL = "https://api.booking.example/reserve/api/";

	public JSONObject getAnnounce(int clinicId, String versionName) {
		return post("get_announce", "clinic_id", clinicId, "version", versionName);
	}

	public JSONObject getAllClinic(int clinicId) {
		return post("get_all_clinic", "clinic_id", clinicId);
	}

	public JSONObject login(int clinicId, String mail, String pwd, String regId) {
		return post("login", "clinic_id", clinicId, "mail", mail, "pwd", pwd, "reg_id", regId);
	}

	public JSONObject signupAccount(int clinicId, int type, String mail) {
		return post("signup_account", "clinic_id", clinicId, "type", type, "mail", mail);
	}

	public JSONObject getNextReserve(int clinicId, int branchId, int userId) {
		return post("get_next_reserve", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getBadge(int clinicId, int branchId, int userId) {
		return post("get_badge", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getFutureReserve(int clinicId, int branchId, int userId) {
		return post("get_future_reserve", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject reserveCancel(int clinicId, int branchId, int userId, String reserveId,
			String riyu, String date, String time, String roomCode) {
		return post("reserve_cancel", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId,
				"reserve_id", reserveId, "riyu", riyu, "date", date, "time", time, "room_code", roomCode);
	}

	public JSONObject getReserve(int clinicId, int branchId, int userId) {
		return post("get_reserve", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getShop(int clinicId, int branchId) {
		return post("get_shop", "clinic_id", clinicId, "branch_id", branchId);
	}

	public JSONObject getEtcMenu(int clinicId, int branchId) {
		return post("get_etc_menu", "clinic_id", clinicId, "branch_id", branchId);
	}

	/**
	 * Shares its name with the two-argument method but calls a different endpoint; the number of
	 * arguments decides which menu is fetched.
	 */
	public JSONObject getEtcMenu(int clinicId) {
		return post("get_ex_etc_menu", "clinic_id", clinicId);
	}

	public JSONObject updateMyData(int clinicId, int userId, String mail, String newPass) {
		return post("update_my_data", "clinic_id", clinicId, "user_id", userId, "mail", mail, "new_pass", newPass);
	}

	public JSONObject getMyClinic(int userId) {
		return post("get_my_clinic", "user_id", userId);
	}

	public JSONObject getNews(int clinicId, int branchId, int userId) {
		return post("get_news", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject getPaymentAccountHist(int clinicId, int branchId, int userId) {
		return post("get_payment_account_hist", "clinic_id", clinicId, "branch_id", branchId, "user_id", userId);
	}

	public JSONObject addMyClinic(int userId, int clinicId) {
		return post("add_my_clinic", "user_id", userId, "clinic_id", clinicId);
	}

	public JSONObject delMyClinic(int userId, int clinicId) {
		return post("del_my_clinic", "user_id", userId, "clinic_id", clinicId);
	}

	/**
	 * フォーム項目(名前、値の順)をPOSTし、応答をJSONで返す
	 */
	private JSONObject post(String api, Object... fields) {
		HttpURLConnection con = null;
		try {
			StringBuilder body = new StringBuilder();
			// fields must come in name/value pairs, and i steps by two over them; an odd count
			// makes fields[i + 1] throw, and the request returns null. Example: ("user_id", 5,
			// "clinic_id", 12) builds user_id=5&clinic_id=12.
			for (int i = 0; i < fields.length; i += 2) {
				if (i > 0) {
					body.append('&');
				}
				// Only values are URL-encoded; names are literals in this class. String.valueOf
				// turns a null value into the text "null".
				body.append(fields[i]).append('=')
						.append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
			}
			// The property is read on every call, so changing it takes effect on the next request.
			con = (HttpURLConnection) new URL(System.getProperty("r_ac.api_url", DEFAULT_API_URL) + api).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Ten seconds each for connecting and for reading, given in milliseconds.
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For an HTTP error status this throws, and the catch below returns null.
			InputStream in = con.getInputStream();
			// The body is decoded as UTF-8 whatever charset the server declares.
			String json = new String(Util.getBytes(in), "UTF-8");
			in.close();
			// A reply that is valid JSON but not an object, such as an array, fails here and
			// yields null.
			return new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) {
				// Runs after both success and failure, so every call releases its connection.
				con.disconnect();
			}
		}
	}
}
