/*
 * Mutable holder for one purchase request. Plain fields are set through setters and read back
 * through getters. ts is fixed once, when the object is constructed.
 */
package com.selteto.common.model;

/**
 * A purchase the game asks to pay for. money is in the smallest currency unit (e.g. cents).
 * ts is the creation time of this object in epoch seconds and is sent with the pre-order.
 */
public class OrderInfo {

    private String cpOrderId;
    private String itemId;
    private String itemName;
    private String itemDesc;
    private String callBackUrl;
    private String currency;
    /**
     * Numeric fields start at 0 and string fields at null until they are set. No setter checks its
     * value, so zero or negative amounts pass through unchanged.
     */
    private int money;
    private int coin;
    private int num;
    private String extra;
    private String sign;
    /**
     * 1 marks a test order, 0 a real one.
     */
    private int isTest;
    /**
     * ts is final and set only in the constructor, so reusing one instance for a later purchase
     * keeps the first timestamp.
     */
    private final long ts;

    public OrderInfo() {
        // Integer division truncates: 5999 ms gives 5 s.
        ts = System.currentTimeMillis() / 1000L;
    }

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Any int is stored as given.
     */
    public void setIsTest(int isTest) {
        this.isTest = isTest;
    }

    /**
     * Two calls on the same object return the same value, however far apart they are made.
     */
    public long getTs() {
        return ts;
    }
}
