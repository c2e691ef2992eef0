/*
 * Finishes once a reply ends with the bytes b0 bb; no content is read.
 */
package com.cynerix.goup.ble.commandhandler;

public class SaveExerciseHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		
		if (txt.matches(".* b0 bb ")) {
			finished = true;

		}

	}
}
