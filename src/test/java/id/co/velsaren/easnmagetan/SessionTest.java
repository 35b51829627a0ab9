package id.co.velsaren.easnmagetan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Before
    public void setUp() throws Exception {
        Driver.begin();
    }

    private static void assertOpened(Activity from, Class<?> expected) {
        assertTrue(from.isFinishing());
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutSessionMainOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertOpened(activity, LoginActivity.class);
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabLayoutMain)).getTabCount());
    }

    @Test
    public void signInSavesSessionAndOpensMain() {
        LoginActivity activity = Driver.login(Driver.NIP, Driver.PASSWORD);

        assertEquals(Driver.NIP, Driver.preferences().getString("nip", null));
        assertTrue(Driver.preferences().getString("token", "").matches("[0-9a-f]{32}"));
        assertOpened(activity, MainActivity.class);
    }

    @Test
    public void refusedLoginShowsPortalMessageAndSavesNothing() {
        for (String[] typed : new String[][] {{Driver.NIP, "wrong"}, {"", Driver.PASSWORD}}) {
            LoginActivity activity = Driver.login(typed[0], typed[1]);

            assertEquals("NIP atau password salah", ShadowToast.getTextOfLatestToast());
            assertNull(Driver.preferences().getString("nip", null));
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void logoutClearsSessionAndOpensLogin() throws Exception {
        Driver.login(Driver.NIP, Driver.PASSWORD);
        MainActivity activity = Driver.openMain();

        activity.findViewById(R.id.imgButtonLogout).performClick();

        assertFalse(Driver.preferences().contains("nip"));
        assertFalse(Driver.preferences().contains("token"));
        assertOpened(activity, LoginActivity.class);
    }
}
