/*
 * Stand-in for the support library's android.support.v4.app.FragmentManager, which no registry here
 * serves: what AppCompatActivity.getSupportFragmentManager returns, holding the framework's manager.
 */
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }
}
