/*
 * Adapts the zhuzi channel SDK, GameChannelSdk, to ChannelInterface. Sign-in and account binding
 * both end in AccountCallback, which turns the channel account into a UserInfo, has loginRecord
 * register it, reports loginComplete and then starts the play-time check whose end calls exit.
 * Payment runs preOrder, then the channel's pay with the backend order id, then an orderQuery
 * whose status decides between payComplete and payFail. Sign-out clears the stored user objects
 * and the pending play-time end. querySkuDetail and customServer answer with -1 at once.
 */
package com.welnevia.zhuzi;

import android.app.Activity;

import com.gamechannel.sdk.GameChannelSdk;
import com.selteto.api.share.ShareManager;
import com.selteto.common.AppConfig;
import com.selteto.common.EventPenetrateCallback;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;
import com.welnevia.ChannelInterface;
import com.welnevia.FunctionStated;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.ui.AgreementFragment;
import com.welnevia.utils.AntiAddiction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The channel adapter for sdk_channel "zhuzi", created by Helper.LoadAdapter. Sign-in and billing go through
 * the channel's SDK; the account is then recorded with the game's backend (loginRecord) and each order is created
 * there (preOrder). Every result is reported to WelneVia.
 */
public class ImplementChannel extends ChannelInterface {
    private static final String TAG = "ImplementChannel";
    /**
     * Fetched once when the adapter is built; the channel results below are reported through this
     * one instance.
     */
    private final WelneVia welneVia = WelneVia.getInstance();

