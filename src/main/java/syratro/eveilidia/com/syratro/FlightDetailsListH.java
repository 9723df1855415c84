/*
 * Shows one pager tab per opened flight detail, using the static flightsId list as the source of
 * tabs, since that list outlives each activity instance. onCreate adds the flight named by the
 * addFlight extra to that list and registers three local broadcast receivers. restorePages then
 * copies every id into a fresh FlightTabAdapter and asks each fragment to refresh. A
 * flightDetailUpdate broadcast refreshes all pages, and a network broadcast toggles an OFFLINE
 * suffix on the title. Floating menu buttons, built from the cached sabreServices list, send
 * asyncRequest broadcasts carrying the selected tab's flight id. The close button removes the last
 * id from both flightsId and the adapter, and returns to the flight list once none remain.
 */
package syratro.eveilidia.com.syratro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightDetailsListH extends AppCompatActivity {

    /**
     * Pager adapter keyed by flight id: tabs holds ids in display order, tabsMap caches the
     * fragment built or shown for each id so getItem returns the same instance on repeated calls.
     */
    class FlightTabAdapter extends FragmentPagerAdapter {
        /**
         * Flight ids in tab order. A page's position is its index here, so every add or remove is
         * followed by notifyDataSetChanged.
         */
        private ArrayList<String> tabs;
        private Context context;
        /**
         * An entry is dropped whenever its tab is removed, and entries are only put for ids taken
         * from tabs.
         */
        private Map<String, FlightDetailFragment> tabsMap;

        public FlightTabAdapter(FragmentManager fm, Context context) {
            super(fm);
            System.out.println("Creazione di un nuovo FlightTabAdapter!! ");
            this.tabs = new ArrayList<String>();
            this.context = context;

            tabsMap = new HashMap<String, FlightDetailFragment>();
        }

        // get the number of pages
        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * Lets notifyDataSetChanged relocate an existing fragment by looking up its flight id in
         * tabs. An id no longer present yields POSITION_NONE, so the pager destroys that page. For
         * example, with tabs [A, B, C], after B is removed the fragment for C reports 1.
         */
        @Override
        public int getItemPosition(Object object) {
            FlightDetailFragment cur = (FlightDetailFragment) object;
            int pos = this.getPositionById(cur.getFlightId());
            int result = PagerAdapter.POSITION_NONE;
            System.out.println("GET ITEM POSITION " + cur.getFlightId());
            if (pos < 0) {
                System.err.println("Posizione dell'item non trovata!!!");
            } else {
                result = pos;
                System.out.println("GET ITEM POSITION " + cur.getFlightId() + " ritornata: " + pos);
            }
            return result;
        }

        /**
         * Called by the pager and by refreshFlightPages. A fragment is created only when none is
         * cached for that id, so a refresh reaches the instances already shown.
         */
        @Override
        public Fragment getItem(int position) {
            System.out.println("GET ITEM  " + position + " element : " + tabs.get(position));
            if (!tabsMap.containsKey(tabs.get(position))) {
                System.out.println("Creazione di un fragment di dettaglio");
                tabsMap.put(tabs.get(position), FlightDetailFragment.newInstance(position, tabs.get(position)));
            }
            return tabsMap.get(tabs.get(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            System.out.println("Called destroy item on position " + position);
            super.destroyItem(container, position, object);
        }

        /**
         * The superclass may hand back a fragment already held by the FragmentManager instead of
         * calling getItem. Storing the returned instance keeps tabsMap pointing at the fragment
         * actually displayed.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            System.out.println("Instanciate item " + position);
            FlightDetailFragment f = (FlightDetailFragment) super.instantiateItem(container, position);
            tabsMap.put(tabs.get(position), f);
            System.out.println("Instanciate item " + position + " " + f.getFlightId());
            return f;
        }

        // returns the title to display as the title of each tab
        @Override
        public CharSequence getPageTitle(int position) {
            System.out.println("GET PAGETITLE " + position);
            // The tab title is the first seven characters of the flight id.
            return tabs.get(position).substring(0,7);
        }

        public int getPositionById(String flightId) {
            return tabs.indexOf(flightId);
        }

        /**
         * Drops the most recently added tab and its cached fragment; with no tabs it does nothing.
         * closeFragmentDetail pairs this with removing the last entry of flightsId, so both lists
         * keep the same order.
         */
        public void removeTab() {
            if (tabs.size() > 0) {
                String flightId = tabs.remove(tabs.size() - 1);
                tabsMap.remove(flightId);
                notifyDataSetChanged();
            }
        }

        public void removeTab(String flightId) {
            // Rimozione del tab per id
            int index = tabs.indexOf(flightId);
            // An unknown id only logs an error and leaves the adapter unchanged.
            if (index == -1) {
                System.err.println("Cannot remove tab, not found!" + flightId + " current List : " + tabs);
            } else {
                System.out.println(" RemoveTab " + flightId + " at index : " + index + " current list " + tabs);
                tabsMap.remove(flightId);
                tabs.remove(index);
                System.out.println("Contenuto dell'adapter: " + tabs);
                notifyDataSetChanged();
            }
        }

        /**
         * Appends without checking for duplicates; onCreate keeps repeats out of flightsId before
         * restorePages calls this.
         */
        public void addFlightTab(String flightId) {
            System.out.println("Adding a flight tab" + flightId + " current list " + tabs);
            this.tabs.add(flightId);
            // Aggiunta del tab
            notifyDataSetChanged();
        }
    }

    /**
     * Static, so the open flight ids survive when the activity is recreated. Tab position i
     * corresponds to flightsId.get(i), which handleServiceClicked relies on.
     */
    static ArrayList<String> flightsId = new ArrayList<String>();
    private FlightTabAdapter myPagerAdapter;
    /**
     * Runs on flightDetailUpdate broadcasts. The flightDetailEvent extra is only logged, and every
     * page is refreshed whichever flight changed.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String detailUpdate = intent.getSerializableExtra("flightDetailEvent").toString();
            System.out.println("OnReceive . flightDetail.. " + detailUpdate);
            refreshFlightPages();
        }
    };
    /**
     * Strips any OFFLINE suffix from the title first so it is never appended twice. It then
     * re-adds the suffix in red when status is error, or restores white otherwise.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newTitle = getTitle().toString().replace(" OFFLINE", "");
            if ("error".equals(intent.getStringExtra("status"))) {
                setTitle(newTitle + " OFFLINE");
                setTitleColor(Color.RED);
            } else {
                setTitle(newTitle);
                setTitleColor(Color.WHITE);
            }
        }
    };
    private FloatingActionMenu floatingActionMenu;
    private BroadcastReceiver sabreListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("Sabre List Service event !!!! Invalidate menu");
        }
    };

    /**
     * REORDER_TO_FRONT brings an existing FlightListActivity forward instead of stacking a new
     * one; this activity is not finished.
     */
    protected void gotoFlightList() {
        Intent i = new Intent(this, FlightListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Sends an additionalFlightService request for the clicked service id together with the flight
     * of the currently selected tab.
     */
    private void handleServiceClicked(final Object serviceId) {
        System.out.println("Invio la richiesta di gestione del servizio al background - service");
        Intent asyncIntent = new Intent("asyncRequest");
        asyncIntent.putExtra("type", "additionalFlightService");
        asyncIntent.putExtra("id", serviceId.toString());
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_detail_tabs);
        int currPosition = tabLayout.getSelectedTabPosition();
        String flightId = flightsId.get(currPosition);
        asyncIntent.putExtra("flightId", flightId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(asyncIntent);
    }

    /*
    Crea il menu dinamicamente utilizzando le informazioni presenti nella cache
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilds the floating action menu, not the options menu, from the sabreServices array in
        // LocalCache: one mini button per service, tagged with its id and labelled with its name.
        // Old buttons are removed first so repeated calls do not duplicate them. A missing cache
        // entry leaves the menu empty, and a JSON error stops further buttons being added.
        JSONArray sabreServices = (JSONArray) LocalCache.getInstance().get("sabreServices");
        try {
            floatingActionMenu.removeAllMenuButtons();
            for (int i = 0; sabreServices != null && i < sabreServices.length(); i++) {
                JSONObject currService = (JSONObject) sabreServices.get(i);
                FloatingActionButton currButton = new FloatingActionButton(this);
                currButton.setTag(currService.getInt("id"));
                currButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("Clicked service " + v.getTag() + " ");
                        // The tag carries the service id set above; it is forwarded only when
                        // present.
                        if (v.getTag() != null) {
                            floatingActionMenu.close(true);
                            handleServiceClicked(v.getTag());
                        }
                    }
                });
                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                currButton.setLayoutParams(p);
                currButton.setImageResource(R.drawable.fab_add);
                currButton.setLabelText(currService.getString("name"));
                currButton.setButtonSize(FloatingActionButton.SIZE_MINI);
                floatingActionMenu.addMenuButton(currButton);
            }
        } catch (JSONException e) {
            // Errore de menu
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing before the adapter exists or when no flight is open. Otherwise it removes the
     * last-added flight from flightsId and from the adapter, then sends a closeFlightDetail
     * request for that id.
     */
    protected void closeFragmentDetail() {

        // Controllo su quanti elementi presenti
        if (myPagerAdapter == null || flightsId.size() == 0) {
            return;
        }

        // origin position
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_detail_tabs);
        int currTabIndex = tabLayout.getSelectedTabPosition();
        int newTabIndex = currTabIndex;
        int tabCount = tabLayout.getTabCount();
        if (newTabIndex == 0) {
            newTabIndex = Math.min(currTabIndex + 1, tabCount - 1);
        } else {
            newTabIndex = Math.max(currTabIndex - 1, 0);
        }

        // Rimuove l'ultima tab inserita.
        String flightId = flightsId.remove(flightsId.size() - 1);
        myPagerAdapter.removeTab();

        // Invio l'evento di closeFlightDetail
        Intent asyncIntent = new Intent("asyncRequest");
        asyncIntent.putExtra("type", "closeFlightDetail");
        asyncIntent.putExtra("id", flightId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(asyncIntent);

        // Once the last tab is closed there is nothing left to show, so control returns to the
        // list activity.
        if (flightsId.isEmpty()) {
            gotoFlightList();
        }

        myPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        gotoFlightList();
    }

    /**
     * getItem returns the cached fragment for each id, creating one if absent, and each fragment
     * is asked to reload its data. The page title is read only for logging.
     */
    protected void refreshFlightPages() {
        System.out.println("RefreshFligthPage in detailListH");
        for (int i = 0; i < myPagerAdapter.getCount(); i++) {
            FlightDetailFragment f = (FlightDetailFragment) myPagerAdapter.getItem(i);
            String pageTitle = myPagerAdapter.getPageTitle(i).toString();
            System.out.println("Controllo del pageId per set delle informazioni" + pageTitle + " " + f);
            f.refreshInfo();
        }
    }

    /**
     * Must run after myPagerAdapter is created. It pushes every stored id into the fresh adapter
     * so the tabs match flightsId in order.
     */
    protected void restorePages() {
        for (int i = 0; i < flightsId.size(); i++) {
            String flightId = flightsId.get(i);
            myPagerAdapter.addFlightTab(flightId);
        }
        refreshFlightPages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters all three receivers registered in onCreate, so the destroyed activity stops
        // getting broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sabreListReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
    }

    /**
     * Order matters here: the adapter must exist, and the new flight must already be in flightsId,
     * before restorePages runs. The close button is then aligned vertically with the floating menu
     * icon.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("OnCreate sulla detail flight..............." + flightsId.size());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_details_list_h);
        ViewPager vpPager = (ViewPager) findViewById(R.id.flightPager);
        myPagerAdapter = new FlightTabAdapter(getSupportFragmentManager(), this);
        vpPager.setAdapter(myPagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_detail_tabs);
        tabLayout.setupWithViewPager(vpPager, true);
        System.out.println("Creating new pageAdapter.....");
        Intent i = getIntent();

        // Legge il parametro addFlight
        Bundle extras = i.getExtras();
        if (extras != null) {
            String newFlightID = extras.getString("addFlight");
            // Opening a flight that is already open does not add a second tab.
            if (!flightsId.contains(newFlightID)) {
                flightsId.add(newFlightID);
            }
        }
        System.out.println("Flight Id list :" + flightsId);
        // Assegna l'evento di dataUpdate al back-end.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("flightDetailUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sabreListReceiver, new IntentFilter("sabreServiceUpdateEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, new IntentFilter("network-*"));
        restorePages();

        // Floating action button
        floatingActionMenu = (FloatingActionMenu) findViewById(R.id.menu_labels_right);
        android.support.design.widget.FloatingActionButton closeBtn = (android.support.design.widget.FloatingActionButton) findViewById(R.id.closeTabButton);
        closeBtn.setY(floatingActionMenu.getMenuIconView().getY());
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragmentDetail();
            }
        });
    }

}
