/*
 * Shows an employee's education history as a list. onCreateView inflates the layout and calls
 * getRiwayat. getRiwayat runs a background task that reads the stored nip and token and requests
 * the history. Back on the main thread, each record of the riwayat_pendidikan array becomes a row
 * map, and a SimpleAdapter binds four of its values to the row layout. A progress dialog is shown
 * before the request starts and is dismissed once the reply arrives.
 */
package id.co.velsaren.easnmagetan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatPendidikanFragment extends Fragment {

  private ListView listViewPendidikan;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_riwayat_pendidikan, container, false);

    listViewPendidikan = v.findViewById(R.id.listViewPendidikan);
    listViewPendidikan.setDivider(null);

    // The request runs each time the view is created, so a page that the pager rebuilds fetches
    // its data again and opens a new dialog.
    getRiwayat();

    return v;
  }

  public void getRiwayat() {
    class GetData extends AsyncTask<Void, Void, String> {
      private ProgressDialog loading;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // The last argument makes the dialog non-cancelable, so Back does not close it; only
        // onPostExecute dismisses it.
        loading = ProgressDialog.show(getActivity(), "Retrieving Data", "Loading ...", false, false);
      }

      @Override
      protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // A fragment detached while the request ran, as after a rotation, has lost the window
        // of its dialog and the context for its list.
        if (getActivity() == null) {
          return;
        }
        // The dialog is dismissed before parsing, so it also goes away when the reply is malformed
        // or is not a success.
        loading.dismiss();

        try {
          JSONObject jsonObjectResult = new JSONObject(s);
          // Any type other than success leaves the list as it was and shows no message.
          if (jsonObjectResult.getString("type").equals("success")) {
            ArrayList<HashMap<String, String>> mArrayList = new ArrayList<>();
            JSONArray jsonArrayResult = jsonObjectResult.getJSONArray("riwayat_pendidikan");

            for (int i = 0; i < jsonArrayResult.length(); i++) {
              JSONObject jo = jsonArrayResult.getJSONObject(i);

              HashMap<String, String> map = new HashMap<>();
              // If a record lacks any of these five keys, getString throws and the catch below
              // drops the whole reply, not just that row.
              map.put("id", jo.getString("pendidikan_riwayat_id"));
              map.put("tingkat", jo.getString("pendidikan"));
              map.put("jurusan", jo.getString("jurusan"));
              map.put("nama_sekolah", jo.getString("nama_sekolah"));
              map.put("no_sttb", jo.getString("no_sttb"));

              mArrayList.add(map);
            }

            // SimpleAdapter pairs the two arrays by position: tingkat fills
            // textViewTingkatPendidikan, jurusan fills textViewJurusan, and so on.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), mArrayList, R.layout.item_riwayat_pendidikan,
                new String[]{"tingkat", "jurusan", "nama_sekolah", "no_sttb"},
                new int[]{R.id.textViewTingkatPendidikan, R.id.textViewJurusan, R.id.textViewNamaSekolah, R.id.textViewNoSttb});

            listViewPendidikan.setAdapter(adapter);

          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      protected String doInBackground(Void... params) {

        // getActivity() is null once the fragment is detached, as after a rotation, and
        // then nothing is fetched.
        Context context = getActivity();
        if (context == null) {
          return null;
        }
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
        String nip_pegawai = pref.getString("nip",null);
        String token = pref.getString("token",null);

        RequestHandler rh = new RequestHandler();
        // nip and token are concatenated as they are, so an absent preference appears as the text
        // null in the query.
        String s = rh.sendGetRequest("https://hr-portal.example/api/riwayat_pendidikan.php?nip=" + nip_pegawai + "&token=" + token);
        return s;
      }
    }

    GetData gd = new GetData();
    gd.execute();
  }
}