    @Override
    public void init(Activity activity, EventPenetrateCallback eventPenetrateCallback) {
        // The app id comes from AppConfig, and the game hears of init only through initSuccess or
        // initFail, driven by the channel's answer.
        GameChannelSdk.init(activity, AppConfig.getInstance().getChannelAppId(), new GameChannelSdk.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                welneVia.initSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                welneVia.initFail(code, message);
            }
        });
    }

    @Override
    public FunctionStated hasSupport() {
        return new FunctionStated(true, false, true, false, false, true);
    }

    @Override
    public void exit(Activity activity) {
        // Reports exit at once with no channel call; the play-time check started after login also
        // ends here, through exit(activity).
        welneVia.exitSuccess();
    }

    @Override
    public void login(Activity activity, String channel, int gameType) {
        // The channel's account answer goes to AccountCallback, which keeps this activity for
        // loginRecord and for the later exit.
        GameChannelSdk.signIn(new AccountCallback(activity));
    }

    @Override
    public void guestUpgrade(Activity activity) {
        // Binding reuses AccountCallback, so the bound account is recorded again and reported
        // through loginComplete, with isGuest taken from the channel's account.
        GameChannelSdk.bindAccount(new AccountCallback(activity));
    }

    @Override
    public void logout(Activity activity, boolean hideLoading, boolean channelValidLogout) {
        GameChannelSdk.signOut(new GameChannelSdk.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // State is cleared only once the channel confirms sign-out; on failure the user
                // objects stay as they were.
                mUserInfo = null;
                Sdk.getInstance().bambooUserInfo = null;
                // AntiAddiction.cancel empties its shared main-thread handler, so an end of play
                // pending for the old account can no longer call exit after logout.
                AntiAddiction.cancel();
                welneVia.logoutComplete();
            }

            @Override
            public void onFailure(int code, String message) {
                welneVia.logoutFail(code, message);
            }
        });
    }

    @Override
    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        // Read up front, so every failure path below can report the game's own order id.
        String cpOrderId = orderInfo.getCpOrderId();
        // An empty map goes as preOrder's extra parameters; the order_id in the backend's answer
        // is what the channel is asked to charge, for orderInfo's money.
        preOrder(activity, orderInfo, roleInfo, new HashMap<>(), new WelneViaListener<JSONHelper>() {
            @Override
            public void onComplete(JSONHelper data) {
                String orderId = data.getString("order_id");
                GameChannelSdk.pay(orderId, orderInfo.getMoney(), new GameChannelSdk.Callback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Channel success is not reported as is; confirmPaid asks the backend
                        // first.
                        confirmPaid(orderId, cpOrderId, orderInfo.getExtra());
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        welneVia.payFail(cpOrderId, code, message);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                welneVia.payFail(cpOrderId, code, msg);
            }
        });
    }

    /** The channel's word is checked against the backend's order state before the game hears of a payment. */
    private void confirmPaid(String orderId, String cpOrderId, String extra) {
        Sdk.getInstance().orderQuery(orderId, new WelneViaListener<JSONHelper>() {
            @Override
            public void onComplete(JSONHelper order) {
                // Only the exact status "paid" completes; any other status value gives
                // CODE_NOT_PAID, with the backend order id in the message.
                if ("paid".equals(order.getString("status"))) {
                    // payComplete gets both ids, the backend's orderId and the game's cpOrderId,
                    // plus the extra from orderInfo.
                    welneVia.payComplete(orderId, cpOrderId, extra);
                } else {
                    welneVia.payFail(cpOrderId, GameChannelSdk.CODE_NOT_PAID, "order " + orderId + " not paid");
                }
            }

            @Override
            public void onError(int code, String msg) {
                welneVia.payFail(cpOrderId, code, msg);
            }
        });
    }

    @Override
    public void querySkuDetail(String[] skuIds, int payType) {
        // Answers at once with -1, so a caller waiting on functionResult is not left waiting.
        welneVia.functionResult(FunctionStated.QUERY_SKU_DETAIL, -1, "not supported");
    }

    @Override
    public void customServer(Activity activity) {
        welneVia.functionResult("CUSTOM_SERVER", -1, "not supported");
    }

    /** ACTION_GET_EXTEND answers the channel's own information under the asked key. */
    @Override
    public Object invoke(Activity activity, String method, Object... args) {
        // Any other method name returns null.
        if (!InvokeName.ACTION_GET_EXTEND.equals(method)) return null;
        GameChannelSdk.Account account = GameChannelSdk.currentAccount();
        try {
            // For invoke(activity, ACTION_GET_EXTEND, "vip") the string carries key "vip" beside
            // the channel fields; with no args the key is "", and channel_user_id is "" when no
            // channel account is signed in.
            return new JSONObject()
                    .put("key", args.length > 0 ? args[0] : "")
                    .put("sdk_channel", AppConfig.getInstance().getSdkChannel())
                    .put("channel", AppConfig.getInstance().getChannel())
                    .put("channel_app_id", AppConfig.getInstance().getChannelAppId())
                    .put("channel_user_id", account == null ? "" : account.uid)
                    .toString();
        } catch (JSONException e) {
            // A JSON failure gives null, the same as an unknown method.
            return null;
        }
    }

    /** Shows the consent screen; accepting it completes the agreement as if the game had passed it as accepted. */
    @Override
    public void acceptAgreement(Activity activity) {
        AgreementFragment fragment = new AgreementFragment();
        fragment.setListener(new WelneViaListener<Void>() {
            @Override
            public void onComplete(Void result) {
                Sdk.getInstance().acceptAgreement(activity, true);
            }

            @Override
            public void onError(int code, String msg) {
                // A refusal or error from the consent screen is reported here instead of reaching
                // Sdk.acceptAgreement.
                welneVia.acceptAgreementFail(code, msg);
            }
        });
        // showFragment resolves a live activity on the main thread and adds the screen over the
        // activity content on the back stack.
        Sdk.getInstance().getGameWindowManager().showFragment(activity, fragment);
    }

    @Override
    public void shared(Activity activity, SharedContent content, SharedCallback callback) {
        // A false return from ShareManager.share means nothing handled the share; the -1 failure
        // is then sent only when a callback was given.
        if (!ShareManager.share(activity, content, callback) && callback != null) {
            callback.onFail(-1, "share not handled");
        }
    }

    /** Records a channel account with the game's backend and reports the login to WelneVia. */
    private final class AccountCallback implements GameChannelSdk.Callback<GameChannelSdk.Account> {
        /**
         * Kept for loginRecord and for the exit called when play time runs out.
         */
        private final Activity activity;

        AccountCallback(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(GameChannelSdk.Account account) {
            // Guests are recorded as ACCOUNT_GUEST and every other channel account as
            // ACCOUNT_PHONE; the same type goes to the backend and to SPHelper.
            String accountType = account.guest ? UserInfo.ACCOUNT_GUEST : UserInfo.ACCOUNT_PHONE;
            UserInfo userInfo = new UserInfo();
            userInfo.setChannelUserId(account.uid);
            userInfo.setUserName(account.name);
            userInfo.setIsGuest(account.guest);
            userInfo.setAccountType(accountType);
            String loginData;
            try {
                // The channel's uid and token go to the backend, which records the account under
                // account_type.
                loginData = new JSONObject()
                        .put("channel_user_id", account.uid)
                        .put("token", account.token)
                        .put("account_type", accountType)
                        .toString();
            } catch (JSONException e) {
                // A JSON failure reports loginFail without calling the backend.
                welneVia.loginFail(-1, e.getMessage());
                return;
            }
            loginRecord(activity, userInfo, loginData, new WelneViaListener<BambooUserInfo>() {
                @Override
                public void onComplete(BambooUserInfo bambooUserInfo) {
                    // The backend's numeric user id becomes a string; the channel fields set above
                    // stay, so userInfo carries both the channel and the backend identities.
                    userInfo.setUserID(String.valueOf(bambooUserInfo.getUserId()));
                    userInfo.setOpenId(bambooUserInfo.getOpenId());
                    userInfo.setToken(bambooUserInfo.getToken());
                    userInfo.setNew(bambooUserInfo.isNew());
                    userInfo.setLogin(true);
                    // Saved before loginComplete, so the login type is stored by the time the game
                    // hears of the login.
                    SPHelper.save("login_type", accountType);
                    welneVia.loginComplete(userInfo);
                    // Play time is checked for every signed-in account; when it runs out the game is told to exit.
                    antiAddiction(0, () -> exit(activity));
                }

                @Override
                public void onError(int code, String msg) {
                    SDKLog.w(TAG, "loginRecord failed: " + code + " " + msg);
                    // A failed record fails the login even though the channel signed in; the
                    // channel session is not signed out here.
                    welneVia.loginFail(code, msg);
                }
            });
        }

        @Override
        public void onFailure(int code, String message) {
            // Channel sign-in or bind failures pass the channel's own code and message through.
            welneVia.loginFail(code, message);
        }
    }
}
