/*
 * Static UI helpers shared across screens. They cover a progress dialog and two alert slots held
 * in static fields, a firmware download flow, photo decoding with EXIF rotation, a two-frame
 * percentage ring animation, and text spans that shrink unit labels. The download flow starts in
 * showAlertUpgradeOrRenturn, whose Upgrade button calls showAlertDown. That opens a progress
 * dialog, compares the offered BLE version with the device's, and runs DownFile on a background
 * thread. DownFile reports progress and failures as numbered messages to the static handler, which
 * updates the views or swaps dialogs, while the listener receives the boolean result on the thread
 * that called showAlertDown.
 */
package com.cynerix.goup.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.UpdateInfo;
import com.cynerix.goup.model.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.text.WordUtils;

public class UIUtils {
	/**
	 * The single progress dialog that showDialog, updateDialog and hideDialog all work on; showing
	 * a new one first dismisses the old one.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Slot for the plain message alert from showAlert, closed by hideAlert; kept apart from
	 * alertDialog so closing one leaves the other shown.
	 */
	private static AlertDialog alert;
	/**
	 * Slot for the upgrade prompt, the download progress dialog and the no-Wi-Fi dialog; handler
	 * messages 2 and 4 close whatever it holds.
	 */
	private static AlertDialog alertDialog;
	/**
	 * Views inflated by showAlertDown and updated later by handler messages 0 and 1.
	 */
	private static ProgressBar progressBar;
	private static TextView proessTextView;
	/**
	 * Download streams and connection, shared between the two halves of DownFile: the connection
	 * step opens inputStream and the save step reads it.
	 */
	private static InputStream inputStream;
	private static OutputStream outputStream;
	private static HttpURLConnection connection;
	/**
	 * Content length reported by the server, set before message 0 so the bar's maximum is known
	 * before progress messages arrive.
	 */
	private static int FileLength;
	private static HttpUtils httpUtils;
	/**
	 * Context saved by showAlertDown for DownFile's network checks and for the alerts the handler
	 * shows.
	 */
	private static Context context1;

	/**
	 * Bytes written so far in the current download; showAlertDown resets it to 0 so the percentage
	 * starts over for each attempt.
	 */
	private static int DownedFileLength = 0;
	
	/**
	 * Connected device's firmware version as text, filled by getDeviceInfo, and the BLE firmware
	 * URL taken from the saved update info.
	 */
	static String bleString = "";
	static String BLE_PATH = "";
	
	static String TAG = "UIUtils";

	/**
	 * Created when the class loads, so it runs on the looper of the loading thread; DownFile runs
	 * on a worker thread and sends messages here so that every view and dialog change happens on
	 * this handler's thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					progressBar.setMax(FileLength);
					break;
				case 1:
					progressBar.setProgress(DownedFileLength);
					// Integer percentage of the bytes received, e.g. 2048 of 8192 bytes gives 2048
					// * 100 / 8192 = 25, shown as "25%".
					int x = DownedFileLength * 100 / FileLength;
					proessTextView.setText(x + "%");
					break;
				case 2:
					hideAlertDialog();
					break;
				case 3:
					showAlert(R.string.u2_information,
							R.string.u2_upgrade_failed, context1);
					break;
				case 4:
					hideAlertDialog();
					break;
				case 5:
					showAlertUpgradeByNoWifi(R.string.u2_information,
							R.string.u2_upgrade_not_connect_wifi, context1);
					break;
				case 6:
					showAlert(R.string.u2_information, R.string.u2_invalid_url,
							context1);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Dismisses any dialog already shown before making a new non-cancelable one with the given
	 * string resource; with a null context nothing new is shown.
	 */
	public static void showDialog(Context context, int stringID) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (context != null) {
			progressDialog = new ProgressDialog(context);
			String string = context.getString(stringID);
			progressDialog.setMessage(string);
			progressDialog.setCancelable(false);
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
	}

	public static void hideDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void hideAlert() {
		if (alert != null) {
			alert.dismiss();
			alert = null;
		}
	}

