/*
 * Holds one snapshot of a monitored person for display: an Elder profile, a list of heart-rate
 * readings, a list of positions and a list of activity entries. Every value is set once by a
 * constructor and read back through getters, with no validation or derived values. The Elder
 * profile keeps every field as a String, age, height and weight included, so callers parse them
 * before doing arithmetic.
 */
package com.cynerix.goup.model;

import java.util.List;

// What the elderly-monitor build shows of the monitored person: profile, and per-reading heart rate, position and activity.
public class ElderlyInfo {
    private Elder elder;
    private List<Integer> heartRates;
    /**
     * Each inner list is one position; its element type is Object, so callers must cast each entry
     * before use.
     */
    private List<List<Object>> locations;
    private List<Activities> activities;

    public static class Elder {
        private String firstName;
        private String lastName;
        private String gender; // "0" = male
        private String age;
        private String heightCM;
        private String weightKG;

        public Elder(String firstName, String lastName, String gender, String age, String heightCM, String weightKG) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.gender = gender;
            this.age = age;
            this.heightCM = heightCM;
            this.weightKG = weightKG;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getGender() {
            return gender;
        }

        public String getAge() {
            return age;
        }

        public String getHeightCM() {
            return heightCM;
        }

        public String getWeightKG() {
            return weightKG;
        }
    }

    public static class Activities {
        private int type; // 0 = steps, 1 = sleep
        private int value;

        /**
         * Type is not checked, so values other than the two named in the field comment are stored
         * unchanged.
         */
        public Activities(int type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The list references are stored as given, not copied, so later changes the caller makes to
     * those lists show through the getters; null lists stay null.
     */
    public ElderlyInfo(Elder elder, List<Integer> heartRates, List<List<Object>> locations, List<Activities> activities) {
        this.elder = elder;
        this.heartRates = heartRates;
        this.locations = locations;
        this.activities = activities;
    }

    public Elder getElder() {
        return elder;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    // each entry is [latitude, longitude] as Double
    public List<List<Object>> getlocations() {
        return locations;
    }

    public List<Activities> getActivities() {
        return activities;
    }
}
