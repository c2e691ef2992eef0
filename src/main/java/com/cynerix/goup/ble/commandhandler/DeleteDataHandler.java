/*
 * Marks the delete command finished only when a frame equals one fixed 20-byte reply;
 * String.matches must match the whole text, so nothing may follow it.
 */
package com.cynerix.goup.ble.commandhandler;

public class DeleteDataHandler extends CommandHandler{

    public DeleteDataHandler(){
        super();
    }

    @Override
    public void handleData(byte[] data, String formatData) {
        String checkPattern = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ff ff fd ";
        if (formatData.matches(checkPattern)){
            finished = true;
        }
    }


}
