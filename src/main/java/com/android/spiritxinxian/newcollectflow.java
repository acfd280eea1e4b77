/*
 * Creates a new work item on the server stored at login from a user-edited title, then opens the
 * item's detail page. onCreate reads the server address and session from the "login" preferences
 * and pre-fills the title. OnOK starts CreateAsync and shows the spinner. CreateAsync runs
 * CreateWork off the UI thread to post the title, and its onPostExecute closes the spinner and
 * then either opens collectview and finishes, or shows erralert. InitProgress must have run before
 * OnOK, because OnOK shows mpDialog without checking it.
 */
package com.android.spiritxinxian;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.view.collectview;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class newcollectflow extends BaseActivity {

    private String OaUrl;
    private String Psession;
    private String weburl;

    private ProgressDialog mpDialog;
    /**
     * Cookie name for the session. It is static but reassigned from a string resource in every
     * onCreate, and CreateWork pairs it with Psession.
     */
    private static String phpsessidName;
    private SharedPreferences Shared;
    private EditText editname;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcollectflow);

        weburl = getString(R.string.url_newcollect);
        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        phpsessidName = getString(R.string.sessid_name);
        // Both values default to empty when nothing was stored at login. The request then goes to
        // weburl alone and carries an empty session value.
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        editname = (EditText) findViewById(R.id.editName);

        String defaultname = getIntent().getStringExtra("name");
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        // Appends the current local time in parentheses, so a name "Report" becomes
        // "Report(yyyy-MM-dd HH:mm:ss)" with the current time filled in. Without a "name" extra,
        // string concatenation puts the text "null" in front.
        defaultname = defaultname + "(" + date + ")";
        editname.setText(defaultname);

        InitProgress();
    }

    public void OnBackToList(View view) {
        finish();
    }

    public void OnOK(View view) {
        // The task's onPostExecute runs later on the UI thread and cancels this dialog, so showing
        // it right after execute still comes first.
        new CreateAsync().execute();
        mpDialog.show();
    }

    private void InitProgress() {
        String creating_please_wait = getString(R.string.creating_please_wait);

        mpDialog = new ProgressDialog(this);
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(creating_please_wait);
        mpDialog.setIndeterminate(false);
    }

    /**
     * Posts the current title as form field TITLE, UTF-8 encoded, to OaUrl + weburl and returns
     * the reply body. It blocks on the network, so only the background task calls it.
     */
    public String CreateWork() {

        String result = "";
        HttpPost ContentRequest = new HttpPost(OaUrl + weburl);

        ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("TITLE", editname.getText().toString()));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            ContentRequest.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(ContentRequest);
            // A non-200 status or any exception leaves result as "". onPostExecute then fails to
            // parse it and shows an empty failure alert.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A new client is built per call, so its connection manager is shut down in every path
            // to free its connections.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Shows a one-button failure alert with the given text as its message. The confirm button has
     * no listener and only closes the alert.
     */
    public void erralert(String result) {
        String savefailed = getString(R.string.savefailed);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(savefailed);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(result);
        builder.setPositiveButton(R.string.confirm, null);
        builder.create().show();
    }

    private class CreateAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... arg0) {

            String result = CreateWork();
            System.out.println("newcollectflow---CreateAsync--result==" + result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mpDialog.cancel();
            String status = "";
            String detail_url = "";
            try {
                // status is read before detail_url. A reply whose "code" is present but which has
                // no "detail_url" therefore keeps that status and an empty detail_url.
                JSONObject json = new JSONObject(result);
                status = json.getString("code");
                detail_url = json.getString("detail_url");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // Only the exact, case-sensitive "OK" counts as success. Otherwise the reply's
            // detail_url text, or "" after a parse failure, becomes the alert message.
            if (status.equals("OK")) {
                HttpRequest httprequest = new HttpRequest();
                // The reply's detail_url is appended to the address derived from OaUrl, and the
                // result is handed to collectview under the "detail_url" extra.
                String host_url = httprequest.getDetailAddress(OaUrl);
                detail_url = host_url + detail_url;
                Intent intent = new Intent(newcollectflow.this,collectview.class);
                intent.putExtra("detail_url", detail_url);
                startActivity(intent);
                finish();
            } else {
                erralert(detail_url);
            }

            super.onPostExecute(result);
        }

    }

}
