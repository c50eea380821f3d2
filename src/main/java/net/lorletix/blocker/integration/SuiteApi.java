package net.lorletix.blocker.integration;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Appoggio condiviso per parlare con gli altri plugin della ShadowSuite,
 * senza dipenderne in compilazione.
 *
 * Teniamo l'istanza del service presa da Bukkit e richiamiamo i metodi con
 * riflessione, memorizzando quelli trovati. Se un metodo non c'e' o la
 * chiamata fallisce ritorniamo `null` invece di far esplodere il chiamante,
 * e lo annotiamo nel log una volta sola.
 */
public final class SuiteApi {

    private final String pluginName;
    private final Object instance;
    private final Class<?> type;
    private final Logger logger;
    private final Map<String, Method> cache = new ConcurrentHashMap<>();
    /** Segnaposto nella cache per ricordare gli avvisi gia' dati. */
    private static final Method NO_METHOD;

    static {
        Method found = null;
        try {
            found = Object.class.getMethod("toString");
        } catch (NoSuchMethodException ignored) {
            // Non succede: toString esiste sempre in Object.
        }
        NO_METHOD = found;
    }

    private SuiteApi(String pluginName, Object instance, Class<?> type, Logger logger) {
        this.pluginName = pluginName;
        this.instance = instance;
        this.type = type;
        this.logger = logger;
    }

    /**
     * Aggancia un plugin della suite dal suo service. Ritorna `null` se
     * non c'e', e' spento o non espone ancora il service.
     */
    public static SuiteApi attach(String pluginName, String className, Logger logger) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null || !plugin.isEnabled()) {
            return null;
        }
        try {
            // The class is resolved through the target plugin's loader, and false skips running
            // its static initialiser.
            Class<?> type = Class.forName(className, false, plugin.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = Bukkit.getServicesManager().getRegistration(type);
            if (registration == null || registration.getProvider() == null) {
                return null;
            }
            return new SuiteApi(pluginName, registration.getProvider(), type, logger);
        } catch (Throwable e) {
            return null;
        }
    }

    public String pluginName() {
        return pluginName;
    }

    public String version() {
        Object value = call("version", new Class[0]);
        return value == null ? "?" : String.valueOf(value);
    }

    /**
     * Chiama un metodo con la sua firma esatta. Ritorna `null` se il metodo
     * non c'e' o se l'invocazione esplode.
     */
    public Object call(String name, Class<?>[] signature, Object... args) {
        // The key is the name and the parameter types, so overloads with the same name and count
        // each get their own Method.
        String key = name + Arrays.toString(signature);
        Method method = cache.get(key);
        if (method == null) {
            try {
                method = type.getMethod(name, signature);
                method.setAccessible(true);
                cache.put(key, method);
            } catch (Throwable e) {
                // A missing method is not cached, so every call looks it up again, but the warning
                // is logged once.
                warnOnce(key, "metodo " + name + " not found");
                return null;
            }
        }
        try {
            return method.invoke(instance, args);
        } catch (Throwable e) {
            // The "!" suffix keeps the invocation warning apart from the lookup warning for the
            // same method.
            warnOnce(key + "!", "the call to " + name + " e' fallita: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /** Legge una componente di un record senza supporre quale sia il tipo di quella componente. */
    public Object component(Object record, String name) {
        if (record == null) {
            return null;
        }
        try {
            // Any failure, including a missing accessor, gives null, the same as a null record.
            Method accessor = record.getClass().getMethod(name);
            accessor.setAccessible(true);
            return accessor.invoke(record);
        } catch (Throwable e) {
            return null;
        }
    }

    public long asLong(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        // A null or non-numeric result, including a failed call, becomes 0. The same holds for
        // asInt and asDouble.
        return value instanceof Number number ? number.longValue() : 0L;
    }

    public int asInt(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        return value instanceof Number number ? number.intValue() : 0;
    }

    public double asDouble(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    public boolean asBool(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        // Only an actual Boolean true gives true. Null or any other type gives false.
        return value instanceof Boolean flag && flag;
    }

    public String asString(String name, Class<?>[] signature, Object... args) {
        Object value = call(name, signature, args);
        // Null or a failed call gives "", unlike version, which gives "?".
        return value == null ? "" : String.valueOf(value);
    }

    private void warnOnce(String key, String message) {
        // The "warned:" prefix keeps markers apart from method keys. putIfAbsent makes the warning
        // once-only even across threads.
        if (cache.putIfAbsent("warned:" + key, NO_METHOD) != null) {
            return;
        }
        logger.fine(pluginName + ": " + message);
    }
}
