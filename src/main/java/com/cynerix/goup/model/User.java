/*
 * Holds a user's profile: names, credentials, birth date, device age, weight, height, gender and
 * picture path. getAge derives the age from dateOfBirth. The default constructor and setAge build
 * that date with AndUtils.getDateByInt from the current year minus an age, month and day arguments
 * 1, and the default time zone.
 */
package com.cynerix.goup.model;

import com.cynerix.goup.util.AndUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class User {
    public int userID;
    public enum Gender{
        MALE,
        FEMALE
    }
    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public Date dateOfBirth;
    public int deviceAge;
    public int weight;
    public int height;
    public Gender gender;
    public String picturePath;
    
    public User(){
        this.userID = 0;
        this.gender = Gender.MALE;
        this.deviceAge = 18;
        
        Date current = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        // With current year Y, this passes Y - 18 as the year.
        Date _dateOfBirth = AndUtils.getDateByInt(calendar.get(Calendar.YEAR)-deviceAge, 1, 1, TimeZone.getDefault());
        this.dateOfBirth = _dateOfBirth;
        this.height = 160;
        this.weight = 45;
        this.firstName = "";
        this.lastName = "";
        this.email = "";
        this.password = "";
        this.picturePath = "";
    }
    
    /**
     * Changes only dateOfBirth. deviceAge is left as it was, so the two can disagree.
     */
    public void setAge(int age){
        Date current = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(current);
        Date _dateOfBirth = AndUtils.getDateByInt(calendar.get(Calendar.YEAR)-age, 1, 1, TimeZone.getDefault());
        this.dateOfBirth = _dateOfBirth;
    }
    
    /**
     * userID is not a parameter and stays 0.
     */
    public User( String first, String last, String _email, String _password, Date _dateOfBirth, int _deviceAge, int _weight, int _height, Gender _gender, String _picturePath ) {
        this.firstName = first;
        this.lastName = last;
        this.email = _email;
        this.password = _password;
        this.dateOfBirth = _dateOfBirth;
        this.deviceAge = _deviceAge;
        this.weight = _weight;
        this.height = _height;
        this.gender = _gender;
        this.picturePath = _picturePath;
    }
    
    /**
     * Reads dateOfBirth on each call, so it follows setAge rather than deviceAge.
     */
    public int getAge(){
        return AndUtils.getAge(dateOfBirth);
    }
    
    /**
     * Returns "Female" only for FEMALE; MALE and null both give "Male".
     */
    public static String stringFromGender(Gender _gender){
        String result = "Male";
        if(_gender == Gender.FEMALE){
            result = "Female";
        }
        return result;
    }
}
