/*
 * Appends every packet ending fa to one buffer, which is mirrored in Session.tempData, and counts
 * end markers of seven ff bytes. On the fifth marker it parses the buffer on a new thread through
 * TrackRecordManager, then finishes.
 */
package com.cynerix.goup.ble.commandhandler;

import com.cynerix.goup.gps.TrackRecordManager;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import java.util.ArrayList;

public class GetTrackRecordHandler extends CommandHandler {
	
	public final String TAG = getClass().getSimpleName();
	public GetTrackRecordHandler() {
		super();
	}
	
	public int index = 0;
	
	@Override
	public void handleData(byte[] data, String txt) {
		if (txt.matches(".*fa ")) {
			if(tempData==null)
				tempData=new ArrayList<Byte>();
			tempData= AndUtils.appendBytes(tempData, data);
			Session.getInstance().tempData = tempData;
		}else if (txt.matches(".*ff ff ff ff ff ff ff ")) {
			DLog.e(TAG, "GetTrackRecordHandler parse data 1");
			count++;
			if(count >=5){
				// Buffers under 20 bytes are not parsed. The runnable reads Session.tempData,
				// which still points to the list after the field here is nulled.
				if(tempData!=null&&tempData.size()>=20){
					new Thread(runnable).start();
					DLog.e(TAG, "GetTrackRecordHandler parse data 2");
				}
				tempData = null;
				finished = true;
			}
		}
		
	}
	
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			TrackRecordManager.getInstance().parseData(AndUtils.toByteArray(Session.getInstance().tempData));
		}
	};
}
