/*
 * Shows one person's profile fields and four tabbed lists, or sends the user to LoginActivity when
 * no nip is saved. onCreate binds the views and checks the "easn_magetan" preferences for a nip.
 * With a nip present, it builds the tabs and starts GetData, which fetches the profile off the
 * main thread using the stored nip and token. On a success reply, GetData's onPostExecute fills
 * the text views and starts DownloadTask for the photo. That task shows the image and writes it to
 * app storage. The logout button clears nip and token from the same preferences that every fetch
 * reads.
 */
package id.co.velsaren.easnmagetan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imageViewFoto;
    private ImageView imageButtonLogout;

    private ProgressDialog mProgressDialog;
    /**
     * Holds the photo download started from GetData.onPostExecute; it is set only after a reply
     * whose type is "success".
     */
    private AsyncTask mDownloadTask;

    private TextView textViewNamaPegawai;
    private TextView textViewNip;
    private TextView textViewJabatan;
    private TextView textViewStatusPegawai;
    private TextView textViewEselon;
    private TextView textViewPendidikan;
    private TextView textViewGaji;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views are bound before the nip check; GetData.onPostExecute and onClick later write to
        // these fields without looking them up again.
        textViewNamaPegawai = findViewById(R.id.textViewNamaPegawai);
        textViewNip = findViewById(R.id.textViewNip);
        textViewJabatan = findViewById(R.id.textViewJabatan);
        textViewStatusPegawai = findViewById(R.id.textViewStatusPegawai);
        textViewEselon = findViewById(R.id.textViewEselon);
        textViewPendidikan = findViewById(R.id.textViewPendidikan);
        textViewGaji = findViewById(R.id.textViewGaji);
        imageViewFoto = findViewById(R.id.imageViewFoto);
        imageButtonLogout = findViewById(R.id.imgButtonLogout);
        imageButtonLogout.setOnClickListener(this);

        // The tab fragments and onClick use the same file and key names; a saved nip is what lets
        // this screen stay open.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
        String savedNip = sharedPreferences.getString("nip", null);
        if (savedNip == null) {
            // finish() only schedules the close, so the return below is what keeps the tabs and
            // the profile fetch from running without a nip.
            finish();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        initializeMainTab();
        informasiPegawai();
    }

    /**
     * Builds four tabs and links them with the ViewPager both ways: a swipe moves the tab
     * indicator and a tap on a tab moves the pager.
     */
    public void initializeMainTab() {
        final TabLayout tabLayout = findViewById(R.id.tabLayoutMain);
        tabLayout.addTab(tabLayout.newTab().setText("Jabatan"));
        tabLayout.addTab(tabLayout.newTab().setText("Pangkat"));
        tabLayout.addTab(tabLayout.newTab().setText("Gaji"));
        tabLayout.addTab(tabLayout.newTab().setText("Pendidikan"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        final ViewPager viewPager = findViewById(R.id.pagerMain);
        // The page count comes from the tab count, here 4, matching positions 0 to 3 that
        // MainPagerAdapter.getItem handles; a fifth tab would get a null page.
        final MainPagerAdapter adapter = new MainPagerAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position and pager index agree because both follow the order in which the
                // tabs were added above.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Each call starts one profile fetch; GetData is declared locally and a new instance is made
     * every time, since an AsyncTask can run only once.
     */
    public void informasiPegawai() {
        class GetData extends AsyncTask<Void, Void, String> {
            private ProgressDialog loading;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The last argument makes the dialog non-cancelable, so only onPostExecute, or the
                // end of this activity, closes it.
                loading = ProgressDialog.show(MainActivity.this, "Retrieving Data", "Loading ...", false, false);
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // After a rotation the activity that showed the dialog is destroyed and the dialog's
                // window is gone.
                if (isDestroyed()) {
                    return;
                }
                loading.dismiss();
                try {
                    // A reply that is not JSON, or one missing any key read below, throws
                    // JSONException. Every field is read before the first setText, so in that case
                    // the views keep their old text.
                    JSONObject informasiPegawai = new JSONObject(s);
                    String type = informasiPegawai.getString("type");
                    if (type.equals("success")) {
                        // getString on a nested object returns its JSON text, so this re-parse
                        // accepts "data" sent either as an object or as a string holding JSON.
                        JSONObject data = new JSONObject(informasiPegawai.getString("data"));
                        Log.d("TEST", data.toString());
                        String nama = data.getString("nama").trim();
                        String nip = data.getString("nip_baru");
                        String jabatan = data.getString("jabatan");
                        String golRuang = data.getString("gol_ruang");
                        String statusPegawai = data.getString("status_pegawai");
                        String eselon = data.getString("eselon");
                        String pendidikan = data.getString("pendidikan");
                        String gaji = data.getString("gaji");
                        String pegawaiId = data.getString("pegawai_id");

                        textViewNamaPegawai.setText(nama);
                        textViewNip.setText("NIP : " + nip);
                        textViewJabatan.setText(jabatan);
                        // With status "A" and golRuang "B" this shows "A, B"; a JSON null in
                        // either shows the text "null", because getString returns that for a null
                        // value.
                        textViewStatusPegawai.setText(statusPegawai + ", " + golRuang);
                        textViewEselon.setText("Eselon : " + eselon);
                        textViewPendidikan.setText("Pend. : " + pendidikan);
                        textViewGaji.setText("Rp. " + gaji);

                        // The photo is looked up by pegawai_id from this reply, not by nip, which
                        // is why the download can only start here.
                        String foto_url = "https://staff-portal.example/main/image_script.php?reqPegawaiId=" + pegawaiId + "&reqMode=pegawai_other";
                        mDownloadTask = new DownloadTask().execute(stringToURL(foto_url));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            protected String doInBackground(Void... voids) {
                // nip and token are read anew on each run; a missing key yields null, which the
                // concatenation below turns into the text "null".
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
                String nip = sharedPreferences.getString("nip", null);
                String token = sharedPreferences.getString("token", null);
                RequestHandler requestHandler = new RequestHandler();
                String result = requestHandler.sendGetRequest("https://staff-portal.example/api/informasi_pegawai.php" + "?nip=" + nip + "&token=" + token);
                return result;
            }
        }
        GetData getData = new GetData();
        getData.execute();
    }

    @Override
    public void onClick(View v) {
        // The id check limits the action to the logout image, the one view given this listener in
        // onCreate.
        if (v.getId() == R.id.imgButtonLogout) {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("nip");
            editor.remove("token");
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // LoginActivity, and any new MainActivity, already find no nip.
            editor.apply();
            finish();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    //background task
    private class DownloadTask extends AsyncTask<URL , Void, Bitmap> {
        @Override
        protected void onPreExecute(){
        }
        /**
         * Fetches and decodes one image from the first URL given. BitmapFactory.decodeStream
         * returns null for data it cannot decode, and an IOException also ends in null.
         */
        @Override
        protected Bitmap doInBackground(URL... param){
            HttpURLConnection connection = null;
            try{
                URL url = param[0];
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                return BitmapFactory.decodeStream(bufferedInputStream);
            }catch(IOException e){
                e.printStackTrace();
            }finally{
                connection.disconnect();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Bitmap result){
            // A null bitmap, from a failed download or decode, leaves the shown image and the
            // stored file as they were.
            if(result != null){
                imageViewFoto.setImageBitmap(result);
                saveImageToInternalStorage(result);
            }
        }
    }
    /**
     * Wraps the URL constructor, returning null instead of throwing when the address is malformed.
     */
    protected URL stringToURL(String urlString){
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 under one fixed name in the app's private
     * "Images" directory, which getDir creates if absent, and returns the file path as a Uri.
     */
    protected Uri saveImageToInternalStorage(Bitmap bitmap){
        // Initialize ContextWrapper
        ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
        // Get the private images directory
        File file = wrapper.getDir("Images",MODE_PRIVATE);
        // Create a file to save the image
        file = new File(file, "UniqueFileName.jpg");
        // If opening or writing fails, the exception is only printed and the path is still
        // returned, though the file may be absent or partial.
        try
        {
            // Initialize a new OutputStream
            // An existing output file is replaced
            OutputStream stream = new FileOutputStream(file);
            // Compress the bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);
            // Flushes the stream
            stream.flush();
            // Close stream
            stream.close();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        // Return the saved file path as a Uri
        return Uri.parse(file.getAbsolutePath());
    }
}
