/*
 * Abstract base for per-command BLE reply handlers: each subclass receives every incoming frame
 * through handleData and sets finished once it sees its closing frame.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.ble.BLEService;

import java.util.ArrayList;
import java.util.List;

public abstract class CommandHandler {
    public boolean finished = false;
    public boolean success = true;
    public boolean busy = false;
    public boolean deviceTimeout = false;
    public BLEService.Command command;
    public byte[] sendData;
    public List<Byte> tempData;
    public int tempID = 0;
    public int count = 0;
    public CommandHandler(){

    }

    public abstract void handleData(byte[] data, String formatData);

    /**
     * Returns the handler to a fresh state so it can be reused; tempData becomes an empty list
     * rather than null.
     */
    public void reset(){
        success = true;
        finished = false;
        deviceTimeout = false;
        busy = false;
        tempID = 0;
        tempData = new ArrayList<>();
        count = 0;
    }
}
