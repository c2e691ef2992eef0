/* Stand-in for the time helper the app took from a Strava sample (com.example.strave, no published artifact): the current time. */
package com.example.strave;

import java.util.Date;

public class LastTimeUtils {
	public Date getCurrTime() {
		return new Date();
	}
}
