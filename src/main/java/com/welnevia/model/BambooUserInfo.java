/*
 * Stores one signed-in user's identity and session data: numeric id, new and guest flags, token,
 * extra data, open id, channel user id and a white flag. Every field except the white flag has a
 * getter and setter, so the white flag can be set only through the full constructor.
 */
package com.welnevia.model;

public class BambooUserInfo {
    private int mUserId;
    private boolean mIsNew;
    private boolean mIsGuest;
    private String mToken;
    private String mExtra;
    private String mOpenId;
    private String mChannelUserId;
    private boolean isWhite;

    /**
     * Leaves the id at 0, all three flags false and every string null until setters fill them;
     * isWhite then stays false, since no setter exists for it.
     */
    public BambooUserInfo(){}


    public BambooUserInfo(int userId, boolean isNew, boolean isGuest, String token, String extra, String openId, String channelUserId,boolean isWhite) {
        mUserId = userId;
        mIsNew = isNew;
        mIsGuest = isGuest;
        mToken = token;
        mExtra = extra;
        mOpenId = openId;
        mChannelUserId = channelUserId;
        this.isWhite = isWhite;
    }

    public boolean isWhite() {
        return isWhite;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean aNew) {
        mIsNew = aNew;
    }
    public boolean isGuest() {
        return mIsGuest;
    }

    public void setIsGuest(boolean guest) {
        mIsGuest = guest;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getExtra() {
        return mExtra;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getChannelUserId() {
        return mChannelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        mChannelUserId = channelUserId;
    }
}
