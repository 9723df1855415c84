package syratro.eveilidia.com.syratro;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, with Robolectric as the host: launches FlightListActivity as Android would, with the
 * flight server stand-in, and prints its screen. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // This uses the same launch as the tests, so it needs node and the server port free or
        // already served.
        FlightListActivity activity = Host.launch();
        System.out.println("== " + activity.getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("[" + tabs.getTabAt(i).getText() + "]");
            // This assumes tab i and page i match, as the rows helper takes the page by index.
            for (String row : FlightListTest.rows(activity, i)) {
                System.out.println("  " + row);
            }
        }
    }
}
