package com.lantalio.hy.constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts whose pages may call every plugin. A host matches an entry when it equals the entry or
 * ends with "." plus the entry. HOSTS is a plain mutable set, so the host app may add its own
 * hosts (SplashActivity does so by reflection).
 */
public class Hosts {

    /**
     * The framework's own hosts; the host app adds its own.
     */
    static Set<String> HOSTS = new HashSet<String>();

    static {
        HOSTS.add("sample.example");
        HOSTS.add("samplestatic.example");
    }

    public static boolean hasHost(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        host = host.toLowerCase();
        for (String item : HOSTS) {
            String h = item.toLowerCase();
            if (host.equals(h) || host.endsWith("." + h)) {
                return true;
            }
        }
        return false;
    }
}
