package syratro.eveilidia.com.syratro;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher activity: the two flight list pages (Partenze, Arrivi) under their tabs; starts the
 * background AsyncManager service that fills them.
 */
public class FlightListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight_list);
        ViewPager vpPager = (ViewPager) findViewById(R.id.flightPager);
        // The adapter goes in before the tabs are wired, because setupWithViewPager reads the
        // pager's adapter to make one tab per page.
        vpPager.setAdapter(new FragmentFlightListAdapter(getSupportFragmentManager(), this));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(vpPager, true);
        System.out.println("Avvio del servizio AsyncManager");
        // A repeated start reaches the running service, which keeps its socket.
        startService(new Intent(this, AsyncManager.class));
    }
}
