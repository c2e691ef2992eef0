/*
 * Drives a single-screen Android dashboard that syncs activity and sleep data from a Bluetooth LE
 * wearable and shows it on three swipeable pages. A device pick in onActivityResult starts
 * startBLE, which connects through the bound BLEService and starts a 250 ms timer that spins the
 * sync icon and resends the pending command on timeout. The service reports back through mHandler,
 * and each received 20-byte frame goes to handleAfterReadComm, which checks it against the command
 * last sent and sends the next request, in the order link, run data, daily data, sleep data. The
 * sync ends in sync_ok, which closes the link and refreshes the pages, or in sync_fail, which only
 * closes the link. Layout positions come from scale factors computed once in onCreate, so
 * Cal_Set_Image_Scale must run before any Init_View_* method.
 */
package com.cynerix.goup;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cynerix.goup.ble.BLECommand;
import com.cynerix.goup.ble.BLEData_Run;
import com.cynerix.goup.ble.BLEData_Sleep;
import com.cynerix.goup.ble.BLEService;
import com.cynerix.goup.data.ConstantDefine;
import com.cynerix.goup.drawrect.DrawRectView_Sleep;
import com.cynerix.goup.util.DataConversion;
import com.cynerix.goup.util.ImageFitScreen;
import com.cynerix.goup.util.StringUtility;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity 
{
	
	public static final String TAG = "MainActivity";

	/**
	 * Set to the application context on each onResume and read in mHandler to load string
	 * resources; being static, it is shared by every instance of this activity.
	 */
	private static Context mContext = null;
    
    // BLE state
	private static BLEData_Run ble_run_data = new BLEData_Run();
	/**
	 * Both data holders are static, so parsed packets outlive one activity instance;
	 * handleAfterReadComm fills them and the Update_View_* methods read them.
	 */
	private static BLEData_Sleep ble_sleep_data = new BLEData_Sleep();
    /**
     * Written by mHandler and deviceStateListener as the service reports connection changes;
     * starts out disconnected.
     */
    public static int mState = MainActivity.BLE_PROFILE_DISCONNECTED;
	private static final int STATE_READY = 10;
	private static final int STATE_OFF = 10;
	
	// BLE profile state
	private static final int BLE_PROFILE_CONNECTED = 20;
	private static final int BLE_PROFILE_DISCONNECTED = 21;
	
	// Intent request codes
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    
    /**
     * Index of the page shown by mViewFlipper, from 1 to 3; MenuGestureListener keeps it inside
     * that range.
     */
    private int screen_sequence = 1;
    /**
     * After Cal_Set_Image_Scale these hold screen-to-background scale times display density, and
     * every layout coordinate and text size is multiplied by them.
     */
    private float scale_width = 1.0f;
	private float scale_height = 1.0f;
	/**
	 * Status bar plus action bar height in pixels; used as the vertical offset of the sync result
	 * toasts.
	 */
	private int top_bar_height = 0;
	/**
	 * Holds only the raw screen-to-bitmap scale, without density, and is passed to ImageFitScreen
	 * along with the already scaled positions.
	 */
	private Matrix bg_matrix = new Matrix();
	//sleep
	private int night_cen_percent = 0;
	private int sleep_goal = 0;
	private int fell_asleep = 0;
	private int awake_for = 0;
	private int wake_up = 0;
	//run
	private int day_cen_percent = 0;
	private byte motion_time_hour = 0;
	private byte motion_time_minute = 0;
	private byte longest_motion_hour = 0;
	private byte longest_motion_minute = 0;
	private byte longest_rest_hour = 0;
	private byte longest_rest_minute = 0;
	private int total_burn = 0;
	private int motion_burn = 0;
	private int resting_burn = 0;
	/**
	 * Replaced by each array received in mHandler case 4; handleAfterReadComm reads indexes up to
	 * 19, so it relies on frames of at least 20 bytes.
	 */
	byte[] comm_data = new byte[20];
	/**
	 * retry_count counts 250 ms timer ticks since the last reply and retry_times counts timeouts
	 * in the current sync; startBLE resets both.
	 */
	private byte retry_count = 0;
	private byte retry_times = 0;
	/**
	 * Created while the activity is constructed, so it posts run_ic_sync to the main thread, where
	 * the views it touches may be changed.
	 */
	private Handler sync_handler = new Handler();
	
	//gesture detect
	private ViewFlipper mViewFlipper;
	private GestureDetector mGestureDetector;
	
	private static BluetoothDevice mDevice = null;
	private static BluetoothAdapter mBtAdapter = null;
	/**
	 * Null until mServiceConnection connects and again after it disconnects; startBLE,
	 * run_ic_sync, mHandler and handleAfterReadComm call it without checking.
	 */
	private static BLEService mService = null;
	
	// Rotates the sync icon and resends the pending command when no answer arrives
	Runnable run_ic_sync = new Runnable()
	{
		@Override
		public void run()
		{
			ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
			// Turns the icon back 30 degrees per tick, one full turn every 12 ticks, or 3 seconds,
			// while a sync runs.
			menu_sync_icon.setRotation(menu_sync_icon.getRotation()-30f);
			retry_count++;
			// The count passes 32 on the 33rd tick without a reply, so a timeout fires after 33 ×
			// 250 ms = 8.25 s.
			if(retry_count > 32)
			{
				retry_count = 0;
				retry_times++;
				// Timeouts 1 and 2 resend and timeout 3 ends the sync; return skips the repost,
				// which stops the spinning.
				if(retry_times > 2)
				{
					sync_fail();
					return;
				}
				else
				{
					// Resends according to the command number held by the service: 12 re-enables
					// notifications on the read characteristic, and each other number resends the
					// write that this class sends with that same number.
					if(mService.Get_sendCommand() == 12)
						mService.setBLENotification(mDevice,BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, true);
					else if(mService.Get_sendCommand() == 1)
						mService.sendData_Normal_Comm(mDevice, BLECommand.Link_Command_Write, 1);
					else if(mService.Get_sendCommand() == 3)
						mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Run_Data_Write, 3);
					else if(mService.Get_sendCommand() == 5)
						mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Daily_Data_Write, 5);
					else if(mService.Get_sendCommand() == 7)
						mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Sleep_Data_Write, 7);
					else if(mService.Get_sendCommand() == 10)
						mService.sendData_Normal_Comm(mDevice, BLECommand.End_Connect_BLE_Write, 10);
				}
			}
			// Reposts itself, so the loop runs until sync_fail returns early or closeBLE removes
			// the callback.
			sync_handler.postDelayed(run_ic_sync, 250);
		}
		
	};
	
	

	/**
	 * Handles taps on the sync icon, but only asks the user to turn Bluetooth on when the adapter
	 * is off; with Bluetooth on, this listener does nothing.
	 */
	private View.OnClickListener imageclick = new View.OnClickListener()
    {

		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.menu_sync_icon_ImageView)
			{
				// Assumes onResume has already set mBtAdapter; the tap is possible only after the
				// layout exists, and onResume runs before the user can touch it.
				if (!mBtAdapter.isEnabled()) 
				{
					Log.i(TAG, "onClick - BT not enabled yet");
		        	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		        }
			}
		}
    	
    };
    
    /**
     * Put on all three page backgrounds so that a swipe on any page reaches the one gesture
     * detector.
     */
    private View.OnTouchListener imagetouch = new View.OnTouchListener()
    {

		@Override 
		public boolean onTouch(View v, MotionEvent event) 
		{
			mGestureDetector.onTouchEvent(event);
			// Consuming every event, the ACTION_DOWN among them, makes the view receive the rest
			// of the gesture, which the detector needs to recognise a fling.
			return true;
		}
    	
    };
    

	
	
	/**
	 * Sets the theme and action bar before inflating the layout, then lays out all three pages and
	 * wires touch and click handling.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		getActionBar().setTitle("");
		getActionBar().setLogo(R.drawable.action_bar_icon);
		setContentView(R.layout.activity_main);
		
		init_test();
		

		
		// Must come first: the Init_View_* methods position views with scale_width, scale_height
		// and bg_matrix, which still hold 1.0 and identity until this runs.
		Cal_Set_Image_Scale();
		Init_View_Night();
		Init_View_Day();
		Init_View_Both();
		
		ImageView menu_bg_image = (ImageView) findViewById(R.id.menu_bg_ImageView);
		menu_bg_image.setOnTouchListener(imagetouch);
		ImageView menu2_bg_image = (ImageView) findViewById(R.id.menu2_bg_ImageView);
		menu2_bg_image.setOnTouchListener(imagetouch);
		ImageView menu3_bg_image = (ImageView) findViewById(R.id.menu3_bg_ImageView);
		menu3_bg_image.setOnTouchListener(imagetouch);
		ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		menu_sync_icon.setOnClickListener(imageclick);
		// The detector's listener uses mViewFlipper, so both are ready before any fling can
		// arrive, because touches are only handled after onCreate returns.
		mViewFlipper = (ViewFlipper) findViewById(R.id.menu_viewflipper);
		mGestureDetector = new GestureDetector(this, new MenuGestureListener());	
		
	}
	/**
	 * Checks the Bluetooth adapter and, if one exists, starts and binds the service and registers
	 * the state receiver again on each resume.
	 */
	@Override
    protected void onResume() 
	{
        super.onResume();
        mContext = this.getApplicationContext();
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gets a message and the activity closes; mBtAdapter stays
        // null, and stopBLE_when_exit checks that to skip unbinding.
        if (mBtAdapter == null) 
        {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        else
        {
        	BT_init();
        }

	}

	/**
	 * Frees page bitmaps, unbinds and stops the service, then closes any open link and resets the
	 * sync icon.
	 */
	@Override
    protected void onDestroy()
	{
        super.onDestroy();
        release_resource();
        stopBLE_when_exit();
        closeBLE();
	}
	
	/**
	 * Drops the large background and percent bitmaps from every page and from the sync icon so
	 * they can be collected, then asks for a garbage collection.
	 */
	private void release_resource()
	{
		
		ImageView menu_bg_ImageView = (ImageView) findViewById(R.id.menu_bg_ImageView);
    	menu_bg_ImageView.setImageBitmap(null);
    	
    	ImageFitScreen cen_percent_image = (ImageFitScreen) findViewById(R.id.menu_cen_percent_ImageView);
    	cen_percent_image.releaseImageBItmap();
		
		ImageView menu2_bg_ImageView = (ImageView) findViewById(R.id.menu2_bg_ImageView);
    	menu2_bg_ImageView.setImageBitmap(null);
    	
    	ImageFitScreen cen_percent_image2 = (ImageFitScreen) findViewById(R.id.menu2_cen_percent_ImageView);
    	cen_percent_image2.releaseImageBItmap();
		
		ImageView menu3_bg_ImageView = (ImageView) findViewById(R.id.menu3_bg_ImageView);
    	menu3_bg_ImageView.setImageBitmap(null);
    	
    	ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
    	menu_sync_icon.setImageBitmap(null);
    	System.gc();
	}
	
	/**
	 * Handles the two request codes: a device pick starts a sync, and a refused Bluetooth enable
	 * closes the activity.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
        case REQUEST_SELECT_DEVICE: 			//Returns with the selected device address
        	{
        		 if (resultCode == Activity.RESULT_OK && data != null)
        		 {
        			 // The address arrives as a string under EXTRA_DEVICE and is turned back into
        			 // a BluetoothDevice through the default adapter.
        			 String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
        			  
        			 mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        			 
        			  Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + mService);
        			  // Needs mService to be bound already, because startBLE calls
        			  // mService.connect at once.
        			  startBLE();
        		 }
        		break;
        	}
            
        case REQUEST_ENABLE_BT://When the request to enable Bluetooth returns
        	{
            	// RESULT_OK only shows a toast; the user still has to tap or pick a device to
            	// start a sync.
            	if (resultCode == Activity.RESULT_OK)
                {
            		Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show();
            	}
           
            	else 
            	{
            		// User did not enable Bluetooth or an error occurred
            		Log.d(TAG, "BT not enabled");
            		Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
            		finish();
            	}
            	break;
            	
        	}

        // Request code 100 is accepted and does nothing, so it does not reach the wrong-code log.
        case 100:
        	{
            	break;

        	}

        default:
        	Log.e(TAG, "wrong requst Code");

        }

    }

    /**
     * Inflates the menu and sets the action bar background and home button each time the options
     * menu is created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.main, menu);
        Drawable d = getResources().getDrawable(R.drawable.action_bar_background);
    	  getActionBar().setBackgroundDrawable(d);
    	  getActionBar().setHomeButtonEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// The three app items return true and do nothing; any other item goes to the framework.
    	boolean retValue = true;
        switch(item.getItemId())
        {
        	case R.id.action_bar_select :
        	{              
                break;
        	}

        	case R.id.action_bar_plus :
        	{              
                break;
        	}
        	
        	case android.R.id.home:
        	{              
                break;
        	}
        	
        	default:
        	{
        		retValue = super.onOptionsItemSelected(item);
        		break;
        	}
        }

        return retValue;
    }
    
    /**
     * Works out how the background bitmap maps onto the screen area below the status and action
     * bars; for example, a 1080×1920 screen with bars of 75 and 168 px and a 720×1280 bitmap gives
     * 1.5 wide and (1920−243)/1280 ≈ 1.31 high.
     */
    private void Cal_Set_Image_Scale()
	{
		Point size = new Point();  
		WindowManager w = getWindowManager();  
		
		w.getDefaultDisplay().getSize(size);  
		int Measuredwidth = size.x;
		int Measuredheight = size.y; 		
		Log.d("Width", Integer.toString(Measuredwidth));
		Log.d("Height", Integer.toString(Measuredheight));
		
		int statusBarHeight = 0;
		// If the platform has no status_bar_height dimension, the height stays 0 and the page uses
		// the full display height.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) 
		{
		    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// The action bar height comes from the theme attribute, so it matches the theme set in
		// onCreate before this runs.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) 
		{
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		Log.d("statusBarHeight", Integer.toString(statusBarHeight));
		Log.d("actionBarHeight", Integer.toString(actionBarHeight));
		
		// The bitmap is decoded only to read its size, and its pixel dimensions set the layout's
		// reference coordinate system.
		Bitmap bg_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.menu_background);
		int bg_bmpwidth = bg_bmp.getWidth(); 
		int bg_bmpheight = bg_bmp.getHeight();
		
		top_bar_height = statusBarHeight + actionBarHeight;
		
		scale_width = (float) Measuredwidth / (float) bg_bmpwidth;
		// The vertical scale leaves out the bars, since the pages are drawn only in the area below
		// them.
		scale_height = (float) (Measuredheight - top_bar_height) / (float) bg_bmpheight;
		// The matrix gets the raw factors before density is applied, so it maps bitmap pixels
		// straight to screen pixels.
		bg_matrix.preScale(scale_width, scale_height);
		// Multiplying by density (for example 1.5 × 3.0 = 4.5) makes the fields hold the values
		// that later coordinates and text sizes are multiplied by; bg_matrix keeps the factors
		// without density.
		scale_width = scale_width * getResources().getDisplayMetrics().density;
		scale_height = scale_height * getResources().getDisplayMetrics().density;
		Log.d("bg Width", Integer.toString(bg_bmpwidth) );
		Log.d("bg Height", Integer.toString(bg_bmpheight) );
		Log.d("Scale X", Float.toString(scale_width) );
		Log.d("Scale Y", Float.toString(scale_height) );

	}
	
	/**
	 * Parses an XML color resource into a ColorStateList; on a parse or read error it prints the
	 * stack trace and returns null, which callers pass on unchanged.
	 */
	private ColorStateList Get_ColorStateList(int ResourceID)
	{
		ColorStateList csl = null;
		XmlResourceParser xppcolor = getResources().getXml(ResourceID);

		   try
		{
			   csl = ColorStateList.createFromXml(getResources(), xppcolor);
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	   return csl;
	}
	
	/**
	 * Lays out the sleep page: each label is placed at a coordinate in background-bitmap space
	 * times the scale, and gets spaces where the values will go until a sync fills them.
	 */
	private void Init_View_Night()
	{
    	ImageView menu_bg_image = (ImageView) findViewById(R.id.menu_bg_ImageView);
    	menu_bg_image.setImageResource(R.drawable.menu_background);
    	
    	ImageFitScreen cen_percent_image = (ImageFitScreen) findViewById(R.id.menu_cen_percent_ImageView);
    	// Gives the percent image its bitmap and its scaled position together with the raw
    	// background matrix, so it lines up with the stretched background.
    	cen_percent_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cen_percent_gl_20), 180*scale_width, 420*scale_height, bg_matrix);
    	
    	ColorStateList csl = Get_ColorStateList(R.color.textcolor);
    	
    	TextView menu_date_text = (TextView) findViewById(R.id.menu_date_TextView);
    	menu_date_text.setX(30*scale_width);
    	menu_date_text.setY(10*scale_height);
    	
    	TextView menu_cen_percent_text = (TextView) findViewById(R.id.menu_cen_percent_TextView);
    	menu_cen_percent_text.setX(270*scale_width);
    	menu_cen_percent_text.setY(440*scale_height);
   	// Style0 text is sized 40 with unit size 25 and Style1 text 30 with 15, each times
   	// scale_width, so on the example screen 40 becomes 180.
   	menu_cen_percent_text.setText(StringUtility.combineString(csl, "    ", R.style.Style0_Text, (int) (40 * scale_width), " %", R.style.Style0_Unit,(int) (25 * scale_width)));
    	
    	TextView menu_you_slept_text = (TextView) findViewById(R.id.menu_you_slept_TextView);
    	menu_you_slept_text.setX(30*scale_width);
    	menu_you_slept_text.setY(540*scale_height);
    	menu_you_slept_text.setText(StringUtility.combineString(csl,"    ", R.style.Style0_Text,(int) (40 * scale_width), " h  ", R.style.Style0_Unit,(int) (25 * scale_width), "    ", R.style.Style0_Text, (int) (40 * scale_width), " m", R.style.Style0_Unit, (int) (25 * scale_width)));
    	
    	TextView menu_sleep_goal_text = (TextView) findViewById(R.id.menu_sleep_goal_TextView);
    	menu_sleep_goal_text.setX(500*scale_width);
    	menu_sleep_goal_text.setY(540*scale_height);
    	menu_sleep_goal_text.setText(StringUtility.combineString(csl,"    ", R.style.Style0_Text,(int) (40 * scale_width), " %", R.style.Style0_Unit,(int) (25 * scale_width)));
    	
    	TextView menu_in_bed_text = (TextView) findViewById(R.id.menu_in_bed_TextView);
    	menu_in_bed_text.setX(110*scale_width);
    	menu_in_bed_text.setY(690*scale_height);
    	menu_in_bed_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu_deep_sleep_text = (TextView) findViewById(R.id.menu_deep_sleep_TextView);
    	menu_deep_sleep_text.setX(290*scale_width);
    	menu_deep_sleep_text.setY(690*scale_height);
    	menu_deep_sleep_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu_light_sleep_text = (TextView) findViewById(R.id.menu_light_sleep_TextView);
    	menu_light_sleep_text.setX(470*scale_width);
    	menu_light_sleep_text.setY(690*scale_height);
    	menu_light_sleep_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu_fell_asleep_text = (TextView) findViewById(R.id.menu_fell_asleep_TextView);
    	menu_fell_asleep_text.setX(100*scale_width);
    	menu_fell_asleep_text.setY(830*scale_height);
       	menu_fell_asleep_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu_awake_for_text = (TextView) findViewById(R.id.menu_awake_for_TextView);
    	menu_awake_for_text.setX(290*scale_width);
    	menu_awake_for_text.setY(830*scale_height);
       	menu_awake_for_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu_wake_up_text = (TextView) findViewById(R.id.menu_wake_up_TextView);
    	menu_wake_up_text.setX(480*scale_width);
    	menu_wake_up_text.setY(830*scale_height);
       	menu_wake_up_text.setText(StringUtility.combineString(csl,"   ", R.style.Style1_Text, (int) (30 * scale_width),  " times", R.style.Style1_Unit,(int) (15 * scale_width)));

    	ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
    	// The sync icon is placed here in the sleep page setup, while release_resource clears it
    	// apart from the pages.
    	menu_sync_icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sync), 480*scale_width, 10*scale_height, bg_matrix);
	}
	
	/**
	 * Refills the sleep page from ble_sleep_data after a successful sync; several fields still get
	 * blank spaces rather than values.
	 */
	private void Update_View_Night()
	{
		ColorStateList csl = Get_ColorStateList(R.color.textcolor);
		TextView menu_date_text = (TextView) findViewById(R.id.menu_date_TextView);
		// The month from the device is used as a 1-based index into MONTH_NAMES, so it must be 1
		// to 12; 0 would throw ArrayIndexOutOfBoundsException.
		String month = ConstantDefine.MONTH_NAMES[ble_sleep_data.Get_start_date_month()-1];
		menu_date_text.setText(StringUtility.formatString(csl, month+" "+Byte.toString(ble_sleep_data.Get_start_date_day()), R.style.Style1_Text, (int) (30 * scale_width)));
		
		TextView menu_cen_percent_text = (TextView) findViewById(R.id.menu_cen_percent_TextView);
	   	menu_cen_percent_text.setText(StringUtility.combineString(csl, "    ", R.style.Style0_Text, (int) (40 * scale_width), " %", R.style.Style0_Unit,(int) (25 * scale_width)));
	    	
	   	TextView menu_you_slept_text = (TextView) findViewById(R.id.menu_you_slept_TextView);
	   	// Hours and minutes are printed as Java bytes, so values above 127 would show as negative
	   	// numbers.
	   	menu_you_slept_text.setText(StringUtility.combineString(csl,Byte.toString(ble_sleep_data.Get_you_slept_time_hour()), R.style.Style0_Text,(int) (40 * scale_width), " h  ", R.style.Style0_Unit,(int) (25 * scale_width),Byte.toString(ble_sleep_data.Get_you_slept_time_min()), R.style.Style0_Text, (int) (40 * scale_width), " m", R.style.Style0_Unit, (int) (25 * scale_width)));
	    	
	   	TextView menu_sleep_goal_text = (TextView) findViewById(R.id.menu_sleep_goal_TextView);
	   	menu_sleep_goal_text.setText(StringUtility.combineString(csl,"    ", R.style.Style0_Text,(int) (40 * scale_width), " %", R.style.Style0_Unit,(int) (25 * scale_width)));
	    	
	   	TextView menu_in_bed_text = (TextView) findViewById(R.id.menu_in_bed_TextView);
	   	menu_in_bed_text.setText(StringUtility.combineString(csl,Byte.toString(ble_sleep_data.Get_total_sleep_time_hour()), R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_sleep_data.Get_total_sleep_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
	    	
	   	TextView menu_deep_sleep_text = (TextView) findViewById(R.id.menu_deep_sleep_TextView);
	   	menu_deep_sleep_text.setText(StringUtility.combineString(csl,Byte.toString(ble_sleep_data.Get_deep_sleep_time_hour()), R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_sleep_data.Get_deep_sleep_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
	    	
	   	TextView menu_light_sleep_text = (TextView) findViewById(R.id.menu_light_sleep_TextView);
	   	menu_light_sleep_text.setText(StringUtility.combineString(csl,Byte.toString(ble_sleep_data.Get_light_sleep_time_hour()), R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_sleep_data.Get_light_sleep_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
	    	
	   	TextView menu_fell_asleep_text = (TextView) findViewById(R.id.menu_fell_asleep_TextView);
	   	menu_fell_asleep_text.setText(StringUtility.combineString(csl,"    ", R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "    ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
	    	
	   	TextView menu_awake_for_text = (TextView) findViewById(R.id.menu_awake_for_TextView);
	   	menu_awake_for_text.setText(StringUtility.combineString(csl,Byte.toString(ble_sleep_data.Get_wake_up_time_hour()), R.style.Style1_Text, (int) (30 * scale_width),  " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_sleep_data.Get_wake_up_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
	    	
	   	TextView menu_wake_up_text = (TextView) findViewById(R.id.menu_wake_up_TextView);
	   	menu_wake_up_text.setText(StringUtility.combineString(csl,"    ", R.style.Style1_Text, (int) (30 * scale_width),  " times", R.style.Style1_Unit,(int) (15 * scale_width)));
	   	
	   	
        // Drawing comes last so the overlay sees the same ble_sleep_data that the text shows.
        Draw_Sleep_Rectangle();
	}
	
	/**
	 * Builds a new DrawRectView_Sleep from the current scale and sleep data on each call and adds
	 * it on top of the frame layout's existing children.
	 */
	private void Draw_Sleep_Rectangle()
	{
		FrameLayout layout = (FrameLayout) this.findViewById(R.id.menu_framelayout);
        DrawRectView_Sleep view = new DrawRectView_Sleep(this,scale_height,scale_width,ble_sleep_data);
        view.invalidate();
        layout.addView(view);
	}
	
	/**
	 * Lays out the activity page the same way as the sleep page, with blank spaces where the run
	 * data goes until a sync.
	 */
	private void Init_View_Day()
	{
		
    	
    	ImageView menu2_bg_ImageView = (ImageView) findViewById(R.id.menu2_bg_ImageView);
    	menu2_bg_ImageView.setImageResource(R.drawable.menu_background2);
    	
    	ColorStateList csl = Get_ColorStateList(R.color.textcolor);
    	
    	TextView menu2_date_text = (TextView) findViewById(R.id.menu2_date_TextView);
    	menu2_date_text.setX(30*scale_width);
    	menu2_date_text.setY(10*scale_height);
    	
    	TextView menu2_cen_percent_text = (TextView) findViewById(R.id.menu2_cen_percent_TextView);
    	menu2_cen_percent_text.setX(270*scale_width);
    	menu2_cen_percent_text.setY(440*scale_height);
    	menu2_cen_percent_text.setText(StringUtility.combineString(csl, "    ", R.style.Style0_Text, (int) (40 * scale_width), " %", R.style.Style0_Unit,(int) (25 * scale_width)));
    	
    	TextView menu2_steps_text = (TextView) findViewById(R.id.menu2_steps_TextView);
    	menu2_steps_text.setX(30*scale_width);
    	menu2_steps_text.setY(540*scale_height);
    	// Steps have no unit, so this uses formatString with a single styled part and no
    	// combineString unit.
    	menu2_steps_text.setText(StringUtility.formatString(csl, "    ", R.style.Style0_Text, (int) (40 * scale_width)));
    	
    	TextView menu2_distance_mi_text = (TextView) findViewById(R.id.menu2_distance_mi_TextView);
    	menu2_distance_mi_text.setX(485*scale_width);
    	menu2_distance_mi_text.setY(540*scale_height);
    	menu2_distance_mi_text.setText(StringUtility.combineString(csl, "    ", R.style.Style0_Text, (int) (40 * scale_width), " mi", R.style.Style0_Unit,(int) (25 * scale_width)));
    	
    	TextView menu2_motion_time_text = (TextView) findViewById(R.id.menu2_motion_time_TextView);
    	menu2_motion_time_text.setX(110*scale_width);
    	menu2_motion_time_text.setY(680*scale_height);
    	menu2_motion_time_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_longest_motion_text = (TextView) findViewById(R.id.menu2_longest_motion_TextView);
    	menu2_longest_motion_text.setX(300*scale_width);
    	menu2_longest_motion_text.setY(680*scale_height);
    	menu2_longest_motion_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_longest_rest_text = (TextView) findViewById(R.id.menu2_longest_rest_TextView);
    	menu2_longest_rest_text.setX(490*scale_width);
    	menu2_longest_rest_text.setY(680*scale_height);
    	menu2_longest_rest_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_total_burn_text = (TextView) findViewById(R.id.menu2_total_burn_TextView);
    	menu2_total_burn_text.setX(130*scale_width);
    	menu2_total_burn_text.setY(825*scale_height);
    	menu2_total_burn_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
    	
    	TextView menu2_motion_burn_text = (TextView) findViewById(R.id.menu2_motion_burn_TextView);
    	menu2_motion_burn_text.setX(310*scale_width);
    	menu2_motion_burn_text.setY(825*scale_height);
    	menu2_motion_burn_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
    	
    	TextView menu2_resting_burn_text = (TextView) findViewById(R.id.menu2_resting_burn_TextView);
    	menu2_resting_burn_text.setX(500*scale_width);
    	menu2_resting_burn_text.setY(825*scale_height);
    	menu2_resting_burn_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
	}
	
	/**
	 * Refills the activity page from ble_run_data after sync_ok; the longest-motion and the motion
	 * and resting burn fields stay blank.
	 */
	private void Update_View_Day()
	{
		ColorStateList csl = Get_ColorStateList(R.color.textcolor);
		TextView menu2_date_text = (TextView) findViewById(R.id.menu2_date_TextView);
		// Same 1-based month lookup as the sleep page; the run data month must also be 1 to 12.
		String month = ConstantDefine.MONTH_NAMES[ble_run_data.Get_start_date_month()-1];
		menu2_date_text.setText(StringUtility.formatString(csl, month+" "+Byte.toString(ble_run_data.Get_start_date_day()), R.style.Style1_Text, (int) (30 * scale_width)));

    	TextView menu2_steps_text = (TextView) findViewById(R.id.menu2_steps_TextView);
    	// Steps, distance and calories come back as longs, while times come back as bytes, like
    	// the sleep fields.
    	menu2_steps_text.setText(StringUtility.formatString(csl, Long.toString( ble_run_data.Get_step()), R.style.Style0_Text, (int) (40 * scale_width)));

    	TextView menu2_distance_mi_text = (TextView) findViewById(R.id.menu2_distance_mi_TextView);    	
    	menu2_distance_mi_text.setText(StringUtility.combineString(csl, Long.toString( ble_run_data.Get_distance()), R.style.Style0_Text, (int) (40 * scale_width), " mi", R.style.Style0_Unit,(int) (25 * scale_width)));
    
    	TextView menu2_motion_time_text = (TextView) findViewById(R.id.menu2_motion_time_TextView);
    	menu2_motion_time_text.setText(StringUtility.combineString(csl, Byte.toString(ble_run_data.Get_exercise_time_hour()), R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_run_data.Get_exercise_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_longest_motion_text = (TextView) findViewById(R.id.menu2_longest_motion_TextView);
    	menu2_longest_motion_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), "   ", R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_longest_rest_text = (TextView) findViewById(R.id.menu2_longest_rest_TextView);
    	menu2_longest_rest_text.setText(StringUtility.combineString(csl, Byte.toString(ble_run_data.Get_rest_time_hour()), R.style.Style1_Text, (int) (30 * scale_width), " h  ", R.style.Style1_Unit,(int) (15 * scale_width), Byte.toString(ble_run_data.Get_rest_time_min()), R.style.Style1_Text, (int) (30 * scale_width), " m", R.style.Style1_Unit, (int) (15 * scale_width)));
    	
    	TextView menu2_total_burn_text = (TextView) findViewById(R.id.menu2_total_burn_TextView);
    	menu2_total_burn_text.setText(StringUtility.combineString(csl, Long.toString( ble_run_data.Get_calories()), R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
    	
    	TextView menu2_motion_burn_text = (TextView) findViewById(R.id.menu2_motion_burn_TextView);
    	menu2_motion_burn_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
    	
    	TextView menu2_resting_burn_text = (TextView) findViewById(R.id.menu2_resting_burn_TextView);
    	menu2_resting_burn_text.setText(StringUtility.combineString(csl, "   ", R.style.Style1_Text, (int) (30 * scale_width), " cal", R.style.Style1_Unit,(int) (15 * scale_width)));
	}
	
	/**
	 * The third page only gets its background; it has no text views to place.
	 */
	private void Init_View_Both()
	{
    	ImageView menu3_bg_ImageView = (ImageView) findViewById(R.id.menu3_bg_ImageView);
    	menu3_bg_ImageView.setImageResource(R.drawable.menu_background3);
	}
	
	private void Update_View_Both()
	{

	}
	
	private void init_test()
	{

	}
	
	
	/**
	 * Starting the service before binding keeps it running apart from the binding, and the
	 * receiver watches bond and adapter changes that affect mDevice.
	 */
	private void BT_init()
	{
		Log.d(TAG, "init() mService= " + mService);
		Intent bindIntent = new Intent(this, BLEService.class);
		startService(bindIntent);
		// The binding finishes later, in mServiceConnection, so mService is still null when this
		// method returns.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(deviceStateListener, filter);
	}
	
	/**
	 * Forgets the selected device when its bonding fails or is refused, or when Bluetooth is
	 * turned off, so a later sync needs a new device pick.
	 */
	private BroadcastReceiver deviceStateListener = new BroadcastReceiver()//deviceStateListener
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
	        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
	        {      
	            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
	            Log.d(TAG, "BluetoothDevice.ACTION_BOND_STATE_CHANGED");
	             
	            // Only a bond state of BOND_NONE for the device in use counts here; bonds for
	            // other devices and other states are ignored.
	            if (device.equals(mDevice) && state == BluetoothDevice.BOND_NONE)//Warning. user reject bond or other wrong reasion.
	            {   
	                runOnUiThread(new Runnable() 
	                {
	                    public void run() 
	                    {
	                    	mDevice = null;
	                    }
	                });
	            }
	            
	        }
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) 
	        {                                                                                                  
	            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
	            Log.d(TAG, "BluetoothAdapter.ACTION_STATE_CHANGEDstate is"+state);
	            
	            runOnUiThread(new Runnable() {
					public void run() 
					{
						 // Only STATE_OFF acts; turning-on and turning-off states leave mDevice
						 // and mState unchanged.
						 if (state == BluetoothAdapter.STATE_OFF) 
				         {
							 mDevice = null;
				             mState = BLE_PROFILE_DISCONNECTED;
				         }
					}
				});
	        }                                                          
			
		}
		
	};
	
	/**
	 * Stores the bound service and gives it mHandler, which is the only path by which service
	 * events reach this activity.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder rawBinder) 
		{
			mService = ((BLEService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mService= " + mService);
			// Until this runs the service has no handler to report to, so connect or data events
			// before binding completes cannot reach this activity.
			mService.setActivityHandler(mHandler);
		}
		
		public void onServiceDisconnected(ComponentName classname)
		{
			// Called when the service process dies unexpectedly; after this any BLE call in this
			// class would throw until the service binds again.
			mService = null;
		}
	};
	
	/**
	 * Receives numbered events from BLEService: 1 connected, 2 disconnected, 3 ready, 4 data
	 * received and 5 time overflow, and drives the sync sequence from them.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1: // connected
					Log.d(TAG, "mHandler.HRP_CONNECT_MSG");
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
				
							// The state changes are made through runOnUiThread, so they happen on
							// the main thread whichever thread posted the message.
							mState = BLE_PROFILE_CONNECTED;
						}
					});
					break;
		
				case 2: // disconnected
					Log.d(TAG, "mHandler.HRP_DISCONNECT_MSG");

					runOnUiThread(new Runnable() 
					{
					
						public void run() 
						{
							mState = BLE_PROFILE_DISCONNECTED;

						}
					});
					break;
		
				case 3: // ready
					Log.d(TAG, "mHandler.HRP_READY_MSG");
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							// Once the link is ready it waits one second and then turns on
							// notifications for the read characteristic, so replies from the
							// device arrive as case 4 messages.
							mState = STATE_READY;
							Handler handler = new Handler();
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									 mService.setBLENotification(mDevice,BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, true);
								}
								
							},1000);
						}

					}
					
					);
					break;
		
				case 4: // data received
	
					// One message can carry a UUID string, a battery value and a data frame, and
					// each is handled only if present.
					Bundle data = msg.getData();
					final String uuidval = data.getString("com.cynerix.ble.BLEService.uuidval");
					final byte[] battval = data.getByteArray("com.cynerix.ble.BLEService.battval");
					// Written to the field before the posted runnable runs, so handleAfterReadComm
					// reads the frame from this message unless a later one has already replaced
					// it.
					comm_data = data.getByteArray("com.cynerix.ble.BLEService.normcomm");
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if(uuidval != null)
							{
								TextView uuidtv = (TextView) findViewById(R.id.HeartRateValue);
								uuidtv.setText("\t"+ mContext.getString(R.string.UUIDValue)+"::"+uuidval);
							}
							// Data frames are handled first so the sync moves on even if the
							// battery view fails; battery errors are caught and logged.
							if(comm_data != null)
							{
								handleAfterReadComm();
							}
							
							if(battval != null)
							{
								try
								{
									TextView bsltv = (TextView) findViewById(R.id.BatteryStatus);
									bsltv.setText("\t" + mContext.getString(R.string.BatteryStatus)+ DataConversion.bytesToHex(battval));
								}
								catch(Exception e)
								{
									Log.e(TAG, e.toString());
								}	
							}
						}
								
					});
					break;
		
					
				
				case 5: // time overflow
					// Handled only while the pending command is 12, the notification step: the
					// link command is sent as command 1 and the timeout count restarts.
					if(mService.Get_sendCommand() == 12)
					{
						mService.sendData_Normal_Comm(mDevice, BLECommand.Link_Command_Write, 1);
						retry_count = 0;
					}
					break;
			
				default:
					super.handleMessage(msg);
			}
		}
		
	};
	
	/**
	 * Checks the frame in comm_data against the command last sent and either stores it, moves to
	 * the next request or ends the sync, so the order is link 1 → run 3 → daily 5 → sleep 7.
	 */
	private void handleAfterReadComm()
	{
		// Any reply resets the tick count, so a timeout fires only after 33 ticks with no reply.
		retry_count = 0;
		if(mService.Get_sendCommand() == 1)
		{
			boolean TEST_EQUAL_FLAG = true;
			// The link reply is accepted when its first 2 bytes equal Link_Command_Read; the rest
			// of the frame is not checked.
			for(int i=0;i<2;i++)
			{
				if(comm_data[i] != BLECommand.Link_Command_Read[i])
					TEST_EQUAL_FLAG = false;
			}
			if(TEST_EQUAL_FLAG)
			{
				mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Run_Data_Write, 3);
			}
			else
			{
				Toast.makeText(getApplicationContext(),"Link Command Fail", Toast.LENGTH_SHORT).show();
			}
		}
		else if(mService.Get_sendCommand() == 2)
		{
			if(comm_data[18] == 0xEE)
			{
				byte connect_check = comm_data[19];
			}
		}
		else if(mService.Get_sendCommand() == 3)
		{
			// For run data, byte 19 tells data frames (0xFB) apart from the frame that ends the
			// set (0xFF), and byte 18 picks which of the three packets it is.
			if(comm_data[19] == (byte) 0xFB)
			{
				// Until one frame differs from Get_None_Run_Data_Read in any of its 20 bytes, the
				// service flag stays clear, and a frame that matches all 20 bytes ends the sync as
				// failed.
				if(!mService.Get_sendCheckNoneData())
				{
					for(int i=0;i<20;i++)
					{
						if(comm_data[i] != BLECommand.Get_None_Run_Data_Read[i])
						{
							mService.Set_sendCheckNoneData();
							break;
						}
					}
					if(!mService.Get_sendCheckNoneData())
					{
						sync_fail();
						return;
					}
				}
				
				// Packet indexes 0, 1 and 2 go to the matching setter, and Inc_sendSequence is
				// called for each one; any other index is dropped without advancing.
				if(comm_data[18] == (byte) 0x00)
				{
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_1st_Packet(comm_data);
				}
				else if(comm_data[18] == (byte) 0x01)
				{
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_2nd_Packet(comm_data);
				}
				else if(comm_data[18] == (byte) 0x02)
				{
					mService.Inc_sendSequence();
					ble_run_data.Set_Data_3rd_Packet(comm_data);
				}
			}
			else if(comm_data[19] == (byte) 0xFF)
			{
				// The end of the run data set makes the next request the daily data, sent as
				// command 5.
				mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Daily_Data_Write, 5);
			}
		}
		else if(mService.Get_sendCommand() == 5)
		{
			// Daily frames are checked against their no-data pattern the same way, but both
			// branches below only advance the sequence, so no daily values are stored.
			if(comm_data[19] == (byte) 0xFA)
			{
				if(!mService.Get_sendCheckNoneData())
				{
					for(int i=0;i<20;i++)
					{
						// Bytes 5 to 7 are left out of the comparison, so a frame that differs
						// from the no-data pattern only in those bytes still counts as having no
						// data.
						if(i==5||i==6||i==7)
							continue;
						if(comm_data[i] != BLECommand.Get_None_Date_Data_Read[i])
						{
							mService.Set_sendCheckNoneData();
							break;
						}
					}
					if(!mService.Get_sendCheckNoneData())
					{
						sync_fail();
						return;
					}
				}
				if(comm_data[17] == (byte) 0x00 && comm_data[18] == (byte) 0x00)
				{
					mService.Inc_sendSequence();
				}
				else
				{
					mService.Inc_sendSequence();
				}
			}
			else if(comm_data[19] == (byte) 0xFF)
			{
				// The end of the daily data set makes the next request the sleep data, sent as
				// command 7.
				mService.sendData_Normal_Comm(mDevice, BLECommand.Get_All_Sleep_Data_Write, 7);
			}
		}
		else if(mService.Get_sendCommand() == 7)
		{
			// Sleep frames use the same no-data check with bytes 5 to 7 left out; bytes 17 and 18
			// together pick the packet.
			if(comm_data[19] == (byte) 0xFC)
			{
				if(!mService.Get_sendCheckNoneData())
				{
					for(int i=0;i<20;i++)
					{
						if(i==5||i==6||i==7)
							continue;
						if(comm_data[i] != BLECommand.Get_None_Sleep_Data_Read[i])
						{
							mService.Set_sendCheckNoneData();
							break;
						}
					}
					if(!mService.Get_sendCheckNoneData())
					{
						sync_fail();
						return;
					}
				}
				// Only packet pairs 00 00 and 00 01 are stored in ble_sleep_data; any other pair
				// still advances the sequence but is thrown away.
				if(comm_data[17] == (byte) 0x00 && comm_data[18] == (byte) 0x00)
				{
					mService.Inc_sendSequence();
					ble_sleep_data.Set_Data_1st_Packet(comm_data);
				}
				else if(comm_data[17] == (byte) 0x00 && comm_data[18] == (byte) 0x01)
				{
					mService.Inc_sendSequence();
					ble_sleep_data.Set_Data_2nd_Packet(comm_data);
				}
				else
				{
					mService.Inc_sendSequence();
				}		
			}
			else if(comm_data[19] == (byte) 0xFF)
			{
				// The end of the sleep data set is the normal end of a sync: the link closes and
				// all pages are refreshed.
				sync_ok();
			}		
		}
		else if(mService.Get_sendCommand() == 10)
		{
			// The end-connection reply passes when its first 3 bytes equal End_Connect_BLE_Read;
			// otherwise the sync is reported as failed.
			boolean TEST_EQUAL_FLAG2 = true;
			for(int i=0;i<3;i++)
			{
				if(comm_data[i] != BLECommand.End_Connect_BLE_Read[i])
					TEST_EQUAL_FLAG2 = false;
			}
			if(TEST_EQUAL_FLAG2)
			{
				sync_ok();
			}
			else
			{
				sync_fail();
			}
		}	
	}
	
	/**
	 * Starts one sync attempt: clears both retry counters, connects to the chosen device and
	 * starts the icon timer; closeBLE undoes the last two steps.
	 */
	private void startBLE()
	{
		retry_count = 0;
		retry_times = 0;
		// Needs mService bound and mDevice set; the later steps follow from the service's
		// connected and ready messages to mHandler.
		mService.connect(mDevice, false);
   	 	sync_handler.postDelayed(run_ic_sync, 250);
   	 	ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		// The icon stays unclickable while a sync runs, and closeBLE makes it clickable again.
		menu_sync_icon.setClickable(false);
	}
	
	/**
	 * Turns horizontal flings of more than 50 px into page changes of mViewFlipper and keeps
	 * screen_sequence in step with the page shown.
	 */
	class MenuGestureListener extends GestureDetector.SimpleOnGestureListener
    {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;

			// Start x minus end x is positive for a leftward swipe; for example 400 → 300 gives
			// 100, which is over 50 and moves to the next page, while vertical distance and
			// velocity are ignored.
			if(e1.getX() - e2.getX() > 50)
			{
				result = true;
				//move to the next frame
				if(screen_sequence < 3)
				{
					// The counter changes only when the flipper really moves, so on page 3 a
					// leftward swipe is consumed but the display stays the same.
					screen_sequence++;
					mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_right_left);
					mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_right_left);
					mViewFlipper.showNext();
					if(screen_sequence == 3)
					{
						
					}
				}
				
			}
			else if(e1.getX() - e2.getX() < -50)
			{
				// A rightward swipe of more than 50 px moves back, with the opposite animation
				// pair; on page 1 it is consumed without effect.
				result = true;
				//move to the previous frame
				if(screen_sequence > 1)
				{
					screen_sequence--;
					mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_left_right);
					mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_left_right);
					mViewFlipper.showPrevious();
					if(screen_sequence == 3)
					{
						
					}
				}
			}
			return result;
		}
    }
	
	/**
	 * Asks before leaving; the negative button has no listener, so it only closes the dialog.
	 */
	public void onBackPressed()
    {
    	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.popup_title)
        .setMessage(R.string.popup_message)
        .setPositiveButton(R.string.popup_yes,
		new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) 
		{
    		// The link is closed before finishing, and onDestroy then unbinds and stops the
    		// service.
    		closeBLE();
			finish();
            }
		
        })
        .setNegativeButton(R.string.popup_no, null)
        .show();
    }


	/**
	 * Ends a sync: turns off notifications and disconnects if the service is bound, then stops the
	 * icon timer and makes the icon clickable again; it is used by sync_ok, sync_fail, the back
	 * dialog and onDestroy.
	 */
	private void closeBLE()
	{
		if (mService != null) 
		{		
			mService.setBLENotification(mDevice,BLEService.NORMAL_COMM_SERVICE_UUID, BLEService.NORMAL_READ_CHAR_UUID, false);
			mService.disconnect(mDevice);
		}
		
		// Removing the callback stops run_ic_sync from reposting itself, so no retry can resend a
		// command after the link is closed.
		sync_handler.removeCallbacks(run_ic_sync);
		ImageFitScreen menu_sync_icon = (ImageFitScreen) findViewById(R.id.menu_sync_icon_ImageView);
		menu_sync_icon.setClickable(true);
	}

	private void stopBLE_when_exit()
	{
		// The null check matches onResume: without an adapter the service was never bound and the
		// receiver never registered.
		if (mBtAdapter != null) 
		{		
	         unbindService(mServiceConnection);
	         unregisterReceiver(deviceStateListener);
	         stopService(new Intent(this, BLEService.class));
		}
	}
	
	/**
	 * Shows a toast below the action bar, closes the link, then redraws all three pages from the
	 * freshly parsed data.
	 */
	private void sync_ok()
	{
		Toast toast = Toast.makeText(getApplicationContext(),"Sync Finish", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, top_bar_height);
		toast.show();
		closeBLE();
		Update_View_Night();
		Update_View_Day();
		Update_View_Both();
	}
	
	/**
	 * Shows the failure toast and closes the link, leaving the pages with the values they already
	 * show.
	 */
	private void sync_fail()
	{
		Toast toast = Toast.makeText(getApplicationContext(),"Sync Fail. Please retry", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, top_bar_height);
		toast.show();
		closeBLE();
	}
	
	
}
