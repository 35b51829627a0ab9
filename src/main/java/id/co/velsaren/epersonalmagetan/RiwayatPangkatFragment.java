/*
 * Fetches the signed-in employee's rank history from a web service and shows it as a list of dated
 * entries. onCreateView inflates the layout, keeps the ListView and starts the GetData task.
 * GetData then runs in three steps: onPreExecute shows a progress dialog, doInBackground reads nip
 * and token from shared preferences and sends a GET request, and onPostExecute parses the JSON
 * reply into one map per entry and binds the maps to the list through a SimpleAdapter.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import id.co.velsaren.easnmagetan.Config;
import id.co.velsaren.easnmagetan.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatPangkatFragment extends Fragment {

	/**
	 * Assigned in onCreateView before getRiwayat starts the task, so it is already set when
	 * onPostExecute binds the adapter.
	 */
	private ListView listViewPangkat;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_riwayat_pangkat,
				container, false);
		
		listViewPangkat = rootView.findViewById(R.id.listViewPangkat);
		listViewPangkat.setDivider(null);
		
		// Every call to onCreateView, such as when the view is recreated, starts a fresh request.
		getRiwayat();
		
		return rootView;
	}
	
	public void getRiwayat(){
		class GetData extends AsyncTask<Void,Void,String>{
			
		    private ProgressDialog loading;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The last argument false makes the dialog non-cancelable, so it stays up until
				// onPostExecute dismisses it.
				loading = ProgressDialog.show(getActivity(),"Retrieving Data", "Loading ...",false,false);
			}
	
			@Override
	        protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A fragment detached while the request ran, as after a rotation, has lost the window
				// of its dialog and the context for its list.
				if (getActivity() == null) {
					return;
				}
				loading.dismiss();
				try {
					JSONObject obj = new JSONObject(result);
					// Any other "type" value leaves the list as it was, and a missing "type" key
					// throws JSONException, which is caught below.
					if(obj.getString("type").equals("success")){
						List<HashMap<String, String>> pangkatRiwayatList = new ArrayList<HashMap<String, String>>();
						JSONArray jsonArrayRiwayatPangkat = obj.getJSONArray("riwayat_pangkat");
						for (int i = 0; i < jsonArrayRiwayatPangkat.length(); i++) {

							// A missing key in any entry throws JSONException, which drops the
							// whole list and not just this row.
							JSONObject c = jsonArrayRiwayatPangkat.getJSONObject(i);
							String tglTMT = "";
							String blnTMT = "";
							String thnTMT = "";
							// tmt_pangkat is year-month-day
							if(!c.getString("tmt_pangkat").equals("") && !c.getString("tmt_pangkat").equals("null")){
								String tmtPangkat = c.getString("tmt_pangkat");
								String[] tgls = tmtPangkat.split("-");
								// For example, "2015-04-01" splits into "2015", "04" and "01".
								// Integer.valueOf gives 4, the month name comes from BulanText[3],
								// tanggal is "01" and bulan_tahun is that name followed by "
								// 2015".
								Integer bln = Integer.valueOf(tgls[1]);
								blnTMT = Config.BulanText[bln-1];
								tglTMT = tgls[2];
								thnTMT = tgls[0];
							}
							
							HashMap<String, String> data = new HashMap<String, String>();			
			                // "id" is stored but is not in the adapter's key list, so it is never
			                // shown.
			                data.put("id",c.getString("pangkat_riwayat_id"));
			                data.put("tanggal",tglTMT);
			                data.put("bulan_tahun",blnTMT + " " + thnTMT);
			                data.put("no_sk",c.getString("no_sk"));
			                data.put("pangkat",c.getString("nama") + " (" + c.getString("kode") + ")");
			                data.put("masa_kerja","Masa Kerja : " + c.getString("masa_kerja_tahun") + " Tahun, " + c.getString("masa_kerja_bulan") + " Bulan");
			                pangkatRiwayatList.add(data);
						}
						
						// Keys and view ids pair by position: tanggal to textViewTanggal,
						// bulan_tahun to textViewBulanTahun, and so on. Both arrays must keep the
						// same order and length.
						ListAdapter adapter = new SimpleAdapter(
							    getActivity(), pangkatRiwayatList, R.layout.item_riwayat_pangkat,
					             new String[]{
			                    		"tanggal"
			                    		,"bulan_tahun"
			                    		,"pangkat"
			                    		,"masa_kerja"
			                    		,"no_sk"
			                    		},
			                    new int[]{
			                    		R.id.textViewTanggal
			                    		,R.id.textViewBulanTahun
			                    		,R.id.textViewPangkat
			                    		,R.id.textViewMasaKerja
			                    		,R.id.textViewNoSK
			                    		});
						
						listViewPangkat.setAdapter(adapter);
					}
				} catch (JSONException e) {
					// A parse failure only prints the stack trace, and the list keeps whatever it
					// showed before.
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
				// The file name and keys must match the ones the education history screen reads.
				SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
				String nip = sharedPref.getString("nip", null);
				String token = sharedPref.getString("token", null);
				RequestHandler rh = new RequestHandler();
				// If a preference is missing, string concatenation puts the text "null" into the
				// query.
				String s = rh.sendGetRequest("https://hr-portal.example/api/riwayat_pangkat.php?nip="+nip+"&token="+token);
				return s;
			}
		}
		GetData ge = new GetData();
		// execute returns at once; the list fills later, when onPostExecute runs on the UI thread.
		ge.execute();
	}

}
