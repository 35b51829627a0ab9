/*
 * Supplies a new fragment for each tab position of the pager in MainActivity, in the tab order
 * Jabatan, Pangkat, Gaji, Pendidikan, with the page count given by the caller.
 */
package id.co.velsaren.easnmagetan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public MainPagerAdapter(FragmentManager fragmentManager, int numOfTabs) {
        super(fragmentManager);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 3 yield null, so the count passed in must not exceed four.
        switch (position) {
            case 0:
                return new RiwayatJabatanFragment();
            case 1:
                return new RiwayatPangkatFragment();
            case 2:
                return new RiwayatGajiFragment();
            case 3:
                return new RiwayatPendidikanFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
