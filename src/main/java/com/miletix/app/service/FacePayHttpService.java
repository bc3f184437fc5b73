/*
 * Keeps a local HTTP server alive as a foreground service and starts the face-pay SDK in the
 * background. onCreate registers the notification channel. Each onStartCommand puts the service in
 * the foreground with an ongoing notification, creates and starts FacePayHttpServer if none exists
 * yet, and after 500 ms calls init and then initSDK on the shared WechatFaceService singleton.
 * onDestroy drops a pending SDK init, stops the server and releases that singleton's SDK session.
 * Tapping the notification opens MainActivity.
 */
package com.miletix.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.miletix.app.activity.MainActivity;
import com.miletix.app.model.AppConfig;

/**
 * 刷脸支付HTTP后台服务
 *
 * 功能：
 *  1. 作为Android前台服务运行，保证HTTP服务不被系统后台杀死
 *  2. 启动时自动初始化微信刷脸SDK
 *  3. 后台持续监听HTTP请求，供其他系统调用发起收款
 *  4. 提供常驻通知，显示服务运行状态
 */
public class FacePayHttpService extends Service {

    private static final String TAG = "FacePayHttpService";
    /**
     * Must be the same id in createNotificationChannel and buildNotification, or on API 26+ the
     * notification has no channel to post into.
     */
    private static final String CHANNEL_ID = "facepay_service";
    /**
     * The same id is used on every startForeground call, so repeated start commands replace one
     * notification instead of adding more.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Reset to null when start() throws, so a later start command builds and starts another server.
     */
    private FacePayHttpServer httpServer;

    // 延迟初始化SDK用；onDestroy 时移除尚未执行的初始化
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "FacePayHttpService 创建");
        // onCreate always runs before onStartCommand, so the channel exists before
        // buildNotification first posts to it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 启动前台服务（保持服务存活）
        // Android 10+（API 29+）指定前台服务类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The foreground call comes first on every start command, before the server and SDK
            // work below.
            startForeground(NOTIFICATION_ID, buildNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        // 启动HTTP服务
        if (httpServer == null) {
            try {
                // The null check above matters because onStartCommand runs for every startService
                // call and again after a sticky restart.
                httpServer = new FacePayHttpServer();
                httpServer.start();
                Log.i(TAG, "HTTP服务启动成功，端口: " + AppConfig.HTTP_PORT);
            } catch (Exception e) {
                Log.e(TAG, "HTTP服务启动失败: " + e.getMessage(), e);
                httpServer = null;
            }
        }

        // 延迟500毫秒后初始化SDK
        handler.postDelayed(() -> {
            // init must come before initSDK, because initSDK's wake-up step sends its broadcast
            // through the stored application context.
            WechatFaceService.getInstance().init(this);
            WechatFaceService.getInstance().initSDK(new WechatFaceService.InitCallback() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "微信刷脸SDK自动初始化成功");
                }

                @Override
                public void onFail(String errMsg) {
                    Log.w(TAG, "微信刷脸SDK自动初始化失败（将在首次支付时重试）: " + errMsg);
                }
            });
        }, 500);

        // The intent is never read here, so the null intent that a sticky restart can deliver
        // needs no handling.
        return START_STICKY; // 服务被杀死后自动重启
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (httpServer != null) {
            httpServer.stop();
            Log.i(TAG, "HTTP服务已停止");
        }
        // release clears the SDK-initialized flag, so the next service start runs the full wake-up
        // and init sequence again.
        WechatFaceService.getInstance().release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    // ===== 通知相关 =====

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and older versions rely on the builder's
        // PRIORITY_LOW instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "刷脸支付服务",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("保持刷脸支付HTTP服务运行");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_IMMUTABLE gives one fixed intent, and apps targeting API 31+
        // must state mutability explicitly.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE
        );

        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("刷脸支付服务运行中")
                .setContentText("HTTP端口 " + AppConfig.HTTP_PORT + " | 等待支付请求...")
                .setSmallIcon(android.R.drawable.ic_menu_myplaces)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }
}
