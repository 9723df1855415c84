/*
 * Process-wide key-value store shared by the activities and fragments. getInstance lazily creates
 * the single instance, and set, get and remove work on a concurrent map, where get returns null
 * for an absent key. It also holds the username and password passed to setCredential.
 */
package syratro.eveilidia.com.syratro;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class LocalCache {
    ConcurrentMap<String, Object> mapCache = new ConcurrentHashMap<String, Object>();
    private static LocalCache instance;
    private String username;
    private String password;

    private LocalCache() { }

    public static LocalCache getInstance() {
        if(instance == null) {
            instance = new LocalCache();
        }
        return instance;
    }
    public void set(String key, Object value) {
        // value.toString() is called for logging, so a null value throws here before reaching the
        // map.
        System.out.println("Set cache value" + key + " " + value.toString());
        mapCache.put(key, value);
    }

    public void remove(String key) {
        mapCache.remove(key);
    }

    /*****
     Ritorna il valore dell'oggetto in cache
     ****/
     public Object get(String key) {
        System.out.println("Cache get delle informazioni " + key);
        return mapCache.get(key);
    }
    public void setCredential(String username, String password) {
        this.password = password;
        this.username = username;
    }
    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
}
