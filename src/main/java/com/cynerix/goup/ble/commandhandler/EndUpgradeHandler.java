/*
 * Marks the end-upgrade command finished once a frame starts with twenty ff bytes; the trailing .*
 * accepts anything after them.
 */
package com.cynerix.goup.ble.commandhandler;

public class EndUpgradeHandler extends CommandHandler{

    public EndUpgradeHandler(){
        super();
    }

    @Override
    public void handleData(byte[] data, String formatData) {
        String checkPattern = "ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff.*";
        if(formatData.matches(checkPattern)){
            finished = true;
        }
    }
}
