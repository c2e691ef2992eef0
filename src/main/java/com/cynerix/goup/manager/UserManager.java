package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserManager {
	
	public static final String TAG = "UserManager";
	
	// -- Singleton --
	private static UserManager instance;
	public synchronized static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}
		return instance;
	}
	// -- End of Singleton --
	
	// Initialization
	private Context context;
	public void setUp(Context context) {
		// The first context wins, and later calls are ignored.
		if (this.context != null) return;
		this.context = context;
	}
	// End of Initialization
	public List<Integer> getAllUserIDs() {
		List<Integer> userIDs = new ArrayList<Integer>();
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String sql = "SELECT user_id FROM user";
		Cursor c = db.rawQuery(sql, null);
		// An empty table yields an empty list.
		while (c.moveToNext()) {
			int userID = c.getInt(0);
			userIDs.add(userID);
		}
		c.close();
		return userIDs;
	}

	public boolean isUserExist(String email) {
		DLog.e("", "isUserExist(A)");
		boolean check = false;
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		String sql = "SELECT email FROM user WHERE email = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(email) });
		if (c.moveToNext()) {
			DLog.e("", "isUserExist(B)");
			check = true;
		}
		c.close();
		DLog.e("", "isUserExist(C) " + check);

		return check;
	}
	
	/**
	 * 
	 * @param user
	 * @return the new user's ID, or -1 if the insert failed
	 */
	public int addUser(User user) {
		
		String firstName = user.firstName;
		String lastName = user.lastName;
		// Gender is stored as its enum ordinal, so reordering User.Gender changes the meaning of
		// stored rows.
		int gender = user.gender.ordinal();
		String dateOfBirthString = AndUtils.stringFromDate(user.dateOfBirth);
		String email = user.email;
		String password = user.password;
		int weight = user.weight;
		int height = user.height;
		// Age is derived from the date of birth here, while save uses user.getAge().
		int age = AndUtils.getAge(user.dateOfBirth);
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		// Names are formatted into quoted SQL literals, so single quotes are doubled; for example,
		// O'Neil becomes O''Neil.
		lastName = lastName.replace("'", "''");
		firstName = firstName.replace("'", "''");

		// date of birth, email and password are bound as arguments
		String sql = String.format(Locale.ENGLISH, "INSERT INTO user (first_name, last_name, gender, date_of_birth, email, password, weight, height, age, picture_path) values('%s', '%s', %d, ?, ?, ?, %d, %d, %d, '')",
				firstName, lastName, gender, weight, height, age);
		// String.valueOf turns a null value into the text "null" rather than SQL NULL.
		Object[] bindArgs = new Object[] { String.valueOf(dateOfBirthString), String.valueOf(email), String.valueOf(password) };

		DLog.e(TAG, sql);

		int newID = -1;

		try {
			db.execSQL(sql, bindArgs);

			// Read the ID of the inserted row
			sql = "SELECT last_insert_rowid()";
			// last_insert_rowid() refers to this connection's most recent insert, so it must
			// directly follow the execSQL above.
			Cursor c2 = db.rawQuery(sql, null);
			if ((c2 != null ) && c2.moveToFirst()) {
				newID = c2.getInt(0);
				DLog.e("", "" + newID);
			}
	
			DLog.e(TAG, "INSERT success newID:" + newID);
			c2.close();
		} catch (Exception e) {
			DLog.e(TAG, "INSERT failed");
		}
		
		// -1 when the insert or the ID lookup throws; the exception is only logged.
		return newID;
	}

	public void deleteUser(int userID) {
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		// Settings and calibration rows for the user are removed before the user row itself.
		String sql = String.format(Locale.ENGLISH, "DELETE FROM settings WHERE user_id = %d", userID);
		db.execSQL(sql);
		
		sql = String.format(Locale.ENGLISH, "DELETE FROM calibration WHERE user_id = %d", userID);
		db.execSQL(sql);
		
		sql = String.format(Locale.ENGLISH, "DELETE FROM user WHERE user_id = %d", userID);
		db.execSQL(sql);
	}
	
	/**
	* @param userID 
	* @return <User> instance if has data in database
	*/
	public User loadUser(int userID) {
		
		User usr = null;
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
		
		// Locale.ENGLISH keeps %d as plain ASCII digits whatever the device locale is.
		String sql = String.format(Locale.ENGLISH, "SELECT first_name, last_name, email, date_of_birth, weight, height, password, age, gender, picture_path FROM user WHERE user_id = %d", userID);
		
		DLog.e(TAG, sql);
		Cursor c = db.rawQuery(sql, null);

		if (c.moveToNext()) {
			String firstName = c.getString(0);
			String lastName = c.getString(1);
			String email = c.getString(2);
			String dateOfBirthString = c.getString(3);
			int weight = c.getInt(4);
			int height = c.getInt(5);
			String password = c.getString(6);
			int age = c.getInt(7);
			int gender = c.getInt(8);
			String picturePath = c.getString(9);
			
			Date dateOfBirth = AndUtils.dateFromString(dateOfBirthString); 
			// Ordinals past the end of User.Gender fall back to MALE.
			User.Gender genderEnum = User.Gender.MALE;
			if (gender < User.Gender.values().length) {
				genderEnum = User.Gender.values()[gender];
			}
			
			// -- Necessary steps for restoring data --
			usr = new User(firstName, lastName, email, password, dateOfBirth, age, weight, height, genderEnum, picturePath);
			usr.userID = userID;
			// -- End of steps --
			
			DLog.e(TAG, "loadUser success");
		} else {
			DLog.e(TAG, "loadUser failed");
		}
		
		c.close();

		// null when no row has this userID.
		return usr;
	}
	
	/**
	 * Note: It didn't check validation
	 * 
	 */
	public void save(User user) {
		
		String firstName = user.firstName;
		String lastName = user.lastName;
		int gender = user.gender.ordinal();
		String dateOfBirthString = AndUtils.stringFromDate(user.dateOfBirth);
		String email = user.email;
		String password = user.password;
		int weight = user.weight;
		int height = user.height;
		int age = user.getAge();
		String picturePath = user.picturePath;
		
		lastName = lastName.replace("'", "''");
		firstName = firstName.replace("'", "''");
		
		SQLiteDatabase db = GoUpDB.getInstance(this.context).getWritableDatabase();
	
		// email, date of birth, password and picture path are bound as arguments
		String sql = String.format(Locale.ENGLISH, "UPDATE user SET first_name='%s', last_name='%s', email=?, date_of_birth=?, weight=%d, height=%d, password=?, age=%d, gender=%d, picture_path=? WHERE user_id=%d",
				firstName, lastName, weight, height, age, gender, user.userID);
		// As in addUser, a null field is bound as the text "null".
		Object[] bindArgs = new Object[] { String.valueOf(email), String.valueOf(dateOfBirthString), String.valueOf(password), String.valueOf(picturePath) };

		try {
			db.execSQL(sql, bindArgs);
			DLog.e(TAG, "save success");
		} catch (Exception e) {
			// A failure is only logged, and the caller is not told.
			DLog.e(TAG, "save failed");
		}
	}
	
	// --- Util ---
	/**
	 * 
	 * @param user
	 * @return user's height in CM unit
	 */
	public float getHeightInCM(User user) {
		// The stored height is in whichever unit settings name; it is returned unconverted when no
		// settings load.
		float height = user.height;

		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if (settings != null) {
			// we will convert height which is saved in INCH to CM for display
			if (settings.heightUnit == Settings.HeightUnit.INCH) {
				height = AndUtils.inchConvertToCM(height);
			}
		}
		return height;
	}
	
	/**
	 * 
	 * @param user
	 * @return user's height in INCH unit
	 */
	public float getHeightInInch(User user) {
		// The stored height is in whichever unit settings name; it is returned unconverted when no
		// settings load.
		float height = user.height;

		DLog.e(TAG, "user height: " + height);
		
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if (settings != null) {
			// we will convert height which is saved in CM to INCH for display
			if (settings.heightUnit == Settings.HeightUnit.CM) {
				height = AndUtils.cmCovertToInch(height);
			}
		}
		
		return height;
	}
	
	/**
	 * 
	 * @param user
	 * @return user's weight in LB unit
	 */
	public float getWeightInLB(User user) {
		
		// The stored weight is in whichever unit settings name; it is returned unconverted when no
		// settings load.
		float weight = user.weight;
		
		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if (settings != null) {
			// we will convert weight which is saved in KG to LB for display
			if (settings.weightUnit == Settings.WeightUnit.KG) {
				weight = AndUtils.kgCovertToLb(weight);
			}
		}
		
		return weight;
	}
	
	/**
	 * 
	 * @param user
	 * @return user's weight in KG unit
	 */
	public float getWeightInKG(User user) {
		// The stored weight is in whichever unit settings name; it is returned unconverted when no
		// settings load.
		float weight = user.weight;

		Settings settings = SettingsManager.getInstance().loadSettings(user);
		if (settings != null) {
			// we will convert weight which is saved in LB to KG for display
			if (settings.weightUnit == Settings.WeightUnit.LB) {
				weight = AndUtils.lbCovertToKG(weight);
			}
		}

		return weight;
	}
	
	private Drawable drawable;
	public void setDrawable(Drawable d) {
		drawable = d;
	}
	public Drawable getDrawable() {
		return drawable;
	}
}
