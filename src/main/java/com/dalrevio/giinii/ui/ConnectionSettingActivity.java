/*
 * Reads and changes the camera's Wi-Fi name and key through plain HTTP requests to Config.cgi at
 * the stored camera IP. initData starts GetWifiInfo, which fetches both values off the main thread
 * and fills the two fields. The update button checks the fields and sends a set request through
 * SetWifiInfo, and the restart button sends a reset request the same way. Both tasks share
 * sendRequest, and the ssid and password fields hold the last values read or submitted.
 */
package com.dalrevio.giinii.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrevio.giinii.R;
import com.dalrevio.giinii.base.BaseActivity;
import com.dalrevio.giinii.util.BizUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ConnectionSettingActivity extends BaseActivity implements View.OnClickListener {

    private TextView ssid_et;
    private TextView password_et;
    private TextView update;
    private TextView restart;

    private String ssid;
    private String password;

    @Override
    public void initView() {
        setContentView(R.layout.activity_connection_set);

        ssid_et = (TextView) findViewById(R.id.ssid_et);
        password_et = (TextView) findViewById(R.id.password_et);
        update = (TextView) findViewById(R.id.update);
        restart = (TextView) findViewById(R.id.restart);

        update.setOnClickListener(this);
        restart.setOnClickListener(this);

        configActionBar(getString(R.string.connection_setting_hint));
    }

    @Override
    public void initData() {
        new GetWifiInfo().execute();
    }

    @Override
    public void initEvent() {

    }


    private void submit() {

        // Both values are trimmed and must be non-empty; each missing value shows its own hint and
        // nothing is sent.
        String ssid = ssid_et.getText().toString().trim();
        if (TextUtils.isEmpty(ssid)) {
            showToast(getString(R.string.connection_setting_hint7));
            return;
        }

        String password = password_et.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            showToast(getString(R.string.connection_setting_hint8));
            return;
        }
        // The fields are updated before the request is sent, so they hold the submitted values
        // whether or not the camera accepts them.
        ConnectionSettingActivity.this.ssid = ssid;
        ConnectionSettingActivity.this.password = password;
        URL url = null;
        String ip = BizUtil.getCameraIp(ConnectionSettingActivity.this);
        if (!TextUtils.isEmpty(ip)) {
            try {
                // Uri.encode escapes characters such as & and spaces, so the values cannot break
                // the query string.
                url = new URL("http://" + ip + "/cgi-bin/Config.cgi?action=set&" +
                        "property=Net.WIFI_AP.SSID&value=" + Uri.encode(ssid) + "&" +
                        "property=Net.WIFI_AP.CryptoKey&value=" + Uri.encode(password));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A blank IP or a malformed URL ends the action silently, with no toast.
            if (url != null)
                new SetWifiInfo().execute(url);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.update:
                submit();
                break;
            case R.id.restart:
                URL url = null;
                String ip = BizUtil.getCameraIp(ConnectionSettingActivity.this);
                if (!TextUtils.isEmpty(ip)) {
                    try {
                        // Sets Net.Dev.1.Type to AP and Net to reset in one request; the reply is
                        // handled the same way as a Wi-Fi update.
                        url = new URL("http://" + ip + "/cgi-bin/Config.cgi?action=set&" +
                                "property=Net.Dev.1.Type&value=AP&" +
                                "property=Net&value=reset");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    if (url != null)
                        new SetWifiInfo().execute(url);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Runs sendRequest on a worker thread for the URL passed to execute; only params[0] is used.
     */
    private class SetWifiInfo extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {

            URL url = params[0];
            if (url != null)
                return sendRequest(url);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                {
                    // Success is any reply containing OK; a null reply, or one without OK, shows
                    // nothing.
                    if (s.contains("OK")) {
                        showToast(getString(R.string.message_command_succeed));
                    }
                }

            }
            super.onPostExecute(s);
        }
    }


    private class GetWifiInfo extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            // Ignores its parameters and builds the get URL itself, because initData calls execute
            // with none.
            URL url = null;
            String ip = BizUtil.getCameraIp(ConnectionSettingActivity.this);
            if (!TextUtils.isEmpty(ip)) {
                try {
                    url = new URL("http://" + ip + "/cgi-bin/Config.cgi?action=get&" +
                            "property=Net.WIFI_AP.SSID&" +
                            "property=Net.WIFI_AP.CryptoKey");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null)
                    return sendRequest(url);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                {
                    try {
                        // response holds "key=value" lines for SSID and CryptoKey
                        s = s.replace("\n0\nOK\n", "=");
                        s = s.replace("0\nOK\n", "");
                        s = s.replace("\n", "");
                        String[] arry = s.split("=");
                        ConnectionSettingActivity.this.ssid = arry[1];
                        ConnectionSettingActivity.this.password = arry[3];
                    } catch (Exception e){
                        e.printStackTrace();
                    }


                    setTextView();
                }

            }
            super.onPostExecute(s);
        }
    }


    public String sendRequest(URL url) {
        String result = null;
        try {
            // This system property applies to the whole process, not just to this connection.
            System.setProperty("http.keepAlive", "true");
            HttpURLConnection urlConnection = (HttpURLConnection)
                    url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // The connect limit is 6 s and the read limit 8 s; a timeout raises an IOException,
            // and the method then returns null.
            urlConnection.setConnectTimeout(6 * 1000);
            urlConnection.setReadTimeout(8 * 1000);
            urlConnection.connect();
            // Only HTTP 200 produces text. Any other status, or any IOException, returns null,
            // which both tasks treat as no reply.
            if (urlConnection.getResponseCode() == 200) {
                InputStream inputStream = urlConnection.getInputStream();
                Writer writer = new StringWriter();
                // The body is decoded as UTF-8 and copied in 1024-char chunks, and the stream is
                // closed even if reading fails.
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(inputStream, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    inputStream.close();
                }
                result = writer.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void setTextView() {
        ssid_et.setText(ssid);
        password_et.setText(password);
    }
}
