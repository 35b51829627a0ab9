package id.co.velsaren.easnmagetan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalStub;

/**
 * Runs the app as its user does, for the tests and AppStart: the portal's stand-in, taps, and the
 * texts that the screens show.
 */
final class Driver {
    /** An employee of stubs/portal.json. */
    static final String NIP = "198503142010011002";
    static final String PASSWORD = "rahasia85";

    /** Starts the portal's stand-in and has each AsyncTask do its background work in execute(). */
    static void begin() throws Exception {
        PortalStub.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Runs what the main thread has waiting, such as the requests' onPostExecute. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
    }

    /**
     * Launches the app with no session, follows it to the login screen, types the NIP and password
     * and taps Login.
     */
    static LoginActivity login(String nip, String password) {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((EditText) activity.findViewById(R.id.editTextNip)).setText(nip);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        settle();
        return activity;
    }

    static MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The profile header's texts, joined by "|". */
    static String header(Activity activity) {
        return texts((View) activity.findViewById(R.id.textViewNamaPegawai).getParent()).substring(1);
    }

    static File savedPhoto() {
        return new File(RuntimeEnvironment.getApplication().getDir("Images", Context.MODE_PRIVATE), "UniqueFileName.jpg");
    }

    static void tapTab(Activity activity, int position) {
        TabLayout tabLayout = activity.findViewById(R.id.tabLayoutMain);
        ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position).performClick();
        settle();
    }

    /** Each row of the list as the texts of its views, in layout order, joined by "|". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(texts(adapter.getView(i, null, list)).substring(1));
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return "|" + ((TextView) view).getText();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
