/*
 * Holds one signed-in user's account fields as a mutable bean, read and written through plain
 * getters and setters. Most string fields start as empty strings, age starts at -1, isLogin at
 * true and isNew at false, while accountType, thirdPartyUserInfo and bindAccount start null.
 * isExpire compares the public expire field, in epoch seconds, with the clock. toJson and
 * getQueryParams each serialize a fixed subset of the fields by string concatenation.
 */
package com.selteto.common.model;

public class UserInfo {

    /**
     * Plain string labels; nothing in this class reads or checks them, so setAccountType accepts
     * any string, not only these.
     */
    public static final String ACCOUNT_Bilibili = "Bilibili";
    public static final String ACCOUNT_EMAIL = "Email";
    public static final String ACCOUNT_FACEBOOK = "Facebook";
    public static final String ACCOUNT_GOOGLE = "Google";
    public static final String ACCOUNT_GUEST = "Guest";
    public static final String ACCOUNT_PASSWORD = "Password";
    public static final String ACCOUNT_PHONE = "Phone";
    public static final String ACCOUNT_QQ = "QQ";
    public static final String ACCOUNT_WEIXIN = "WeiXin";
    public static final String ACCOUNT_TapTap = "Taptap";
    public static final String ACCOUNT_HaoYouKuaiBao = "HaoYouKuaiBao";
    public static final String ACCOUNT_ScanQRCode = "ScanQRCode";
    public static final String ACCOUNT_PHONE_Quick = "Phone_Quick";


    /**
     * Stays -1 until set through the constructor or setAge; toJson and getQueryParams emit it as
     * is.
     */
    private int age=-1;
    private int loginTime = 0;
    /**
     * Absolute time in seconds since the epoch, compared against the clock in isExpire; it is
     * written directly, with no setter, and is 0 by default.
     */
    public long expire;
    private boolean isSwitch;

    private boolean isLogin = true;
    private String userID="";
    private String openId="";
    private String token="";
    private String avatar="";
    private boolean realAuth;
    private String realName="";
    private String idCard="";
    private String mobile="";
    private String mobileAccount="";

    private String deviceId="";
    private String userName="";
    private ThirdPartyUserInfo thirdPartyUserInfo;
    private String extra="";
    private boolean isGuest;
    private String channelUserId="";
    /**
     * Unlike the other strings this starts null, so getAccountType returns null until it is set.
     */
    private String accountType;
    /**
     * A wrapper Boolean: setNew(null) is accepted, and a caller unboxing the null returned by
     * isNew() then gets a NullPointerException.
     */
    private Boolean isNew = false;
    private BindUserInfo[] bindAccount;


    public UserInfo() {
    }

    /**
     * Sets only these seven fields; every other field keeps its declared default, e.g. isLogin
     * stays true and mobile stays empty.
     */
    public UserInfo(String userID, String openId,String channelUserId,String userName,String token, int age, String extra) {
        this.userID = userID;
        this.openId = openId;
        this.channelUserId = channelUserId;
        this.userName = userName;
        this.token = token;
        this.age = age;
        this.extra = extra;
    }

    public Boolean isNew() {
        return isNew;
    }

    public void setNew(Boolean aNew) {
        isNew = aNew;
    }

    /**
     * Returns true only while expire lies more than 60 seconds ahead of now. With now at 1000 s,
     * expire 1061 gives 61 > 60, so true; expire 1060 gives 60, so false; the default expire of 0
     * gives false.
     */
    public boolean isExpire() {
        long nowSeconds = System.currentTimeMillis() / 1000L;
        return (expire - nowSeconds > 60L);
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }


    public boolean getRealAuth() {
        return realAuth;
    }

    public void setRealAuth(boolean realAuth) {
        this.realAuth = realAuth;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public int getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(int loginTime) {
        this.loginTime = loginTime;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getMobileAccount() {
        return mobileAccount;
    }

    public void setMobileAccount(String mobileAccount) {
        this.mobileAccount = mobileAccount;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public ThirdPartyUserInfo getThirdPartyUserInfo() {
        return thirdPartyUserInfo;
    }

    public void setThirdPartyUserInfo(ThirdPartyUserInfo thirdPartyUserInfo) {
        this.thirdPartyUserInfo = thirdPartyUserInfo;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean getIsGuest() {
        return isGuest;
    }

    public void setIsGuest(boolean guest) {
        isGuest = guest;
    }

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public BindUserInfo[] getBindAccount() {
        return bindAccount;
    }

    /**
     * Stores the caller's array reference, and getBindAccount returns that same array, so later
     * writes to its elements show through both.
     */
    public void setBindAccount(BindUserInfo[] bindAccount) {
        this.bindAccount = bindAccount;
    }

    /**
     * Emits 14 keys in fixed order and leaves out extra, isGuest, channelUserId, accountType,
     * isNew, expire, isSwitch, thirdPartyUserInfo and bindAccount. String values are wrapped in
     * quotes as they are, so a null field appears as null inside quotes, while realauth, age,
     * is_login and login_time are written bare.
     */
    public String toJson(){

        StringBuilder buf = new StringBuilder();
        buf.append("{");
        buf.append("\"user_id\":").append("\"").append(userID).append("\",");
        buf.append("\"open_id\":").append("\"").append(openId).append("\",");
        buf.append("\"token\":").append("\"").append(token).append("\",");
        buf.append("\"avatar\":").append("\"").append(avatar).append("\",");
        buf.append("\"realauth\":").append(realAuth).append(",");
        buf.append("\"realname\":").append("\"").append(realName).append("\",");
        buf.append("\"idcard\":").append("\"").append(idCard).append("\",");
        buf.append("\"age\":").append(age).append(",");
        buf.append("\"is_login\":").append(isLogin).append(",");
        buf.append("\"login_time\":").append(loginTime).append(",");
        buf.append("\"mobile\":").append("\"").append(mobile).append("\",");
        buf.append("\"mobileAccount\":").append("\"").append(mobileAccount).append("\",");
        buf.append("\"device_id\":").append("\"").append(deviceId).append("\",");
        // The last pair ends without a comma; a key added after it needs a comma put back here.
        buf.append("\"username\":").append("\"").append(userName).append("\"");
        buf.append("}");

        return buf.toString();
    }


    /**
     * Every pair begins with '&', so the result is meant to follow an existing query. With
     * defaults it reads
     * &user_id=&open_id=&realauth=false&realname=&idcard=&age=-1&mobile=&username= and leaves out
     * token, avatar and device_id.
     */
    public String getQueryParams() {
        StringBuilder buf = new StringBuilder();
        buf.append("&user_id=").append(userID);
        buf.append("&open_id=").append(openId);
        buf.append("&realauth=").append(realAuth);
        buf.append("&realname=").append(realName);
        buf.append("&idcard=").append(idCard);
        buf.append("&age=").append(age);
        buf.append("&mobile=").append(mobile);
        buf.append("&username=").append(userName);
        return buf.toString();
    }
}
