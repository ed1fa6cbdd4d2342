// Stand-in for the AI center's word-analysis HTTP service: a small local HTTP server (127.0.0.1, free port) that splits
// the posted raw_text into words with the IK segmenter and answers them grouped by the segmenter's word type.
package kd.ai.wordanalysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.wltea.analyzer.core.IKSegmenter;
import org.wltea.analyzer.core.Lexeme;

public final class WordAnalysisServer {

    /** The setting AISearchService reads the URL of the word-analysis service from. */
    public static final String URL_KEY = "elasticsearch.server.search.wordanalysis";

    private static final String PATH = "/wordanalysis";

    private static HttpServer server;

    private static String url;

    private WordAnalysisServer() {
    }

    /**
     * Starts the server once per JVM and points the setting elasticsearch.server.search.wordanalysis at it; returns
     * its URL (e.g. http://127.0.0.1:40123/wordanalysis).
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer started = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                started.createContext(PATH, WordAnalysisServer::handle);
                started.setExecutor(Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "word-analysis-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                started.start();
                server = started;
                url = "http://127.0.0.1:" + started.getAddress().getPort() + PATH;
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the local word-analysis server", e);
            }
        }
        System.setProperty(URL_KEY, url);
        return url;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String rawText = request == null ? null : request.getString("raw_text");
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()) || rawText == null) {
                status = 400;
                reply = new HashMap<>(2);
                reply.put("statusCode", 400);
                reply.put("message", "POST a JSON body with raw_text");
            } else {
                reply = analyse(rawText);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = new HashMap<>(2);
            reply.put("statusCode", 400);
            reply.put("message", "bad request: " + e.getMessage());
        }
        byte[] body = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * {"statusCode":200,"data":[{"category":<word type>,"entities":[{"value":<word>,"start":..,"end":..},..]},..]}:
     * the words of the text (IK smart segmentation), one data item per word type (cn_word, english, arabic, ...),
     * each word once per type.
     */
    private static Map<String, Object> analyse(String rawText) throws IOException {
        Map<String, List<Map<String, Object>>> byCategory = new LinkedHashMap<>(8);
        IKSegmenter segmenter = new IKSegmenter(new StringReader(rawText), true);
        for (Lexeme lexeme = segmenter.next(); lexeme != null; lexeme = segmenter.next()) {
            String category = lexeme.getLexemeTypeString().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> entities = byCategory.computeIfAbsent(category, key -> new ArrayList<>(8));
            String value = lexeme.getLexemeText();
            if (entities.stream().anyMatch(entity -> value.equals(entity.get("value")))) {
                continue;
            }
            Map<String, Object> entity = new LinkedHashMap<>(4);
            entity.put("value", value);
            entity.put("start", lexeme.getBeginPosition());
            entity.put("end", lexeme.getEndPosition());
            entities.add(entity);
        }
        List<Map<String, Object>> data = new ArrayList<>(byCategory.size());
        byCategory.forEach((category, entities) -> {
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put("category", category);
            item.put("entities", entities);
            data.add(item);
        });
        Map<String, Object> reply = new LinkedHashMap<>(2);
        reply.put("statusCode", 200);
        reply.put("data", data);
        return reply;
    }
}
