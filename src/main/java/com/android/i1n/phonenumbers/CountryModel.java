package com.android.i1n.phonenumbers;

/**
 * One row of the country picker: name, region code (e.g. "CN") and dialling code (e.g. "86").
 */
public class CountryModel {

	private String countryName;
	private String countryCode;
	private String code;

	public CountryModel(String countryName, String countryCode, String code) {
		this.countryName = countryName;
		this.countryCode = countryCode;
		this.code = code;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCode() {
		return code;
	}
}
