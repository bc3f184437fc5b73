/*
 * Shared helpers for the tests: plain HTTP calls to the app's server, a wait that keeps running
 * the main looper, writing facepay.ini to the emulated SD card, and launching a local PayServer
 * with an ini that points at it.
 */
package com.miletix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import payserver.PayServer;

/** 测试公用：HTTP 调用、主线程消息循环、SD 卡上的 facepay.ini、支付服务替身 */
public final class TestSupport {

    public static final String JSON = "application/json";
    public static final String FORM = "application/x-www-form-urlencoded";

    /**
     * One shared client. The 90 s read timeout lets slow endpoints answer before a call fails.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(90, TimeUnit.SECONDS).build();

    /** body 为 null 时 GET，否则按 contentType POST；返回 JSON 响应 */
    public static JsonObject call(int port, String path, String contentType, String body) throws IOException {
        // NanoHTTPD 不读掉未用的请求体，长连接上的下一个请求会被它打乱，所以每次新连接
        Request.Builder b = new Request.Builder().url("http://127.0.0.1:" + port + path)
                .header("Connection", "close");
        // Any non-null body turns the request into a POST, in which case contentType must also be
        // given.
        if (body != null) b.post(RequestBody.create(body, MediaType.parse(contentType)));
        try (Response r = client.newCall(b.build()).execute()) {
            // The HTTP status is not checked. Any body that parses as a JSON object is returned,
            // anything else throws, and try-with-resources closes the response.
            return JsonParser.parseString(r.body().string()).getAsJsonObject();
        }
    }

    /** 一边运行主线程消息，一边等待条件成立（最多 timeoutMs） */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        // The loop runs the main looper before each check, so posted UI updates are applied before
        // cond reads them. With timeoutMs 0 it returns false without checking.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** 在模拟 SD 卡根目录写入 facepay.ini */
    public static File writeIni(String text) throws IOException {
        // Overwrites any existing facepay.ini in the emulated external storage root.
        File f = new File(Environment.getExternalStorageDirectory(), "facepay.ini");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** 启动支付服务替身，并写入指向它的 facepay.ini（乐刷签名密钥 key，端口 httpPort） */
    public static PayServer startPayServer(String serverKey, String iniKey, int inpaySeconds, int httpPort)
            throws IOException {
        // The URLs below are built from whatever port the server reports after start, not from the
        // 0 passed in.
        PayServer server = new PayServer(0, serverKey, inpaySeconds);
        server.start();
        String base = "http://127.0.0.1:" + server.getListeningPort();
        // Every leshua URL and the wechat authinfo URL point at the local server. sign_key is
        // iniKey, and httpPort is the port the app's own HTTP server is configured to use.
        writeIni("[leshua]\norg_no=ORG1\nmer_no=MER1\nterm_no=TERM1\nsign_key=" + iniKey
                + "\nauthinfo_url=" + base + "/leshua/authinfo\npay_url=" + base + "/leshua/facepay"
                + "\nquery_url=" + base + "/leshua/query\ncancel_url=" + base + "/leshua/cancel"
                + "\n[wechat]\nauthinfo_url=" + base + "/wechat/authinfo"
                + "\n[java]\nhttp_port=" + httpPort + "\n");
        return server;
    }
}
