package id.co.velsaren.easnmagetan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the portal's requests. It is called from background threads only.
 */
public class RequestHandler {
    /**
     * Sends a GET to the address and returns the response body. On an I/O error the exception is
     * only logged and what was read until then (usually nothing) is returned, so callers end up in
     * their JSONException path.
     */
    public String sendGetRequest(String requestURL) {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return sb.toString();
    }
}
