// Stand-in for the HR base layer's micro-service caller (kd.hr.hbp.business.servicehelper.HRMServiceHelper): a plain
// in-process registry of stand-in service objects, called by method name with the given arguments.
//
// A service is found by (app, service), e.g. ("hrcs", "IHRCSLabelService"); the cloud is not part of the key.
// Services are listed in the classpath resource "hrm-services.properties" as lines "<app>.<service>=<class name>"
// (the class needs a public no-argument constructor; it is created at first use). The method is the public method
// of that name whose parameter count is the argument count and whose parameter types accept the arguments.
package kd.hr.hbp.business.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRMServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(HRMServiceHelper.class);

    public static final String REGISTRY_RESOURCE = "hrm-services.properties";

    private static final String HRMP_CLOUD = "hrmp";

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>(16);

    private HRMServiceHelper() {
    }

    /** Calls method of the service of app in the given cloud. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object serviceObject = getService(cloud, app, service);
        return invoke(serviceObject, app, service, method, args == null ? new Object[0] : args);
    }

    /** Calls method of the service of an app of the HRMP cloud. */
    public static Object invokeHRMPService(String app, String service, String method, Object... args) {
        return invokeBizService(HRMP_CLOUD, app, service, method, args);
    }

    private static String key(String app, String service) {
        return app + "." + service;
    }

    private static Object getService(String cloud, String app, String service) {
        String key = key(app, service);
        Object serviceObject = SERVICES.get(key);
        if (serviceObject == null) {
            serviceObject = createListedService(key);
        }
        if (serviceObject == null) {
            throw new KDBizException("service not registered: cloud " + cloud + ", app " + app + ", service " + service);
        }
        return serviceObject;
    }

    private static synchronized Object createListedService(String key) {
        Object serviceObject = SERVICES.get(key);
        if (serviceObject != null) {
            return serviceObject;
        }
        String className = readRegistry().getProperty(key);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            serviceObject = Class.forName(className.trim(), true, classLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(new ErrorCode("hrmService", "service " + key + " (" + className + ") can not be created"), e);
        }
        SERVICES.put(key, serviceObject);
        return serviceObject;
    }

    private static Properties readRegistry() {
        Properties registry = new Properties();
        try {
            Enumeration<URL> resources = classLoader().getResources(REGISTRY_RESOURCE);
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    registry.load(in);
                }
            }
        } catch (IOException e) {
            LOGGER.warn("service registry {} can not be read: {}", REGISTRY_RESOURCE, e.getMessage());
        }
        return registry;
    }

    private static Object invoke(Object serviceObject, String app, String service, String methodName, Object[] args) {
        Method method = findMethod(serviceObject.getClass(), methodName, args);
        if (method == null) {
            throw new KDBizException("service " + app + "." + service + " has no method " + methodName + " for "
                    + args.length + " argument(s)");
        }
        try {
            method.setAccessible(true);
            return method.invoke(serviceObject, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDBizException(new ErrorCode("hrmService", "service " + app + "." + service + "." + methodName + " failed"), cause);
        } catch (IllegalAccessException e) {
            throw new KDBizException(new ErrorCode("hrmService", "service " + app + "." + service + "." + methodName + " can not be called"), e);
        }
    }

    private static Method findMethod(Class<?> serviceClass, String methodName, Object[] args) {
        for (Method method : serviceClass.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length && accepts(method.getParameterTypes(), args)) {
                return method;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> type = parameterTypes[i].isPrimitive() ? boxed(parameterTypes[i]) : parameterTypes[i];
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        } else if (primitive == double.class) {
            return Double.class;
        } else if (primitive == float.class) {
            return Float.class;
        } else if (primitive == short.class) {
            return Short.class;
        } else if (primitive == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : HRMServiceHelper.class.getClassLoader();
    }
}
