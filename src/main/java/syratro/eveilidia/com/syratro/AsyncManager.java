/*
 * Runs a started Android service that keeps one Socket.IO connection to a fixed server and links
 * it with the rest of the app through local broadcasts. Screens send "asyncRequest" broadcasts,
 * and the receiver turns them into socket emits, mostly resending the sorted list of flight ids
 * the user has open. Server events are parsed, stored in LocalCache and announced with further
 * local broadcasts. Every outgoing message carries the shared payload field, which refreshPayload
 * rebuilds from currFilters and the app-wide UUID. The receiver is registered in onCreate, and the
 * socket is created and connected in onStartCommand.
 */
package syratro.eveilidia.com.syratro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncManager extends Service {

    public static final String SERVER_PROTOCOL = "http";
    /**
     * Default host, used by onStartCommand only when the syratro.server.host system property is
     * unset.
     */
    public static final String SERVER_HOST = "192.168.10.101";
    public static final String SERVER_PORT = "3000";
    /**
     * Body sent with every emit, rebuilt by refreshPayload. Each rebuild replaces the object,
     * while the login branch adds fields to the current one.
     */
    JSONObject payload;
    /**
     * Created once in onStartCommand and null until then.
     */
    Socket socket;
    /**
     * Flight ids sent to the server as the user's filters, sorted after each change. Adding does
     * not check for duplicates, and remove drops only the first match.
     */
    ArrayList<String> currFilters = new ArrayList<String>();

    public static Logger logger = Logger.getLogger("AsyncManager");

    /**
     * Handles local "asyncRequest" broadcasts. The "type" extra selects the action, and the other
     * extras carry its arguments.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            System.out.println("Async Manager Receiver..received messaage ");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                String messageType = bundle.getString("type");
                switch (messageType){

                    // Closing a detail drops the id from the filters and resends the smaller list.
                    // It also evicts the cached detail that the serverMessage handler stored under
                    // flightDetail/<id>.
                    case "closeFlightDetail":
                        String flightId = bundle.getString("id");
                        currFilters.remove(flightId);
                        // Sorting keeps the sent order independent of the order flights were
                        // opened, e.g. opening B then A sends [A, B].
                        Collections.sort(currFilters);
                        // An empty info map gives every filter the plain {id: id} entry in
                        // filters_info.
                        refreshPayload(currFilters, new HashMap<String, JSONObject>());
                        socket.emit("updateUserFilters",payload);
                        LocalCache.getInstance().remove("flightDetail/"+bundle.getString("id"));
                        System.out.println("Cancellazione di un elemento dall'insieme di filtri");
                        break;

                    case "flightDetail":
                        // Opening a detail adds its id and sends the larger filter list.
                        currFilters.add(bundle.getString("id"));
                        Collections.sort(currFilters);
                        refreshPayload(currFilters, new HashMap<String, JSONObject>());
                        socket.emit("updateUserFilters",payload);
                        System.out.println("Emit UpdateFilters"+payload);
                        break;

                    case "alitaliaLogin":
                        String username = bundle.getString("username");
                        String password = bundle.getString("password");
                        try {
                            // Credentials are added to the current payload object rather than a
                            // fresh one, and the reply is handled by the login response listener
                            // in onStartCommand.
                            payload.put("username",username);
                            payload.put("password",password);
                            System.out.println("Emetto la richiesta di accesso!!");
                            socket.emit("alitaliaLogin",payload);
                        } catch (JSONException e) {
                            System.err.println("Error during authorization!");
                        }
                        break;

                    case "additionalFlightService":
                        // Attaches an extra service to one flight: looks up the service id in the
                        // cached service list and sends a filters_info entry carrying that
                        // service's request data.
                        String id = bundle.getString("flightId");
                        String serviceId = bundle.getString("id");
                        JSONObject updateFilterInfoJson = new JSONObject();
                        JSONArray data = new JSONArray();

                        JSONObject singleData = new JSONObject();
                        try {
                            singleData.put("id",serviceId);
                            JSONArray services  = (JSONArray) LocalCache.getInstance().get("sabreServices");
                            // Stops at the first entry whose id matches. With no match, data stays
                            // empty and the entry is sent with an empty extras array.
                            for(int i=0;i<services.length();i++){
                                JSONObject curr = services.getJSONObject(i);
                                if(curr.getString("id").equals(serviceId)){
                                    String baseUrl = curr.getString("baseUrl");
                                    String name = curr.getString("name");
                                    // Query string built from the flight id and the service name,
                                    // e.g. flight X1 and service svc give id_volo=X1&service=svc.
                                    String queryParam = "id_volo="+id+"&service="+name;
                                    singleData.put("baseUrl",baseUrl);
                                    singleData.put("type",curr.getString("type"));
                                    singleData.put("queryParam",queryParam);
                                    data.put(singleData);
                                    break;
                                }
                            }
                            updateFilterInfoJson.put("extras",data);
                            updateFilterInfoJson.put("id",id);
                            Map<String,JSONObject> updateFilterInfo = new HashMap<String,JSONObject>();
                            updateFilterInfo.put(id,updateFilterInfoJson);
                            // Only this flight's entry carries the extras, and other filters fall
                            // back to {id}. If the flight id is not in currFilters, refreshPayload
                            // never reads this map entry.
                            refreshPayload(currFilters,updateFilterInfo);
                            System.out.println("UpdateUserfilter.. "+payload);
                            socket.emit("updateUserFilters",payload);
                        } catch (JSONException e) {
                            System.err.println("Errore durante l'esecuzione dello script... ");
                        }
                        break;
                }

            }

        }
    };

    /**
     * Builds an initial payload at construction. getUUID reads the uuid that SyraTroApp.onCreate
     * puts in LocalCache.
     */
    public AsyncManager() {
        System.out.println("Start del servizio .................................. di socket.io");
        refreshPayload(currFilters, new HashMap<String, JSONObject>());
    }


    /**
     * Replaces payload with {user: {...}}, holding the UUID (also as identifier), a zeroed
     * position, the filter ids and a filters_info object keyed by id. Each id takes its entry from
     * updateFiltersInfo when present, else {id: id]. For example, filters [A, B] with info only
     * for B give {A: {id: A}, B: <info>}. On a JSON error, payload stays without the user object.
     */
    private void refreshPayload(List<String> filters, Map<String,JSONObject> updateFiltersInfo) {

        JSONObject user = new JSONObject();
        this.payload = new JSONObject();
        try {
            user.put("UUID",getUUID());
            user.put("isSystem",false);
            user.put("allowSystemLog",false);
            user.put("identifier",getUUID());
            user.put("longitude",0.0);
            user.put("latitude",0.0);
            user.put("altitude",0.0);
            user.put("filters", new JSONArray(filters));

            JSONObject filtersInfo = new JSONObject();

            for(String id : filters) {
                if(updateFiltersInfo.containsKey(id)) {
                    filtersInfo.put(id,updateFiltersInfo.get(id));
                } else {
                    JSONObject info = new JSONObject();
                    info.put("id",id);
                    filtersInfo.put(id,info);
                }
            }

            user.put("filters_info",filtersInfo);
            this.payload.put("user",user);
        } catch (JSONException e) {
            System.err.println("Refresh Payload error"+e);
        }
    }

    /**
     * The cast expects LocalCache to hold a String under uuid.
     */
    String getUUID() {
        return (String) LocalCache.getInstance().get("uuid");
    }

    @Override
    public void onDestroy() {
        System.out.println("On Destroy called");
        // Unregistering and disconnecting here stops broadcasts and socket events from reaching
        // the service after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (socket != null) {
            socket.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receives only broadcasts sent with the "asyncRequest" action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("asyncRequest"));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Start del command!! ");
        super.onStartCommand(intent, flags, startId);
        // A repeated start command keeps the existing connection instead of building a second
        // socket.
        if (socket != null) {
            return START_STICKY;
        }

        try {
            String socketPath = SERVER_PROTOCOL+"://"+System.getProperty("syratro.server.host", SERVER_HOST)+":"+SERVER_PORT;
            System.out.println("Run della socket manager "+socketPath);
            socket = IO.socket(socketPath);
            // Each on() returns the socket, so the handlers are chained. They run on the socket
            // library's thread, not the main thread.
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Socket Connected!"+payload);

                    // Rebuilds the payload first so the current filters go with the authentication
                    // request after each connect or reconnect.
                    refreshPayload(currFilters, new HashMap<String, JSONObject>());
                    socket.emit("authenticationRequest",payload);

                    // Announces the link state on the "network-*" action. The disconnect handler
                    // sends the same action with status error.
                    Intent intent = new Intent("network-*");
                    intent.putExtra("timestamp",new Date());
                    intent.putExtra("status","connected");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }
            }).on("authenticationResponse", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // authentication completed! .. start flight list request!
                    System.out.println("Auth completed! Request FlightListActivity");
                    // Once authenticated, requests both the flight list and the service list.
                    // Their replies are handled by the listeners below.
                    socket.emit("allFlights",payload);
                    socket.emit("sabreServicesList",payload);

                }
            }).on("alitaliaLogin-response", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Authorization Response !"+payload);
                    try {
                        // The first argument must be a JSONObject. It is cached under loginResult,
                        // and the bare loginResponse broadcast tells listeners to read it from
                        // LocalCache.
                        JSONObject loginResult = (JSONObject) args[0];
                        LocalCache.getInstance().set("loginResult", loginResult);

                        Intent intent = new Intent("loginResponse");
                        // Send locally.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    } catch (Exception e) {
                        System.err.println("Error parsing loginResponse Alitalia "+e);
                    }
                }
            }).on("sabreServicesList-response", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                        // Caches the service list that the additional-service branch and
                        // FlightDetailFragment use to look up services by id.
                        LocalCache.getInstance().set("sabreServices", (JSONArray) args[0]);
                        Intent intent = new Intent("sabreServiceUpdateEvent");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }).on("allFlights-response", new Emitter.Listener() {
                @Override
                    public void call(Object... args) {
                   System.out.println("FlightListActivity response"+args[0]);
                   JSONArray flightList = null;
                   try {


                   // The reply is a JSON string whose "objects" array holds the flights.
                   JSONObject flightObj = new JSONObject((String) args[0]);
                   flightList = flightObj.getJSONArray("objects");

                    Intent intent = new Intent("flightListUpdateEvent");
                    intent.putExtra("flightListEvent",new Date());

                    JSONArray departures = new JSONArray();
                    JSONArray arrivals = new JSONArray();
                    // Splits flights by the trimmed nat field: D goes to departures, A to
                    // arrivals, and any other value is dropped.
                    for(int k=0;k<flightList.length();k++) {
                        JSONObject currFlight = flightList.getJSONObject(k);
                        if(currFlight.getString("nat").trim().equals("D"))
                            departures.put(currFlight);
                        if(currFlight.getString("nat").trim().equals("A"))
                            arrivals.put(currFlight);
                    }
                    LocalCache.getInstance().set("flightList/departures",departures);
                    LocalCache.getInstance().set("flightList/arrivals",arrivals);
                    // Broadcast only after both lists are cached, so listeners read the new data.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


                } catch (JSONException e) {
                    e.printStackTrace();

                } catch (Exception e) {
                       // retry the request after a short pause
                       try {
                           // Any failure other than a JSON error, such as a reply that is not a
                           // String, waits one second and requests the flight list again.
                           Thread.sleep(1000);
                       } catch (InterruptedException e1) {
                           e1.printStackTrace();
                       }
                       socket.emit("allFlights",payload);
                       e.printStackTrace();
                   }
                    System.out.println("Flight list response.. received "+flightList);

                }
            }).on("serverMessage", new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    System.out.println("Client Message , receiving details "+args[0]);
                    String msg = (String) args[0];
                    try {
                        // The message is a JSON string whose info object may carry a flight
                        // detail, an error message, or both.
                        JSONObject jsonRes = new JSONObject(msg);
                        JSONObject info =jsonRes.getJSONObject("info");
                        if(info.length()>0 && info.has("flight")) {
                            // Stored under flightDetail/<id_volo>, the key FlightDetailFragment
                            // reads and the close branch removes.
                            LocalCache.getInstance().set("flightDetail/"+info.getJSONObject("flight").getString("id_volo"),info);
                            Intent intent = new Intent("flightDetailUpdate");
                            intent.putExtra("flightDetailEvent",new Date());
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                        if(info.has("message") && info.getJSONObject("message").has("error")) {
                            final String error = info.getJSONObject("message").getString("error");
                            // Toasts must be shown on the main thread, so the error is posted to
                            // the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),error,Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        System.err.println(e);
                    } catch (Exception et){
                        System.err.println(et);
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Socket Disconnected!");
            Intent intent = new Intent("network-*");
            intent.putExtra("timestamp",new Date());
            intent.putExtra("status","error");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            });

            System.out.println("Socket.connect!");
            socket.connect();

        }catch (URISyntaxException e) {
            e.printStackTrace();
            System.out.println("Error Connecting");
        } catch (Exception et) {
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    class SocketIOR implements Runnable{


        @Override
        public void run() {
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Socket Connected!");

                }
            }).on("event", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    System.out.println("Socket Disconnected!");
                }
            });
            System.out.println("Socket.connect!");
            socket.connect();

            System.out.println("Runnable exit!!");
            try {
                Thread.sleep(1000000000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };


}
