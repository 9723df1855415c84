/*
 * Stand-in for the support library's android.support.v4.app.Fragment, which no registry here serves:
 * the framework's Fragment, which already has every member that the app calls.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
