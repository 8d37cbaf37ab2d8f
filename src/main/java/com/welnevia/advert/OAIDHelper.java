/*
 * Fetches the device OAID through MdidSdkHelper and hands it, or an empty string, to an
 * AppIdsUpdater. The constructor starts the lookup at once: getDeviceIds loads the certificate
 * from assets, sets a timeout and calls InitSdk with this object as listener. Any Error thrown on
 * the way, and the listed failure codes from InitSdk, end in onIdsValid(""). For the delayed and
 * ok codes the result comes only through onSupport, and an unknown code is only logged.
 */
package com.welnevia.advert;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OAIDHelper implements IIdentifierListener {
    public static final String TAG = "OAIDHelper";

    private final AppIdsUpdater appIdsUpdater;
    /**
     * Once InitCert returns true, later getDeviceIds calls skip loading and installing the
     * certificate; a false result retries on the next call.
     */
    private boolean isCertInit = false;

    public interface AppIdsUpdater {
        void onIdsValid(String oaid);
    }

    public OAIDHelper(Context context, AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
        getDeviceIds(context);
    }

    public void getDeviceIds(Context context) {
        SDKLog.w(TAG, "getDeviceIds");
        if (!isCertInit) {
            try {
                //证书得放在assets文件夹下面，否则读取不到
                String cert = loadPemFromAssetFile(context);
                // Only Error is caught around these SDK calls, and each catch reports an empty
                // OAID and stops.
                isCertInit = MdidSdkHelper.InitCert(context, cert);
            } catch (Error e) {
                e.printStackTrace();
                appIdsUpdater.onIdsValid("");
                return;
            }
        }

        try {
            MdidSdkHelper.setGlobalTimeout(5000);
        } catch (Error e) {
            e.printStackTrace();
            appIdsUpdater.onIdsValid("");
            return;
        }

        int errCode;
        boolean isDev = AppConfig.getInstance().getIsDev();
        try {
            errCode = MdidSdkHelper.InitSdk(context, isDev, true,
                    false, false, this);
        } catch (Error e) {
            e.printStackTrace();
            appIdsUpdater.onIdsValid("");
            return;
        }
        // The listed failure codes feed a new IdSupplierImpl into onSupport, so the updater is
        // answered through the same path as a real SDK result.
        IdSupplierImpl supplier = new IdSupplierImpl();
        // 初始化结果码，失败时以空的supplier回调
        if (errCode == 1008616) {
            SDKLog.w(TAG, "cert not init or check not pass");
            this.onSupport(supplier);
        } else if (errCode == 1008612) {
            SDKLog.w(TAG, "device not supported");
            this.onSupport(supplier);
        } else if (errCode == 1008613) {
            SDKLog.w(TAG, "failed to load config file");
            this.onSupport(supplier);
        } else if (errCode == 1008611) {
            SDKLog.w(TAG, "manufacturer not supported");
            this.onSupport(supplier);
        } else if (errCode == 1008614) {
            // No callback here; the result is expected through a later onSupport call.
            SDKLog.i(TAG, "result delay (async)");
        } else if (errCode == 1008615) {
            SDKLog.w(TAG, "sdk call error");
            this.onSupport(supplier);
        } else if (errCode == 1008610) {
            SDKLog.i(TAG, "result ok (sync)");
        } else {
            // Unknown codes are only logged, and the updater is not called from here.
            SDKLog.w(TAG, "getDeviceIds: unknown code: " + errCode);
        }
    }

    // 统一回调接口
    @Override
    public void onSupport(IdSupplier idSupplier) {
        // Without an updater there is nowhere to report, so the result is dropped.
        if (appIdsUpdater == null) {
            SDKLog.w(TAG, "onSupport: callbackListener is null");
            return;
        }

        if (idSupplier == null) {
            SDKLog.w(TAG, "onSupport: supplier is null");
            appIdsUpdater.onIdsValid("");
            return;
        }

        // 是否支持OAID
        boolean isSupported = idSupplier.isSupported();
        SDKLog.w(TAG, "onSupport: isSupported " + isSupported);
        // Unsupported and null suppliers both report "", so the updater sees a single form for no
        // identifier; NO_OAID below is mapped the same way.
        if (!isSupported) {
            appIdsUpdater.onIdsValid("");
            return;
        }

        // 获取OAID
        String oaid = idSupplier.getOAID();
        SDKLog.d(TAG, "oaid:" + oaid);

        // 处理特殊OAID值
        final String NO_OAID = "00000000-0000-0000-0000-000000000000";
        if (oaid.equals(NO_OAID)) {
            oaid = "";
        }

        // 返回OAID
        appIdsUpdater.onIdsValid(oaid);
    }

    /**
     * Reads the asset named after the package plus ".cert.pem" and returns its lines, each ending
     * in '\n'. An IOException, such as a missing asset, yields "", which is then passed to
     * InitCert.
     */
    public static String loadPemFromAssetFile(Context ctx) {
        BufferedReader in = null;
        try {
            InputStream fis = ctx.getAssets().open(PackageHelper.getPackageName() + ".cert.pem");
            in = new BufferedReader(new InputStreamReader(fis));
            String res;
            StringBuilder sb = new StringBuilder();
            while ((res = in.readLine()) != null) {
                sb.append(res);
                sb.append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            // in stays null if opening the asset failed, so close runs only when the reader
            // exists.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
