package syratro.eveilidia.com.syratro;

import android.app.Application;

/**
 * Global Object class.
 */
public class SyraTroApp extends Application {
    private LocalCache localCache;
    @Override
    public void onCreate() {
        System.out.println("Application Created !! ");
        localCache = LocalCache.getInstance();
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
