/*
 * Sets up app-wide state when the process starts by storing a fresh random UUID in LocalCache
 * under uuid. AsyncManager sends it as the user's UUID and identifier, so each new process
 * presents a different one.
 */
package syratro.eveilidia.com.syratro;

import android.app.Application;

import java.util.UUID;

/**
 * Global Object class.
 */
public class SyraTroApp extends Application {
    private LocalCache localCache;
    @Override
    public void onCreate() {
        System.out.println("Application Created !! ");
        localCache = LocalCache.getInstance();
        localCache.set("uuid", UUID.randomUUID().toString());
        super.onCreate();
    }



    @Override
    public void onLowMemory() {
        System.out.println("================> LOW MEMORY DETECTED!!!");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        System.out.println("===========APPLICATION TERMINATED============");
        super.onTerminate();
    }
}
