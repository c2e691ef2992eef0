/*
 * Finishes once a reply ends with b0 bb; nothing is read from it.
 */
package com.cynerix.goup.ble.commandhandler;

public class StopExerciseHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		
		if (txt.matches(".* b0 bb ")) {
			finished = true;
		}
	}
}