	private static void hideAlertDialog() {
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	public static void updateDialog(String string) {
		if (progressDialog != null) {
			progressDialog.setMessage(string);
		}
	}

	/**
	 * Changes the text of the current progress dialog, or, if none exists, creates and shows a
	 * non-cancelable one with this text.
	 */
	public static void updateDialog(Context context, String string) {
		if (progressDialog != null) {
			progressDialog.setMessage(string);
		} else {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(string);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Builds and shows a titled message with an OK button that only closes it, and keeps it in
	 * alert so hideAlert can dismiss it.
	 */
	public static void showAlert(int titleID, int messageID, Context context) {
		String title = context.getString(titleID);
		String message = context.getString(messageID);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Callback that receives DownFile's result after a download attempt.
	 */
	public interface Listener {
		public void onFinish(boolean f);
	}

	/**
	 * Clears any alert and progress dialog, then asks whether to upgrade, showing the message text
	 * followed by fwInt; Upgrade hands fwInt on to showAlertDown, Back only hides the progress
	 * dialog.
	 */
	public static void showAlertUpgradeOrRenturn(int titleID, int fwID,
			final String fwInt, final Context context, final Listener listener) {
		hideAlert();
		hideDialog();
		String title = context.getString(titleID);
		String message = context.getString(fwID);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		DLog.e(TAG, "ble version!!!!!!"+fwInt);
		builder.setMessage(message + fwInt + "\n");
		builder.setTitle(title);
		builder.setPositiveButton(R.string.u2_upgrade,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideDialog();
						Pattern pattern = Pattern.compile("[0-9]*");
						Matcher isNum = pattern.matcher(fwInt);
						if(  !isNum.matches()){
							showAlertDown(R.string.u2_upgrade,fwInt,context, listener);
						}else{
							showAlertDown(R.string.u2_upgrade,fwInt, context, listener);
						}
			        }
				}).setNegativeButton(R.string.u2_back,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int which) {
								hideDialog();
							}
						});
		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Replaces the current alert with a progress dialog, reads the offered BLE URL and version
	 * from the saved update info and the device version from the session, and then starts a worker
	 * thread for the download.
	 */
	public static void showAlertDown(int titleID, final String no, final Context context,
			final Listener listener) {
		hideAlert();
		context1 = context;
		String title = context.getString(titleID);
		View view = LayoutInflater.from(context)
				.inflate(R.layout.down_zip, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		proessTextView = (TextView) view.findViewById(R.id.proessTextView);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(view);
		// Reset before the dialog opens so the first progress message computes from zero.
		DownedFileLength = 0;

		alertDialog = builder.create();
		alertDialog.show();
		httpUtils = new HttpUtils(context1);
		

		BLE_PATH = SharePreferenesUtils.getUpdateInfo(context1).getBle_url();


		getDeviceInfo();
		
		final UpdateInfo updateInfo = SharePreferenesUtils.getUpdateInfo(context1);

		// A local handler tied to the calling thread's looper, hiding the static one, so the
		// listener is called back on the thread that called showAlertDown rather than on the
		// worker.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				try {
					Pattern pattern = Pattern.compile("[0-9]*");
					Matcher isNum = pattern.matcher(no);
					// The pattern matches only strings made entirely of digits, including the
					// empty string; any other value is logged and no download or callback happens.
					if( isNum.matches() ){
					DLog.e(TAG, "showAlertDown(AAAAAA)");
					// Download only when the available BLE firmware is newer than the device's
					if(HttpUtils.stringSubByBle(updateInfo.getBle_version()) > HttpUtils.stringSubByBle(bleString)){
						DLog.e(TAG, "showAlertDown(BBBBBBB)");
						final boolean done = DownFile(BLE_PATH);
						handler.post(new Runnable() {
							public void run() {
								if (listener != null) {
										listener.onFinish(done);
										DLog.e(TAG, "showAlertDown(CCCCCC)");
								}
							}
						});
					}
					
					}
					else{
						DLog.e(TAG, "showAlertDown(DDDDD)");
					}
				} catch (Exception e) {
					DLog.e(TAG, "showAlertDown(EEEEEE)");
				}
			}
		}.start();

	}

	/**
	 * Copies the session's current device version into bleString as text so it can be compared
	 * with the offered BLE version.
	 */
	private static void getDeviceInfo() {
		final com.cynerix.goup.model.DeviceInfo deviceInfo = com.cynerix.goup.manager.Session
				.getInstance().deviceInfo;
		bleString = String.valueOf(deviceInfo.version);

	}

	// true once the file is downloaded, or was already
	static boolean DownFile(String path) {
		// openConnection does not contact the server; the request is only sent at getResponseCode,
		// after both network checks pass.
		try {
			DLog.e(TAG, "DownFile:"+path);
			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			// No active network posts message 3 (upgrade failed); a network without Wi-Fi posts
			// message 5 (no-Wi-Fi prompt); a non-200 response posts message 6 (invalid URL). Each
			// returns false before any file is touched.
			if (!isNetworkConnected(context1)) {
				DLog.e(TAG, "download file (AAAAAA)");
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
				return false;
			} else if (!isWifiConnected(context1)) {
				DLog.e(TAG, "download file (BBBBBB)");
				Message message = new Message();
				message.what = 5;
				handler.sendMessage(message);
				return false;
			} else {
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = connection.getInputStream();
				} else {
					DLog.e(TAG, "download file (CCCCC)");
					Message message = new Message();
					message.what = 6;
					handler.sendMessage(message);
					return false;
				}
			}
		} catch (MalformedURLException e1) {
			DLog.e(TAG, "download file (DDDDD)");
			e1.printStackTrace();
			Message message = new Message();
			message.what = 6;
			handler.sendMessage(message);
			return false;
		} catch (IOException e) {
			DLog.e(TAG, "download file (EEEEE)");
			e.printStackTrace();
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
			return false;
		}
		// mkdir creates only this one directory under external storage, whose parent already
		// exists.
		String savePAth = Environment.getExternalStorageDirectory()
				+ "/smartlife";

		File file1 = new File(savePAth);
		if (!file1.exists()) {
			file1.mkdir();
			DLog.e(TAG, "download file (FFFFF)");
		}
		// The file name comes from splitUrl, so it is the second-to-last segment of the URL rather
		// than the last.
		String savePathString = Environment.getExternalStorageDirectory()
				+ "/smartlife/" + splitUrl(path);

		File file = new File(savePathString);
		// An existing file is never downloaded again: the else branch posts message 4 to close the
		// dialog and the method returns true.
		if (!file.exists()) {
			DLog.e(TAG, "download file (GGGGG)");
			try {
				// A failure to create the file is only logged; the FileOutputStream below then
				// creates or fails on its own.
				file.createNewFile();
			} catch (IOException e) {
				DLog.e(TAG, "download file (HHHHHH)");
				e.printStackTrace();
			}
			Message message = new Message();
			try {
				outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[4 * 1024];
				int len;
				// Sent before the loop so message 0 sets the bar's maximum before any progress
				// message 1 arrives.
				FileLength = connection.getContentLength();
				message.what = 0;
				handler.sendMessage(message);
				// Copies in 4 KB chunks and sends one progress message per chunk, so a 40 KB file
				// produces at least ten progress updates.
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
					DownedFileLength += len;
					DLog.e("DownedFileLength", DownedFileLength + "");
					Message message1 = new Message();
					message1.what = 1;
					handler.sendMessage(message1);
				}
				inputStream.close();
				outputStream.close();

				// Message 2 closes the download dialog; the saved path is attached in its data
				// bundle under "fileString".
				Message message2 = new Message();
				message2.what = 2;
				Bundle data = new Bundle();
				data.putString("fileString", savePathString);
				message2.setData(data);
				handler.sendMessage(message2);

			} catch (FileNotFoundException e) {
				DLog.e(TAG, "download file (IIIIII)");
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				DLog.e(TAG, "download file (JJJJJJ)");
				e.printStackTrace();
				file.delete(); // a part of the file would later pass for the whole one
				return false;
			}
		} else {
			DLog.e(TAG, "download file (KKKKKK)");
			Message message = new Message();
			message.what = 4;
			Bundle data = new Bundle();
			data.putString("fileString", savePathString);
			message.setData(data);
			handler.sendMessage(message);
		}
		DLog.e(TAG, "download file (LLLLLL)");
		return true;
	}

	/**
	 * True only when there is an active network and it reports itself available; a null context or
	 * no active network gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Looks at the Wi-Fi network's info rather than the active network, and reports whether Wi-Fi
	 * is available; a null context or missing Wi-Fi info gives false.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Splits on runs of one or more slashes and returns the second-to-last piece, e.g. "a//b/c/d"
	 * gives ["a","b","c","d"] and then "c"; a path with fewer than two pieces throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String splitUrl(String path) {
		String[] list = path.split("/{1,}");
		String listLast = list[list.length - 2];
		DLog.e(TAG, "last path(BBBBBB)" + listLast);
		return listLast;
	}

	/**
	 * Shown through handler message 5 when the device is online without Wi-Fi; clears the other
	 * alert and the progress dialog first.
	 */
	public static void showAlertUpgradeByNoWifi(int titleID, int wifi,
			Context context) {
		hideAlert();
		hideDialog();
		String title = context.getString(titleID);
		String message = context.getString(wifi);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setPositiveButton(R.string.u2_download_again_later,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hideDialog();
					}
				});
		alertDialog = builder.create();
		alertDialog.show();
	}

	public static Bitmap correctBitmapOrientationFromFile(File bitmapFile,
			Bitmap bmp) {
		return correctBitmapOrientationFromFile(bitmapFile.getPath(), bmp);
	}

	/**
	 * If the EXIF data cannot be read, degree stays 0 and an unrotated copy is returned; for
	 * ORIENTATION_ROTATE_90 a 400x300 bitmap comes back as 300x400.
	 */
	public static Bitmap correctBitmapOrientationFromFile(String bitmapFile,
			Bitmap bmp) {
		// Rotate the bitmap according to the file's EXIF orientation
		Matrix matrix = new Matrix();
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(bitmapFile);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DLog.e("DLog", "correctBitmapOrientationFromFile : " + ex.toString());
		}
		matrix.postRotate(degree);
		// Draws the source through the rotation matrix with filtering on.
		Bitmap correctBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix,
				true);
		return correctBmp;
	}

	/**
	 * Returns null when the file does not exist; otherwise it delegates to the path overload.
	 */
	public static Bitmap loadPhotoFromPathAndFitSize(File path,
			 int reqWitdh, int reqHeight) {
		Bitmap bitmap = null;
		if (path.exists()) {
			return loadPhotoFromPathAndFitSize(path.getPath(), reqWitdh, reqHeight);
		}
		return bitmap;
	}

	public static Bitmap loadPhotoFromPathAndFitSize(String path,
			 int reqWitdh, int reqHeight) {
		Bitmap bitmap = null;

		File temp = new File(path);
		if (temp.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// This first decode only fills outWidth and outHeight, without loading pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			// Integer ratio of the image size to the requested size, taking the smaller axis: a
			// 4000x3000 photo asked for at 1000x1000 gives min(4, 3) = 3. reqWitdh and reqHeight
			// must be nonzero; a ratio below 1 still decodes at full size.
			int scaleFactor = Math.min(imageWidth / reqWitdh, imageHeight / reqHeight);

			// Decode the image file with the computed sample size
			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			Bitmap decodeBitmap = BitmapFactory.decodeFile(path, options);
			bitmap = correctBitmapOrientationFromFile(path, decodeBitmap);
		}

		return bitmap;
	}

	/**
	 * Unlike the overloads above, this one does not check that the file exists and uses the
	 * caller's sample size as given, then applies the EXIF rotation.
	 */
	public static Bitmap loadPhotoFromPathAndFitSize(File path, int scaleFactor) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Get the dimensions of the bitmap
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path.getPath(), options);

		// Decode the image file with the given sample size
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		Bitmap decodeBitmap = BitmapFactory.decodeFile(path.getPath(), options);
		bitmap = correctBitmapOrientationFromFile(path, decodeBitmap);

		return bitmap;
	}

	/**
	 * Always decodes the user_empty drawable and scales it to the requested size without
	 * filtering.
	 */
	public static Bitmap loadDefaultPhoto(Context mcontext, User.Gender gender,
			int reqWith, int reqHeight) {
		Bitmap decodeBitmap = BitmapFactory.decodeResource(mcontext.getResources(),
				R.drawable.user_empty);
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(decodeBitmap, reqWith, reqHeight,
				false);
		return resizeBitmap;
	}

	/**
	 * Clamps the percentage to 0..100 and alternates the circle drawable for that value with the
	 * one just below it every 500 ms, looping: 50 alternates circle_50 and circle_49; 0 or less
	 * shows circle_0 twice; above 100 shows circle_100 twice.
	 */
	public static ImageView updateCircle(Context mcontext, ImageView iv, int percentage) {
		int percentage1 = percentage;
		if (percentage <= 0) {
			percentage = 0;
			percentage1 = 0;
		} else if (percentage > 0 && percentage <= 100) {
			percentage1 = percentage - 1;
		} else {
			percentage1 = 100;
		}

		if (percentage > 100) {
			percentage = 100;
		}

		// Drawables are looked up by name, so a circle_N drawable must exist for each value used;
		// an unknown name yields id 0 and getDrawable then throws.
		int percentage_id1 = mcontext.getResources().getIdentifier(
				"circle_" + percentage, "drawable", mcontext.getPackageName());
		int percentage_id2 = mcontext.getResources().getIdentifier(
				"circle_" + percentage1, "drawable",
				mcontext.getPackageName());
		Drawable percentage_drawable = mcontext.getResources().getDrawable(
				percentage_id1);
		Drawable percentage_drawable2 = mcontext.getResources().getDrawable(
				percentage_id2);
		AnimationDrawable percentage_ad = new AnimationDrawable();
		percentage_ad.setOneShot(false);
		percentage_ad.addFrame(percentage_drawable, 500);
		percentage_ad.addFrame(percentage_drawable2, 500);
		iv.setImageDrawable(percentage_ad);

		percentage_ad.start();
		return iv;
	}

	/**
	 * Shrinks only the unit to half size: "72" and "kg" give "72kg" with indices 2 to 4 at 0.5x.
	 */
	public static Spannable makeAttributedString(String value, String unit) {
		String string = value + unit;
		Spannable wordToSpan = new SpannableString(string);
		wordToSpan.setSpan(new RelativeSizeSpan(0.5f), value.length(),
				string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return wordToSpan;
	}

	/**
	 * One AbsoluteSizeSpan over the whole text; this constructor reads size as pixels.
	 */
	public static SpannableString makeAttributedString(String str, int size) {
		SpannableString sstr = new SpannableString(str);
		AbsoluteSizeSpan span = new AbsoluteSizeSpan(size);
		sstr.setSpan(span, 0, str.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return sstr;
	}

	// Hours and minutes, with the units shrunk
	public static Spannable makeAttributedString(long value, Context context) {
		String hourUnit = context.getString(R.string.c1_hr);
		String minuteUnit = context.getString(R.string.c1_min);
		hourUnit = WordUtils.capitalize(hourUnit);
		minuteUnit = WordUtils.capitalize(minuteUnit);
		// The first element is formatted as hours and the second as minutes.
		int[] times = AndUtils.timesFromTimeInterval(value);
		String hourString = String.format("%d", times[0]);
		String minuteString = String.format("%d", times[1]);
		String string = hourString + hourUnit + minuteString + minuteUnit;
		// The spans cover the two unit words: with hourString "12" and a two-letter hour unit, the
		// first span runs from index 2 to 4, and the second covers the last minuteUnit.length()
		// characters.
		int start0 = hourString.length();
		int end0 = start0 + hourUnit.length();
		int start1 = string.length() - minuteUnit.length();
		int end1 = string.length();

		Spannable wordToSpan = new SpannableString(string);
		wordToSpan.setSpan(new RelativeSizeSpan(0.5f), start0, end0,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordToSpan.setSpan(new RelativeSizeSpan(0.5f), start1, end1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return wordToSpan;
	}

	// Time of day, with the tail after the time shrunk
	public static Spannable makeAttributedString1(String value, Context context) {
		Settings settings = Session.getInstance().settings;

		Spannable wordToSpan = new SpannableString(value);
		Date m10;
		Date m12;
		
		Calendar c = Calendar.getInstance();
		c = Calendar.getInstance();
		
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		
		m10 = c.getTime();
		m12 = c.getTime();
		Date date1 = new Date(System.currentTimeMillis());
		int currenthour = date1.getHours();
		// Starts the half-size span at index 5 when the current hour lies strictly between the
		// hours of m10 and m12, otherwise at index 4; value must be at least that long or setSpan
		// throws.
		if (m10.getHours() < currenthour && currenthour < m12.getHours()) {
				wordToSpan.setSpan(new RelativeSizeSpan(0.5f), 5,
						value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
				wordToSpan.setSpan(new RelativeSizeSpan(0.5f), 4,
						value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return wordToSpan;
	}
}
