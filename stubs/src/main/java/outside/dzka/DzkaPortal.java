// Stand-in for the outside server of the electronic port (南方电子口岸), not the real one.
package outside.dzka;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.host.Screen;
import kd.bos.schedule.executor.AbstractTask;

/**
 * The electronic port's authorisation, served on this machine (localhost): POST /auth with
 * {"orgnumber": ...} answers {"success": true, "token": ...}, a new token each time, or
 * {"success": false, "message": ...} without an org number. Started as a task (console
 * `task outside.dzka.DzkaPortal {"port": 18089}`) or by start(port); it serves until the JVM ends.
 */
public class DzkaPortal extends AbstractTask {

    private static HttpServer server;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        int port = Integer.parseInt(String.valueOf(params.getOrDefault("port", "18089")));
        start(port);
        Screen.show("[dzka] serving on http://localhost:" + port + "/auth");
    }

    /** Starts serving on the port, unless it already serves. */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/auth", DzkaPortal::auth);
            // Started from a daemon thread, its dispatcher is a daemon too and does not keep the JVM alive.
            Thread starter = new Thread(created::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
        } catch (IOException e) {
            throw new IllegalStateException("the electronic port cannot serve on port " + port + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void auth(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject(true);
        int status = 200;
        String orgNumber = null;
        try {
            JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            orgNumber = request == null ? null : request.getString("orgnumber");
        } catch (JSONException e) {
            status = 400;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        }
        if (status == 200 && orgNumber != null && !orgNumber.trim().isEmpty()) {
            answer.put("success", true);
            answer.put("token", UUID.randomUUID().toString().replace("-", ""));
        } else {
            answer.put("success", false);
            answer.put("message", status == 200 ? "缺少企业编码" : "请求无效");
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
