package id.co.velsaren.easnmagetan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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

    /** Stores a session as LoginActivity does; a null token asks the portal for a real one. */
    static void session(String token) throws Exception {
        if (token == null) {
            String answer = new RequestHandler().sendGetRequest("https://staff-portal.example/api/login.php?nip=" + NIP + "&password=" + PASSWORD);
            token = new JSONObject(answer).getString("token");
        }
        preferences().edit().putString("nip", NIP).putString("token", token).commit();
    }

    static MainActivity openMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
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

    static String texts(View view) {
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
