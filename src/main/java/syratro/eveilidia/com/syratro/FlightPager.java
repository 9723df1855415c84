/*
 * ViewPager subclass that adds nothing; both constructors only pass their arguments on, so it
 * behaves like ViewPager.
 */
package syratro.eveilidia.com.syratro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class FlightPager extends ViewPager {
    public FlightPager(Context context) {
        super(context);
    }

    public FlightPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
