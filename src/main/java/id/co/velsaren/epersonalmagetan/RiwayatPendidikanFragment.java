/*
 * Fetches the signed-in employee's education history from a web service and lists one row per
 * school. The flow matches the rank history screen. onCreateView keeps the ListView and starts
 * GetData. doInBackground sends a GET request with nip and token from shared preferences, and
 * onPostExecute turns each JSON entry into a map of display strings bound through a SimpleAdapter.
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

import id.co.velsaren.easnmagetan.RequestHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatPendidikanFragment extends Fragment {

	/**
	 * Set in onCreateView before the task starts, and read in onPostExecute when the adapter is
	 * attached.
	 */
	private ListView listViewPendidikan;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_riwayat_pendidikan,
				container, false);
		listViewPendidikan = rootView.findViewById(R.id.listViewPendidikan);
		listViewPendidikan.setDivider(null);
		
		// A new request runs each time the view is created.
		getRiwayat();
		
		return rootView;
	}
	
	public void getRiwayat(){
		class GetData extends AsyncTask<Void,Void,String>{
			
		    private ProgressDialog loading;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Not cancelable, so the user cannot close it; only onPostExecute dismisses it.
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
					// Only a "success" type fills the list; a missing key throws JSONException and
					// is handled by the catch.
					if(obj.getString("type").equals("success")){
						List<HashMap<String, String>> pendidikanRiwayatList = new ArrayList<HashMap<String, String>>();
						JSONArray jsonArrayRiwayatPendidikan = obj.getJSONArray("riwayat_pendidikan");
						for (int i = 0; i < jsonArrayRiwayatPendidikan.length(); i++) {

							JSONObject c = jsonArrayRiwayatPendidikan.getJSONObject(i);

							
							HashMap<String, String> data = new HashMap<String, String>();			
			                // Each value is copied as returned by getString, so JSON null shows as
			                // the text "null". "id" is kept in the map but not displayed.
			                data.put("id",c.getString("pendidikan_riwayat_id"));
			                data.put("tingkat",c.getString("pendidikan"));
			                data.put("jurusan",c.getString("jurusan"));
			                data.put("nama_sekolah",c.getString("nama_sekolah"));
			                data.put("no_sttb",c.getString("no_sttb"));
			                pendidikanRiwayatList.add(data);
						}
						
						// Position i of the key array fills the view at position i of the id
						// array, for example "tingkat" fills textViewTingkatPendidikan.
						ListAdapter adapter = new SimpleAdapter(
							    getActivity(), pendidikanRiwayatList, R.layout.item_riwayat_pendidikan,
					             new String[]{"tingkat"
			                    		, "jurusan"
			                    		, "nama_sekolah"
			                    		, "no_sttb" },
			                    new int[]{R.id.textViewTingkatPendidikan
			                    		, R.id.textViewJurusan
			                    		, R.id.textViewNamaSekolah
			                    		, R.id.textViewNoSttb });
						
						listViewPendidikan.setAdapter(adapter);
					}
				} catch (JSONException e) {
					// After a parse error the list is left unchanged and only a stack trace is
					// printed.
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
				// The file name and keys must match the ones the rank history screen reads.
				SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
				String nip = sharedPref.getString("nip", null);
				String token = sharedPref.getString("token", null);
				RequestHandler rh = new RequestHandler();
				// The raw response body is returned unchanged and handed to onPostExecute.
				String s = rh.sendGetRequest("https://hr-portal.example/api/riwayat_pendidikan.php?nip="+nip+"&token="+token);
				return s;
			}
		}
		GetData ge = new GetData();
		// The method returns immediately while the request runs in the background.
		ge.execute();
	}

}
