// Stand-in for the host's search server: starts one real Elasticsearch 7.2.1 node inside this JVM (single node,
// 127.0.0.1, free ports, temporary data directory) with the IK analyzers, and points elasticsearch.server.hr at it.
package kd.bos.fulltext.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public final class EmbeddedSearchServer {

    private static final Log LOGGER = LogFactory.getLog(EmbeddedSearchServer.class);

    /** The setting the HR base layer reads the search server of region "hr" from. */
    public static final String SERVER_HR_KEY = "elasticsearch.server.hr";

    private static final String NODE_NAME = "hrss-search-node";

    private static Node node;

    private static String httpUrl;

    private EmbeddedSearchServer() {
    }

    /**
     * Starts the node once per JVM and returns its HTTP address (e.g. http://127.0.0.1:41235). Later calls
     * return the running node's address. Sets the system property elasticsearch.server.hr to that address.
     */
    public static synchronized String start() {
        if (node == null) {
            try {
                startNode();
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the local Elasticsearch node", e);
            }
        }
        System.setProperty(SERVER_HR_KEY, httpUrl);
        return httpUrl;
    }

    private static void startNode() throws Exception {
        // Elasticsearch 7.2's cgroup probe asserts on the cgroup v1 file layout, which newer hosts do not have;
        // test runners enable assertions, so they are turned off for the server's classes (loaded after this).
        EmbeddedSearchServer.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        // Elasticsearch leaves Netty's processor count alone, so it cannot clash with another Netty user in this JVM.
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        Path home = Files.createTempDirectory("hrss-es-");
        Settings settings = Settings.builder()
                .put("cluster.name", "hrss-local")
                .put("node.name", NODE_NAME)
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString())
                .put("discovery.type", "single-node")
                .put("network.host", "127.0.0.1")
                .put("http.port", 0)
                .put("transport.port", 0)
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .build();
        Environment environment = InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null,
                () -> NODE_NAME);
        Node started = null;
        try {
            started = new LocalNode(environment, Arrays.asList(Netty4Plugin.class, IkAnalysisPlugin.class));
            started.start();
        } catch (RuntimeException e) {
            stop(started, home);
            throw e;
        }
        TransportAddress address = started.injector().getInstance(HttpServerTransport.class).boundAddress()
                .publishAddress();
        node = started;
        httpUrl = "http://" + address.getAddress() + ":" + address.getPort();
        LOGGER.info("local Elasticsearch node started at {}, data in {}", httpUrl, home);
        Node running = started;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(running, home), "hrss-es-shutdown"));
    }

    private static void stop(Node started, Path home) {
        try {
            if (started != null) {
                started.close();
            }
        } catch (IOException | RuntimeException | NoClassDefFoundError e) {
            // A test launcher may close its class loader before the JVM runs shutdown hooks; the files still go.
            LOGGER.warn("closing the local Elasticsearch node failed: {}", e.toString());
        } finally {
            deleteDirectory(home);
        }
    }

    private static void deleteDirectory(Path home) {
        try (Stream<Path> paths = Files.walk(home)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            LOGGER.warn("removing the node's temporary directory failed", e);
        }
    }

    /** Node's constructor that takes classpath plugins is protected. */
    private static final class LocalNode extends Node {

        private LocalNode(Environment environment, Collection<Class<? extends Plugin>> classpathPlugins) {
            super(environment, classpathPlugins, true);
        }
    }
}
