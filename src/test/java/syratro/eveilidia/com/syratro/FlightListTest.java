/*
 * Checks FlightListActivity and the AsyncManager service that fills it: the two tabs, loading the
 * lists when the socket connects, the rows on each page, search, the end of the service, and
 * login. The rows helper renders each adapter row of a page as "flight | airport | time". The
 * record helper logs the local broadcasts of the given actions, adding the status extra when one
 * is present. Most tests go through Host.launch, which waits until both flight lists and the
 * services are cached before returning.
 */
package syratro.eveilidia.com.syratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlightListTest {

    /**
     * Joins flight, airport and time with " | ", the form every expected string in this class
     * uses.
     */
    static String rowText(View row) {
        return ((TextView) row.findViewById(R.id.textFlightListItem)).getText() + " | "
                + ((TextView) row.findViewById(R.id.fListScaloText)).getText() + " | "
                + ((TextView) row.findViewById(R.id.fListHourText)).getText();
    }

    /** The rows that page (0 Partenze, 1 Arrivi) of the flight list shows. */
    static List<String> rows(FlightListActivity activity, int page) {
        // Pages follow the fragment order in the manager: 0 is departures and 1 is arrivals.
        FragmentFlightList fragment = (FragmentFlightList) activity.getFragmentManager().getFragments().get(page);
        ListAdapter adapter = fragment.listView.getAdapter();
        List<String> rows = new ArrayList<String>();
        // A page with no adapter yet yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(rowText(adapter.getView(i, null, fragment.listView)));
        }
        return rows;
    }

    static List<String> record(String... actions) {
        final List<String> received = new ArrayList<String>();
        for (String action : actions) {
            // Each action gets its own receiver on the application's LocalBroadcastManager, and
            // all of them add to one shared list.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // An action with a status extra is logged as action:status, for example
                    // "network-*:connected".
                    received.add(intent.getAction() + (intent.hasExtra("status") ? ":" + intent.getStringExtra("status") : ""));
                }
            }, new IntentFilter(action));
        }
        return received;
    }

    @Test
    public void startShowsBothTabsStartsTheServiceAndStoresAUuid() {
        // Without Host.launch, the service intent is only recorded here and never run.
        FlightListActivity activity = Robolectric.buildActivity(FlightListActivity.class).setup().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Partenze", tabs.getTabAt(0).getText().toString());
        assertEquals("Arrivi", tabs.getTabAt(1).getText().toString());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AsyncManager.class.getName(), service.getComponent().getClassName());
        assertNotNull(LocalCache.getInstance().get("uuid"));
    }

    @Test
    public void connectLoadsFlightsSplitByNatAndServicesAndAnnouncesThem() throws Exception {
        // The receivers are registered before launch, so the broadcasts sent during connection are
        // caught.
        List<String> received = record("network-*", "flightListUpdateEvent", "sabreServiceUpdateEvent");
        Host.launch();
        JSONArray departures = (JSONArray) LocalCache.getInstance().get("flightList/departures");
        JSONArray arrivals = (JSONArray) LocalCache.getInstance().get("flightList/arrivals");
        assertEquals(3, departures.length());
        assertEquals(3, arrivals.length());
        for (int i = 0; i < 3; i++) {
            // The service splits the flights by their nat field: "D" goes to departures and "A" to
            // arrivals.
            assertEquals("D", departures.getJSONObject(i).getString("nat"));
            assertEquals("A", arrivals.getJSONObject(i).getString("nat"));
        }
        assertEquals(2, ((JSONArray) LocalCache.getInstance().get("sabreServices")).length());
        assertTrue(received.containsAll(Arrays.asList("network-*:connected", "flightListUpdateEvent", "sabreServiceUpdateEvent")));

        // Started again, the service keeps its connection; destroyed, it closes it and stops listening.
        Socket socket = Host.service.socket;
        // A second start command, with startId 2, reuses the open socket instead of making a new
        // one.
        Host.service.onStartCommand(new Intent(), 0, 2);
        assertSame(socket, Host.service.socket);
        Host.service.onDestroy();
        // A detail request sent after onDestroy. The wait that follows checks that the socket
        // closes and that no flight is added to the filters.
        Intent detail = new Intent("asyncRequest");
        detail.putExtra("type", "flightDetail");
        detail.putExtra("id", "AZ0170120261212");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(detail);
        Host.waitFor(() -> !socket.connected());
        assertFalse(socket.connected());
        assertTrue(Host.service.currFilters.isEmpty());
    }

    @Test
    public void pagesListDeparturesAndArrivalsWithTheirOwnTimeAndAirport() throws Exception {
        FlightListActivity activity = Host.launch();
        // Departures show their departure time and arrivals their arrival time. The airport column
        // joins the other city with CTA.
        assertEquals("[AZ1701 | ROMA CTA | 08:50, FR4322 | BERGAMO CTA | 10:35, U21235 | MILANO CTA | 13:15]",
                rows(activity, 0).toString());
        assertEquals("[AZ1700 | ROMA CTA | 08:10, FR4321 | BERGAMO CTA | 10:05, U21234 | MILANO CTA | 12:40]",
                rows(activity, 1).toString());

        // A flight whose estimated time is null is left out, and the rest are still listed.
        ((JSONArray) LocalCache.getInstance().get("flightList/departures")).getJSONObject(0)
                .put("dat_stimata_partenza", JSONObject.NULL);
        ((FragmentFlightList) activity.getFragmentManager().getFragments().get(0)).populateList();
        // populateList rebuilds the page from the cache, leaving out the flight whose estimated
        // time is now null.
        assertEquals("[FR4322 | BERGAMO CTA | 10:35, U21235 | MILANO CTA | 13:15]", rows(activity, 0).toString());
    }

    @Test
    public void pagesOfADestroyedListTakeNoMoreUpdates() {
        // The activity is destroyed before an update broadcast with empty lists. The test passes
        // as long as idling the looper throws nothing.
        ActivityController<FlightListActivity> controller = Robolectric.buildActivity(FlightListActivity.class).setup();
        controller.destroy();
        LocalCache.getInstance().set("flightList/departures", new JSONArray());
        LocalCache.getInstance().set("flightList/arrivals", new JSONArray());
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(new Intent("flightListUpdateEvent"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchKeepsTheFlightsWhoseCarrierAndLineStartWithTheText() throws Exception {
        FlightListActivity activity = Host.launch();
        FragmentFlightList departures = (FragmentFlightList) activity.getFragmentManager().getFragments().get(0);
        // With submit false, the page filters as the query is typed. "FR43" keeps only FR4322.
        departures.searchView.setQuery("FR43", false);
        assertEquals("[FR4322 | BERGAMO CTA | 10:35]", rows(activity, 0).toString());
        departures.searchView.setQuery("fr", false);
        // The lowercase "fr" matches nothing, so the match is case-sensitive.
        assertEquals(0, rows(activity, 0).size());
    }

    @Test
    public void loginRequestIsAnsweredCachedAndAnnounced() throws Exception {
        Host.launch();
        // Registered after launch, so only the login answer is recorded.
        List<String> received = record("loginResponse");
        Intent login = new Intent("asyncRequest");
        login.putExtra("type", "alitaliaLogin");
        login.putExtra("username", "mario");
        login.putExtra("password", "segreta");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(login);
        // The login answer comes back as a loginResponse broadcast, and the result is cached under
        // loginResult.
        Host.waitFor(() -> !received.isEmpty());
        JSONObject result = (JSONObject) LocalCache.getInstance().get("loginResult");
        assertEquals("mario", result.getString("username"));
        // The server answers with the same username and authorized set to false.
        assertFalse(result.getBoolean("authorized"));
    }
}
