package id.co.velsaren.easnmagetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        Driver.begin();
    }

    private static ListView list(MainActivity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    /** Signs in, opens the main screen, taps the tab and returns the rows its list shows. */
    private static List<String> tabRows(int position, int listId) throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        MainActivity activity = Driver.openMain();
        Driver.tapTab(activity, position);
        return Driver.rows(list(activity, listId));
    }

    /** The header and the first list keep what the layouts give them, and nothing crashed. */
    private static void assertAsInflated(MainActivity activity) {
        assertEquals("||||||", Driver.header(activity));
        assertNull(list(activity, R.id.listViewJabatan).getAdapter());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void headerShowsProfile() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        assertEquals("Budi Santoso, S.Kom.|NIP : 198503142010011002|Kepala Seksi Pengelolaan Data"
                        + "|PNS, III/d|Eselon : IV.a|Pend. : S1 Teknik Informatika|Rp. 3.880.400",
                Driver.header(Driver.openMain()));
    }

    @Test
    public void photoIsShownAndSaved() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        ImageView foto = Driver.openMain().findViewById(R.id.imageViewFoto);

        assertEquals(60, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
        assertTrue(Driver.savedPhoto().length() > 0);
    }

    @Test
    public void jabatanTabListsPositionsWithSplitDates() throws Exception {
        assertEquals(Arrays.asList(
                "01|Maret 2015|Pranata Komputer Pertama|Eselon : -|821.2/145/403.201/2015",
                "07|Oktober 2019|Kepala Seksi Pengelolaan Data|Eselon : IV.a|821.2/310/403.201/2019",
                "| |Calon Pegawai|Eselon : -|821.2/009/403.201/2010"),
                tabRows(0, R.id.listViewJabatan));
    }

    @Test
    public void pangkatTabListsRanks() throws Exception {
        assertEquals(Arrays.asList(
                "01|Januari 2010|Penata Muda (III/a)|Masa Kerja : 0 Tahun, 0 Bulan|813.3/021/403.201/2010",
                "01|April 2014|Penata Muda Tingkat I (III/b)|Masa Kerja : 4 Tahun, 3 Bulan|823.3/077/403.201/2014",
                "01|April 2022|Penata Tingkat I (III/d)|Masa Kerja : 12 Tahun, 3 Bulan|823.3/154/403.201/2022"),
                tabRows(1, R.id.listViewPangkat));
    }

    @Test
    public void gajiTabListsSalaries() throws Exception {
        assertEquals(Arrays.asList(
                "01|Januari 2010|Rp.2.064.100|Masa Kerja : 0 Tahun, 0 Bulan|822.4/012/403.201/2010",
                "01|Januari 2020|Rp.3.340.300|Masa Kerja : 10 Tahun, 0 Bulan|822.4/098/403.201/2020",
                "| |Rp.3.880.400|Masa Kerja : 14 Tahun, 0 Bulan|822.4/201/403.201/2024"),
                tabRows(2, R.id.listViewGaji));
    }

    @Test
    public void pendidikanTabListsEducation() throws Exception {
        assertEquals(Arrays.asList(
                "SMA|IPA|SMA Negeri 1 Magetan|05 OC 0451287",
                "S1|Teknik Informatika|Universitas Brawijaya|UB/2008/11842"),
                tabRows(3, R.id.listViewPendidikan));
    }

    @Test
    public void tabsAndPagerMoveTogether() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        MainActivity activity = Driver.openMain();
        TabLayout tabLayout = activity.findViewById(R.id.tabLayoutMain);
        ViewPager pager = activity.findViewById(R.id.pagerMain);
        assertEquals("Jabatan Pangkat Gaji Pendidikan", tabLayout.getTabAt(0).getText() + " " + tabLayout.getTabAt(1).getText()
                + " " + tabLayout.getTabAt(2).getText() + " " + tabLayout.getTabAt(3).getText());

        Driver.tapTab(activity, 3);
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(1);
        Driver.settle();
        assertEquals(1, tabLayout.getSelectedTabPosition());
    }

    /**
     * The screen is rotated while its requests wait: the position list's answer comes back after
     * the rotation, the rank list's request only runs after it. The new screen fills its lists.
     */
    @Test
    public void rotationWhileListsLoad() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waiting.remove(1).run();
        controller.recreate();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        waiting.forEach(Runnable::run);
        Driver.settle();
        assertEquals(3, Driver.rows(list(controller.get(), R.id.listViewJabatan)).size());
    }

    @Test
    public void tokenNotIssuedLeavesScreenAsInflated() throws Exception {
        Driver.preferences().edit().putString("nip", Driver.NIP).putString("token", "not-issued").commit();
        assertAsInflated(Driver.openMain());
    }

    @Test
    public void unreachablePortalIsOnlyLogged() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        TrustManagerFactory trustNothing = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        trustNothing.init(empty);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustNothing.getTrustManagers(), null);
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try {
            assertAsInflated(Driver.openMain());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
    }
}
