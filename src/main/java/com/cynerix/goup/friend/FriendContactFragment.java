/*
 * Shows the device's phone contacts as a checkable list and logs the names of the rows picked.
 * onCreateView fills four parallel lists from the contacts provider through getPhoneContacts, then
 * builds MyListAdapter over them. The adapter reads those lists by position and keeps each row's
 * checked state in checkedMap, keyed by position. Row taps, the select-all button and the finish
 * button all read or write that map. The adapter must be created after getPhoneContacts, because
 * its constructor closes the cursor that method opens.
 */
package com.cynerix.goup.friend;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.login.BackHandledFragment;
import com.cynerix.goup.util.DLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendContactFragment extends BackHandledFragment{
	public static final String TAG = "FriendContactFragment";
	private ActivityManager activityManager;
	private MyListAdapter myAdapter ;
	/**
	 * Opened by getPhoneContacts and closed by the MyListAdapter constructor, so it is only valid
	 * between those two calls.
	 */
	private Cursor phoneCursor;
	/**
	 * Parallel lists: index i in each of the name, number, photo and e-mail lists describes the
	 * same row, and getPhoneContacts appends one entry to all four for every row it adds.
	 */
	private  ArrayList<String>  mContactsName;
	private  ArrayList<String>  mContactsNumber;
	private  ArrayList<Bitmap>  mContactsPhonto;
	private  ArrayList<String>  mContactsEmail;
	
	private  boolean isMultiple;
	private ListView mListView;
	private ArrayList<String> items;
	private ArrayList<String> checked;
	private boolean hadIntercept;
	
	
	
	private static final String[] PHONES_PROJECTION = new String[] {
		Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID,  Phone.NUMBER };
	/**
	 * These indexes follow the projection order above: display name 0, number 1, photo id 2,
	 * contact id 3.
	 */
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	private static final int PHONES_NUMBER_INDEX = 1;
	private static final int PHONES_PHOTO_ID_INDEX = 2;
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	
	public FriendContactFragment(){ 
		mListView = null;
		myAdapter = null;
		
		mContactsName = new ArrayList<String>();
		mContactsNumber = new ArrayList<String>();
		mContactsPhonto = new ArrayList<Bitmap>();
		mContactsEmail = new ArrayList<String>();
		
		isMultiple = false;
		 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.e(TAG, "onCreateView");
	
		view = inflater.inflate(R.layout.sc_friend_item_contact, container, false);
		
		
		mListView = (ListView) findViewById(R.id.contactListView);
		
		context = getActivity();
		
		// Must run before the adapter is built, since the adapter sizes checkedMap from
		// mContactsName and closes phoneCursor.
		getPhoneContacts();	
		
		myAdapter = new MyListAdapter(context);	
		mListView.setAdapter(myAdapter);	
	
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);	
		
		setUpButton();
		
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checked); 
				final TextView textView = (TextView) view.findViewById(R.id.contactItemTextView1);
				
				// Flips both the on-screen box and the map entry for this position, so the next
				// redraw keeps the new state.
				if(checkBox.isChecked()){		
					checkBox.setChecked(false);					
					myAdapter.checkedMap.put(position, false);
					DLog.e("checkBox","false"+position+"1");
				}else{			
					checkBox.setChecked(true);
					myAdapter.checkedMap.put(position, true);
					DLog.e("checkBox","true"+position+"1");
				}
				// Each tap sets a fresh listener on this row's checkbox, replacing the previous
				// one, so a later direct click on the box flips it and the map entry for the
				// captured position.
				checkBox.setOnClickListener(new OnClickListener() {
				
					@Override
					public void onClick(View v) {
						if(checkBox.isChecked()){
							checkBox.setChecked(false);
							myAdapter.checkedMap.put(position, false);
						}else{
							checkBox.setChecked(true);
							myAdapter.checkedMap.put(position, true);
						}
						DLog.e("isSelect",(checkBox.isChecked() + ""));
					}
				});	
				
				// Redraws rows from checkedMap, so every visible box matches the map rather than
				// any stale view.
				myAdapter.notifyDataSetChanged();
			}

		});
		return view;	
	}
	
	/*
	 * 设置导航栏。
	 */
	public void setUpButton(){
		//返回按钮
		Button preButton=(Button)this.findViewById(R.id.previousButton);
		preButton.setOnClickListener(backPreClickListener);
		//全选按钮
		Button contactSelectAllButton=(Button)this.findViewById(R.id.contactSelectAllButton);
		contactSelectAllButton.setOnClickListener(contactSelectAllButtonOnClickListener);
		//完成按钮
		Button contactEnsureButton=(Button)this.findViewById(R.id.contactEnsureButton);
		contactEnsureButton.setOnClickListener(contactEnsureButtonOnClickListener);
	}
	
	@Override
	public void onResume() {
		DLog.e(TAG, "onResume");
		super.onResume();
	}	

	class MyListAdapter extends BaseAdapter {	
		private Context context;
		public Map<Integer,Boolean> checkedMap;
		public Map<Integer,Integer> colorMap;
		
		ImageView iamge = null;
		TextView title = null;
		TextView text = null;
		CheckBox isSelect = null;
		
		public MyListAdapter(Context context) {
			this.context = context;

			// Every row starts unchecked; getView unboxes checkedMap.get(position), so each
			// position in range needs an entry here.
			checkedMap = new HashMap<Integer, Boolean>();
			colorMap = new HashMap<Integer, Integer>();
			for(int i = 0; i < mContactsName.size();i++){
				checkedMap.put(i,false);
				colorMap.put(i,-1);
			}
			// Closes the phone cursor that getPhoneContacts left open; the lists already hold the
			// copied values.
			phoneCursor.close();
		}
		
		@Override
		public int getCount() {
			return mContactsName.size();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public Object getItem(int position) {
			// The position itself stands in as the item; row data is read from the parallel lists
			// instead.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// For any position below the number count this condition holds, so a new row layout is
			// inflated and the shared view fields are rebound to it before being filled.
			if (convertView == null||position<mContactsNumber.size()) {
				convertView = LayoutInflater.from(context).inflate(R.layout.sc_friend_item_list_item,null);
				iamge = (ImageView) convertView.findViewById(R.id.contactItemLeftImage);
				title = (TextView) convertView.findViewById(R.id.contactItemTextView1);
				text = (TextView) convertView.findViewById(R.id.contactItemTextView2);
				isSelect = (CheckBox)convertView.findViewById(R.id.checked);
			}
			title.setText(mContactsName.get(position));
			text.setText(mContactsEmail.get(position));
			 iamge.setImageBitmap(mContactsPhonto.get(position));
			// The box shown always comes from checkedMap, which is why the click handlers update
			// the map and not just the view.
			isSelect.setChecked(checkedMap.get(position));
			return convertView;
		}	
	}

	@Override
	public boolean onBackPressed() {
		// Returns true without any other action.
		return true;
	}
	
	/*
	 * 获取本地通讯录联系人
	 */
	private void getPhoneContacts(){
		ContentResolver resolver = getActivity().getContentResolver();
		// The phone data table yields one row per phone number, so a contact with several numbers
		// is seen several times.
		phoneCursor=resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION,null, null, null); 
		if(phoneCursor != null){
			while(phoneCursor.moveToNext()){
				String phoneNumber=phoneCursor.getString(PHONES_NUMBER_INDEX);
				Long contactid = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX); 
				
				// Looks up the e-mails of this phone row's contact. For example, a contact with
				// two numbers and one e-mail gives two list rows, while one with one number and
				// three e-mails gives three.
				Cursor phonecursor=resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, 
		                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",new String[]{contactid+""}, null); 
				 
				if(phonecursor!=null){
		            // With no e-mails, one row is still added so the contact appears in the list.
		            if(phonecursor.getCount() == 0){
		            	// a contact with no e-mail is listed too, with the default picture and the no e-mail text
		            	mContactsEmail.add("主人很懒");
		            	mContactsName.add(phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX));
		            	mContactsPhonto.add(BitmapFactory.decodeResource(getResources(), R.drawable.user));
		            	mContactsNumber.add(phoneNumber);
		            }
		            while(phonecursor.moveToNext()){ 
		            	
		                String name=phonecursor.getString(phonecursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)); 
		                String  e_mail=phonecursor.getString(phonecursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)); 
		                Bitmap pp ;
		                Long photoid = phonecursor.getLong(phonecursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_ID));
		                // A positive photo id means a stored photo, read through the contact's
		                // URI; otherwise the bundled user drawable is used.
		                if(photoid > 0 )
		                {
		                    Uri uri =ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,contactid);
		                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
		                    pp =BitmapFactory.decodeStream(input);
		                }
		                else 
		                {
		                    pp = BitmapFactory.decodeResource(getResources(), R.drawable.user);
		                }
		                // A null address falls back to the same text used for contacts with no
		                // e-mail, keeping the e-mail list the same length as the others.
		                if(e_mail!=null){
		                	mContactsEmail.add(e_mail);
		                }else{
		                	mContactsEmail.add("主人很懒");
		                }
		                
		                mContactsName.add(name);
		                mContactsPhonto.add(pp);
				        mContactsNumber.add(phoneNumber);
		                
		            }
		            phonecursor.close();
		        }
			}
		}
	}
	
	/*
	 * 读取SIM卡通讯录
	 */
	private void getSIMContacts(){
		ContentResolver resolver = context.getContentResolver();
		// Queries the SIM card's contact table instead of the device contacts provider, using the
		// same projection and indexes.
		Uri uri = Uri.parse("content://icc/adn");   
		Cursor phoneCursor  = resolver.query(uri, PHONES_PROJECTION, null, null, null); 
		
		if(phoneCursor != null){		
			while(phoneCursor.moveToNext()){
				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);
				// Entries with an empty or null number are skipped.
				if(TextUtils.isEmpty(phoneNumber))
					continue;
				String contactName = phoneCursor
						.getString(PHONES_DISPLAY_NAME_INDEX);
				// Only the name and number lists are appended here; photo and e-mail get no entry.
				mContactsName.add(contactName);
		        mContactsNumber.add(phoneNumber);	
			}
			phoneCursor.close();
		}	
	}
	
	/**
	 * 全选时响应
	 */
	
	protected OnClickListener contactSelectAllButtonOnClickListener=new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Marks every row checked in checkedMap; the checked list is only reset to empty here.
			isMultiple = true;
			checked = new ArrayList<String>();			
			int index = myAdapter.getCount();
			for(int i = 0; i < index; i++){
				myAdapter.checkedMap.put(i, true);
				// Building a row with getView reads the new true value from the map;
				// notifyDataSetChanged then redraws the visible list.
				View view = myAdapter.getView(i, null, null);
				TextView textView = (TextView) view.findViewById(R.id.contactItemTextView1);
				myAdapter.notifyDataSetChanged();

			}
		}
	};
	
	/**
	 * 按完成时输出选中的联系人
	 */
	
	protected OnClickListener contactEnsureButtonOnClickListener=new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Each row is rebuilt through getView, so its checkbox reflects checkedMap rather than
			// what is on screen, and the name of every checked row is logged.
			for(int i=0;i<myAdapter.getCount();i++){
				View layout=myAdapter.getView(i, null, null);
				CheckBox checkBox=(CheckBox)layout.findViewById(R.id.checked); 
				TextView textView = (TextView) layout.findViewById(R.id.contactItemTextView1);
				if(checkBox.isChecked()){
					DLog.e("checkBox",(textView.getText().toString()));
				}
			}
		}
	};
}
