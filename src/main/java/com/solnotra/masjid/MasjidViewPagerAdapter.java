/*
 * Supplies the four pages of a tabbed pager: masjid list, events, qibla direction and prayer
 * times, each with a localized title.
 */
package com.solnotra.masjid;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

public class MasjidViewPagerAdapter extends FragmentPagerAdapter {
    Context ctx;
    public MasjidViewPagerAdapter(Context c, FragmentManager fm) {
        super(fm);

        ctx = c;

    }




    /**
     * FragmentPagerAdapter calls this only when it holds no fragment for the position yet. Any
     * position other than 0, 1 or 2 falls through to the prayer time page.
     */
    @Override public Fragment getItem(int position) {

        Log.w(getClass().getSimpleName(),"position="+String.valueOf(position));
        if (position == 0) {
            Log.w(getClass().getSimpleName(),"MasjidFragment.newInstance()");
            return MasjidFragment.newInstance();
        } else if (position == 1) {
            Log.w(getClass().getSimpleName(),"EventInfoFragment.newInstance()");
            return EventInfoFragment.newInstance(0);

        } else if (position == 2) {
            Log.w(getClass().getSimpleName(),"QiblaDirectionFragment.newInstance()");
            return QiblaDirectionFragment.newInstance();
        }else {
            return PrayTimeFragment.newInstance();
        }
    }

    /**
     * Starts with the masjid title, so position 0 and any position outside 1 to 3 get it.
     */
    @Override public String getPageTitle(int position) {
        String title=ctx.getString(R.string.masjid);
        if (position == 1) {
            title=ctx.getString(R.string.events);
        } else if (position == 2) {
            title=ctx.getString(R.string.qibla);
        } else if (position == 3) {
            title=ctx.getString(R.string.pray_time);
        }

        return title;
    }

    /**
     * Must match the branches above, where positions 0 to 3 map to the four fragments.
     */
    @Override public int getCount() {
        return 4;
    }

}
