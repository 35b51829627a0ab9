package id.co.velsaren.easnmagetan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the employee in with NIP and password. On success the session ("nip" and "token" in the
 * "easn_magetan" preferences) is saved and MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText editTextNip;
    private EditText editTextPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        editTextNip = findViewById(R.id.editTextNip);
        editTextPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLogin) {
            login();
        }
    }

    /**
     * Sends the typed NIP and password on a background thread. A "success" answer saves the
     * session; any other type shows the portal's message. A parse error is only logged.
     */
    public void login() {
        final String nip = editTextNip.getText().toString();
        final String password = editTextPassword.getText().toString();
        class GetData extends AsyncTask<Void, Void, String> {
            private ProgressDialog loading;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loading = ProgressDialog.show(LoginActivity.this, "Retrieving Data", "Loading ...", false, false);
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
                    JSONObject login = new JSONObject(s);
                    if (login.getString("type").equals("success")) {
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("easn_magetan", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("nip", nip);
                        editor.putString("token", login.getString("token"));
                        editor.apply();
                        finish();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(LoginActivity.this, login.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                RequestHandler requestHandler = new RequestHandler();
                String result = requestHandler.sendGetRequest("https://staff-portal.example/api/login.php" + "?nip=" + Uri.encode(nip) + "&password=" + Uri.encode(password));
                return result;
            }
        }
        GetData getData = new GetData();
        getData.execute();
    }
}
