/*
 * Fetches the gaji records for the nip and token stored in the "easn_magetan" preferences and
 * shows them in a list. Each time onCreateView builds the view, getRiwayat starts a new GetData.
 * Its doInBackground makes the server request, and its onPostExecute turns the reply's
 * "riwayat_gaji" array into one map per entry. A SimpleAdapter then binds those maps to item rows.
 * The progress dialog is shown on the host activity and closed once the reply arrives.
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

public class RiwayatGajiFragment extends Fragment {
    private ListView listViewGaji;
    public RiwayatGajiFragment(){ }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_riwayat_gaji, container, false);
        listViewGaji = rootView.findViewById(R.id.listViewGaji);
        listViewGaji.setDivider(null);
        // The fetch starts from onCreateView, so a view rebuilt by the pager sends a new request
        // and shows a new dialog.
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
                    JSONObject riwayatGaji = new JSONObject(s);
                    String type = riwayatGaji.getString("type");
                    // Any other type closes the dialog and leaves the list without an adapter.
                    if (type.equals("success")) {
                        ArrayList<HashMap<String, String>> listGaji = new ArrayList<HashMap<String, String>>();
                        JSONArray arrayGaji = riwayatGaji.getJSONArray("riwayat_gaji");
                        // An empty array gives an empty list. A JSONException in any entry, such
                        // as a missing key, ends the loop, and no adapter is set at all.
                        for (int i = 0; i < arrayGaji.length(); i++) {
                            JSONObject gaji = arrayGaji.getJSONObject(i);

                            String namaBulan = "";
                            String tanggal = "";
                            String tahun = "";
                            // getString returns the text "null" for a JSON null, so both an empty
                            // and a null tmt_sk leave the date fields empty and bulan_tahun a
                            // single space.
                            if (!gaji.getString("tmt_sk").equals("") && !gaji.getString("tmt_sk").equals("null")){
                                String tmtSK = gaji.getString("tmt_sk");
                                // The date must be year-month-day: "2015-03-01" splits into
                                // "2015", "03" and "01". Month 3 reads Config.BulanText[2],
                                // tanggal is "01" and tahun is "2015".
                                String[] separated = tmtSK.split("-");
                                Integer bulan = Integer.valueOf(separated[1]);
                                namaBulan =  Config.BulanText[bulan-1];
                                tanggal = separated[2];
                                tahun = separated[0];
                            }

                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("id", gaji.getString("gaji_riwayat_id"));
                            item.put("tanggal", tanggal);
                            item.put("bulan_tahun", namaBulan + " " + tahun);
                            item.put("no_sk", gaji.getString("no_sk"));
                            // A JSON null gaji_pokok shows as "Rp.null", since getString returns
                            // that text.
                            item.put("gaji", "Rp." + gaji.getString("gaji_pokok"));
                            // For 5 years and 3 months this reads "Masa Kerja : 5 Tahun, 3 Bulan".
                            item.put("masa_kerja", "Masa Kerja : " + gaji.getString("masa_kerja_tahun") + " Tahun, " + gaji.getString("masa_kerja_bulan") + " Bulan");
                            listGaji.add(item);
                        }
                        // The from-keys and view ids pair by position, so both arrays must keep
                        // the same order and length.
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), listGaji, R.layout.item_riwayat_gaji,
                                new String[]{"tanggal", "bulan_tahun", "gaji", "masa_kerja", "no_sk"},
                                new int[]{R.id.textViewTanggal, R.id.textViewBulanTahun, R.id.textViewGajiPokok, R.id.textViewMasaKerja, R.id.textViewNoSK});
                        listViewGaji.setAdapter(adapter);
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
                // A missing nip or token is concatenated as the text "null".
                String result = requestHandler.sendGetRequest("https://staff-portal.example/api/riwayat_gaji.php" + "?nip=" + nip + "&token=" + token);
                return result;
            }
        }
        GetData getData = new GetData();
        getData.execute();
    }
}
