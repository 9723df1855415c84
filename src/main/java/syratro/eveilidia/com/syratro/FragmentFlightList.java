/*
 * Shows one page of the flight list, either departures or arrivals, read as a JSONArray from
 * LocalCache. Each flight is rendered through CustomAdapter as a row of flight code, city with
 * airport code, and time. The list is filled when the view is created and again on each
 * flightListUpdateEvent broadcast. Typing or submitting in the search box rebuilds the list from
 * only the cached flights whose code starts with the query. Tapping a row broadcasts a
 * flightDetail request for that flight and opens FlightDetailsListH with the id as its addFlight
 * extra.
 */
package syratro.eveilidia.com.syratro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFlightList extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";
    private int mPage;
    SearchView searchView = null;
    ListView listView = null;
    /**
     * Chooses which cache key getInCache reads; it is set in onCreate from the page number.
     */
    boolean departures = false;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so updates only refill a list
     * while it has a view.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // La nuova lista va gestita
            System.out.println("Receiver ... get notification about services" + intent.getSerializableExtra("flightListEvent"));
            populateList();

        }
    };

    /**
     * Display values for one row, plus the id_volo value that is passed on when the row is tapped.
     */
    class FlightDataItem {
        public String name;
        public String scalo;
        public String hour;
        public String id;

        public FlightDataItem(String name, String scalo, String hour, String id) {
            this.name = name;
            this.scalo = scalo;
            this.hour = hour;
            this.id = id;
        }
    }

    /**
     * Keeps its own reference to the item list so getView can read rows by position.
     */
    class CustomAdapter extends ArrayAdapter<FlightDataItem> {
        private ArrayList<FlightDataItem> objects;

        public CustomAdapter(Context context, int textViewResourceId,
                             ArrayList<FlightDataItem> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused; a new one is inflated only when the ListView offers
            // none.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().
                        getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.flightlistitem, null);
            }
            FlightDataItem i = objects.get(position);
            if (i != null) {
                // Settaggio dei 3 parametri sulla listView.
                TextView nameView = (TextView) v.findViewById(R.id.textFlightListItem);
                TextView scaloView = (TextView) v.findViewById(R.id.fListScaloText);
                TextView hourView = (TextView) v.findViewById(R.id.fListHourText);
                // Each field is set only when the inflated layout contains that view.
                if (nameView != null) {
                    nameView.setText(i.name);
                }
                if (scaloView != null) {
                    scaloView.setText(i.scalo);
                }
                if (hourView != null) {
                    hourView.setText(i.hour);
                }
            }

            return v;
        }
    }

    /**
     * Keeps cached flights whose carrier code plus line code starts with the text,
     * case-sensitively. For example, query AZ1 keeps AZ123 but not AZ210, and an empty query keeps
     * every row. Nothing happens if the cache holds no list yet, and entries that fail to parse
     * are logged and skipped.
     */
    protected void filterListOn(String text) {
        JSONArray dataSet = getInCache();
        if (dataSet != null) {
            JSONArray filteredDataSet = new JSONArray();
            for (int i = 0; i < dataSet.length(); i++) {
                try {
                    JSONObject curr = dataSet.getJSONObject(i);
                    String flightName = curr.getString("cod_vettore") + curr.getString("cod_linea");
                    if (flightName.startsWith(text)) {
                        filteredDataSet.put(dataSet.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    System.err.println(e);
                }
            }
            populateList(filteredDataSet);
        }
        // Callback sulla popolazione della lista utilizzando dataSet filtrato
    }

    /**
     * Builds one row per flight and replaces the list's adapter; a null array leaves the current
     * rows untouched. For nat A the time and airport come from the arrival fields instead of the
     * departure ones. A flight with a missing field or a too-short time is logged and dropped
     * without failing the whole list.
     */
    protected void populateList(JSONArray dataFlightList) {
        // Controllo sulla lista
        if (dataFlightList != null) {
            ArrayList<FlightDataItem> items = new ArrayList<FlightDataItem>();
            for (int i = 0; i < dataFlightList.length(); i++) {
                try {
                    JSONObject currFlight = (JSONObject) dataFlightList.get(i);
                    String hour = currFlight.getString("dat_stimata_partenza");
                    // Characters 11 to 16 of the timestamp are taken as the time, e.g. "2020-01-01
                    // 08:45:00" gives "08:45"; a shorter string, such as a null time, skips the row.
                    hour = hour.substring(11, 16);
                    String codScalo = currFlight.getString("cod_scalo_partenza");
                    if ("A".equals(currFlight.getString("nat"))) {
                        hour = currFlight.getString("dat_stimata_arrivo");
                        hour = hour.substring(11, 16);
                        codScalo = currFlight.getString("cod_scalo_arrivo");
                    }

                    // The row title joins carrier and line codes, so AZ and 123 give AZ123. The
                    // second text is the city followed by the airport code.
                    items.add(new FlightDataItem(
                            currFlight.getString("cod_vettore") +
                                    currFlight.getString("cod_linea"),
                            currFlight.getString("city") + " " +
                                    codScalo, hour,
                            currFlight.getString("id_volo")));

                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    // Errore nel parse della json
                    System.err.println("Errore nell'iterare il json" + e);
                }
            }
            CustomAdapter flightList = new CustomAdapter(getContext(), R.layout.flightlistitem, items);

            listView.setAdapter(flightList);
        }
    }

    /**
     * Returns null while the key is absent from the cache, which the callers treat as nothing to
     * show.
     */
    protected JSONArray getInCache() {
        JSONArray dataFlightList;
        if (!departures) // Discriminazione sull'arrivo che va messo a false se dobbiamo andare ad arrivi
        {
            dataFlightList = (JSONArray) LocalCache.getInstance().get("flightList/arrivals");
        } else {
            dataFlightList = (JSONArray) LocalCache.getInstance().get("flightList/departures");
        }
        return dataFlightList;
    }

    protected void populateList() {
        JSONArray dataFlightList = getInCache();
        populateList(dataFlightList);
        // Popolazione della lista in base alle informazioni presenti in cache
    }

    /**
     * The detail request is broadcast before the activity starts, and the new activity adds the id
     * as a tab.
     */
    protected void moveToDetailFlight(String flightId) {
        Intent i = new Intent(getContext(), FlightDetailsListH.class);
        i.putExtra("addFlight", flightId);
        Intent asyncIntent = new Intent("asyncRequest");
        asyncIntent.putExtra("type", "flightDetail");
        asyncIntent.putExtra("id", flightId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(asyncIntent);
        startActivity(i);
    }

// newInstance constructor for creating fragment with arguments

    public static FragmentFlightList newInstance(int page) {
        // The page number goes into the arguments so it is restored with the fragment;
        // FragmentFlightListAdapter passes position plus one.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        FragmentFlightList fragment = new FragmentFlightList();
        fragment.setArguments(args);
        return fragment;
    }

    // Store instance variables based on arguments passed

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance, which sets the arguments read here.
        mPage = getArguments().getInt(ARG_PAGE);
        // Page numbers start at 1: page 1, the first tab (Partenze), is the departures page.
        departures = mPage == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flight_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlightDataItem rowContent = (FlightDataItem) parent.getItemAtPosition(position);
                System.out.println("Item clicked " + id + " " + rowContent.id);
                // Click su un elemento della lista, per vedere le info di dettaglio
                //Spostarsi to activity --> E in quel caso aggiungera il volo e fara le query relative alle informazioni del volo
                moveToDetailFlight(rowContent.id);
            }
        });
        System.out.println("FlightListActivity ......... create");
        // Assegna l'evento di dataUpdate al back-end.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("flightListUpdateEvent"));
        // Fills the list with whatever is already cached, before any update arrives.
        populateList();
        searchView = (SearchView) view.findViewById(R.id.flightSearchListView);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ONCLICK, search .. . OPACITA' della lista e minchiate varie!! ");
            }
        });
        // Each keystroke refilters from the full cached list, so deleting characters brings rows
        // back.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering the list for text View
                System.out.println("onQuery Text Submit!");
                filterListOn(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering the list for text View
                System.out.println("Query text change");
                filterListOn(newText);
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registration done in onCreateView.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }
}
