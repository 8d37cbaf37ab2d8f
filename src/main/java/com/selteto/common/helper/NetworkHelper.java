package com.selteto.common.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.selteto.common.Common;
import com.selteto.common.util.log.SDKLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络状态
 *
 */
public class NetworkHelper {

    private static final String TAG = "NetworkHelper";

    /**
     * Copy-on-write, so a listener may unregister itself while being notified.
     */
    private static final CopyOnWriteArrayList<NetworkChangeListener> mListeners = new CopyOnWriteArrayList<>();

    private static ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * The current default network as last reported by the system callback, or null when there is
     * none.
     */
    private static volatile Network mCurrentNetwork;

    /**
     * 网络变化监听。回调在系统的网络回调线程上执行，不是主线程。
     */
    public interface NetworkChangeListener {
        void onNetworkAvailable(Network network);

        void onNetworkLost(Network network);
    }

    /**
     * 开始监听默认网络的变化，只注册一次
     */
    public static synchronized void listener(Context context) {
        if (mNetworkCallback != null || context == null) {
            return;
        }
        // The application context keeps an activity passed by the caller from leaking.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                mCurrentNetwork = network;
                SDKLog.i(TAG, "onAvailable: " + network);
                for (NetworkChangeListener listener : mListeners) {
                    try {
                        listener.onNetworkAvailable(network);
                    } catch (Exception e) {
                        // One failing listener does not keep the others from hearing the event.
                        SDKLog.e(TAG, "onNetworkAvailable listener failed", e);
                    }
                }
            }

            @Override
            public void onLost(Network network) {
                // When the default network switches, the new one may be reported before the old
                // one is lost; that old loss is not a loss of connectivity.
                Network current = mCurrentNetwork;
                if (current != null && !current.equals(network)) {
                    SDKLog.i(TAG, "onLost ignored, default is now " + current + ": " + network);
                    return;
                }
                mCurrentNetwork = null;
                SDKLog.i(TAG, "onLost: " + network);
                for (NetworkChangeListener listener : mListeners) {
                    try {
                        listener.onNetworkLost(network);
                    } catch (Exception e) {
                        SDKLog.e(TAG, "onNetworkLost listener failed", e);
                    }
                }
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(callback);
            mNetworkCallback = callback;
        } catch (Exception e) {
            // A missing ACCESS_NETWORK_STATE permission throws SecurityException here.
            SDKLog.e(TAG, "registerDefaultNetworkCallback failed", e);
        }
    }

    /**
     * 注册网络变化监听；重复注册同一个监听无效
     */
    public static void registerNetworkChangeListener(NetworkChangeListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    /**
     * 取消网络变化监听
     */
    public static void unregisterNetworkChangeListener(NetworkChangeListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * 当前是否有可用网络连接
     */
    public static boolean isNetworkConnected() {
        Context context = Common.get().getContext();
        if (context == null) {
            // Without a context the state is unknown; requests are not blocked on it.
            return true;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return true;
            }
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
            // No capabilities for the active network: fall back to its NetworkInfo.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception e) {
            // A missing ACCESS_NETWORK_STATE permission throws SecurityException; treat as
            // connected so requests still go out.
            SDKLog.e(TAG, "isNetworkConnected failed", e);
            return true;
        }
    }
}
