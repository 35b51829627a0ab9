/*
 * Main screen for a signed-in employee: it checks the stored session, builds four tabs over a
 * ViewPager of history fragments, and loads the employee's profile and photo. The session lives in
 * the easn_magetan shared preferences as nip and token. onCreate sends the user to LoginActivity
 * when nip is absent, and the logout button clears both keys before doing the same. Profile
 * loading is chained: GetData parses the reply and fills the header text views, and only then
 * starts DownloadTask with a URL built from the returned pegawai_id. DownloadTask shows the photo
 * and writes it to app-private storage.
 */
package id.co.velsaren.epersonalmagetan;

import android.app.ProgressDialog;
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

import id.co.velsaren.easnmagetan.LoginActivity;
import id.co.velsaren.easnmagetan.RequestHandler;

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

  private ImageView imageViewFoto, imageButtonLogout;
  private TextView textViewNamaPegawai, textViewNip, textViewJabatan, textViewStatusPegawai, textViewEselon, textViewPendidikan, textViewGaji;

  private ProgressDialog mProgressDialog;
  /**
   * Holds the photo download started after the profile reply is parsed.
   */
  private AsyncTask mDownloadTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    /**
     * Inisialisasi form
     * */

    textViewNamaPegawai = findViewById(R.id.textViewNamaPegawai);
    textViewNip = findViewById(R.id.textViewNip);
    textViewJabatan = findViewById(R.id.textViewJabatan);
    textViewStatusPegawai = findViewById(R.id.textViewStatusPegawai);
    textViewEselon = findViewById(R.id.textViewEselon);
    textViewPendidikan = findViewById(R.id.textViewPendidikan);
    textViewGaji = findViewById(R.id.textViewGaji);

    imageViewFoto = findViewById(R.id.imageViewFoto);
    imageButtonLogout = findViewById(R.id.imgButtonLogout);

    // The activity itself is the click listener; onClick routes by view id.
    imageButtonLogout.setOnClickListener(this);

    SharedPreferences pref = getApplicationContext().getSharedPreferences("easn_magetan", MODE_PRIVATE);
    String session_nip = pref.getString("nip", null);
    // With no stored nip the activity finishes and opens the login screen. finish() does not end
    // onCreate, so the return keeps the tab setup and the request below from running.
    if (session_nip == null) {
      finish();
      startActivity(new Intent(this, LoginActivity.class));
      return;
    }

    /**
     * Inisialisasi Tab Panel
     * */

    initializeMainTab();

    /**
     * Get Informasi Pegawai
     * */

    informasiPegawai();

  }

  /**
   * Adds four tabs and passes their count to MainPagerAdapter, so the pager has as many pages as
   * there are tabs. The tab order must match the position cases in MainPagerAdapter.getItem: 0
   * Jabatan, 1 Pangkat, 2 Gaji, 3 Pendidikan.
   */
  public void initializeMainTab() {
    final TabLayout tabLayout = findViewById(R.id.tabLayoutMain);
    tabLayout.addTab(tabLayout.newTab().setText("Jabatan"));
    tabLayout.addTab(tabLayout.newTab().setText("Pangkat"));
    tabLayout.addTab(tabLayout.newTab().setText("Gaji"));
    tabLayout.addTab(tabLayout.newTab().setText("Pendidikan"));
    tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
    // In scrollable mode the tabs keep their natural width and scroll sideways when they do not
    // fit.
    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    final ViewPager viewPager = findViewById(R.id.pagerMain);
    final MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

    viewPager.setAdapter(adapter);
    // Sync runs both ways: swiping the pager selects the matching tab through this listener, and
    // selecting a tab moves the pager in the listener below.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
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
   * Fetches the profile on a worker thread and fills the header on the main thread. The reply must
   * carry type and, on success, a data object with the nine keys read below.
   */
  public void informasiPegawai() {

    class GetData extends AsyncTask<Void, Void, String> {
      private ProgressDialog loading;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it or this
        // activity ends.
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
          JSONObject jsonObjectResult = new JSONObject(s);
          // Any other type leaves the header text unset and skips the photo download.
          if (jsonObjectResult.getString("type").equals("success")) {

            // data is read as text and parsed again. getString also returns the JSON text of a
            // nested object, so this works whether the server sends an object or an encoded
            // string.
            JSONObject jo = new JSONObject(jsonObjectResult.getString("data"));
            Log.d("TEST",jo.toString());

            // All nine keys are read before any view is set, so one missing key throws here,
            // leaves the whole header unset and skips the photo.
            String nama_pegawai = jo.getString("nama").trim();
            String nip_baru = jo.getString("nip_baru");
            String jabatan_nama = jo.getString("jabatan");
            String status_pegawai = jo.getString("status_pegawai");
            String golongan_ruang = jo.getString("gol_ruang");
            String eselon_nama = jo.getString("eselon");
            String pendidikan_nama = jo.getString("pendidikan");
            String gaji_pokok = jo.getString("gaji");
            String pegawai_id = jo.getString("pegawai_id");

            /**Set data to form*/
            textViewNamaPegawai.setText(nama_pegawai);
            textViewNip.setText("NIP : " + nip_baru);
            textViewJabatan.setText(jabatan_nama);
            // Status and rank share one line, joined by a comma and a space.
            textViewStatusPegawai.setText(status_pegawai + ", " + golongan_ruang);
            textViewEselon.setText("Eselon : " + eselon_nama);
            textViewPendidikan.setText("Pend. : " + pendidikan_nama);
            textViewGaji.setText("Rp. " + gaji_pokok);

            String urlPhoto = "https://hr-portal.example/main/image_script.php?reqPegawaiId=" + pegawai_id + "&reqMode=pegawai_other";
            // The photo download can only start here, because its URL needs pegawai_id from this
            // reply.
            mDownloadTask = new DownloadTask().execute(stringToURL(urlPhoto));

          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override
      protected String doInBackground(Void... params) {

        // Reads the same session values that onCreate checked; an absent token is appended as the
        // text null.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("easn_magetan", MODE_PRIVATE);
        String nip_pegawai = pref.getString("nip",null);
        String token = pref.getString("token",null);

        RequestHandler rh = new RequestHandler();
        String s = rh.sendGetRequest("https://hr-portal.example/api/informasi_pegawai.php?nip=" + nip_pegawai + "&token=" + token);
        return s;
      }
    }

    GetData gd = new GetData();
    gd.execute();

  }

  /**
   * Logout removes both session keys. apply writes to disk in the background but updates the
   * in-memory preferences at once, so the login screen already sees no nip.
   */
  @Override
  public void onClick(View v) {
    switch(v.getId()) {
      case R.id.imgButtonLogout :
        SharedPreferences pref = getApplicationContext().getSharedPreferences("easn_magetan", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("nip");
        editor.remove("token");
        editor.apply();

        // Finishing takes this activity off the back stack, so Back from the login screen does not
        // return here.
        finish();
        startActivity(new Intent(this, LoginActivity.class));
        break;
    }
  }

  /**
   * Downloads one image on a worker thread and decodes it to a Bitmap. It yields null on an I/O
   * error or when the bytes are not a decodable image.
   */
  private class DownloadTask extends AsyncTask<URL, Void, Bitmap>{

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Bitmap doInBackground(URL... params) {

      URL url = params[0];
      HttpURLConnection connection = null;
      try{
        connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        InputStream input = connection.getInputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(input);
        // The return value is computed before finally runs, so the connection is closed only after
        // decoding has read the stream.
        return BitmapFactory.decodeStream(bufferedInputStream);
      } catch (IOException e) {
        e.printStackTrace();
      }finally {
        connection.disconnect();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // On null the view keeps whatever image it had, and nothing is saved.
      if(bitmap!=null){
        imageViewFoto.setImageBitmap(bitmap);
        saveImageToInternalStorage(bitmap);
      }
    }
  }

  /**
   * Returns null, after printing the stack trace, when the text is not a valid URL.
   */
  protected URL stringToURL(String urlString){
    try{
      return new URL(urlString);
    }catch (MalformedURLException e){
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Writes the bitmap as a JPEG at quality 100 under one fixed name in the app-private Images
   * directory, so each call replaces the previous photo. The path is returned whether or not the
   * write succeeded.
   */
  protected Uri saveImageToInternalStorage(Bitmap bitmap){
    // Initialize ContextWrapper
    ContextWrapper wrapper = new ContextWrapper(getApplicationContext());

    // Initializing a new file
    // The bellow line return a directory in internal storage
    File file = wrapper.getDir("Images",MODE_PRIVATE);

    // Create a file to save the image
    file = new File(file, "UniqueFileName"+".jpg");

    try{
      // Initialize a new OutputStream
      // If the output file exists, it is replaced
      OutputStream stream = new FileOutputStream(file);

      // Compress the bitmap
      bitmap.compress(Bitmap.CompressFormat.JPEG,100,stream);

      // Flushes the stream
      stream.flush();

      // Closes stream
      stream.close();

    } catch (IOException e) // Catch the exception
    {
      e.printStackTrace();
    }

    // Return the saved file path as a Uri
    return Uri.parse(file.getAbsolutePath());
  }
}
