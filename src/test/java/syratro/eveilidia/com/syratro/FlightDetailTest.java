/*
 * Checks the flight detail screen, FlightDetailsListH, as a user reaches it from the flight list.
 * Before each test, Host.launch gives a fresh FlightListActivity with its AsyncManager service
 * already connected and the lists loaded. The open helper taps a departures row, builds the detail
 * activity from the intent that the tap started, and waits until the service has cached that
 * flight's detail. The other helpers then read the tab titles, the text of the page for one flight
 * id, or the intent that brings the list back. FlightDetailsListH.flightsId is static and Host
 * clears it, so tabs opened by earlier open calls in the same test carry over to the next detail
 * instance.
 */
package syratro.eveilidia.com.syratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlightDetailTest {
    /**
     * Flight ids as the list rows pass them on. Tabs and flightIdText show only their first seven
     * characters, as the assertions below expect.
     */
    static final String AZ1701 = "AZ0170120261212";
    static final String FR4322 = "FR0432220261212";
    FlightListActivity list;

    @Before
    public void launch() throws Exception {
        // The list activity whose rows and started intents every helper reads.
        list = Host.launch();
    }

    /** Taps a row of the departures page and opens the detail screen that the tap starts. */
    FlightDetailsListH open(int row, final String flightId) throws Exception {
        // Fragment 0 of the list activity is the departures page (Partenze).
        ListView listView = ((FragmentFlightList) list.getFragmentManager().getFragments().get(0)).listView;
        // The row view is built fresh from the adapter, and the same index is passed as position
        // and id. The click listener of the list then starts the detail activity.
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        // Robolectric only records the started intent without running it, so the detail activity
        // is built by hand from that intent.
        Intent intent = shadowOf(list).getNextStartedActivity();
        FlightDetailsListH detail = Robolectric.buildActivity(FlightDetailsListH.class, intent).setup().get();
        // The detail arrives over the socket on another thread. Without this wait the pages would
        // be read before their fields are filled.
        Host.waitFor(() -> LocalCache.getInstance().get("flightDetail/" + flightId) != null);
        return detail;
    }

    static List<String> tabTitles(FlightDetailsListH detail) {
        TabLayout tabs = (TabLayout) detail.findViewById(R.id.sliding_detail_tabs);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /**
     * Every fragment is cast to FlightDetailFragment. The page is matched by flight id, not by tab
     * position.
     */
    static String text(FlightDetailsListH detail, String flightId, int id) {
        for (Fragment fragment : detail.getFragmentManager().getFragments()) {
            if (flightId.equals(((FlightDetailFragment) fragment).getFlightId())) {
                return ((TextView) fragment.getView().findViewById(id)).getText().toString();
            }
        }
        // With no matching page the test fails with the id, instead of a null pointer.
        throw new AssertionError("no page for " + flightId);
    }

    static void assertBackToTheList(FlightDetailsListH detail) {
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(FlightListActivity.class.getName(), back.getComponent().getClassName());
        // Equality requires REORDER_TO_FRONT to be the only flag set on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
    }

    @Test
    public void tapOnARowOpensTheFlightAndShowsItsDetail() throws Exception {
        FlightDetailsListH detail = open(0, AZ1701);
        assertEquals(Arrays.asList("AZ01701"), tabTitles(detail));
        // Opening a flight adds its id to the service's filters.
        assertEquals(Arrays.asList(AZ1701), Host.service.currFilters);
        // Paired by index with the views array below: the flight id, from, to, stand, state, the
        // two delays, rotation, aircraft, ETD and ETA.
        String[] expected = {"AZ01701", "CATANIA (CTA)", "ROMA (FCO)", "5", "In Piazzola", "10", "5",
                "AZ01700", "EI-DTA", "08:50", "10:00"};
        int[] views = {R.id.flightIdText, R.id.fromTViewValue, R.id.toTViewValue, R.id.pzaTViewValue,
                R.id.stateTViewValue, R.id.delDValue, R.id.delAValue, R.id.rotazioneViewValue,
                R.id.aeromobileTViewValue, R.id.etdTViewValue, R.id.etaTViewValue};
        for (int i = 0; i < views.length; i++) {
            assertEquals(expected[i], text(detail, AZ1701, views[i]));
        }

        // A null estimated time is skipped like a missing one, without breaking the refresh.
        ((JSONObject) LocalCache.getInstance().get("flightDetail/" + AZ1701)).getJSONObject("flight")
                .put("dat_stimata_partenza", JSONObject.NULL);
        // No assertion follows. The test passes as long as the refresh throws nothing on the JSON
        // null.
        detail.refreshFlightPages();
    }

    @Test
    public void eachOpenedFlightAddsOneTabAndNeverTwice() throws Exception {
        open(0, AZ1701);
        open(1, FR4322);
        // Reopening AZ1701 selects its existing tab, so the list stays at two tabs, in the order
        // the flights were first opened.
        FlightDetailsListH detail = open(0, AZ1701);
        assertEquals(Arrays.asList("AZ01701", "FR04322"), tabTitles(detail));
        assertEquals("BERGAMO (BGY)", text(detail, FR4322, R.id.toTViewValue));
    }

    @Test
    public void serviceButtonAsksForTheSelectedFlightAndShowsTheAnswer() throws Exception {
        final FlightDetailsListH detail = open(0, AZ1701);
        FloatingActionMenu menu = (FloatingActionMenu) detail.findViewById(R.id.menu_labels_right);
        List<FloatingActionButton> buttons = new ArrayList<FloatingActionButton>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Children without a tag are skipped, so only the service buttons are counted.
            if (menu.getChildAt(i).getTag() != null) {
                buttons.add((FloatingActionButton) menu.getChildAt(i));
            }
        }
        // Two buttons, one for each entry in the cached sabreServices.
        assertEquals(2, buttons.size());
        assertEquals("Passeggeri", buttons.get(0).getLabelText());
        buttons.get(0).performClick();
        Host.waitFor(() -> text(detail, AZ1701, R.id.sabreViewContent).contains("Passeggeri"));
        String shown = text(detail, AZ1701, R.id.sabreViewContent);
        assertTrue(shown, shown.contains("\"prenotati\":\u00a0172"));
    }

    @Test
    public void closeRemovesTheLastFlightTellsTheServerAndReturnsToTheListWhenNoneIsLeft() throws Exception {
        open(0, AZ1701);
        FlightDetailsListH detail = open(1, FR4322);
        View close = detail.findViewById(R.id.closeTabButton);
        // The first close removes FR4322, the flight opened last. It also removes that flight from
        // the service's filters and from the cache, and it starts no activity while a tab is left.
        close.performClick();
        Host.waitFor(() -> Host.service.currFilters.size() == 1);
        assertEquals(Arrays.asList("AZ01701"), tabTitles(detail));
        assertEquals(Arrays.asList(AZ1701), Host.service.currFilters);
        assertNull(LocalCache.getInstance().get("flightDetail/" + FR4322));
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Closing the last tab empties the pager and sends the user back to the list.
        close.performClick();
        assertEquals(0, tabTitles(detail).size());
        assertBackToTheList(detail);
    }

    @Test
    public void backBringsTheFlightListToTheFront() throws Exception {
        FlightDetailsListH detail = open(0, AZ1701);
        detail.onBackPressed();
        assertBackToTheList(detail);
        // Back does not finish the detail activity. It only brings the list to the front.
        assertFalse(detail.isFinishing());
    }

    @Test
    public void disconnectMarksTheTitleOfflineInRedAndConnectClearsIt() throws Exception {
        final FlightDetailsListH detail = open(0, AZ1701);
        Host.service.socket.disconnect();
        // A disconnect makes the title end in " OFFLINE" and turns it red. Connecting again
        // restores the plain title.
        Host.waitFor(() -> detail.getTitle().toString().endsWith(" OFFLINE"));
        assertEquals("SyraTro OFFLINE", detail.getTitle().toString());
        assertEquals(Color.RED, detail.getTitleColor());
        Host.service.socket.connect();
        Host.waitFor(() -> !detail.getTitle().toString().contains("OFFLINE"));
        assertEquals("SyraTro", detail.getTitle().toString());
    }

    @Test
    public void serverErrorForAnUnknownFlightLeavesItsDetailEmpty() throws Exception {
        FragmentFlightList departures = (FragmentFlightList) list.getFragmentManager().getFragments().get(0);
        // An id the server does not know, opened straight from the departures fragment.
        departures.moveToDetailFlight("0000000-ignoto");
        Robolectric.buildActivity(FlightDetailsListH.class, shadowOf(list).getNextStartedActivity()).setup();
        // Opening a known flight afterwards gives the unknown flight's error answer time to arrive
        // through the wait in open.
        FlightDetailsListH detail = open(0, AZ1701);
        assertNull(LocalCache.getInstance().get("flightDetail/0000000-ignoto"));
        // The unknown flight still gets a page. It shows only its id's first seven characters, and
        // every other field stays empty.
        assertEquals("0000000", text(detail, "0000000-ignoto", R.id.flightIdText));
        assertEquals("", text(detail, "0000000-ignoto", R.id.fromTViewValue));
        assertEquals("CATANIA (CTA)", text(detail, AZ1701, R.id.fromTViewValue));
    }
}
