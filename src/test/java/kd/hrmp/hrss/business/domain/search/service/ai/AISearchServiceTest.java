/*
 * Checks wordAIAnalysis against the local word-analysis service started by WordAnalysisServer, and
 * against short-lived HTTP servers that give a fixed reply. replyServer points the service URL
 * property at its own server. Each test then puts back, in finally, the URL that
 * WordAnalysisServer.start returned, and stops its server, so later calls reach the local service
 * again. The results are read as the category and entity value of each returned word.
 */
package kd.hrmp.hrss.business.domain.search.service.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;

import kd.ai.wordanalysis.WordAnalysisServer;
import kd.hrmp.hrss.common.constants.search.ai.WordAnalysisVO;
import kd.hrmp.hrss.example.DemoEnv;

import org.junit.jupiter.api.Test;

/**
 * The AI word analysis against the local word-analysis service, a reply that is not JSON and a reply
 * whose items share a category.
 */
class AISearchServiceTest {

    @Test
    void wordAnalysisGivesTheSimilarWordsAndNothingForAReplyThatIsNotJson() throws IOException {
        DemoEnv.start();
        // The returned URL is kept, so the property can be set back after replyServer overwrites
        // it.
        String url = WordAnalysisServer.start();

        // The service splits the text into java, 后端, 张伟, 的; java is close to "Java后端" and 张伟 to "张伟的",
        // 后端 is too short beside "Java后端".
        List<WordAnalysisVO> words = AISearchService.getInstance().wordAIAnalysis("Java后端 张伟的");
        Map<String, Object> valueByCategory = new HashMap<>(4);
        // A second word of the same category would overwrite the first in this map. That is why
        // the word count is taken from the list, not the map.
        words.forEach(word -> valueByCategory.put(word.getCategory(), word.getEntity().get("value")));
        assertEquals(2, words.size());
        assertEquals("Java后端", valueByCategory.get("english"));
        assertEquals("张伟的", valueByCategory.get("cn_word"));

        HttpServer busy = replyServer("service busy, try later");
        try {
            // A reply that is not JSON gives an empty list instead of an exception.
            assertTrue(AISearchService.getInstance().wordAIAnalysis("Java后端 张伟的").isEmpty());
        } finally {
            System.setProperty(WordAnalysisServer.URL_KEY, url);
            busy.stop(0);
        }
    }

    @Test
    void itemsSharingACategoryAreGroupedAndAnItemWithoutEntitiesAddsNone() throws IOException {
        DemoEnv.start();
        String url = WordAnalysisServer.start();
        // Two items share cn_word, and the english item has no entities list. The expected result
        // keeps both cn_word values in reply order and adds nothing for english.
        HttpServer reply = replyServer("{\"statusCode\":200,\"data\":[{\"category\":\"cn_word\",\"entities\":[{\"value\":\"张伟\"}]},"
                + "{\"category\":\"cn_word\",\"entities\":[{\"value\":\"研发部\"}]},{\"category\":\"english\"}]}");
        try {
            List<WordAnalysisVO> words = AISearchService.getInstance().wordAIAnalysis("张伟 研发部");
            assertEquals(List.of("cn_word 张伟", "cn_word 研发部"), words.stream()
                    .map(word -> word.getCategory() + " " + word.getEntity().get("value")).collect(Collectors.toList()));
        } finally {
            System.setProperty(WordAnalysisServer.URL_KEY, url);
            reply.stop(0);
        }
    }

    /**
     * A local server that answers every request with the body, set as the word-analysis service.
     */
    private static HttpServer replyServer(String text) throws IOException {
        // Port 0 lets the system pick a free loopback port. The port actually bound is read back
        // below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 body, which differs from the
            // character count for Chinese text.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty(WordAnalysisServer.URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }
}
