/*
 * Shows an employee's position history as a list. Creating the view starts a background request
 * with the stored nip and token. On a success reply, each record of riwayat_jabatan becomes a row
 * map with its start date split into day, month name and year, the position name and the eselon
 * label. A SimpleAdapter binds five of these values to the row layout, and a non-cancelable
 * progress dialog covers the request.
 */
package id.co.velsaren.epersonalmagetan;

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

import id.co.velsaren.easnmagetan.Config;
import id.co.velsaren.easnmagetan.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatJabatanFragment extends Fragment {

  private ListView listViewJabatan;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_riwayat_jabatan, container, false);

    listViewJabatan = v.findViewById(R.id.listViewJabatan);
    listViewJabatan.setDivider(null);

    // The request and its dialog repeat every time the view is created, such as when the pager
    // rebuilds this page.
    getRiwayat();

    return v;
  }

  public void getRiwayat() {
    class GetData extends AsyncTask<Void, Void, String> {
      private ProgressDialog loading;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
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
        // The dialog is dismissed before parsing, so a malformed or unsuccessful reply still
        // clears it.
        loading.dismiss();

        try {
          JSONObject jsonObjectResult = new JSONObject(s);
          // Any other type leaves the list unchanged, with no message shown.
          if (jsonObjectResult.getString("type").equals("success")) {
            ArrayList<HashMap<String, String>> mArrayList = new ArrayList<>();
            // A missing array, or a missing key in any record, throws, and the catch drops the
            // whole list rather than one row.
            JSONArray jsonArrayResult = jsonObjectResult.getJSONArray("riwayat_jabatan");

            for (int i = 0; i < jsonArrayResult.length(); i++) {
              JSONObject jo = jsonArrayResult.getJSONObject(i);

              /**Date parts*/
              String tahun = "";
              String bulan = "";
              String bulan_string = "";
              String tanggal = "";

              // A JSON null comes back from getString as the text null. Both that and an empty
              // string skip the split, leaving day, month name and year empty, so bulan_tahun is a
              // single space.
              if (!jo.getString("tmt_jabatan").equals("") && !jo.getString("tmt_jabatan").equals("null")) {
                String tmt_jabatan = jo.getString("tmt_jabatan");
                // tmt_jabatan is split on hyphens as year, month, day. A month part of 11 parses
                // to 11 and selects Config.BulanText[10]; the day part keeps any leading zero.
                String[] ex_tmt_jabatan = tmt_jabatan.split("-");
                bulan = ex_tmt_jabatan[1];
                bulan_string = Config.BulanText[Integer.parseInt(bulan) - 1];

                tanggal = ex_tmt_jabatan[2];
                tahun = ex_tmt_jabatan[0];
              }

              HashMap<String, String> map = new HashMap<>();
              map.put("id", jo.getString("jabatan_riwayat_id"));
              map.put("tanggal", tanggal);
              map.put("bulan_tahun", bulan_string + " " + tahun);
              map.put("no_sk", jo.getString("no_sk"));
              map.put("jabatan", jo.getString("jabatan_nama"));
              // The label is prefixed to the raw value: eselon_nama IV gives Eselon : IV.
              map.put("eselon", "Eselon : " + jo.getString("eselon_nama"));

              mArrayList.add(map);
            }

            // from and to pair by position: tanggal, bulan_tahun, jabatan, eselon and no_sk fill
            // the five text views in that order.
            SimpleAdapter adapter = new SimpleAdapter(getActivity(), mArrayList, R.layout.item_riwayat_jabatan,
                new String[]{"tanggal", "bulan_tahun", "jabatan", "eselon", "no_sk"},
                new int[]{R.id.textViewTanggal, R.id.textViewBulanTahun, R.id.textViewJabatan, R.id.textViewEselon, R.id.textViewNoSK});

            listViewJabatan.setAdapter(adapter);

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
        // nip and token are concatenated unencoded, and an absent preference becomes the text
        // null.
        String s = rh.sendGetRequest("https://hr-portal.example/api/riwayat_jabatan.php?nip=" + nip_pegawai + "&token=" + token);
        return s;
      }
    }

    GetData gd = new GetData();
    gd.execute();
  }
}
