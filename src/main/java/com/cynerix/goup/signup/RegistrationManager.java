/*
 * Handles account sign-up, login and password reset against two servers. Phone flows send GET
 * queries with GB2312-encoded parameters to PHP scripts under ServerUrls.friends(), while email
 * flows POST JSON to ServerUrls.membership(). Each public *ForManager method starts an AsyncTask
 * inner class. Its doInBackground calls the blocking request helpers and reduces the outcome to a
 * short string code, and its onPostExecute maps that code to a Result for the listener. The shared
 * instance also holds the id, email, token and password from the last successful email login or
 * registration, which the email tasks read back when reporting success.
 */
package com.cynerix.goup.signup;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.i1n.phonenumbers.LoginUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.ServerUrls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class RegistrationManager {

	public static final String TAG = "RegistrationManager";

	/**
	 * Created lazily by getInstance, but the implicit public constructor still lets callers make
	 * separate instances, each with its own listener and session fields.
	 */
	private static RegistrationManager instance;

	private Context context;

	/**
	 * Called from every task's onPostExecute without a null check, so it must be set before any
	 * task finishes; tasks read it when they finish, not when they start.
	 */
	private RegistrationManagerListener registrationManagerListener;

	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public static synchronized RegistrationManager getInstance() {
		if (instance == null) {
			instance = new RegistrationManager();
		}
		return instance;
	}

	public void setListener(RegistrationManagerListener listener) {
		registrationManagerListener = listener;
	}

	public RegistrationManagerListener getListener() {
		return registrationManagerListener;
	}

	public void setUp(Context context) {
		if (this.context != null) {
			this.context = context;
		}
	}

	/**
	 * Phone tasks report SUCCESS, UNKNOWN_ERROR, PHONE_HAS_BEEN_USED and INVALID_ACIVATION_CODE;
	 * email login, sign-up and reset report the remaining values plus SUCCESS and UNKNOWN_ERROR.
	 */
	public enum Result {
		SUCCESS, UNKNOWN_ERROR, INCORRECT_EMAIL_OR_PASSWORD, PHONE_HAS_BEEN_USED, INVALID_ACIVATION_CODE, EMAIL_HAS_BEEN_USED, INVALID_EMAIL
	}

	// ==============判断要发送给谁短信验证码==================
	public int requestActivationCode(String phone) {
		// -1 survives only when sendGetRequest throws an IOException; 1 means HTTP 200, and 0
		// means any other status or a malformed URL.
		int result = -1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		try {
			boolean results = sendGetRequest(
					ServerUrls.friends() + "/request_activation_code.php?",
					params);
			if (results == true) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request and return codes as requestActivationCode; the phone login task calls this one
	 * and the phone sign-up task calls the other.
	 */
	public int requestActivationCode1(String phone) {
		int result = -1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		try {
			boolean results = sendGetRequest(
					ServerUrls.friends() + "/request_activation_code.php?",
					params);
			if (results == true) {
				result = 1;
			} else {
				result = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ==========判断用户名密码是否正确====================
	public String loginByEmail(String email, String password) {
		// Returns the raw response body unparsed, or null when getResult fails.
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		String result = null;
		try {
			result = getResult(
					ServerUrls.friends() + "/get_user_id_by_email.php?",
					params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ================判断手机验证码是否正确==========================
	public String loginByPhone(String phone, String activationCode) {
		// ActivationCodeHttpAsyncTask checks this body with getResultJson1 in its login branch,
		// and a null here makes that branch report code 5.
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", activationCode);
		String result = null;
		try {
			result = getResult(
					ServerUrls.friends() + "/validate_activation_code.php?",
					params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ===========通过手机号创建用户==================
	public String signUpByPhone(String phone, String activationCode) {
		// ActivationCodeHttpAsyncTask uses only whether this is null: null gives code 5, while any
		// body, whatever its content, counts as success.
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", activationCode);
		String result = null;
		try {
			result = getResult(
					ServerUrls.friends() + "/create_user_by_phone.php?",
					params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the raw body; ActivationCodeHttpAsyncTask reads its "result" field, and the values
	 * "1" and "3" select separate branches there.
	 */
	public String getPhoneid(String phone, String activationCode) {
		String result = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", activationCode);
		try {
			result = getResult(
					ServerUrls.friends() + "/get_user_id_by_phone.php?",
					params);
			if (result != null) {
				getResultJson4(result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// =========获得判断手机号是否有效===========
	public boolean panduanPhoneCode(String phone, String activationCode) {
		// True only when the body parses and its success field reads "true"; network failures and
		// parse errors also give false, so the task reports them as an invalid code (4).
		boolean result = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", activationCode);
		try {
			String data = getResult(
					ServerUrls.friends() + "/validate_activation_code.php?",
					params);
			if (data != null) {
				if (getResultJson1(data)) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request and check as panduanPhoneCode; the login branch of ActivationCodeHttpAsyncTask
	 * calls this one.
	 */
	public boolean panduanPhoneCode1(String phone, String activationCode) {
		boolean result = false;
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("code", activationCode);
		try {
			String data = getResult(
					ServerUrls.friends() + "/validate_activation_code.php?",
					params);
			if (data != null) {
				if (getResultJson1(data)) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ========返回用户注册成功信息=================
	public String signUpByEmail(String email, String password) {
		// The initial "" is returned only if getResult throws, for example on an encoding error; a
		// network failure inside getResult replaces it with null.
		String result = "";
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);
		params.put("password", password);
		try {
			result = getResult(
					ServerUrls.friends() + "/create_user_by_email.php?",
					params);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ==========邮件方式提交获得邮件信息==========
	public void resetEmailPassword(String email) {
		// Returns at once; the outcome arrives later through the listener's onResetPassword.
		new ResetEmailTask().execute(email);
	}

	// ============传递参数，返回数据=======================
	private String getResult(String path, Map<String, String> params)
			throws IOException {
		// path already ends in '?', so each pair is appended as key=value&; e.g. {phone=123,
		// code=45} becomes path + "phone=123&code=45&", in HashMap iteration order.
		StringBuilder sb = new StringBuilder(path);
		StringBuilder output = new StringBuilder();
		// Values are percent-encoded as GB2312 bytes, so the server must decode with that charset;
		// a null value makes encode throw.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey())
					.append('=')
					.append(URLEncoder.encode(entry.getValue(), "GB2312"))
					.append('&');
		}
		// Drops the trailing '&'; with an empty map it would remove the '?' instead, so at least
		// one parameter is expected.
		sb.deleteCharAt(sb.length() - 1);
		DLog.e(TAG, "sb url: " + path);
		try {
			URL url = new URL(sb.toString());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// The status is not checked here; for error statuses getInputStream throws, which is
			// caught below and turns into null.
			conn.getResponseCode();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));
			String msg;
			// Lines are joined without separators, so a multi-line JSON body still parses but its
			// line breaks are lost.
			while ((msg = br.readLine()) != null) {
				output.append(msg);
			}
			conn.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			// null is the only failure signal callers see from a network or read error.
			return null;
		}
		return output.toString();
	}

	// ======发送返回数据后不需要解析======================
	public boolean sendGetRequest(String path, Map<String, String> params)
			throws IOException {
		// Only the status code matters here; the response body is never read.
		boolean result = false;
		// 构建请求参数
		StringBuilder sb = new StringBuilder(path);
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey())
					.append('=')
					.append(URLEncoder.encode(entry.getValue(), "GB2312"))
					.append('&');
		}
		sb.deleteCharAt(sb.length() - 1);
		// Only a malformed URL is caught here; other IOExceptions, including a read timeout,
		// propagate to the requestActivationCode methods, which return -1.
		try {
			DLog.e(TAG, "sendGetRequest" + sb.toString());
			URL url = new URL(sb.toString());

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			// Limits reading to 5 seconds; no connect timeout is set, so connecting uses the
			// platform default.
			conn.setReadTimeout(5000);
			int responseCode = conn.getResponseCode();

			if (responseCode == 200) {
				result = true;
			} else {
				result = false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		return result;
	}

	// =============解析JSON===========================
	public String getResultJson(String data) {
		// Returns the "result" field as text, or null if data is not JSON or lacks that field;
		// getResultJson2, 3 and 4 do the same.
		String result = null;
		try {
			JSONObject json = new JSONObject(data);
			result = json.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// =============解析JSON===========================
	public String getResultJson2(String data) {
		String result = null;
		try {
			JSONObject json = new JSONObject(data);
			result = json.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// =============解析JSON===========================
	public String getResultJson4(String data) {
		// The variant the phone activation flow uses to read the user id result.
		String result = null;
		try {
			JSONObject json = new JSONObject(data);
			result = json.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// =============解析JSON===========================
	public String getResultJson3(String data) {
		String result = null;
		try {
			JSONObject json = new JSONObject(data);
			result = json.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// =============解析JSON===========================
	public boolean getResultJson1(String data) {
		// getString returns the field's value as text, so a JSON true or the string "true" both
		// pass; a missing field, other value or bad JSON gives false.
		boolean result = false;
		try {
			JSONObject json = new JSONObject(data);
			String re = json.getString("success");
			if (re.equals("true")) {
				result = true;
			} else {
				result = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ===================验证邮件地址是否有效====================
	public boolean emailValidation(String email) {
		String str = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		return email.matches(str);
	}

	// =====================异步登录和注册=========================================
	public void signUpByPhoneForManager(String phoneNum, String diquNum) {
		// The task builds the full number by putting the area code in front of the number
		// LoginUtils returns, then reports through onSignUpByPhone.
		SignUpByPhoneHttpAsyncTask signup = new SignUpByPhoneHttpAsyncTask();
		signup.execute(phoneNum, diquNum);
	}

	public void LoginByPhoneForManager(String phoneNum, String diquNum) {
		LoginByPhoneHttpAsyncTask signup = new LoginByPhoneHttpAsyncTask();
		signup.execute(phoneNum, diquNum);
	}

	public void activationCodeForManager(String type, String phoneNum,
			String diquNum, String code) {
		// Arguments are read by position in this order; type "0" selects the sign-up branch and
		// any other value selects the login branch.
		ActivationCodeHttpAsyncTask signup = new ActivationCodeHttpAsyncTask();
		signup.execute(type, phoneNum, diquNum, code);
	}

	public void loginByEmailForManager(String emailNum, String emailPsw) {
		LoginByEmailHttpAsyncTask signup = new LoginByEmailHttpAsyncTask();
		signup.execute(emailNum, emailPsw);
	}

	private int getLoginResult(String email, String password) {
		// Returns the HTTP status, or -1 if building or sending the request throws; only on 200
		// are the session fields filled from the response body.
		String url = ServerUrls.membership() + "/authenticate";
		int result = -1;
		String loginResult = null;
		try {
			JSONObject obj = new JSONObject();
			DLog.e("RegistrationManager", "exception 11111");
			obj.put("email", email);
			obj.put("password", password);
			DLog.e("RegistrationManager", "login post email: " + email);
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.setEntity(new StringEntity(obj.toString()));
			DLog.e("RegistrationManager", "exception 22222");
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			DLog.e("RegistrationManager", "exception 3333");
			result = response.getStatusLine().getStatusCode();
			DLog.e("RegistrationManager", "response code: " + result);
			if (result == 200) {
				// Set before parsing, so if the body lacks an email field the submitted address is
				// kept.
				this.email = email;
				loginResult = EntityUtils.toString(response.getEntity());
				parseLoginResult2Json(loginResult, password);
				DLog.e("RegistrationManager", "login http post result received");
			}
		} catch (Exception e) {
			DLog.e("RegistrationManager", "exception");
		}
		return result;
	}

	/**
	 * Session state shared by the email tasks: doInBackground writes it and onPostExecute reads it
	 * afterwards; id stays -1 until a successful login or registration.
	 */
	private int id = -1;
	private String email = "";
	private String token = "";
	private String password = "";

	private void parseLoginResult2Json(String res, String password) {
		try {
			JSONObject loginJsonObject = new JSONObject(res);
			// user_id is read as text and parsed, e.g. "42" gives id 42; fields assigned before a
			// failing key keep their new values.
			id = Integer.parseInt(loginJsonObject.getString("user_id"));
			token = loginJsonObject.getString("token");
			email = loginJsonObject.getString("email");
			this.password = password;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void signUpByEmailForManager(String emailNum, String emailPsw) {
		SignUpByEmailHttpAsyncTask signup = new SignUpByEmailHttpAsyncTask();
		signup.execute(emailNum, emailPsw);
	}

	private int getRegistrationResult(String email, String password) {
		// Sends empty first and last names with the credentials; on 200 it stores id and email
		// from the body and the submitted password.
		String url = ServerUrls.membership() + "/register";
		int result = -1;
		String registrationResult = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("last_name", "");
			obj.put("first_name", "");
			obj.put("email", email);
			obj.put("password", password);
			DLog.e("RegistrationManager", "registration post email: " + email);
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			httpPost.setEntity(new StringEntity(obj.toString()));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			result = response.getStatusLine().getStatusCode();
			DLog.e("RegistrationManager", "response code: " + result);
			if (result == 200) {
				registrationResult = EntityUtils.toString(response.getEntity());
				parseRegistrationResult2Json(registrationResult);
				this.password = password;
				DLog.e("RegistrationManager", "registration http post result: " + registrationResult);
			}
		} catch (Exception e) {
			DLog.e("RegistrationManager", "getRegistrationResult exception");
		}
		return result;
	}

	/**
	 * Leaves token unchanged, so a token from an earlier login on this instance remains.
	 */
	private void parseRegistrationResult2Json(String res) {
		try {
			JSONObject JsonObject = new JSONObject(res);
			id = JsonObject.getInt("user_id");
			email = JsonObject.getString("email");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public class ResetEmailTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... p) {
			String url = ServerUrls.membership() + "/reset-password";
			int result = -1;
			String loginResult = null;
			try {
				JSONObject obj = new JSONObject();
				obj.put("email", p[0]);
				DLog.e("RegistrationManager", "login post object: " + obj.toString());
				HttpPost httpPost = new HttpPost(url);
				httpPost.addHeader("Content-Type", "application/json");
				httpPost.setEntity(new StringEntity(obj.toString()));
				HttpResponse response = new DefaultHttpClient().execute(httpPost);
				result = response.getStatusLine().getStatusCode();
				DLog.e("RegistrationManager", "reset password code: " + result);
				if (result == 200) {
					loginResult = EntityUtils.toString(response.getEntity());
					DLog.e("RegistrationManager", "reset password result: " + loginResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The Integer is unboxed here; -1 and every status other than 200 and 404 fall to
			// UNKNOWN_ERROR.
			if (result == 200) {
				registrationManagerListener.onResetPassword(Result.SUCCESS);
			} else if (result == 404) {
				registrationManagerListener.onResetPassword(Result.INVALID_EMAIL);
			} else {
				registrationManagerListener.onResetPassword(Result.UNKNOWN_ERROR);
			}
		}
	}

	// 手机号提交判断是否可以发送短信============================
	public class SignUpByPhoneHttpAsyncTask extends
			AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			String result = "";
			String phoneNum = (String) params[0];
			String diquNum = (String) params[1];
			String parsePhoneNumber = new LoginUtils()
					.returnParsePhoneNumber(phoneNum);
			int results = requestActivationCode(diquNum + parsePhoneNumber);
			if (results == 1) {
				result = "1";
			} else {
				result = "0";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only SUCCESS or UNKNOWN_ERROR come from this task; the code itself is checked later
			// by ActivationCodeHttpAsyncTask.
			if (result.equals("1")) {
				registrationManagerListener.onSignUpByPhone(Result.SUCCESS);
			} else {
				registrationManagerListener
						.onSignUpByPhone(Result.UNKNOWN_ERROR);
			}
		}

	}

	// ==============获得判断手机号登录是否可以登录======================
	public class LoginByPhoneHttpAsyncTask extends
			AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			String phoneNum = (String) params[0];
			String diquNum = (String) params[1];
			String result = "";
			String parsePhoneNumber = new LoginUtils()
					.returnParsePhoneNumber(phoneNum);
			int results = requestActivationCode1(diquNum + parsePhoneNumber);
			if (results == 1) {
				result = "1";
			} else {
				result = "0";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				// The second argument is 0 in every call from this task.
				registrationManagerListener.onLoginByPhone(Result.SUCCESS, 0);
			} else {
				registrationManagerListener
						.onLoginByPhone(Result.UNKNOWN_ERROR, 0);
			}
		}
	}

	// =========验证码提交成功，是否登录或者注册=================
	public class ActivationCodeHttpAsyncTask extends
			AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			String result = "";
			String type = (String) params[0];
			String phoneNum = (String) params[1];
			String diquNum = (String) params[2];
			String code = (String) params[3];
			if (type.equals("0")) {
				// 手机注册
				String phoneNumber = diquNum + new LoginUtils().returnParsePhoneNumber(phoneNum);
				boolean panduan = panduanPhoneCode(phoneNumber, code);
				if (panduan) {
					String panduan_uid = getPhoneid(phoneNumber, code);
					String id = panduan_uid == null ? null : getResultJson4(panduan_uid);
					// A failed id request and a body without a result field both end here.
					if (id == null) {
						result = "5";
					} else if (id.equals("1")) {
						// 手机号已被使用
						result = "1";
					} else if (id.equals("3")) {
						result = "3";
					} else if (signUpByPhone(phoneNumber, code) == null) {
						result = "5";
					} else {
						// 返回用户名密码注册成功
						result = "0";
					}
				} else {
					// 验证码无效
					result = "4";
				}
			} else {
				// 手机登录
				String phoneNumber = diquNum + new LoginUtils().returnParsePhoneNumber(phoneNum);
				boolean panduan = panduanPhoneCode1(phoneNumber, code);
				if (panduan) {
					String panduan_uid = getPhoneid(phoneNumber, code);
					String id = panduan_uid == null ? null : getResultJson4(panduan_uid);
					if (id == null) {
						result = "5";
					} else if (id.equals("1")) {
						String loginstr = loginByPhone(phoneNumber, code);
						boolean login = loginstr != null && getResultJson1(loginstr);
						if (login) {
							// 登录成功
							result = "0";
						} else {
							// 登录信息出错
							result = "5";
						}
					} else if (id.equals("3")) {
						result = "3";
					} else {
						// Ids that the sign-up branch would register count as failures when
						// logging in.
						result = "5";
					}
				} else {
					// 验证码出错
					result = "4";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only code 1 goes through onSignUpByPhone, and a sign-up success also arrives as
			// onLoginByPhone(SUCCESS); codes 3 and 4 both map to INVALID_ACIVATION_CODE.
			if (result.equals("1")) {
				registrationManagerListener
						.onSignUpByPhone(Result.PHONE_HAS_BEEN_USED);
			} else if (result.equals("0")) {
				registrationManagerListener.onLoginByPhone(Result.SUCCESS, 0);
			} else if (result.equals("3")) {
				registrationManagerListener.onLoginByPhone(
						Result.INVALID_ACIVATION_CODE, 0);
			} else if (result.equals("4")) {
				registrationManagerListener.onLoginByPhone(
						Result.INVALID_ACIVATION_CODE, 0);
			} else if (result.equals("5")) {
				registrationManagerListener
						.onLoginByPhone(Result.UNKNOWN_ERROR, 0);
			}
		}
	}

	// ======邮箱方式登录=====================
	public class LoginByEmailHttpAsyncTask extends
			AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			DLog.e("RegistrationManager", "LoginByEmailHttpAsyncTask(AAAAA)");
			String result;
			String email = (String) params[0];
			String psw = (String) params[1];
			int response = getLoginResult(email, psw);
			result = "";
			DLog.e("RegistrationManager", "log in by email response code: " + response);
			if (response == 200) {
				result = "1";
				// The outer qualifier is needed because the local email shadows the field; this
				// replaces the email parsed from the server with the address that was typed.
				RegistrationManager.this.email = email;
				password = psw;
			} else if (result.equals("2")) {
				result = "2";
			} else if (response == 401) {
				result = "0";
			} else {
				result = "-1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// id, email and password are the outer fields that doInBackground set on success.
			if (result.equals("1")) {
				// 登录成功
				registrationManagerListener.onLoginByEmail(Result.SUCCESS, id,
						email, password);
			} else if (result.equals("2")) {
				// 请输入正确的邮件
				registrationManagerListener.onLoginByEmail(
						Result.INVALID_EMAIL, 0, "", "");
			} else if (result.equals("0")) {
				// 用户名密码错误
				registrationManagerListener.onLoginByEmail(
						Result.INCORRECT_EMAIL_OR_PASSWORD, 0, "", "");
			} else if (result.equals("-1")) {
				// 其他异常情况
				registrationManagerListener.onLoginByEmail(
						Result.UNKNOWN_ERROR, 0, "", "");
			}
		}
	}

	// ====邮箱方式注册=================================
	public class SignUpByEmailHttpAsyncTask extends
			AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {
			String result = null;
			String email = (String) params[0];
			String psw = (String) params[1];
			int response = getRegistrationResult(email, psw);
			DLog.e("RegistrationManager", "sign up response code: " + response);
			if (response == 200) {
				result = "1";

			} else if (response == 409) {
				result = "2";
			} else {
				result = "-1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Failures pass -1 as the id here, while the email login task passes 0.
			if (result.equals("1")) {
				registrationManagerListener.onSignUpByEmail(Result.SUCCESS, id,
						email, password);
			} else if (result.equals("2")) {
				registrationManagerListener.onSignUpByEmail(
						Result.EMAIL_HAS_BEEN_USED, -1, "", "");
			} else if (result.equals("-1")) {
				registrationManagerListener.onSignUpByEmail(
						Result.UNKNOWN_ERROR, -1, "", "");
			}
		}
	}
}
