/*
 * Fills the user list rows from a list of User objects, with a Settings object choosing the height
 * and weight units. getView writes each row's name, an info line and a 96-pixel photo and tags the
 * row; deleteItem removes a user from the list and the database and refreshes the list.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.R;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.UIUtils;

import java.util.List;

/**
 * User list: one row per user with the photo, name, gender, age, height and weight (in the units of the settings
 * given). The row's tag is a TagView naming the user and the row position.
 */
public class UserListAdapter extends BaseAdapter {

	private static final int PHOTO_SIZE = 96;

	private Context context;
	private LayoutInflater inflater;
	private List<User> users;
	private Settings settings;

	public UserListAdapter(Context context, List<User> users, Settings settings) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.users = users;
		this.settings = settings;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Deletes the user at position from the database and the list. */
	public void deleteItem(int position) {
		// A position outside 0 to size-1, such as -1, is ignored instead of throwing.
		if (position < 0 || position >= users.size()) {
			return;
		}
		// The user leaves the list first, then its database record; notifyDataSetChanged redraws
		// the rows at their shifted positions.
		User user = users.remove(position);
		UserManager.getInstance().deleteUser(user.userID);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_user, parent, false);
		}
		ImageView photoImageView = (ImageView) convertView.findViewById(R.id.userListPhotoImageView);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.userListNameTextView);
		TextView infoTextView = (TextView) convertView.findViewById(R.id.userListInfoTextView);

		User user = users.get(position);

		// Trimming covers a missing part: "Ann " becomes "Ann", and two empty names give "", which
		// falls back to the no-name text.
		String name = (user.firstName + " " + user.lastName).trim();
		if (name.isEmpty()) {
			name = context.getString(R.string.no_name_in_lower);
		}
		nameTextView.setText(name);

		String gender = context.getString(user.gender == User.Gender.FEMALE ? R.string.gender_female : R.string.gender_male);
		String weight;
		// Only the label follows the weight unit; the stored number is shown unchanged.
		if (settings.weightUnit == Settings.WeightUnit.KG) {
			weight = user.weight + " " + context.getString(R.string.kg);
		} else {
			weight = user.weight + " " + context.getString(R.string.lb);
		}
		String height;
		if (settings.heightUnit == Settings.HeightUnit.CM) {
			height = user.height + " " + context.getString(R.string.cm);
		} else {
			// Outside centimetre mode the stored height goes to the feet-and-inches formatter as
			// inches.
			height = AndUtils.ftLongStringFromInch(user.height, context);
		}
		infoTextView.setText(gender + ", " + user.getAge() + ", " + height + ", " + weight);

		Bitmap photo = UIUtils.loadPhotoFromPathAndFitSize(
				AndUtils.getPhotoPathFromUserId(context, user.userID), PHOTO_SIZE, PHOTO_SIZE);
		// With no bitmap for the user's photo path the placeholder is set, so a recycled row does
		// not keep another user's photo.
		if (photo != null) {
			photoImageView.setImageBitmap(photo);
		} else {
			photoImageView.setImageResource(R.drawable.user_empty);
		}

		// The tag is replaced on every bind, so a recycled row always carries the name and
		// position it now shows.
		convertView.setTag(new TagView(name, position));
		return convertView;
	}

	public class TagView {
		private String name;
		private int position;

		public TagView(String name, int position) {
			this.name = name;
			this.position = position;
		}

		public String getName() {
			return name;
		}

		public int getPosition() {
			return position;
		}
	}
}
