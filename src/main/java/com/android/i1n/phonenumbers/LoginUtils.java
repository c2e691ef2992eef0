package com.android.i1n.phonenumbers;

import com.cynerix.goup.util.DLog;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Country and phone number helpers of the phone sign-up, on libphonenumber.
 */
public class LoginUtils {

	private static final String TAG = "LoginUtils";
	private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

	/**
	 * @return every country with its dialling code, sorted by region code (the A-Z index of the picker)
	 */
	public List<CountryModel> getListCountryModel() {
		List<CountryModel> list = new ArrayList<CountryModel>();
		for (String region : phoneUtil.getSupportedRegions()) {
			list.add(new CountryModel(countryName(region), region,
					String.valueOf(phoneUtil.getCountryCodeForRegion(region))));
		}
		Collections.sort(list, new Comparator<CountryModel>() {
			@Override
			public int compare(CountryModel a, CountryModel b) {
				return a.getCountryCode().compareTo(b.getCountryCode());
			}
		});
		return list;
	}

	/**
	 * @param callingCode dialling code, e.g. 86
	 * @return the country's name, or "" if no country has that code
	 */
	public String panDuanCodeReturnCountryName(int callingCode) {
		String region = returnCountryCode(callingCode);
		if (!phoneUtil.getSupportedRegions().contains(region)) {
			return "";
		}
		return countryName(region);
	}

	/**
	 * @param callingCode dialling code, e.g. 86
	 * @return the main region code of that dialling code, e.g. "CN" ("ZZ" if unknown)
	 */
	public String returnCountryCode(int callingCode) {
		return phoneUtil.getRegionCodeForCountryCode(callingCode);
	}

	/**
	 * @return true if phone is a valid number of the region
	 */
	public boolean panDuanPhoneNumber(String phone, String region) {
		try {
			return phoneUtil.isValidNumber(phoneUtil.parse(phone, region));
		} catch (NumberParseException e) {
			DLog.e(TAG, "panDuanPhoneNumber " + e.getMessage());
			return false;
		}
	}

	/**
	 * @return the national number of phone (no separators, no trunk prefix), read in the phone's own region
	 */
	public String returnParsePhoneNumber(String phone) {
		try {
			Phonenumber.PhoneNumber number = phoneUtil.parse(phone, Locale.getDefault().getCountry());
			return phoneUtil.getNationalSignificantNumber(number);
		} catch (NumberParseException e) {
			DLog.e(TAG, "returnParsePhoneNumber " + e.getMessage());
			return PhoneNumberUtil.normalizeDigitsOnly(phone);
		}
	}

	private String countryName(String region) {
		return new Locale("", region).getDisplayCountry();
	}
}
