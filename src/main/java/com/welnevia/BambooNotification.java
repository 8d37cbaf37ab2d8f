/*
 * Schedules local notifications, waits for notification permission when it is missing, and routes
 * taps back to the host app. notification() stamps a ShowTime into the Bundle, then either hands
 * it to createNotification or queues it until the permission callback grants. createNotification
 * shows it at once if the time has passed, or sets an RTC_WAKEUP alarm that AlarmBroadcastReceiver
 * later turns into a notification on a fresh instance. buildNotification loads the large icon from
 * a file or URL and posts notify() to the main thread. A tap fires StartActivityBroadcastReceiver,
 * which reports the click through WelneVia when the app is in the foreground or otherwise launches
 * the main activity; NotificationActivityLifecycle then reports the click when that activity
 * resumes.
 */
package com.welnevia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.BambooTaskCallback;
import com.selteto.common.Common;
import com.selteto.common.helper.BitmapHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.permission.PermissionCallback;
import com.selteto.common.permission.PermissionHelper;
import com.selteto.common.util.log.SDKLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class BambooNotification {
    private static final String TAG = "Notification";

    /**
     * Set on every alarm intent and checked by AlarmBroadcastReceiver, which ignores broadcasts
     * with any other action.
     */
    private static final String NOTIFY_ACTION = "com.welnevia.BambooNotification_AlarmBroadcastReceiver";

    /**
     * Channel created on Android O and later and set on every notification this class builds.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "prop_build_over";
    private NotificationManager mNotificationManager;
    private Handler mMainHandler;
    private boolean mIsCreateChannel;
    /**
     * Alarm PendingIntents keyed by notify id, for this instance only; scheduling the same id
     * twice replaces the stored entry, so cancel reaches only the latest one.
     */
    private HashMap<Integer, PendingIntent> pendingIntentMap;
    /**
     * Static because AlarmBroadcastReceiver builds a new instance and must still see ids cancelled
     * before their alarm fired; the list lives only as long as the process.
     */
    private static List<Integer> mCancelNotify;
    private boolean mIsRegisterLifecycle = false;
    /**
     * Bundles queued while notification permission is missing; onGranted replays them.
     */
    private ArrayList<Bundle> mAwaitNotification;

    /**
     * The flag keeps one instance from registering the lifecycle callback more than once.
     */
    public void registerActivityLifecycle() {
        if (!mIsRegisterLifecycle) {
            Common.get().registerLifecycleCallback(new NotificationActivityLifecycle());
            mIsRegisterLifecycle = true;
        }
    }

    public void notification(Activity activity, int notifyId, int delaySeconds, int smallIcon, String largeIcon, boolean largeIconIsFile, String notifyTitle, String notifyMessage, HashMap<String, Object> data) {
        Bundle notifyBundle = new Bundle();
        notifyBundle.putInt("NotifyId", notifyId);
        notifyBundle.putInt("SmallIcon", smallIcon);
        notifyBundle.putString("LargeIcon", largeIcon);
        notifyBundle.putString("NotifyTitle", notifyTitle);
        notifyBundle.putString("NotifyMessage", notifyMessage);
        notifyBundle.putBoolean("LargeIconIsFile", largeIconIsFile);
        notifyBundle.putInt("ClockTime", delaySeconds);
        notifyBundle.putSerializable("NotifyDataMap", data);

        notification(activity, notifyBundle);
    }

    /**
     * ShowTime is now plus ClockTime seconds, e.g. ClockTime 30 at time T gives T + 30000 ms; a
     * missing ClockTime reads as 0, so ShowTime equals now.
     */
    public void notification(final Activity activity, Bundle notifyBundle) {
        int clockTime = notifyBundle.getInt("ClockTime");
        // The 1000L makes the product a long, so a large delay in seconds cannot overflow int.
        long showTime = System.currentTimeMillis() + clockTime * 1000L;
        notifyBundle.putLong("ShowTime", showTime);
        // 判断推送权限
        if (PermissionHelper.hasNotificationPermission(activity)) {
            createNotification(activity, notifyBundle);
        } else {
            if (mAwaitNotification == null) {
                mAwaitNotification = new ArrayList<>();
            }
            // Each call made without permission queues its bundle and starts another permission
            // request.
            mAwaitNotification.add(notifyBundle);
            requestPermission(activity);
        }
    }

    private void requestPermission(Activity activity) {
        // With a null or finishing activity no request is made, and the bundle stays queued until
        // a later request is granted.
        if (activity != null && !activity.isFinishing()) {
            PermissionHelper.requestNotification(activity, new PermissionCallback() {

                @Override
                public void onGranted() {
                    if (mAwaitNotification != null && !mAwaitNotification.isEmpty()) {
                        //复制数据
                        ArrayList<Bundle> awaitNotification = new ArrayList<>(mAwaitNotification);
                        mAwaitNotification.clear();
                        for (Bundle bundle : awaitNotification) {
                            createNotification(activity, bundle);
                        }
                    }
                }

                // On denial the queued bundles are kept, so a later grant from another request
                // still delivers them.
                @Override
                public void onDenied(List<String> permissions) {
                }
            });
        }
    }

    private void createNotification(Context context, Bundle notifyBundle) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.setAction(NOTIFY_ACTION);
        intent.putExtra("NotifyDataBundle", notifyBundle);
        intent.addCategory("android.intent.category.DEFAULT");

        int notifyId = notifyBundle.getInt("NotifyId");
        long showTime = notifyBundle.getLong("ShowTime");
        long curTime = System.currentTimeMillis();
        // Only a ShowTime strictly in the past shows at once, e.g. delay 0 after a millisecond has
        // passed, or a queued bundle whose grant came late; otherwise an alarm is set for
        // ShowTime.
        if (curTime > showTime) {
            // 立即显示推送
            buildNotification(context, intent);
        } else {
            Random notifyRandom = new Random();
            // A random request code from 0 to 99999 keeps separate alarms as separate
            // PendingIntents rather than one replaced intent; FLAG_IMMUTABLE is required on
            // Android S and later.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyRandom.nextInt(100000), intent, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // set() is an inexact alarm on current Android, so the system may deliver it somewhat
            // after ShowTime.
            alarmManager.set(AlarmManager.RTC_WAKEUP, showTime, pendingIntent);
            if (pendingIntentMap == null) {
                pendingIntentMap = new HashMap<>();
            }
            pendingIntentMap.put(notifyId, pendingIntent);
        }

    }

    /**
     * Alarms are found only through this instance's pendingIntentMap. Any id without a stored
     * alarm goes into the static mCancelNotify, so an alarm for it that fires later in the same
     * process is dropped by AlarmBroadcastReceiver. An already shown notification with the id is
     * removed either way.
     */
    public void cancel(Context context, List<Integer> notifyIds) {
        if (notifyIds != null && notifyIds.size() > 0) {

            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            for (Integer id : notifyIds) {
                boolean isCancel = false;
                if (pendingIntentMap != null) {
                    PendingIntent pendingIntent = pendingIntentMap.get(id);
                    if (pendingIntent != null) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pendingIntent);
                        isCancel = true;
                    }
                }

                mNotificationManager.cancel(id);

                // Only ids with no stored alarm go into mCancelNotify; the pendingIntentMap entry
                // is kept after cancelling.
                if (!isCancel) {
                    if (mCancelNotify == null) {
                        mCancelNotify = new ArrayList<>();
                    }
                    mCancelNotify.add(id);
                }
            }
        }

    }

    /**
     * The per-instance flag is set on older versions too, so later calls return at once; each
     * instance built by AlarmBroadcastReceiver creates the channel again.
     */
    public void createNotificationChannel(Context context) {
        // 只能创建一次
        if (mIsCreateChannel) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager == null) {
                mNotificationManager = context.getSystemService(NotificationManager.class);
            }

            final String channelName = context.getString(R.string.bamboo_core_sdk_prop_build_over);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mIsCreateChannel = true;

    }

    /**
     * Reads the Bundle packed by notification(); the SmallIcon default applies only when the key
     * is absent, which never happens for bundles built by the nine-argument notification().
     */
    private void buildNotification(Context context, Intent intent) {
        createNotificationChannel(context);
        Bundle notifyBundle = intent.getBundleExtra("NotifyDataBundle");
        int notifyId = notifyBundle.getInt("NotifyId",0);//获取当前消息id
        int smallIcon = notifyBundle.getInt("SmallIcon", R.drawable.bamboo_notify_small_icon);
        String largeIcon = notifyBundle.getString("LargeIcon");
        String notifyTitle = notifyBundle.getString("NotifyTitle");
        String notifyMessage = notifyBundle.getString("NotifyMessage");
        SDKLog.i(TAG, "buildNotification: "+notifyId);

        Intent startIntent = new Intent();
        startIntent.setClass(context, StartActivityBroadcastReceiver.class);
        startIntent.putExtra("NotifyId", notifyId);
        startIntent.putExtra("NotifyDataBundle", notifyBundle);
        startIntent.setAction("com.welnevia.BambooNotification_StartActivityBroadcastReceiver");


        // A random request code per shown notification gives each tap its own PendingIntent, so
        // one notification's extras do not replace another's.
        int startIntentId = UUID.randomUUID().hashCode();
        PendingIntent startPendingIntent = null;
        // Android S and later require a mutability flag; older versions use FLAG_ONE_SHOT, so the
        // tap intent can be sent only once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startPendingIntent = PendingIntent.getBroadcast(context, startIntentId, startIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            startPendingIntent = PendingIntent.getBroadcast(context, startIntentId, startIntent, PendingIntent.FLAG_ONE_SHOT);
        }


        // createNotificationChannel sets the manager only on Android O and later, so this covers
        // older versions before showNotify uses it.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // This Builder constructor has no channel, so the channel id is set below on Android O and
        // later.
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(smallIcon);
        notificationBuilder.setContentTitle(notifyTitle);
        notificationBuilder.setContentText(notifyMessage);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);//设置开启直接提示声音
        notificationBuilder.setContentIntent(startPendingIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        if (largeIcon != null && largeIcon.length() > 0) {
            // Defaults to true when the key is missing, so a bare path string is decoded as a
            // local file.
            boolean isLocalPicture = notifyBundle.getBoolean("LargeIconIsFile", true);
            if (isLocalPicture) {
                try {
                    // decodeFile returns null for an unreadable or undecodable path instead of
                    // throwing, so the notification is then shown without a large icon.
                    Bitmap largeIconBitmap = BitmapFactory.decodeFile(largeIcon);
                    notificationBuilder.setLargeIcon(largeIconBitmap);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                showNotify(notifyId, notificationBuilder);
            } else {
                // 网络图片
                BitmapHelper.loadUrlPicture(largeIcon, new BambooTaskCallback<Bitmap>() {
                    @Override
                    public void onComplete(Bitmap bitmap) {
                        notificationBuilder.setLargeIcon(bitmap);
                        showNotify(notifyId, notificationBuilder);
                    }

                    // A failed download still shows the notification, just without a large icon.
                    @Override
                    public void onError(int code, String message) {
                        showNotify(notifyId, notificationBuilder);
                    }
                });
            }
        } else {
            showNotify(notifyId, notificationBuilder);
        }
    }

    /**
     * The post moves notify() onto the main thread, because the URL icon callback may run on
     * another thread; mNotificationManager was already set by buildNotification.
     */
    private void showNotify(final int notifyId, final Notification.Builder notificationBuilder) {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }

        mMainHandler.post(() -> {
            mNotificationManager.notify(notifyId, notificationBuilder.build());
        });
    }

    /**
     * Receives notification taps; it reports the click directly when the app is in the foreground,
     * otherwise it starts the launcher activity with NotifyId so NotificationActivityLifecycle
     * reports it on resume.
     */
    public static class StartActivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int notifyId = intent.getIntExtra("NotifyId", -1);
            Activity activity = Common.get().getActivityManager().getActivity();
            Intent startIntent = new Intent();
            startIntent.putExtra("NotifyId", notifyId);//传入点击消息的 notifyId
            // When a live activity exists it becomes the context, so starting the intent with only
            // FLAG_ACTIVITY_CLEAR_TOP works without a new task.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context = activity;
            } else {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // only an Activity context gets CLEAR_TOP on Android S and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (context instanceof Activity) {
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                } else {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }

            Common.get().getActivityManager();
            boolean isForeground = com.selteto.common.ActivityManager.isForeground();
            if (isForeground) {
                // Only positive ids are reported, so the -1 default and zero or negative ids are
                // dropped; the id is cleared to -1 on the received intent.
                if (notifyId > 0) {
                    intent.putExtra("NotifyId", -1);
                    Bundle notifyBundle = intent.getBundleExtra("NotifyDataBundle");
                    Map map = null;
                    if (notifyBundle != null) {
                        map = (Map) notifyBundle.getSerializable("NotifyDataMap");
                    }
                    WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), map);
                }
            } else {
                // getMainActivity returns an empty string when the package has no launch intent,
                // and then nothing is started.
                String mainActivity = getMainActivity(context);
                if (mainActivity != null && mainActivity.length() > 0) {
                    try {
                        startIntent.setAction("android.intent.action.MAIN");
                        startIntent.addCategory("android.intent.category.DEFAULT");
                        startIntent.setClassName(PackageHelper.getPackageName(), mainActivity);
                        // setComponent sets the same target as setClassName above, and an
                        // exception from startActivity is caught and only printed.
                        startIntent.setComponent(new ComponentName(PackageHelper.getPackageName(), mainActivity));
                        context.startActivity(startIntent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the class name of the package's launcher activity, or an empty string when there is
     * no launch intent or component.
     */
    private static String getMainActivity(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return "";
        ComponentName componentName = intent.getComponent();
        return componentName != null ? componentName.getClassName() : "";
    }


    /**
     * Runs when a scheduled alarm fires; an id found in mCancelNotify is removed and skipped once,
     * so a later alarm with the same id still shows, and id 0 is never filtered.
     */
    public static class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NOTIFY_ACTION)) {
                Bundle bundle = intent.getBundleExtra("NotifyDataBundle");
                // Kept as a boxed Integer so mCancelNotify.remove removes that value rather than
                // the element at that index.
                Integer notifyId = bundle.getInt("NotifyId", 0);
                if (notifyId != 0 && mCancelNotify != null && mCancelNotify.contains(notifyId)) {
                    mCancelNotify.remove(notifyId);
                    return;
                }
                // A new instance shares only the static cancel list with the scheduling instance;
                // it creates its own channel and manager.
                BambooNotification bambooNotification = new BambooNotification();
                bambooNotification.buildNotification(context, intent);
            }
        }
    }

    /**
     * On each activity resume, reports a notification click that the activity's intent carries,
     * whether from a local notification or a remote push.
     */
    private static class NotificationActivityLifecycle extends ActivityLifecycleCallback {
        @Override
        public void onActivityResumed(Activity activity) {
            Intent intent = activity.getIntent();
            //判断是远程推送还是本地推送
            int notifyId = intent.getIntExtra("NotifyId", -1);//判断是否用本地推送推送
            SDKLog.i(TAG, "NotificationActivityLifecycle onActivityStarted " + notifyId);
            // An intent built by StartActivityBroadcastReceiver carries only NotifyId, so map
            // stays null on that path.
            if (notifyId > 0) {
                // Resetting the extra to -1 keeps a later resume of the same activity from
                // reporting the click again.
                intent.putExtra("NotifyId", -1);
                Bundle notifyBundle = intent.getBundleExtra("NotifyDataBundle");
                Map map = null;
                if (notifyBundle != null) {
                    map = (Map) notifyBundle.getSerializable("NotifyDataMap");
                }
                WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), map);
            } else {
                //远程推送
                String googleMessageId = intent.getStringExtra("google.message_id");
                String googleOriginalPriority = intent.getStringExtra("google.original_priority");
                // Both extras must be present for the intent to count as a remote push; notifyId
                // is still -1 here, so the callback receives "-1" with every intent extra as its
                // data.
                if (!TextUtils.isEmpty(googleMessageId) && !TextUtils.isEmpty(googleOriginalPriority)) {
                    Map<String, Object> map = getBundleParams(intent);
                    printMap(map);
                    if (map != null) {
                        WelneVia.getInstance().callbackNotificationClick(String.valueOf(notifyId), map);
                    }
                }
            }
        }

        /**
         * Reads the Intent's private mExtras and then the Bundle's internal mMap through
         * reflection and returns that map itself, not a copy; any exception is printed and null
         * returned, and a failed first step leaves bundle null so the second step fails too.
         */
        private Map<String, Object> getBundleParams(Intent intent) {//拿到远程推送的数据
            Bundle bundle = null;
            try {
                // 反射获取 mExtras 对象
                Field field = Intent.class.getDeclaredField("mExtras");
                field.setAccessible(true);
                bundle = (Bundle) field.get(intent);
                if (bundle == null) return null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // 反射获取 mMap 对象
                Field field = BaseBundle.class.getDeclaredField("mMap");
                field.setAccessible(true);
                ArrayMap<String, Object> map = (ArrayMap<String, Object>) field.get(bundle);
                if (map == null) return null;
                return map;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Logs each key and value one per line, but only when there is more than one entry; a map with
     * one entry is logged as "set empty", and any exception is printed rather than thrown.
     */
    public static void printMap(Map map) {
        try {
            if (map != null) {
                Set set = map.entrySet();
                if (set.size() > 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Iterator iterator = set.iterator(); iterator.hasNext(); ) {
                        Map.Entry mapItem = (Map.Entry) iterator.next();
                        stringBuilder.append(mapItem.getKey())
                                .append(":").append(mapItem.getValue()).append("\n");
                    }
                    SDKLog.i(TAG, "printMap:" + stringBuilder);
                } else {
                    SDKLog.i(TAG, "printMap:" + "set empty");
                }
            } else {
                SDKLog.i(TAG, "printMap:" + "map is null");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Compares the class of the most recent task's top activity with the given activity's class;
     * on newer Android versions getRunningTasks reports only the caller's own tasks.
     */
    private static boolean isActivityForeground(Context context, Activity activity) {
        if (context == null || activity == null) {
            return false;
        }

        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> mRunningTaskInfos = mActivityManager.getRunningTasks(1);
        if (mRunningTaskInfos != null && mRunningTaskInfos.size() > 0) {
            ComponentName componentName = mRunningTaskInfos.get(0).topActivity;
            String className = componentName.getClassName();
            String className1 = activity.getClass().getName();
            return className1.equals(className);
        }
        return false;
    }

}
