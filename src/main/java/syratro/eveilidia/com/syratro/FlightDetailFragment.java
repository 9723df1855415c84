/*
 * Shows one flight's detail, built from the JSON that AsyncManager caches in LocalCache under
 * flightDetail/<id>. newInstance puts the flight id into the arguments, and onCreateView reads it
 * back and inflates the layout. onActivityCreated then calls refreshInfo, once the view exists.
 * refreshInfo fills the text views from the flight object, its rotation flight and the extra
 * service outputs, and it is public so it can be called again to redraw after new data arrives.
 */
package syratro.eveilidia.com.syratro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the details of a single flight.
 */
public class FlightDetailFragment extends Fragment {


  /**
   * Set from the arguments in onCreateView, and null before that.
   */
  public String getFlightId() {
    return flightId;
  }

  private String flightId;



  public void refreshInfo() {
    // Labels indexed by the numeric cod_fase_volo phase code, e.g. code 3 shows Decollo.
    String[] ARR_FASE_VOLO_STR = {"---","In Piazzola","Sblocco","Decollo","Atterraggio","Blocco"};
    System.out.println("Refresh Delle informazioni della scheda di dettaglio "+this.flightId+" "+getView()+" "+this.isVisible());
    // Does nothing until both the id and the view exist.
    if(flightId!= null && getView() !=null) {
      JSONObject flightInfoDetail = (JSONObject) LocalCache.getInstance().get("flightDetail/"+flightId);
      JSONObject flightDetail = null;
      JSONObject extraInfo =null;
      // A missing or malformed cache entry leaves flightDetail, extraInfo or both null, and the
      // matching section below is skipped.
      try {
        flightDetail= flightInfoDetail.getJSONObject("flight");
        extraInfo = flightInfoDetail.getJSONObject("extra");
      } catch (JSONException e) {
        System.err.println("Errore nella lettura delle informazioni di volo");
      } catch (Exception genError) {
        System.err.println("Generic error on refreshInfo flight "+genError);
      }
      TextView idVoloText =(TextView) getView().findViewById(R.id.flightIdText);
      // Shows only the first seven characters of the id.
      idVoloText.setText(flightId.substring(0,7));
      if(flightDetail !=null) {
       try {
         // The stand field follows the direction: nat D shows cod_pza_partenza, and any other
         // value shows cod_pza_arrivo.
         String pza = "cod_pza_arrivo";
         if ("D".equals(flightDetail.getString("nat")))
           pza = "cod_pza_partenza";

          TextView fromView = (TextView) getView().findViewById(R.id.fromTViewValue);
          fromView.setText(flightDetail.getString("city_from") + " (" + flightDetail.getString("cod_scalo_partenza") + ")");
          TextView toView = (TextView) getView().findViewById(R.id.toTViewValue);
          toView.setText(flightDetail.getString("city_to") + " (" + flightDetail.getString("cod_scalo_arrivo") + ")");
          TextView pzaView = (TextView) getView().findViewById(R.id.pzaTViewValue);
          pzaView.setText(flightDetail.getString(pza));

          TextView delDepartureView = (TextView) getView().findViewById(R.id.delDValue);
          delDepartureView.setText(flightDetail.getString("qua_ritardo"));
          TextView delArrivalView = (TextView) getView().findViewById(R.id.delAValue);
          delArrivalView.setText(flightDetail.getString("qua_ritardo_arrivo"));

          // Rotation-flight fields are filled only when volo_rotazione is present. Otherwise those
          // views keep their previous text.
          if(flightDetail.has("volo_rotazione")) {
            JSONObject voloRotazione = flightDetail.getJSONObject("volo_rotazione");

            TextView rotazioneView = (TextView) getView().findViewById(R.id.rotazioneViewValue);
            rotazioneView.setText(voloRotazione.getString("id_volo").substring(0,7));
            TextView rDelArrivalView = (TextView) getView().findViewById(R.id.rDelArrival);
            rDelArrivalView.setText(voloRotazione.getString("qua_ritardo_arrivo"));
            TextView rDelDepartureView = (TextView) getView().findViewById(R.id.rDelDeparture);
            rDelDepartureView.setText(voloRotazione.getString("qua_ritardo"));

            TextView aeromobileView = (TextView) getView().findViewById(R.id.aeromobileTViewValue);
            aeromobileView.setText(voloRotazione.getString("cod_matr_aeromobile"));
            TextView retaView = (TextView) getView().findViewById(R.id.RetaTViewValue);
            retaView.setText(voloRotazione.getString("dat_stimata_arrivo").substring(11,16));


          }
         TextView stateValueView = (TextView) getView().findViewById(R.id.stateTViewValue);
         // The raw code is written first and then replaced by its label from ARR_FASE_VOLO_STR.
         stateValueView.setText(flightDetail.getString("cod_fase_volo"));
         int statoVolo = Integer.parseInt(flightDetail.getString("cod_fase_volo"));
         stateValueView.setText(ARR_FASE_VOLO_STR[statoVolo]);

         TextView etdView = (TextView) getView().findViewById(R.id.etdTViewValue);
         // Shows characters 11 to 15 of the estimated time strings, five characters each.
         etdView.setText(flightDetail.getString("dat_stimata_partenza").substring(11,16));
         TextView etaView = (TextView) getView().findViewById(R.id.etaTViewValue);
         etaView.setText(flightDetail.getString("dat_stimata_arrivo").substring(11,16));
        } catch (JSONException | StringIndexOutOfBoundsException e) {
          // A missing field or too-short string stops filling at that point, and views already set
          // keep their new text.
          System.err.println(e);
        }
      } else {
        System.err.println("No Flight detail");
      }
      StringBuffer extra = new StringBuffer();


        if(extraInfo !=null) {

          // Each key of the extra object is a service id. Its value is that service's output,
          // shown under the service's name.
          Iterator<String> keys = extraInfo.keys();

          while (keys.hasNext()) {
            String currKey = keys.next();
            JSONArray sabreServices = (JSONArray) LocalCache.getInstance().get("sabreServices");
            String serviceName = "";
            try {
              for (int i = 0; i < sabreServices.length(); i++) {
                // Matches the key numerically against the cached service ids. With no match, the
                // heading stays empty.
                if (sabreServices.getJSONObject(i).getInt("id") == Integer.parseInt(currKey)) {
                  serviceName = sabreServices.getJSONObject(i).getString("name");
                  break;
                }

              }
              String jsonStr = extraInfo.getString(currKey);
              // Spaces become &nbsp; and newlines <br> because Html.fromHtml collapses plain
              // whitespace, which would flatten the output's layout.
              jsonStr = jsonStr.replace(" ","&nbsp;");
              jsonStr = jsonStr.replace("\n","<br>");
              extra.append("<b>" + serviceName + "</b><br><pre>"+ jsonStr +"</pre><br><br>");
            } catch (JSONException e) {
              System.err.println("Error getting content from json extra service " + e);
              continue;
            }
          }

          // The extras view is written only when at least one entry was built. Otherwise it keeps
          // its earlier text.
          if (extra.length() > 0) {
            TextView tvExtra =(TextView) getView().findViewById(R.id.sabreViewContent);
            tvExtra.setText(Html.fromHtml(extra.toString()));
          }
        } else {
          System.err.println("No extra info found!");
        }




    }


  }

