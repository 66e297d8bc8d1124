// Stand-in for ViewPagerIndicator (com.viewpagerindicator; the served one is built for the old
// support ViewPager): PageIndicator, for the AndroidX ViewPager.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/** A view showing which page of a ViewPager is current; it is told the pager's page changes. */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);
}
