/*
 * A daemon thread accepts loopback connections one at a time, reads the request line, discards the
 * headers and answers with a minimal HTTP/1.0 text reply. Only the path /unlock is judged. The URI
 * is wrapped in a VIEW intent so TriggerGuard treats it like a deep link, and the reply is 200
 * when allowed and 403 with the verdict name otherwise. Every other path gets 404. start and stop
 * share the static socket under the class lock, and closing that socket ends the accept loop.
 */
package com.torriria.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 本机网页开锁入口，随前台服务启停：GET http://127.0.0.1:8765/unlock?k=密钥。
 * 按外部触发裁决（TriggerGuard），放行后交给 ProximityService 手动开一次。
 */
public final class WebUnlockServer {
    public static final int PORT = 8765;
    private static ServerSocket socket;

    private WebUnlockServer() {}

    public static synchronized void start(Context ctx) {
        // A second start while running is ignored.
        if (socket != null) return;
        Context app = ctx.getApplicationContext();
        try {
            // Backlog 8, bound to the loopback address, so only clients on this device can
            // connect.
            ServerSocket ss = new ServerSocket(PORT, 8, InetAddress.getLoopbackAddress());
            socket = ss;
            Thread t = new Thread(() -> serve(app, ss), "web-unlock");
            t.setDaemon(true);
            t.start();
            Logs.add("网页开锁已启动：http://127.0.0.1:" + PORT + "/unlock?k=…");
        } catch (IOException e) {
            Logs.add("网页开锁启动失败: " + e.getMessage());
        }
    }

    public static synchronized void stop() {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) { }
        // Clearing the field lets a later start bind the port again.
        socket = null;
    }

    private static void serve(Context app, ServerSocket ss) {
        // Once stop closes the socket, accept throws, the catch swallows it, and this check ends
        // the thread.
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                // The 5-second read timeout keeps a silent client from holding the single serving
                // thread.
                s.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // String.valueOf turns a missing first line into "null", a single token that gets
                // 404. For "GET /unlock?k=abc HTTP/1.1", req[1] is "/unlock?k=abc".
                String[] req = String.valueOf(in.readLine()).split(" ");
                // Headers are read up to the blank line and discarded.
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
                int code = 404;
                String body = "not found";
                // The host prefix makes the request target a full URI, so getPath and the query
                // parse.
                Uri uri = req.length > 1 ? Uri.parse("http://127.0.0.1" + req[1]) : null;
                if (uri != null && "/unlock".equals(uri.getPath())) {
                    TriggerGuard.Verdict v = TriggerGuard.check(app,
                            new Intent(Intent.ACTION_VIEW, uri), TriggerGuard.Source.EXTERNAL);
                    Logs.add("网页开锁请求：" + v);
                    if (v == TriggerGuard.Verdict.ALLOW) {
                        ProximityService.unlockNow(app);
                        code = 200;
                        body = "unlocking";
                    } else {
                        code = 403;
                        body = v.name();
                    }
                }
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                // Every status other than 200, 404 included, gets the reason text "Refused".
                out.write(("HTTP/1.0 " + code + (code == 200 ? " OK" : " Refused")
                        + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(b);
                out.flush();
            } catch (IOException ignored) {
                // 连接出错只丢这一个请求；套接字已关则退出循环
            }
        }
    }
}