  /**
   * Only the flight id goes into the arguments. The page is printed but not stored.
   */
  public static FlightDetailFragment newInstance(int page, String flightId) {
    System.out.println("NewInstance : fligthDetailFragment "+page+" "+flightId);
    FlightDetailFragment fragment = new FlightDetailFragment();
    Bundle args = new Bundle();
    args.putString(ARG_FLIGHT_ID, flightId);
    fragment.setArguments(args);
    return fragment;
  }

  private static final String ARG_FLIGHT_ID = "flightId";
  private static final String ARG_SERVICES = "services";

  private String mParam1;
  private String mParam2;

  public FlightDetailFragment() {
    // Required empty public constructor
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    refreshInfo();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Reading the id here means refreshInfo finds it when onActivityCreated calls it afterwards.
    flightId = getArguments().getString(ARG_FLIGHT_ID);
    System.out.println("OnCreateView, "+getArguments()+" "+this.flightId);
    // Inflate the layout for this fragment
    View  v = inflater.inflate(R.layout.fragment_flight_detail, container, false);
    View scrollView = v.findViewById(R.id.flightDetailScrollView);
    System.out.println("Scroll view: "+scrollView);
    scrollView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {

        System.out.println(">>>>>>>>>>>>>>>>>>>>>>O>>>>>>>>>>>>>>>>>>><< n LONG CLICK PRESSED!!!");

        // Returning false leaves the long click unconsumed.
        return false;
      }
    });
    return v;

  }

}
