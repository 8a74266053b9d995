/*
 * Keeps the game's Activity and the server host in static fields, and holds one lazily built
 * instance per service class in a shared map. Services are made through their no-argument
 * constructor the first time anyone asks for them. init must come first, because the services
 * build request URLs from the host and read DataCenter.
 */
package com.valrera.android.xsbusi;

import android.app.Activity;

import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketService;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {
    private static final Map<Class<?>, Object> services = new HashMap<>();
    private static Activity activity;
    private static String host;

    /**
     * The first call Unity makes: host is the game server's address, e.g. "http://10.0.2.2:8080/".
     * Calling it again drops every service and fetches the configs afresh.
     */
    public static void init(Activity gameActivity, String serverHost) {
        activity = gameActivity;
        host = serverHost.endsWith("/") ? serverHost : serverHost + "/";
        DataCenter.init(gameActivity);
        synchronized (services) {
            // A later getService builds fresh instances, so the TimeService offset and any loaded
            // configs are lost too.
            services.clear();
        }
        getService(InitConfigService.class).updateConfig();
        getService(RedPacketService.class).updateConfig();
    }

    public static Activity getActivity() {
        return activity;
    }

    public static String getHost() {
        return host;
    }

    /**
     * Locked because BaseService's request threads also call this, for TimeService, so every
     * caller gets the one instance; a class without an accessible no-argument constructor gives
     * IllegalStateException.
     */
    public static <T> T getService(Class<T> clazz) {
        synchronized (services) {
            Object service = services.get(clazz);
            if (service == null) {
                try {
                    service = clazz.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                services.put(clazz, service);
            }
            return clazz.cast(service);
        }
    }
}
