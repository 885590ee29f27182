/*
 * Wraps a single ParseUser kept in a static field, so every User instance reads and writes the
 * same account object. The setters stage standard fields and custom keys such as "fullName" on it,
 * and the getters read them back. getCurrentUser swaps in Parse's logged-in user when there is
 * one, and resetParseUser starts over with an empty one.
 */
package com.pririnor.schneiderelectricandroidbm;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class User {

    private static final int FIRST_ARRAY_POSITION = 0;
    private static final String NAME_ATTRIBUTE_TAG = "fullName";
    private static final String PHONE_ATTRIBUTE_TAG = "phoneNumber";
    private static final String PROFESSION_ATTRIBUTE_TAG = "profession";
    private static final String COUNTRY_ATTRIBUTE_TAG = "country";
    private static final String COMPANY_ATTRIBUTE_TAG = "company";

    /**
     * Static, so values set through one User instance are seen by all of them; getCurrentUser and
     * resetParseUser replace it.
     */
    private static ParseUser _User = new ParseUser();

    /*
     *$setters and $getters
     */

    public void setUsername(String pUsername) {

        _User.setUsername(pUsername);
    }

    public void setPassWord(String pPassword) {

        _User.setPassword(pPassword);
    }

    public void setEmail(String pEmail) {

        _User.setEmail(pEmail);
    }

    public void setName(String pName) {

        _User.put(NAME_ATTRIBUTE_TAG, pName);
    }

    public void setPhone(String pPhone) {

        _User.put(PHONE_ATTRIBUTE_TAG, pPhone);
    }

    public void setJobPosition(String pJob) {

        _User.put(PROFESSION_ATTRIBUTE_TAG, pJob);
    }

    public void setCountry(ParseObject pCountry) {

        _User.put(COUNTRY_ATTRIBUTE_TAG, pCountry);
    }

    public void setCompany(String pCompany) {

        _User.put(COMPANY_ATTRIBUTE_TAG, pCompany);
    }

    public ParseUser getCurrentUser() {

        ParseUser user = ParseUser.getCurrentUser();

        // With nobody logged in, the staged user is returned as is. Otherwise the logged-in user
        // replaces it, so later getters read that account.
        if(user == null)
            user = _User;
        else
            _User = user;

        return user;
    }

    public ParseUser getUser() {

        return _User;
    }

    public String getUsername() {

        return _User.getUsername();
    }

    public String getEmail() {

        return _User.getEmail();
    }

    public String getName() {

        // The cast assumes the stored value is a String; a value of any other type throws
        // ClassCastException.
        return (String) _User.get(NAME_ATTRIBUTE_TAG);
    }

    public String getPhone() {

        return (String) _User.get(PHONE_ATTRIBUTE_TAG);
    }

    public String getJobPosition() {

        return (String) _User.get(PROFESSION_ATTRIBUTE_TAG);
    }

    public ParseObject getCountry() {

        // Returns the country object stored by setCountry.
        return _User.getParseObject(COUNTRY_ATTRIBUTE_TAG);
    }

    public String getCompany() {

        return (String) _User.get(COMPANY_ATTRIBUTE_TAG);
    }

    public void resetParseUser() {

        // Discards every staged value, so the next setters start from an empty user.
        _User = new ParseUser();
    }
}
