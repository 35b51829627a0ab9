/*
 * Supplies the four history fragments behind the main tab pager, one per position, with the page
 * count set by the caller.
 */
package id.co.velsaren.epersonalmagetan;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

  int mNumOfTabs;

  public MainPagerAdapter(FragmentManager fm, int numOfTabs) {
    super(fm);
    this.mNumOfTabs = numOfTabs;
  }

  /**
   * Each call builds a new fragment; positions beyond 3 get null.
   */
  @Override
  public Fragment getItem(int position) {

    switch (position) {
      case 0:
        return new RiwayatJabatanFragment();
      case 1:
        return new RiwayatPangkatFragment();
      case 2:
        return new RiwayatGajiFragment();
      case 3:
        return new RiwayatPendidikanFragment();

      default:
        return null;
    }
  }

  @Override
  public int getCount() {
    return mNumOfTabs;
  }
}
