/*
 * Reads the food catalogue in the FoodDB database: default-language type and category names, the
 * category IDs for a country and type, the food IDs in a category for a country, and one food's
 * display data. A lazily created single instance keeps the Context from setUp, which every query
 * passes to FoodDB.getInstance. IDs from getCategoryIDs are the input of getCategoryName and
 * getFoodIDs, and IDs from getFoodIDs are the input of getFood.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.FoodDB;
import com.cynerix.goup.model.Food;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;
import java.util.List;

public class FoodManager {

	private static FoodManager instance;
	public static final String TAG = "FoodManager";

	private Context context;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FoodManager getInstance() {
		if (instance == null) {
			instance = new FoodManager();
		}
		return instance;
	}

	/**
	 * Only the first non-null Context is kept; the queries below need it to open FoodDB.
	 */
	public void setUp(Context con) {
		if (context == null) {
			context = con;
		}

	}

	/**
	 * Returns the type's name from its default language pack (is_default = 1), or an empty string
	 * when there is no such row.
	 */
	public String getTypeName(Integer typeID) {
		String result = "";
		SQLiteDatabase database = FoodDB.getInstance(context)
				.getWritableDatabase();

		String sql = "SELECT type_name FROM type_lang_pack WHERE is_default = 1"
				+ " AND type_id = " + typeID;

		Cursor cursor = database.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}

		return result;

	}

	/**
	 * Returns, in ascending ID order, the categories linked to countryID through country_category
	 * and to typeID through category_type.
	 */
	public List<Integer> getCategoryIDs(Integer countryID, Integer typeID) {
		List<Integer> ids = new ArrayList<Integer>();

		SQLiteDatabase database = FoodDB.getInstance(context)
				.getWritableDatabase();

		// category_name is selected, but only column 0 is read into the list.
		String sql = "SELECT c.category_id, clp.category_name ";
		sql += "FROM category c, category_lang_pack clp, country_category cc, ";
		sql += "category_type ct ";
		// These are inner joins, so a category without a default-language name or without the
		// country and type links is left out.
		sql += "WHERE c.category_id = clp.category_id AND clp.is_default = 1 ";
		sql += "AND c.category_id = cc.category_id AND cc.country_id = "
				+ countryID + " ";
		sql += "AND c.category_id = ct.category_id AND ct.category_type = "
				+ typeID + " ";
		sql += "ORDER BY c.category_id";

		DLog.e(TAG, sql);
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Integer categoryID = cursor.getInt(0);

			ids.add(categoryID);
		}
		cursor.close();
		DLog.e(TAG, "size:" + ids.size());

		return ids;
	}

	/**
	 * Same pattern as getTypeName: the default-language name, or an empty string when none exists.
	 */
	public String getCategoryName(Integer categoryID) {
		String result = "";
		SQLiteDatabase database = FoodDB.getInstance(context)
				.getWritableDatabase();

		String sql = "SELECT category_name FROM category_lang_pack WHERE is_default = 1 AND category_id = "
				+ categoryID;

		Cursor cursor = database.rawQuery(sql, null);
		DLog.e(TAG, sql);

		if (cursor != null) {

			if (cursor.moveToFirst()) {
				result = cursor.getString(0);

			}
			cursor.close();

		}
		DLog.e(TAG, "name:" + result);

		return result;
	}

	/**
	 * Returns the IDs of foods in categoryID that are linked to countryID, with no ordering.
	 */
	public List<Integer> getFoodIDs(Integer countryID, Integer categoryID) {
		List<Integer> ids = new ArrayList<Integer>();

		SQLiteDatabase database = FoodDB.getInstance(context)
				.getWritableDatabase();

		// The joins yield one row for each pairing of a food's detail rows and language packs;
		// DISTINCT reduces that to one ID per food, and foods with no such pairing are not
		// returned.
		String sql = "SELECT DISTINCT f.food_id ";
		sql += "FROM food f, food_lang_pack flp, country_food cf, detail_info di, detail_info_lang_pack dilp, ";
		sql += "food_detail fd, detail_language dl ";
		sql += "WHERE f.category_id = " + categoryID
				+ " AND cf.food_id = f.food_id AND cf.country_id = "
				+ countryID + " ";
		sql += "AND flp.food_id = f.food_id ";
		sql += "AND di.detail_info_id = fd.detail_info_id AND fd.food_id = f.food_id ";
		sql += "AND dl.detail_info_id = di.detail_info_id ";
		sql += "AND dilp.detail_info_lang_pack_id = dl.detail_info_lang_pack_id ";

		DLog.e(TAG, sql);
		Cursor cursor = database.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Integer foodID = cursor.getInt(0);

			ids.add(foodID);
		}
		cursor.close();
		DLog.e(TAG, "size:" + ids.size());

		return ids;
	}

	/**
	 * Builds a Food from the first joined row for foodID, or returns null when the joins match
	 * nothing.
	 */
	public Food getFood(Integer foodID) {
		Food food = null;
		SQLiteDatabase database = FoodDB.getInstance(context)
				.getWritableDatabase();
		// Column 0 is selected but not read; the Food gets the foodID argument instead.
		String sql = "SELECT DISTINCT f.food_id, f.photo_path, ";
		sql += "flp.food_name, ";
		sql += "fd.calories_per_unit, fd.grams_per_unit, ";
		sql += "dilp.unit_name, dilp.quantity_name ";
		sql += "FROM food f, food_lang_pack flp, detail_info di, detail_info_lang_pack dilp, ";
		sql += "food_detail fd, detail_language dl ";
		// Unlike getFoodIDs, this query has no country filter.
		sql += "WHERE f.food_id = " + foodID + " ";
		sql += "AND flp.food_id = f.food_id ";
		sql += "AND di.detail_info_id = fd.detail_info_id AND fd.food_id = f.food_id ";
		sql += "AND dl.detail_info_id = di.detail_info_id ";
		sql += "AND dilp.detail_info_lang_pack_id = dl.detail_info_lang_pack_id ";

		Cursor cursor = database.rawQuery(sql, null);
		DLog.e(TAG, sql);

		if (cursor != null) {
			// A food with several detail or language rows matches several rows, and with no ORDER
			// BY, SQLite decides which one comes first.
			if (cursor.moveToFirst()) {
				String photoPath = cursor.getString(1);
				String foodName = cursor.getString(2);

				double calories = cursor.getDouble(3);
				double grams = cursor.getDouble(4);

				String unitName = cursor.getString(5);
				String quantityName = cursor.getString(6);

				// The constructor takes grams before calories, which is the reverse of the column
				// order read above.
				food = new Food(foodID, foodName, photoPath, grams, calories, unitName, quantityName);
			}
			cursor.close();

		}

		return food;
	}

}
