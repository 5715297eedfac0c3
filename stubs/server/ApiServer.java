/*
 * Stand-in for the app's backend, which can't be had here (JDK only, com.sun.net.httpserver).
 * Start it by hand with `java stubs/server/ApiServer.java [port]` (port 8080 by default) or
 * in-process from the tests. It keeps users, sessions, goods and orders in memory,
 * reads its goods from goods.tsv beside it, and stands in for the SMS gateway by printing each new
 * verification code to its console. Every answer is {"code":0,"msg":"ok","data":...}, or a
 * non-zero code with the reason in msg.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class ApiServer {
    private record User(long id, String nickname, String mobile) {}
    private record Goods(int typeId, String typeName, int id, String title, String amount, String crossAmount,
                         String image, int recommend, int payType) {}
    private record Order(String orderNo, long userId, Goods goods, String mobile, int payType, String createTime) {}

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong(10000);
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> usersByMobile = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final List<Goods> goods = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();

    public ApiServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/server/goods.tsv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            goods.add(new Goods(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), f[3], f[4], f[5], f[6],
                    Integer.parseInt(f[7]), Integer.parseInt(f[8])));
        }
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + server.port());
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    /** The last code sent to this mobile, as the SMS gateway would deliver it. */
    public synchronized String lastCode(String mobile) { return codes.get(mobile); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("token"));
        User user = sessions.get(token);
        String path = exchange.getRequestURI().getPath();
        String answer;
        switch (path) {
            case "/sms/send" -> {
                String mobile = p.getOrDefault("mobile", "");
                if (!mobile.matches("1\\d{10}")) { answer = fail("手机号格式错误"); break; }
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mobile, code);
                System.out.println("SMS to " + mobile + ": 验证码 " + code);
                answer = ok("null");
            }
            case "/user/login" -> {
                String mobile = p.getOrDefault("mobile", "");
                String code = codes.get(mobile);
                if (code == null || !code.equals(p.get("code"))) { answer = fail("验证码错误"); break; }
                codes.remove(mobile);
                User u = usersByMobile.computeIfAbsent(mobile,
                        m -> new User(ids.incrementAndGet(), "用户" + m.substring(7), m));
                answer = ok(session(u));
            }
            case "/user/tourist" -> {
                long id = ids.incrementAndGet();
                answer = ok(session(new User(id, "游客****" + id % 10000, null)));
            }
            case "/user/logout" -> {
                if (user == null) { answer = fail("未登录"); break; }
                sessions.remove(token);
                answer = ok("null");
            }
            case "/user/cancel" -> {
                if (user == null) { answer = fail("未登录"); break; }
                sessions.values().removeIf(u -> u.id() == user.id());
                orders.removeIf(o -> o.userId() == user.id());
                if (user.mobile() != null) usersByMobile.remove(user.mobile());
                answer = ok("null");
            }
            case "/goods/types" -> answer = ok("{\"list\":[" + goods.stream()
                    .collect(Collectors.toMap(Goods::typeId, Goods::typeName, (a, b) -> a, LinkedHashMap::new))
                    .entrySet().stream()
                    .map(e -> "{\"id\":" + e.getKey() + ",\"name\":" + q(e.getValue()) + "}")
                    .collect(Collectors.joining(",")) + "]}");
            case "/goods/list" -> answer = ok("{\"list\":[" + goods.stream()
                    .filter(g -> p.get("type") == null || String.valueOf(g.typeId()).equals(p.get("type")))
                    .map(this::goodsJson).collect(Collectors.joining(",")) + "]}");
            case "/order/create" -> {
                if (user == null) { answer = fail("未登录"); break; }
                Goods g = goods.stream().filter(x -> String.valueOf(x.id()).equals(p.get("goodsId"))).findFirst().orElse(null);
                if (g == null) { answer = fail("商品不存在"); break; }
                Order order = new Order("NO" + ids.incrementAndGet(), user.id(), g, p.getOrDefault("mobile", ""),
                        Integer.parseInt(p.getOrDefault("payType", "2")),
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                orders.add(order);
                answer = ok("{\"order_no\":" + q(order.orderNo()) + "}");
            }
            case "/order/list" -> {
                if (user == null) { answer = fail("未登录"); break; }
                answer = ok("{\"list\":[" + orders.stream().filter(o -> o.userId() == user.id())
                        .map(o -> "{\"product_title\":" + q(o.goods().title()) + ",\"mobile\":" + q(o.mobile())
                                + ",\"create_time\":" + q(o.createTime()) + ",\"pay_amount\":" + q(o.goods().amount()) + "}")
                        .collect(Collectors.joining(",")) + "]}");
            }
            case "/order/pay" -> {
                Order order = user == null ? null : orders.stream()
                        .filter(o -> o.orderNo().equals(p.get("orderNo")) && o.userId() == user.id()).findFirst().orElse(null);
                if (order == null) { answer = fail("订单不存在"); break; }
                String nonce = UUID.randomUUID().toString().replace("-", "");
                // The pay data is made up here: prepayid is wx plus a random nonce, and sign is
                // the hex hashCode of that nonce. WeChat Pay instead issues the prepay id, and its
                // SDK needs a sign computed over the fields with the merchant key. The Alipay
                // string likewise carries no sign field, which a real Alipay order string must
                // have.
                String payData = "1".equals(p.get("payType"))
                        ? "{\"appid\":\"wx_wmoney\",\"partnerid\":\"1900000001\",\"prepayid\":" + q("wx" + nonce)
                          + ",\"packageValue\":\"Sign=WXPay\",\"noncestr\":" + q(nonce) + ",\"timestamp\":"
                          + q(String.valueOf(System.currentTimeMillis() / 1000)) + ",\"sign\":" + q(Integer.toHexString(nonce.hashCode())) + "}"
                        : "{\"applyPayStr\":" + q("out_trade_no=" + order.orderNo() + "&total_amount=" + order.goods().amount()
                          + "&subject=" + order.goods().title() + "&nonce=" + nonce) + "}";
                answer = ok("{\"order_no\":" + q(order.orderNo()) + ",\"payData\":" + payData + "}");
            }
            case "/app/extra" -> {
                String project = p.getOrDefault("projectId", ""), client = p.getOrDefault("appClient", "");
                if (project.isEmpty()) { answer = fail("缺少projectId"); break; }
                answer = ok("{\"record_no\":" + q("备案号：" + project.toUpperCase() + "-" + client.toUpperCase() + "-"
                        + Math.abs((project + client).hashCode() % 100000) + "A") + ",\"link\":"
                        + q("https://beian.example/query?projectId=" + project + "&appClient=" + client) + "}");
            }
            default -> answer = "{\"code\":404,\"msg\":\"not found\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private String session(User u) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        return "{\"id\":" + u.id() + ",\"nickname\":" + q(u.nickname()) + ",\"avatar\":\"\",\"mobile\":"
                + (u.mobile() == null ? "null" : q(u.mobile())) + ",\"token\":" + q(token) + "}";
    }

    private String goodsJson(Goods g) {
        return "{\"id\":" + g.id() + ",\"title\":" + q(g.title()) + ",\"amount\":" + q(g.amount())
                + ",\"cross_amount\":" + q(g.crossAmount()) + ",\"other_config\":" + q(g.image())
                + ",\"is_recommend\":" + g.recommend() + ",\"pay_type\":" + g.payType() + "}";
    }

    private static String ok(String data) { return "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}"; }

    private static String fail(String message) { return "{\"code\":1,\"msg\":" + q(message) + "}"; }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new HashMap<>();
        for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
