/*
 * Runs the app as a long-lived program by executing a single JUnit test under Robolectric. The
 * test opens MainActivity, then loops until a deadline, handling the service starts and stops that
 * the app requested and advancing the main looper. pumpServices is public so that other tests can
 * reuse the same service handling.
 */
package com.miletix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.miletix.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * 启动入口：以 Robolectric 作为 Android 宿主运行本应用（只做宿主的事，不含应用逻辑）
 *
 *   mvn -q process-test-classes exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.miletix.app.AppHost
 *
 * 属性：
 *   -Dsdcard=目录    模拟的 SD 卡根目录（facepay.ini 放在这里），默认 ./sdcard
 *   -Dseconds=N     运行 N 秒后退出，默认一直运行直到 Ctrl-C
 */
public class AppHost {

    public static void main(String[] args) {
        // The property is set before JUnit builds the Robolectric runner so that the runner sees
        // it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The process exit code reports whether the hosting test passed: 0 if it did, 1 otherwise.
        System.exit(JUnitCore.runClasses(Host.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            // Sends android.util.Log output to the console.
            ShadowLog.stream = System.out;
            ShadowEnvironment.setExternalStorageDirectory(
                    Paths.get(System.getProperty("sdcard", "sdcard")).toAbsolutePath());
            // With seconds unset or 0 the deadline is Long.MAX_VALUE, so the loop runs until the
            // process is killed. With -Dseconds=30 it ends about 30000 ms after this point.
            long seconds = Long.getLong("seconds", 0);
            long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;

            // 启动器：打开主界面，它自己启动服务并初始化SDK
            Robolectric.buildActivity(MainActivity.class).setup();
            Map<String, ServiceController<? extends Service>> services = new HashMap<>();
            try {
                while (System.currentTimeMillis() < end) {
                    pumpServices(services);
                    // Advances the emulated clock by 100 ms to run posted and delayed main-thread
                    // work, then sleeps the same amount in real time so the loop doesn't spin.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(100);
                }
            } finally {
                // Every service created by pumpServices is destroyed when the loop ends, whether
                // by deadline or by exception.
                for (ServiceController<? extends Service> c : services.values()) c.destroy();
            }
        }
    }

    /** 像 Android 一样创建、启动和销毁应用自己请求的服务 */
    public static void pumpServices(Map<String, ServiceController<? extends Service>> services) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents with no component, or aimed at another package, are dropped without being
            // started.
            if (intent.getComponent() == null
                    || !app.getPackageName().equals(intent.getComponent().getPackageName())) continue;
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(cls);
            // One controller is kept per class name. A repeated start reuses it and delivers only
            // onStartCommand, as Android does for a running service.
            if (c == null) {
                c = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), intent).create();
                services.put(cls, c);
            }
            // Flags 0 and startId 1 are passed on every start.
            c.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Removing the entry means a later start creates a fresh instance. A stop for a class
            // that was never started is ignored.
            ServiceController<? extends Service> c = intent.getComponent() == null ? null
                    : services.remove(intent.getComponent().getClassName());
            if (c != null) c.destroy();
        }
    }
}
