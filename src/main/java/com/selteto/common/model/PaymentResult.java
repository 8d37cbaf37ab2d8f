/*
 * Immutable record of a completed payment: order ids, extra data, currency, item, integer amount,
 * role and server. The two constructors differ only in whether the two client order ids are given
 * separately or share one value.
 */
package com.selteto.common.model;

public class PaymentResult {

    private final String mGameCpOrderId;
    private final String mCpOrderId;
    private final String mOrderId;
    private final String mExtra;
    private final String mCurrency;
    private final String mItemId;
    private final int mMoney;
    private final String mRoleId;
    private final String mServerId;

    /**
     * Takes one client order id and stores it as both cpOrderId and gameCpOrderId. Note that money
     * comes last, after roleId and serverId.
     */
    public PaymentResult(String gameCpOrderId, String orderId, String extra, String currency, String itemId,
                         String roleId, String serverId, int money) {
        this(gameCpOrderId, gameCpOrderId, orderId, extra, currency, itemId, roleId, serverId, money);
    }

    /**
     * The first parameter is cpOrderId and the second gameCpOrderId; both are Strings, so swapping
     * them compiles without error.
     */
    public PaymentResult(String cpOrderId, String gameCpOrderId, String orderId, String extra, String currency, String itemId,
                         String roleId, String serverId, int money) {
        mCpOrderId = cpOrderId;
        mGameCpOrderId = gameCpOrderId;
        mOrderId = orderId;
        mExtra = extra;
        mCurrency = currency;
        mItemId = itemId;
        mMoney = money;
        mRoleId = roleId;
        mServerId = serverId;
    }

    public String getCpOrderId() {
        return mCpOrderId;
    }

    public String getGameCpOrderId() {
        return mGameCpOrderId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getExtra() {
        return mExtra;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getItemId() {
        return mItemId;
    }

    public String getRoleId() {
        return mRoleId;
    }

    public String getServerId() {
        return mServerId;
    }

    public int getMoney() {
        return mMoney;
    }
}
