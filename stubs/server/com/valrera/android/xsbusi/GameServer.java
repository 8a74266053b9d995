// Stand-in for the game's server, on loopback: answers each POSTed action with stubs/actions/<action>.json,
// or with what a test put in answers, else {"code":0}; keeps the last body posted to each action.
package com.valrera.android.xsbusi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String action = exchange.getRequestURI().getPath().substring(1);
                bodies.put(action, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                File file = new File("stubs/actions/" + action + ".json");
                byte[] answer = answers.containsKey(action) ? answers.get(action).getBytes(StandardCharsets.UTF_8)
                        : file.isFile() ? Files.readAllBytes(file.toPath()) : "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    /** The address to hand to ServiceManager.init. */
    public String getAddress() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
