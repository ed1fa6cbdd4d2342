// Stand-in for the HR base layer's extension-point proxy (kd.hr.hbp.business.service.diff.HRPluginProxy): calls the
// plug-ins registered for an extension point, or the default implementation when none is registered.
//
// Registry: a plain text resource "plugins/<extension point name>" on the classpath (read with the context class
// loader; every such resource is read), one implementation class name per line; blank lines and lines starting
// with '#' are ignored. Each class needs a public no-argument constructor and must implement the plug-in type.
package kd.hr.hbp.business.service.diff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRPluginProxy<T> {

    private static final Log LOGGER = LogFactory.getLog(HRPluginProxy.class);

    private static final String REGISTRY_DIR = "plugins/";

    private final T defaultPlugin;

    private final Class<T> pluginType;

    private final String extPointName;

    /**
     * @param defaultPlugin the implementation used when no plug-in is registered
     * @param pluginType    the extension-point interface
     * @param extPointName  the extension-point name, the registry file name
     * @param filter        not used by this stand-in (every registered plug-in is called)
     */
    public HRPluginProxy(T defaultPlugin, Class<T> pluginType, String extPointName, Object filter) {
        this.defaultPlugin = defaultPlugin;
        this.pluginType = pluginType;
        this.extPointName = extPointName;
    }

    /**
     * Calls the function on every registered plug-in, in registry order, or on the default implementation when none
     * is registered, and returns the results.
     */
    public <R> List<R> callReplace(Function<T, R> function) {
        List<T> plugins = loadPlugins();
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        List<R> results = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }

    private List<T> loadPlugins() {
        List<T> plugins = new ArrayList<>(4);
        for (String className : readClassNames()) {
            try {
                Class<?> pluginClass = Class.forName(className, true, classLoader());
                if (!pluginType.isAssignableFrom(pluginClass)) {
                    throw new KDBizException("plug-in " + className + " of " + extPointName + " does not implement " + pluginType.getName());
                }
                plugins.add(pluginType.cast(pluginClass.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(new ErrorCode("hrPluginProxy", "plug-in " + className + " of " + extPointName + " can not be created"), e);
            }
        }
        return plugins;
    }

    private Set<String> readClassNames() {
        Set<String> classNames = new LinkedHashSet<>();
        try {
            Enumeration<URL> resources = classLoader().getResources(REGISTRY_DIR + extPointName);
            while (resources.hasMoreElements()) {
                URL resource = resources.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            classNames.add(line);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("plug-in registry of {} can not be read: {}", extPointName, e.getMessage());
        }
        return classNames;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : HRPluginProxy.class.getClassLoader();
    }
}
