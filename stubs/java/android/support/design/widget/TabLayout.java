/*
 * Stand-in for the design library's android.support.design.widget.TabLayout, which no registry here
 * serves: one text tab a page of the pager, titled by its adapter, the selected one in another colour.
 * A tap selects the page; the tabs follow the pager and, with autoRefresh, the adapter's changes.
 */
package android.support.design.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TabLayout extends LinearLayout {
    private ViewPager pager;
    private int selected = -1;

    /**
     * Here a tab is a TextView added as a child of the layout, unlike the design library, where
     * TabLayout.Tab is not a view and getTabAt returns that object.
     */
    public static class Tab extends TextView {
        Tab(Context context) {
            super(context);
        }
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setupWithViewPager(ViewPager viewPager, boolean autoRefresh) {
        pager = viewPager;
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        if (autoRefresh) {
            try {
                // This support library release keeps the observer registration package-private.
                Method register = PagerAdapter.class.getDeclaredMethod("registerDataSetObserver", DataSetObserver.class);
                register.setAccessible(true);
                register.invoke(pager.getAdapter(), new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        populate();
                    }
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        populate();
    }

    private void populate() {
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            Tab tab = new Tab(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 24, 0, 24);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        // A position with no tab leaves no tab selected.
        selected = position < getTabCount() ? position : -1;
        for (int i = 0; i < getTabCount(); i++) {
            getTabAt(i).setTextColor(i == selected ? Color.WHITE : Color.rgb(150, 170, 210));
        }
    }

    public int getSelectedTabPosition() {
        return selected;
    }

    public int getTabCount() {
        return getChildCount();
    }

    public Tab getTabAt(int index) {
        return (Tab) getChildAt(index);
    }
}
