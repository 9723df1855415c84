package syratro.eveilidia.com.syratro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * Does the Android host's part under Robolectric: starts the flight server stand-in when nothing
 * listens on its port, launches FlightListActivity, builds the AsyncManager service that it starts
 * and idles the main looper while the socket answers.
 */
class Host {
    static AsyncManager service;

    static FlightListActivity launch() throws Exception {
        if (!listening()) {
            // This needs node on the PATH and runs from the project root, because the path is
            // relative. The hook ends the server when the JVM exits.
            Process server = new ProcessBuilder("node", "stubs/server/server.js").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            waitFor(Host::listening);
        }
        // The app's statics outlive a test: the last test's service and open flights go first.
        if (service != null) {
            service.onDestroy();
        }
        FlightDetailsListH.flightsId.clear();
        // Only the uuid survives, so each test starts from an empty flight cache.
        LocalCache.getInstance().mapCache.keySet().retainAll(Collections.singleton("uuid"));
        FlightListActivity activity = Robolectric.buildActivity(FlightListActivity.class).setup().get();
        // Robolectric only records startService, so the service is built by hand from the recorded
        // intent.
        service = Robolectric.buildService(AsyncManager.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Launch returns once both the flight lists and the services have arrived.
        waitFor(() -> LocalCache.getInstance().get("flightList/arrivals") != null
                && LocalCache.getInstance().get("sabreServices") != null);
        return activity;
    }

    /**
     * Idles the main looper until the condition holds or ten seconds pass, then once more for the
     * broadcast that the socket thread sends right after what the condition saw.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!condition.call() && System.currentTimeMillis() < end);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listening() {
        // The connection only probes the port, and try-with-resources closes it at once.
        try (Socket socket = new Socket("localhost", Integer.parseInt(AsyncManager.SERVER_PORT))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
