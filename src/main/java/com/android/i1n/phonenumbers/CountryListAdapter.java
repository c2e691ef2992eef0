/*
 * Binds a list of CountryModel rows to a list view: each row shows a model's country name, region
 * code and dialling code in the three text views of the country item layout.
 */
package com.android.i1n.phonenumbers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynerix.goup.R;

import java.util.List;

/**
 * Rows of the country picker: name, region code and dialling code.
 */
public class CountryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<CountryModel> list;

	public CountryListAdapter(Context context, List<CountryModel> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a null view is inflated; a recycled one is reused, and all three texts are set
		// again below so it never keeps the previous country's values.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.login_country_item, parent, false);
		}
		CountryModel model = list.get(position);
		((TextView) convertView.findViewById(R.id.countrynameTextView)).setText(model.getCountryName());
		((TextView) convertView.findViewById(R.id.countrycodeTextView)).setText(model.getCountryCode());
		((TextView) convertView.findViewById(R.id.codeTextView)).setText(model.getCode());
		return convertView;
	}
}
