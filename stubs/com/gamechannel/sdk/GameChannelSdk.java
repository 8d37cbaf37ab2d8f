/*
 * Stand-in for the distribution channel's sign-in and billing SDK, which no registry serves. It signs in with an
 * account made from this device, upgrades a guest by binding it, signs out, confirms exit, and answers every
 * payment "not paid" unless a PaymentHandler is set (tests only). It talks to no server.
 */
package com.gamechannel.sdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public final class GameChannelSdk {
    public static final int CODE_NOT_INITIALIZED = 1001;
    public static final int CODE_NOT_SIGNED_IN = 1002;
    public static final int CODE_NOT_PAID = 1003;
    public static final int CODE_BAD_ORDER = 1004;

    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(int code, String message);
    }

    /** Settles a payment; the default answers "not paid". */
    public interface PaymentHandler {
        void pay(Account account, String orderId, int amount, Callback<String> callback);
    }

    public static final class Account {
        public final String uid;
        public final String token;
        public final String name;
        public final boolean guest;

        Account(String uid, String token, String name, boolean guest) {
            this.uid = uid;
            this.token = token;
            this.name = name;
            this.guest = guest;
        }
    }

    private static final PaymentHandler UNPAID = (account, orderId, amount, callback) ->
            callback.onFailure(CODE_NOT_PAID, "payment not completed");

    private static String appId;
    private static Context context;
    private static Account current;
    private static PaymentHandler paymentHandler = UNPAID;

    private GameChannelSdk() {
    }

    public static synchronized void init(Context ctx, String channelAppId, Callback<Void> callback) {
        if (channelAppId == null || channelAppId.isEmpty()) {
            callback.onFailure(CODE_NOT_INITIALIZED, "channel app id missing");
            return;
        }
        context = ctx.getApplicationContext();
        appId = channelAppId;
        callback.onSuccess(null);
    }

    /** Signs in as this device's account (a guest until bound); each sign-in opens a new session token. */
    public static synchronized void signIn(Callback<Account> callback) {
        if (appId == null) {
            callback.onFailure(CODE_NOT_INITIALIZED, "channel sdk not initialized");
            return;
        }
        boolean guest = current == null || current.guest;
        String uid = deviceUid();
        current = new Account(uid, UUID.randomUUID().toString(), (guest ? "guest_" : "player_") + uid.substring(0, 8), guest);
        callback.onSuccess(current);
    }

    /** Binds the signed-in guest, which keeps its uid and becomes a full account. */
    public static synchronized void bindAccount(Callback<Account> callback) {
        if (current == null) {
            callback.onFailure(CODE_NOT_SIGNED_IN, "not signed in");
            return;
        }
        current = new Account(current.uid, UUID.randomUUID().toString(), "player_" + current.uid.substring(0, 8), false);
        callback.onSuccess(current);
    }

    public static synchronized void signOut(Callback<Void> callback) {
        if (current == null) {
            callback.onFailure(CODE_NOT_SIGNED_IN, "not signed in");
            return;
        }
        current = null;
        callback.onSuccess(null);
    }

    public static synchronized Account currentAccount() {
        return current;
    }

    public static void pay(String orderId, int amount, Callback<String> callback) {
        Account account;
        PaymentHandler handler;
        synchronized (GameChannelSdk.class) {
            account = current;
            handler = paymentHandler;
        }
        if (account == null) {
            callback.onFailure(CODE_NOT_SIGNED_IN, "not signed in");
        } else if (orderId == null || orderId.isEmpty() || amount <= 0) {
            callback.onFailure(CODE_BAD_ORDER, "invalid order");
        } else {
            handler.pay(account, orderId, amount, callback);
        }
    }

    public static synchronized void setPaymentHandler(PaymentHandler handler) {
        paymentHandler = handler == null ? UNPAID : handler;
    }

    private static String deviceUid() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = appId + ":" + (androidId == null ? "" : androidId);
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.substring(0, 16);
        } catch (Exception e) {
            return Integer.toHexString(seed.hashCode()) + "00000000";
        }
    }
}
