/* Stand-in for the isohealth RunKeeper model (levelcap/isohealth, not on Maven Central): a fitness activity; the app reads no field of it. */
package com.isobar.isohealth.models;

public class FitnessActivity {
}
