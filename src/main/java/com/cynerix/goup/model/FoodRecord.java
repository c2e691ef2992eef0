/*
 * One logged food intake: which food, how much in what unit, its calories, when, a type number and
 * the user, all public and set once.
 */
package com.cynerix.goup.model;

import java.util.Date;

public class FoodRecord {
    /**
     * A String here, while Food keeps an Integer, so matching the two needs a conversion.
     */
    public String foodID;
    public double quantity;
    public double calories;
    public String unit;
    public Date date;
    public int type;
    public int userID;

    public FoodRecord(String foodID, double quantity, double calories, String unit, Date date, int type, int userID) {
        this.foodID = foodID;
        this.quantity = quantity;
        this.calories = calories;
        this.unit = unit;
        this.date = date;
        this.type = type;
        this.userID = userID;
    }
}
