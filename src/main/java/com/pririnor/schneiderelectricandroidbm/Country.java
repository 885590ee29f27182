/*
 * Holds a country's identifier, name, phone code and country code. All of these except the country
 * code can be changed after construction.
 */
package com.pririnor.schneiderelectricandroidbm;

public class Country {

	private String _ObjectId;
	private String _Name;
	private String _PhoneCode;
	private String _CountryCode;

	/**
	 * Values are stored as given, with no null or format checks.
	 */
	public Country(String pObjectId, String pName, String pPhoneCode, String pCountryCode) {
		
		_ObjectId = pObjectId;
		_Name = pName;
		_PhoneCode = pPhoneCode;
		_CountryCode = pCountryCode;
	}
	
	/*
	 * $getters and $setters
	 */
	
	public String getObjectId() {
		return _ObjectId;
	}
	
	public void setObjectId(String pObjectId) {
		_ObjectId = pObjectId;
	}

	public String getName() {
		return _Name;
	}
	
	public void setName(String pName) {
		_Name = pName;
	}

	public String getPhoneCode() {
		return _PhoneCode;
	}

	public void setPhoneCode(String pPhoneCode) {
		_PhoneCode = pPhoneCode;
	}

	public String getCountryCode() {
		return _CountryCode;
	}

}
