/*
 * A food item as the app lists it: identifier, name, image path, calories for a weight in grams,
 * and unit and quantity labels, all public and set by the constructor.
 */
package com.cynerix.goup.model;

public class Food {
    /**
     * A boxed Integer, so unlike the numeric fields it may hold null.
     */
    public Integer foodID;
    public String name;
    public String photoPath;
    public double grams;
    public double calories;
    public String unitName;
    public String quantityName;

    public Food(Integer foodID, String name, String photoPath, double grams, double calories, String unitName,
            String quantityName) {
        this.foodID = foodID;
        this.name = name;
        this.photoPath = photoPath;
        this.grams = grams;
        this.calories = calories;
        this.unitName = unitName;
        this.quantityName = quantityName;
    }
}
