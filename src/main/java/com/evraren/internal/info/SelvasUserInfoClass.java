/*
 * Keeps the user fields as plain strings in a lazily made singleton. Nothing is checked or
 * persisted, so the values last only for the process and read null until set. The log test shows a
 * nick change made between two builds reaching the next log.
 */
package com.evraren.internal.info;

/**
 * The signed-in user's details, which the app sets after its own sign-in; null until set.
 */
public class SelvasUserInfoClass {

    private static SelvasUserInfoClass sSelvasUserInfoClass;

    private String mUserId;
    private String mUserNick;
    private String mCountry;
    private String mInternalLanguage;
    private String mUtmSource;
    private String mAccessToken;

    public static SelvasUserInfoClass getInstance() {
        if (sSelvasUserInfoClass == null) {
            sSelvasUserInfoClass = new SelvasUserInfoClass();
        }

        return sSelvasUserInfoClass;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Setters accept any value, and null clears the field again.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserNick() {
        return mUserNick;
    }

    public void setUserNick(String userNick) {
        mUserNick = userNick;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public String getInternalLanguage() {
        return mInternalLanguage;
    }

    public void setInternalLanguage(String internalLanguage) {
        mInternalLanguage = internalLanguage;
    }

    public String getUtmSource() {
        return mUtmSource;
    }

    public void setUtmSource(String utmSource) {
        mUtmSource = utmSource;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Held in memory only, like every other field here.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
}
