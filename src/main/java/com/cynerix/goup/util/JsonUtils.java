/*
 * Converts between JSON text and the app's models. It fills a User from a stream, writes a
 * NewFitnessActivity to a stream, reads the "result" field of a reply, and turns an array of
 * friend updates into FriendInfo items for display. jsonToArrayListOfFriendInfo creates the two
 * static image caches, then calls getBitmap for each picture URL; getBitmap checks memory, then
 * file, then network. getBitmap depends on those caches, so it must not run before that method has
 * been called once. returnHttpResult performs a GET and returns the response body as one string.
 */
package com.cynerix.goup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.isobar.isohealth.models.FitnessActivity;
import com.isobar.isohealth.models.NewFitnessActivity;
import com.isobar.isohealth.models.User;
import com.cynerix.goup.R;
import com.cynerix.goup.friend.ImageFileCache;
import com.cynerix.goup.friend.ImageGetFromHttp;
import com.cynerix.goup.friend.ImageMemoryCache;
import com.cynerix.goup.model.FriendInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class JsonUtils {
	/**
	 * These are set on each call to jsonToArrayListOfFriendInfo and read by getBitmap; they are
	 * null until the first such call.
	 */
	private static ImageMemoryCache memoryCache;
	private static ImageFileCache fileCache;

	/**
	 * Trans json to object
	 * @param is, the stream holding the json text
	 * @param object, the object to fill
	 */
	public Object jsonToObject(InputStream is, Object object){
		// Only the User branch reads the stream; for either activity type the object comes back as
		// passed and the stream is left unread.
		if (object instanceof NewFitnessActivity) {
			NewFitnessActivity nfa = (NewFitnessActivity) object;

		} else if (object instanceof FitnessActivity) {
			FitnessActivity fa = (FitnessActivity) object;

		} else if (object instanceof User) {
			User user = (User) object;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String result="";  
			String sCurrentLine = "";
			try { 
				while((sCurrentLine=reader.readLine())!=null){
					result += sCurrentLine;
					System.out.println(result);
				}

				// Each of the three keys must be present. A missing one throws JSONException,
				// which is only printed, so the setters after it are skipped and the user comes
				// back partly filled.
				JSONObject dataJson=new JSONObject(result);
				String strActives=dataJson.getString("fitness_activities");
				user.setFitness_activities(strActives);
				int userID=dataJson.getInt("userID");
				user.setUserID(userID);
				String weight=dataJson.getString("weight");
				user.setWeight(weight);
			} catch (IOException e) {
				e.printStackTrace();
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * Trans object to json
	 * @param out, the stream the json text is written to
	 * @param object, the object to convert
	 */
	public String objectToJson(OutputStream out, Object object){
		// Stays empty, and is returned as such, for FitnessActivity, User, any other type, or when
		// building the JSON fails.
		String strInfo = "";
		if (object instanceof NewFitnessActivity) {
			NewFitnessActivity nfa = (NewFitnessActivity) object;
			JSONObject info = new JSONObject();
			try {
				info.put("type", nfa.getType());
				info.put("start_time", nfa.getStart_time());
				info.put("duration", nfa.getDuration());
				info.put("average_heart_rate", nfa.getAverage_heart_rate());
				info.put("total_calories", nfa.getTotal_calories());
				info.put("notes", nfa.getNotes());

				strInfo = info.toString();
				byte[] buffer = strInfo.getBytes();
				try {
					// The stream is closed after writing, so a caller can't append to it; an
					// IOException here is printed and the JSON text is still returned.
					out.write(buffer);
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (object instanceof FitnessActivity) {
			FitnessActivity activity = (FitnessActivity) object;

		} else if (object instanceof User) {
			User user = (User) object;

		}
		return strInfo;
	}

	/**
	 *
	 * @param json, the result string which get from json.
	 * @return result, the string of key "result".
	 */
	public static String getResultString(String json) {
		// Null is returned when the text isn't a JSON object or has no "result" key, since both
		// throw JSONException.
		String result = null;
		try {
			JSONObject jobject = new JSONObject(json);
			result = jobject.getString("result");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *
	 * @param jsonString, a json array of friend updates.
	 * @return info, the friend updates parsed from the array.
	 */
	public static List<FriendInfo> jsonToArrayListOfFriendInfo(String jsonString, Context context) {
		// Fresh caches are made on every call, and getBitmap relies on them.
		memoryCache = new ImageMemoryCache(context);
		fileCache = new ImageFileCache();
		List<FriendInfo> info = new ArrayList<FriendInfo>();

		JSONArray jsonArray;
		try {
			// An empty reply yields a one-item list with placeholder text and no image, instead of
			// an empty list.
			if (jsonString.equals("") || jsonString.equals(null)) {
				FriendInfo ifo = new FriendInfo();
				ifo.setName("sampleuser");
				ifo.setMessage("sampleuser");
				ifo.setTime("sampleuser");
				ifo.setDrawable(null);
				info.add(ifo);
			} else {
				jsonArray = new JSONArray(jsonString);
				for (int i = 0; i < jsonArray.length(); i++) {
					FriendInfo ifo = new FriendInfo();
					JSONObject object = jsonArray.getJSONObject(i);
					// Every key read below must exist, even those whose values go unused. A
					// missing one throws, the catch ends the whole loop, and only the items added
					// before it are returned.
					int updateID = object.getInt("update_id");
					String updateInfo = object.getString("update_info");
					String createTime = object.getString("create_on");

					String ip = object.getString("ip");
					int userID = object.getInt("user_id");

					String updateON = object.getString("update_on");
					String firstName = object.getString("first_name");
					String lastName = object.getString("last_name");

					String esn = object.getString("esn");
					String pictureURL = object.getString("picture_url");
					double cm = object.getDouble("height_cm");

					double kg = object.getDouble("weight_kg");
					double in = object.getDouble("height_in");
					double lb = object.getDouble("weight_lb");
					String dateOfBirth = object.getString("date_of_birth");
					String password = object.getString("password");
					String email = object.getString("email");
					String phone = object.getString("phone");
					String gender = object.getString("gender");

					ifo.setName(firstName+" "+lastName);
					ifo.setTime(createTime);
					ifo.setMessage(updateInfo);
					ifo.setPotoImageURL(pictureURL);
					int updateType = object.getInt("update_type");
					ifo.setUpdateType(updateType);
					// Loads the picture synchronously through the caches or the network, so this
					// method blocks for each item whose image isn't cached.
					ifo.setDrawable(new BitmapDrawable(getBitmap(pictureURL, context)));
					// Types other than 1, 2 and 3 add the item with only the common fields set.
					switch (updateType) {
					case 1:
						JSONObject mapObject = object.getJSONObject("map");
						String distanceMiles = mapObject.getString("distance_mile");
						String distanceMeters = mapObject.getString("distance_m");
						String path = mapObject.getString("path");

						// The path value is text holding an array; wrapping it in an object lets
						// it be parsed with JSONObject. For a path of [[1.5,2.5],[3.5,4.5]], d
						// becomes {{1.5,2.5},{3.5,4.5}}; only the first two numbers of each point
						// are read.
						String path1 = "{\"path\":"+path+"}";
						JSONObject countryObj = new JSONObject(path1);
						JSONArray array = countryObj.getJSONArray("path"); 
						double[][] d = new double[array.length()][2];
						for (int j = 0; j < array.length(); j++) {
							double pathA = array.getJSONArray(j).getDouble(0);
							double pathB = array.getJSONArray(j).getDouble(1);
							d[j][0] = pathA;
							d[j][1] = pathB;

							DLog.e("path1>>>>>>>>>>>>>>>>>>>>", pathA+"");
							DLog.e("path11>>>>>>>>>>>>>>>>>>>>", pathB+"");
						}
						ifo.setMapData(d);
						// Metres are shown as kilometres, so "2500" becomes "2.5". A non-numeric
						// value throws NumberFormatException, which the JSONException catch does
						// not handle.
						ifo.setDistanceTextViewValues((Double.valueOf(distanceMeters)/1000)+"");
						break;
					case 2:
						JSONObject DailyMedalObject = object.getJSONObject("daily_medal");
						int medalType = DailyMedalObject.getInt("medal_type");
						// Medal types 0 to 8 pick a daily medal image; any other value leaves the
						// image id unset.
						switch (medalType) {
						case 0:
							ifo.setDailyImageId(R.drawable.medals_daily_1k);
							break;
						case 1:
							ifo.setDailyImageId(R.drawable.medals_daily_3k);
							break;
						case 2:
							ifo.setDailyImageId(R.drawable.medals_daily_5k);
							break;
						case 3:
							ifo.setDailyImageId(R.drawable.medals_daily_7k);
							break;
						case 4:
							ifo.setDailyImageId(R.drawable.medals_daily_9k);
							break;
						case 5:
							ifo.setDailyImageId(R.drawable.medals_daily_11k);
							break;
						case 6:
							ifo.setDailyImageId(R.drawable.medals_daily_14k);
							break;
						case 7:
							ifo.setDailyImageId(R.drawable.medals_daily_17k);
							break;
						case 8:
							ifo.setDailyImageId(R.drawable.medals_daily_20k);
							break;
						default:
							break;
						}
						break;
					case 3:
						JSONObject LifeMedalObject = object.getJSONObject("life_medal");
						int LifeMedalType = LifeMedalObject.getInt("medal_type");
						// Types 0 to 17 pick a lifetime medal image; any other value leaves the id
						// unset.
						switch (LifeMedalType) {
						case 0:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_10k);
							break;
						case 1:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_20k);
							break;
						case 2:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_30k);
							break;
						case 3:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_50k);
							break;
						case 4:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_70k);
							break;
						case 5:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_90k);
							break;
						case 6:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_100k);
							break;
						case 7:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_150k);
							break;
						case 8:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_200k);
							break;
						case 9:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_300k);
							break;
						case 10:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_500k);
							break;
						case 11:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_800k);
							break;
						case 12:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_1000k);
							break;
						case 13:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_2000k);
							break;
						case 14:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_3000k);
							break;
						case 15:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_5000k);
							break;
						case 16:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_7000k);
							break;
						case 17:
							ifo.setLifeTimeImageId(R.drawable.medals_lifetime_10000k);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}

					info.add(ifo);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Looks in memory, then on file, then downloads. A file hit is copied into memory and a
	 * download is saved to both, so the next call for the same URL is served from memory. Returns
	 * null when all three miss.
	 */
	public static Bitmap getBitmap(String url, Context context) {
		// 从内存缓存中获取图片
		Bitmap result = memoryCache.getBitmapFromCache(url);
		if (result == null) {
			// 文件缓存中获取
			result = fileCache.getImage(url);
			if (result == null) {
				// 从网络获取
				result = ImageGetFromHttp.downloadBitmap(url);
				if (result != null) {
					fileCache.saveBitmap(result, url);
					memoryCache.addBitmapToCache(url, result);
				}
			} else {
				// 添加到内存缓存
				memoryCache.addBitmapToCache(url, result);
			}
		}
		return result;
	}

	/**
	 *
	 * @param str1, the url of the http.
	 * @param context, used to show an alert on a non-200 response
	 * @return the response body, or "" on failure
	 */
	public static String returnHttpResult(String str1, final Context context) {
		StringBuilder restSb = new StringBuilder(str1);
		StringBuilder returnString = new StringBuilder();
		try {
			URL restAPI = new URL(restSb.toString());
			HttpURLConnection conn = (HttpURLConnection) restAPI.openConnection();
			conn.setRequestMethod("GET");
			// Any status other than 200 yields an empty string once the alert has been queued.
			if (conn.getResponseCode() != 200) {
				// the callers fetch on a worker thread: the alert is shown on the main one
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UIUtils.showAlert(R.string.httptitle, R.string.httpmessage, context);
					}
				});
				return "";
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					(conn.getInputStream())));
			String output;
			// Lines are appended without separators, so the returned body has its line breaks
			// removed.
			while ((output = br.readLine()) != null) {
				returnString.append(output);
			}
			conn.disconnect();

		} catch (IOException e) {
			// Network failures, including a malformed URL, return an empty string, the same value
			// as a non-200 reply, so callers can't tell them apart.
			e.printStackTrace();
			return "";
		}
		return returnString.toString();
	}
}
