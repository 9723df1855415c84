/*
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity, which no registry here
 * serves: a framework Activity whose support fragment manager holds the framework's one.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // Each call returns a new wrapper, whereas AppCompat returns one shared manager.
        return new FragmentManager(getFragmentManager());
    }
}
