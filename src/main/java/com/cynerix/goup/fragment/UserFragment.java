/*
 * Shows the session user's profile (name, gender, age, height, weight, BMI) with a photo, and lets
 * the user rename the profile or take a new photo. onCreateView builds the shared dialog builder
 * first, then wires the buttons, fills the text views from Session and loads the stored photo.
 * Tapping the name runs a two-step dialog: the first name is held in a field until the last name
 * is entered, then both are saved through UserManager and the views refresh. A photo is taken by
 * the camera into an external file, which onActivityResult copies to the app's own path and
 * deletes before reloading the image.
 */
package com.cynerix.goup.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class UserFragment extends BaseFragment {

	/**
	 * When true, the Next button is shown and leads to SettingsFragment, and tapping the name does
	 * not open the rename dialog; it must be set before the view is created.
	 */
	public boolean isFirst = false;

	TextView nameTextView, genderTextView, ageTextView, heightTextView,
			weightTextView;
	ImageView userImageView;
	Button   takePhotoButton;


	private InputMethodManager imm;
	private AlertDialog.Builder builder;
	private EditText dialogInput;
	/**
	 * Request code matched in onActivityResult to recognise the camera result.
	 */
	private static final int TAKE_PHOTO_CODE = 168;
	/**
	 * Decode size used when the image view has no size yet, as during onCreateView.
	 */
	private static final int PHOTO_WIDTH = 1280;
	private static final int PHOTO_HEIGHT = 720;
	/**
	 * Holds the first name between the first and second dialog; written to the user only after the
	 * last name is confirmed.
	 */
	private String firstName;
	private String lastName;
	/**
	 * Chooses which dialog stage popUpDialog shows and which name popUpOKClickListener stores.
	 */
	private boolean isFirstName;
	private TextView userBmiTextView;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		context = getActivity();
		view = inflater.inflate(R.layout.sc_user, container, false);

		Button selectButton = (Button) findViewById(R.id.selectButton);
		selectButton.setOnClickListener(selectButtonClickListener);

		if (listener != null)
			listener.setTabBarVisibility(View.GONE);

		// Must run before anything can call popUpDialog, since it creates the builder and input
		// manager that method uses.
		setUpEditTextView();
		setUpButtons();

		setUpTextViews();
		// setUpTextViews has to come first, because updateTextViews writes into the fields it
		// assigns.
		updateTextViews();

		loadUserPhotoFromFile();

		return view;
	}

	private void setUpButtons() {
		Button nextButton = (Button) findViewById(R.id.nextButton);

		takePhotoButton = (Button) findViewById(R.id.takePhotoButton);
		takePhotoButton.setOnClickListener(takePhotoButtonClickListener);

		if (isFirst) {
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(nextButtonClickListener);
		}
		else {
			nextButton.setVisibility(View.INVISIBLE);
		}
	}

	private void setUpTextViews(){
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		nameTextView.setOnClickListener(textViewOnClickListener);
		genderTextView = (TextView) findViewById(R.id.genderTextView);
		ageTextView = (TextView) findViewById(R.id.ageTextView);
		heightTextView = (TextView) findViewById(R.id.heightTextView);
		weightTextView = (TextView) findViewById(R.id.weightTextView);
		userBmiTextView = (TextView) findViewById(R.id.userBMITextView);
	}
	
	private void updateTextViews() {
		User user = Session.getInstance().user;
		Settings settings = Session.getInstance().settings;
		if (user == null || settings == null) {
			nameTextView.setText("");
			genderTextView.setText("");
			ageTextView.setText("");
			heightTextView.setText("");
			weightTextView.setText("");
			userBmiTextView.setText("");
		}
		else 
		{
			// Two empty names give " ", which trims to empty and triggers the fallback label
			// below.
			nameTextView.setText(user.firstName + " " + user.lastName);
			if (nameTextView.getText().toString().trim().isEmpty())
			{
				nameTextView.setText("" + getResources().getText(R.string.no_name_in_lower));
			}
			// Any gender other than MALE is shown as female.
			if (user.gender == User.Gender.MALE) {
				genderTextView.setText(R.string.gender_male);
			}
			else {
				genderTextView.setText(R.string.gender_female);
			}

			ageTextView.setText("" + user.getAge());
			// user.weight and user.height are stored in whatever units Settings selects; each
			// branch derives the other unit from the stored value.
			int weight;
			int weightLb;

			int height;
			int heightInch;
			if (settings.weightUnit == Settings.WeightUnit.KG) {
				weight = user.weight;
				weightLb = (int) AndUtils.kgCovertToLb(user.weight);
			}
			else {
				weight = (int) AndUtils.lbCovertToKG(user.weight);
				weightLb = user.weight;
			}

			if (settings.heightUnit == Settings.HeightUnit.CM) {
				height = user.height;
				heightInch = (int) AndUtils.cmCovertToInch(user.height);

			}
			else {
				height = (int) AndUtils.inchConvertToCM(user.height);
				heightInch = user.height;
			}


			// With no fraction digits the BMI is shown rounded to a whole number, e.g. 22.6 shows
			// as "23".
			NumberFormat nf_out = NumberFormat.getInstance(Locale.US);
			nf_out.setMaximumFractionDigits(0);

			// weight and height end up in kg and cm for the BMI
			if (settings.weightUnit == Settings.WeightUnit.KG) {
				weightTextView.setText("" + weight + " " + getResources().getText(R.string.kg));
			}
			else {
				weightTextView.setText("" + weightLb + " " + getResources().getText(R.string.lb));
				weight = (int)AndUtils.lbCovertToKG(weightLb);
			}
			
			if (settings.heightUnit == Settings.HeightUnit.CM) {
				heightTextView.setText("" + height + " " + getResources().getText(R.string.cm));
			}
			else {
				
				DLog.e(TAG, "heightInch(A)"+heightInch);
				heightTextView.setText(AndUtils.ftLongStringFromInch(heightInch, context));
				DLog.e(TAG, "heightInch(B)"+AndUtils.ftLongStringFromInch(heightInch, context));
				height = (int) AndUtils.inchConvertToCM(heightInch);
			}
			
			// getBmi is only called when both metric values are positive; otherwise "0" is shown.
			// Example: height stored as 0 cm gives "0" without calling getBmi.
			if (height > 0 && weight>0)
			{
			userBmiTextView.setText("" + nf_out.format(AndUtils.getBmi(weight * 1.0f,
					height * 1.0f)));
			}
			else
			{
			userBmiTextView.setText("0");
			}

		}


		updateTitle();
	}

	private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (listener != null)
				listener.onShowMenu();
		}
	};

	private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clears the whole back stack before opening settings, so Back does not return to
			// screens from earlier in this flow.
			getFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			Fragment fragment = new SettingsFragment();
			((SettingsFragment) fragment).isFirst = true;
			fragmentTransaction.replace(R.id.contentFragment, fragment, "TAG");
			fragmentTransaction.commit();
		}
	};

	private View.OnClickListener takePhotoButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DLog.e("DLog", "take photo button on click");
			takePhoto();
		}
	};

	private View.OnClickListener textViewOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DLog.e("", "on textViewOnClickListener...");
			
			// Renaming is only allowed outside the first-run flow, and always starts at the
			// first-name stage.
			if (!isFirst)
			{
			isFirstName = true;
			popUpDialog();
			}
		}
	};
	/**
	 * The camera is told to write the full image to the user's external photo path under the
	 * "output" extra; nothing happens without a session user.
	 */
	private void takePhoto() {

		User user = Session.getInstance().user;
		if (user != null) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			int userid = user.userID;
			intent.putExtra("output", Uri.fromFile(AndUtils
					.getPhotoExternalPathFromUserId(context, userid)));
			startActivityForResult(intent, TAKE_PHOTO_CODE);

		}
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);

		// Any other result code, including a cancelled capture, only logs.
		if (resCode == Activity.RESULT_OK && reqCode == TAKE_PHOTO_CODE) {

			User user = Session.getInstance().user;
			if (user != null) {
				File tempFile;
				tempFile = AndUtils.getPhotoExternalPathFromUserId(context,
						user.userID);
				File appFile = AndUtils.getPhotoPathFromUserId(context,
						user.userID);

				if (tempFile.exists()) {
					try {
						printCameraResolutionByFile(tempFile);
						// The camera output is copied to the app's photo path and the external
						// copy is then removed; a failure is logged, and the reload below still
						// runs.
						AndUtils.copyFile(tempFile, appFile);
						AndUtils.deleteExternalPathFromUserId(context,
								user.userID);
					} catch (Exception ex) {
						ex.printStackTrace();
						DLog.e("DLog", "onActivityResult : " + ex.toString());
					}
				}
			}
			loadUserPhotoFromFile();
		}
		else {
			DLog.e("DLog", "no photo be taken");
		}
	}

	/**
	 * Finds the image view on first use. With a session user, it shows that user's saved photo
	 * fitted to the view's size, or the default drawable if no file exists. Without a session user
	 * the image is left unchanged.
	 */
	private void loadUserPhotoFromFile() {

		if (userImageView == null) {
			userImageView = (ImageView) findViewById(R.id.imageViewTopBackground);
		}

		User user = Session.getInstance().user;
		if (user != null) {
			File file = AndUtils.getPhotoPathFromUserId(context, user.userID);
			if (file.exists()) {
				int myHeight = userImageView.getHeight();
				int myWidth = userImageView.getWidth();

				// view not laid out yet
				if (myWidth == 0 || myHeight == 0) {
					myWidth = PHOTO_WIDTH;
					myHeight = PHOTO_HEIGHT;
				}

				Bitmap bitmap = UIUtils.loadPhotoFromPathAndFitSize(file,
						myWidth, myHeight);
				userImageView.setImageBitmap(bitmap);
			}
			else {

				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.bg_user_male_top);
				userImageView.setImageBitmap(bitmap);
			}
		}
	}

	private void printCameraResolutionByFile(File src) {

		// inJustDecodeBounds makes decodeFile fill only outWidth/outHeight without allocating
		// pixels, so logging the resolution is cheap.
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bfo.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(src.getPath(), bfo);
		int imageHeight = bfo.outHeight;
		int imageWidth = bfo.outWidth;

		DLog.e("DLog", "Camera Resolution:" + imageWidth + "x" + imageHeight);
	}

	private android.content.DialogInterface.OnClickListener popUpOKClickListener = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {

			imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
			
			DLog.e("DLog", "on popUpOKClickListener,"+dialogInput.getText());
			
			// Blank input reopens the same stage, since isFirstName is unchanged.
			if (dialogInput.getText().toString().trim().isEmpty())
			{
				popUpDialog();
			}			
			else
			{
				if (isFirstName) {
					firstName = dialogInput.getText().toString().trim();
					afterEnterFirstName();
				}
				else 
				{
					lastName = dialogInput.getText().toString().trim();
					// Only at the second stage are both names written to the session user and
					// persisted; the first stage just stores firstName and opens the last-name
					// dialog.
					User user = Session.getInstance().user;					
					user.firstName = firstName;
					user.lastName = lastName;
					UserManager.getInstance().save(user);
					DLog.e("", "user name:" + user.firstName + " " + user.lastName);

					updateTextViews();
				}	
			}
		}
	};

	private android.content.DialogInterface.OnClickListener popUpCancelClickListener = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int id) {

			// Cancelling at either stage discards the pending names and resets to the first-name
			// stage; the saved user is untouched.
			imm.hideSoftInputFromWindow(dialogInput.getWindowToken(), 0);
			isFirstName = true;
			firstName = "";
			lastName = "";
		}
	};

	private void popUpDialog() {

		// Each call creates a fresh EditText and points dialogInput at it, so the OK and Cancel
		// listeners read the field of the dialog just shown.
		dialogInput = new EditText(context);
		builder.setView(dialogInput);
		if (isFirstName) {
			builder.setMessage(R.string.enter_fisrt_name);
		}
		else {
			builder.setMessage(R.string.enter_last_name);
		}
		
		builder.show();

		dialogInput.requestFocus();
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open for the new field; both dialog listeners hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private void afterEnterFirstName() {

		isFirstName = false;
		popUpDialog();
	}

	/**
	 * Builds the single dialog builder with its OK and Cancel handlers bound once; popUpDialog
	 * sets the message and input view before each show.
	 */
	private void setUpEditTextView() {

		dialogInput = new EditText(context);
		imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		firstName = "";
		lastName = "";

		builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.ok, popUpOKClickListener)
				.setNegativeButton(R.string.cancel, popUpCancelClickListener);
	}
}
