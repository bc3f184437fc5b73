/*
 * 替身：乐刷开放接口（authinfo、facepay、query、cancel）和微信刷脸 authinfo 接口。
 * 真实服务在这里无法访问，本服务在本机回环地址上按应用发送和读取的字段工作：
 * 校验签名（SignUtils 的规则），记录订单，返回应用读取的字段，没有固定答案。
 *
 * 启动：java payserver.PayServer [端口] [facepay.ini 路径或乐刷 sign_key] [支付中秒数]
 *   端口默认 9090；sign_key 取自参数，或 facepay.ini 的 [leshua] sign_key；
 *   支付中秒数 > 0 时 facepay 先答 INPAY，这么多秒后查询才成功（模拟用户在手机上确认）。
 *   微信签名密钥与应用的 AppConfig.WX_API_KEY 相同（空）。
 *
 * 路径：POST /leshua/authinfo  /leshua/facepay  /leshua/query  /leshua/cancel  /wechat/authinfo
 */
package payserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.miletix.app.model.AppConfig;
import com.miletix.app.model.IniReader;
import com.miletix.app.util.SignUtils;
import com.miletix.app.util.XmlUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer extends NanoHTTPD {

    private static final Gson gson = new Gson();

    private final String leshuaKey;
    private final int inpaySeconds;
    // 订单：out_trade_no → 订单
    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    private static class Order {
        String outTradeNo, totalFee, faceCode, transactionId, state;
        long confirmAt;
    }

    public PayServer(int port, String leshuaKey, int inpaySeconds) {
        super("127.0.0.1", port);
        this.leshuaKey = leshuaKey;
        this.inpaySeconds = inpaySeconds;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        String key = args.length > 1 ? args[1] : "facepay.ini";
        if (new File(key).isFile()) {
            File ini = new File(key);
            IniReader reader;
            try { reader = new IniReader(ini, "UTF-8"); } catch (Exception e) { reader = new IniReader(ini, "GBK"); }
            key = reader.get("leshua", "sign_key", "");
        }
        int inpay = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        PayServer server = new PayServer(port, key, inpay);
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("支付服务替身已启动: http://127.0.0.1:" + server.getListeningPort()
                + "  支付中秒数=" + inpay + "  (Ctrl-C 结束)");
        Thread.currentThread().join();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String body = files.getOrDefault("postData", "");
            switch (session.getUri()) {
                case "/leshua/authinfo": return xml(leshuaAuthInfo(session.getParms()));
                case "/leshua/facepay":  return json(facepay(jsonToMap(body)));
                case "/leshua/query":    return json(query(jsonToMap(body)));
                case "/leshua/cancel":   return json(cancel(jsonToMap(body)));
                case "/wechat/authinfo": return xml(wechatAuthInfo(XmlUtils.xmlToMap(body)));
                default: return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
            }
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad request: " + e.getMessage());
        }
    }

    // ===== 乐刷 authinfo（表单请求，XML 响应）=====

    private Map<String, String> leshuaAuthInfo(Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>();
        if (isEmpty(p.get("merchant_id"))) {
            r.put("resp_code", "1001"); r.put("resp_msg", "商户号缺失");
        } else if (!leshuaSignOk(p)) {
            r.put("resp_code", "1002"); r.put("resp_msg", "签名错误");
        } else {
            r.put("resp_code", "0"); r.put("resp_msg", "成功");
            r.put("auth_info", newAuthInfo());
        }
        return r;
    }

    // ===== 乐刷 facepay / query / cancel（JSON）=====

    private JsonObject facepay(Map<String, String> p) {
        if (!leshuaSignOk(p)) return fail("签名错误");
        if (isEmpty(p.get("face_code"))) return fail("face_code 为空");
        Order o = new Order();
        o.outTradeNo = p.get("out_trade_no");
        o.totalFee = p.get("total_fee");
        o.faceCode = p.get("face_code");
        o.transactionId = "LS" + System.currentTimeMillis() + (int) (Math.random() * 1000);
        o.state = inpaySeconds > 0 ? "INPAY" : "SUCCESS";
        o.confirmAt = System.currentTimeMillis() + inpaySeconds * 1000L;
        // 同一订单号只能支付一次
        if (isEmpty(o.outTradeNo) || orders.putIfAbsent(o.outTradeNo, o) != null) {
            return fail("订单号重复或为空: " + o.outTradeNo);
        }
        return orderAnswer(o);
    }

    private JsonObject query(Map<String, String> p) {
        if (!leshuaSignOk(p)) return fail("签名错误");
        Order o = orders.get(String.valueOf(p.get("out_trade_no")));
        if (o == null) return fail("订单不存在");
        synchronized (o) {
            // An INPAY order here always turns into SUCCESS on the first query after the delay and
            // can never end unpaid, whereas a real order depends on the payer and may fail or stay
            // unpaid.
            if ("INPAY".equals(o.state) && System.currentTimeMillis() >= o.confirmAt) o.state = "SUCCESS";
        }
        return orderAnswer(o);
    }

    private JsonObject cancel(Map<String, String> p) {
        if (!leshuaSignOk(p)) return fail("签名错误");
        Order o = orders.get(String.valueOf(p.get("out_trade_no")));
        if (o == null) return fail("订单不存在");
        synchronized (o) { o.state = "CLOSED"; }
        return orderAnswer(o);
    }

    private JsonObject orderAnswer(Order o) {
        JsonObject r = new JsonObject();
        boolean paid = "SUCCESS".equals(o.state);
        r.addProperty("ret_code", o.state);
        r.addProperty("ret_msg", paid ? "支付成功" : "订单状态: " + o.state);
        r.addProperty("return_code", "SUCCESS");
        r.addProperty("result_code", paid ? "SUCCESS" : o.state);
        r.addProperty("err_code_des", paid ? "" : "订单状态: " + o.state);
        r.addProperty("out_trade_no", o.outTradeNo);
        r.addProperty("total_fee", o.totalFee);
        r.addProperty("transaction_id", o.transactionId);
        r.addProperty("pay_way", "WXZF");
        return r;
    }

    private static JsonObject fail(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("ret_code", "FAIL");
        r.addProperty("ret_msg", msg);
        r.addProperty("return_code", "FAIL");
        r.addProperty("result_code", "FAIL");
        r.addProperty("err_code_des", msg);
        return r;
    }

    // ===== 微信 authinfo（XML）=====

    private Map<String, String> wechatAuthInfo(Map<String, String> p) {
        Map<String, String> r = new LinkedHashMap<>();
        // Only the sign and rawdata are checked here, whereas the real WeChat authinfo call also
        // requires fields such as appid, mch_id, store_id, device_id and now.
        if (!SignUtils.wxMD5Sign(p, AppConfig.WX_API_KEY).equals(p.get("sign"))) {
            r.put("return_code", "FAIL"); r.put("return_msg", "签名错误");
        } else if (isEmpty(p.get("rawdata"))) {
            r.put("return_code", "FAIL"); r.put("return_msg", "rawdata 为空");
        } else {
            r.put("return_code", "SUCCESS"); r.put("return_msg", "OK");
            r.put("result_code", "SUCCESS");
            r.put("authinfo", newAuthInfo());
            r.put("expires_in", "7200");
        }
        return r;
    }

    // ===== 工具 =====

    private boolean leshuaSignOk(Map<String, String> p) {
        return SignUtils.leshuaMD5Sign(p, leshuaKey).equals(p.get("sign"));
    }

    private static String newAuthInfo() {
        return "authinfo_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> jsonToMap(String body) {
        Map<String, String> m = gson.fromJson(body, new TypeToken<Map<String, String>>() {}.getType());
        return m != null ? m : new HashMap<>();
    }

    private static Response json(JsonObject obj) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", obj.toString());
    }

    private static Response xml(Map<String, String> map) {
        return newFixedLengthResponse(Response.Status.OK, "application/xml; charset=utf-8", XmlUtils.mapToXml(map));
    }
}
