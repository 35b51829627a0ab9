/*
 * Fetches the jabatan records for the nip and token stored in the "easn_magetan" preferences and
 * lists them. getRiwayat runs from onCreateView and starts a new GetData. Its doInBackground makes
 * the request off the main thread, and its onPostExecute maps each entry of the reply's
 * "riwayat_jabatan" array to keys bound by a SimpleAdapter. The host activity's progress dialog
 * stays up until the reply is handled.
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

public class RiwayatJabatanFragment extends Fragment {
    private ListView listViewJabatan;
    public RiwayatJabatanFragment() { }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_riwayat_jabatan, container, false);
        listViewJabatan = rootView.findViewById(R.id.listViewJabatan);
        listViewJabatan.setDivider(null);
        // The request is tied to view creation, so every view the pager rebuilds fetches the list
        // again.
        getRiwayat();
        return rootView;
    }
    public void getRiwayat() {
        class GetData extends AsyncTask<Void, Void, String> {
            private ProgressDialog loading;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The dialog belongs to the host activity and is non-cancelable, so only
                // onPostExecute, or the end of that activity, closes it.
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
                loading.dismiss();
                try {
                    JSONObject riwayatJabatan = new JSONObject(s);
                    String type = riwayatJabatan.getString("type");
                    // Any other type closes the dialog and leaves the list without an adapter.
                    if (type.equals("success")) {
                        ArrayList<HashMap<String, String>> listJabatan = new ArrayList<HashMap<String, String>>();
                        JSONArray arrayJabatan = riwayatJabatan.getJSONArray("riwayat_jabatan");
                        // An empty array gives an empty list. A JSONException from any entry ends
                        // the loop before an adapter is set, so nothing is shown.
                        for (int i = 0; i < arrayJabatan.length(); i++) {
                            JSONObject jabatan = arrayJabatan.getJSONObject(i);

                            String namaBulan = "";
                            String tanggal = "";
                            String tahun = "";
                            // JSON null comes back from getString as the text "null", so both it
                            // and an empty tmt_jabatan leave tanggal and tahun empty and
                            // bulan_tahun a single space.
                            if (!jabatan.getString("tmt_jabatan").equals("") && !jabatan.getString("tmt_jabatan").equals("null")){
                                String tmtJabatan = jabatan.getString("tmt_jabatan");
                                // The date must be year-month-day: "2010-12-31" gives tahun "2010"
                                // and tanggal "31", and month 12 reads Config.BulanText[11].
                                String[] separated = tmtJabatan.split("-");
                                Integer bulan = Integer.valueOf(separated[1]);
                                namaBulan =  Config.BulanText[bulan-1];
                                tanggal = separated[2];
                                tahun = separated[0];
                            }

                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("id", jabatan.getString("jabatan_riwayat_id"));
                            item.put("tanggal", tanggal);
                            item.put("bulan_tahun", namaBulan + " " + tahun);
                            item.put("no_sk", jabatan.getString("no_sk"));
                            item.put("jabatan", jabatan.getString("jabatan_nama"));
                            // A JSON null eselon_nama shows as "Eselon : null", because getString
                            // returns that text.
                            item.put("eselon", "Eselon : " + jabatan.getString("eselon_nama"));
                            listJabatan.add(item);
                        }
                        // Keys and view ids pair by position, so both arrays must change together,
                        // in the same order.
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listJabatan, R.layout.item_riwayat_jabatan,
                                new String[]{"tanggal", "bulan_tahun", "jabatan", "eselon", "no_sk"},
                                new int[]{R.id.textViewTanggal, R.id.textViewBulanTahun, R.id.textViewJabatan, R.id.textViewEselon, R.id.textViewNoSK});
                        listViewJabatan.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(Void... voids) {
                // getActivity() is null once the fragment is detached, as after a rotation, and
                // then nothing is fetched.
                Context context = getActivity();
                if (context == null) {
                    return null;
                }
                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
                String nip = sharedPreferences.getString("nip", null);
                String token = sharedPreferences.getString("token", null);
                RequestHandler requestHandler = new RequestHandler();
                // nip or token read as null becomes the text "null" in this query string.
                String result = requestHandler.sendGetRequest("https://staff-portal.example/api/riwayat_jabatan.php" + "?nip=" + nip + "&token=" + token);
                return result;
            }
        }
        GetData getData = new GetData();
        getData.execute();
    }
}
