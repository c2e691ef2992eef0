/*
 * Marks the command finished on any reply, without inspecting it.
 */
package com.cynerix.goup.ble.commandhandler;

public class UnlinkDataHandler extends CommandHandler{
	@Override
	public void handleData(byte[] data, String txt) {
		
		   finished = true;
	}
}
