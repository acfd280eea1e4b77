/*
 * Collects a title and two spinner choices and turns them into one form post. onCreate reads the
 * server base and session from the "login" preferences and binds the display lists to the
 * spinners. OnOK then starts CreateAsync: its constructor snapshots the form on the UI thread, its
 * background step calls CreateWork, and its result step parses the JSON reply. Each display list
 * and its key list are parallel, so a spinner position indexes the matching key.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;
import com.td.view.collectview;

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

/**
 * Form for a new collect item when the server starts no flow for it. collectlist passes the
 * categories (keylist/valuelist) and the auditors (auditkeylist/auditvaluelist) it read from
 * url_syscode; the title and the keys of the chosen category and auditor are posted to
 * url_newcollect and, on success, collectview opens the returned detail page.
 */
public class newcollect extends BaseActivity {

    /**
     * OaUrl is the base that both the request address and the detail page address are built on,
     * and Psession is the session value sent as a cookie; both are read once in onCreate.
     */
    private String OaUrl;
    private String Psession;
    private String weburl;

    private ProgressDialog mpDialog;
    private static String phpsessidName;
    private SharedPreferences Shared;
    private EditText editname;
    private Spinner categorySpinner;
    private Spinner auditorSpinner;
    /**
     * keylist and valuelist, and likewise auditkeylist and auditvaluelist, match by index: the
     * spinner shows the value list, and the chosen position is looked up in the key list.
     */
    private List<String> keylist;
    private List<String> valuelist;
    private List<String> auditkeylist;
    private List<String> auditvaluelist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newcollect);

        weburl = getString(R.string.url_newcollect);
        Shared = getSharedPreferences("login", Context.MODE_PRIVATE);
        phpsessidName = getString(R.string.sessid_name);
        OaUrl = Shared.getString("OaUrl", "");
        Psession = Shared.getString("Psession", "");
        editname = (EditText) findViewById(R.id.editName);
        categorySpinner = (Spinner) findViewById(R.id.spinner1);
        auditorSpinner = (Spinner) findViewById(R.id.spinner2);

        Intent intent = getIntent();
        keylist = listExtra(intent, "keylist");
        valuelist = listExtra(intent, "valuelist");
        auditkeylist = listExtra(intent, "auditkeylist");
        auditvaluelist = listExtra(intent, "auditvaluelist");

        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, R.layout.spinnerstyle, valuelist);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        ArrayAdapter<String> auditorAdapter = new ArrayAdapter<String>(this, R.layout.spinnerstyle, auditvaluelist);
        auditorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        auditorSpinner.setAdapter(auditorAdapter);

        InitProgress();
    }

    /**
     * A missing extra becomes an empty list, so the adapters and selectedKey never see null, and
     * an empty spinner simply posts an empty key.
     */
    private static List<String> listExtra(Intent intent, String name) {
        ArrayList<String> list = intent.getStringArrayListExtra(name);
        return list == null ? new ArrayList<String>() : list;
    }

    public void OnBackToList(View view) {
        finish();
    }

    /**
     * The dialog is shown right after execute returns; onPostExecute is later run on the UI
     * thread, so the cancel there always comes after this show.
     */
    public void OnOK(View view) {
        new CreateAsync().execute();
        mpDialog.show();
    }

    /**
     * Called at the end of onCreate so that mpDialog exists before any OnOK tap uses it.
     */
    private void InitProgress() {
        String creating_please_wait = getString(R.string.creating_please_wait);

        mpDialog = new ProgressDialog(this);
        mpDialog.setCanceledOnTouchOutside(false);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setMessage(creating_please_wait);
        mpDialog.setIndeterminate(false);
    }

    /**
     * The key at the chosen position of a spinner, or "" when nothing is chosen (an empty list).
     */
    private static String selectedKey(Spinner spinner, List<String> keys) {
        // With an empty list the spinner reports AdapterView.INVALID_POSITION (-1), which fails
        // the first test; a position of 3 with a two-item key list fails the second; both give "".
        int position = spinner.getSelectedItemPosition();
        return position >= 0 && position < keys.size() ? keys.get(position) : "";
    }

    /**
     * Posts TITLE, CATEGORY and AUDIT_USER with the session cookie. The body is returned only on
     * HTTP 200; any other status or any exception gives "".
     */
    public String CreateWork(String title, String category, String auditUser) {

        String result = "";
        HttpPost ContentRequest = new HttpPost(OaUrl + weburl);

        // The session goes only as the cookie named by R.string.sessid_name; the form itself
        // carries no session field.
        ContentRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("TITLE", title));
        params.add(new BasicNameValuePair("CATEGORY", category));
        params.add(new BasicNameValuePair("AUDIT_USER", auditUser));
        HttpClient httpClient = new DefaultHttpClient();
        try {
            // Form fields are URL-encoded as UTF-8 so that non-ASCII titles arrive intact.
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            ContentRequest.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(ContentRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A new client is made per call, so its connection manager is shut down in finally
            // after success, failure and non-200 alike.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Shows the failure dialog with the given text as its message; the confirm button has no
     * listener and only closes the dialog.
     */
    public void erralert(String result) {
        String savefailed = getString(R.string.savefailed);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(savefailed);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(result);
        builder.setPositiveButton(R.string.confirm, null);
        builder.create().show();
    }

    private class CreateAsync extends AsyncTask<Void, Void, String> {
        private String title;
        private String category;
        private String auditUser;

        /**
         * The form is read here, on the UI thread.
         */
        public CreateAsync() {
            // Reading the views in doInBackground would touch them from the worker thread; copying
            // them here leaves the worker only plain strings.
            title = editname.getText().toString();
            category = selectedKey(categorySpinner, keylist);
            auditUser = selectedKey(auditorSpinner, auditkeylist);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return CreateWork(title, category, auditUser);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed before parsing so that it goes away on every path, including a
            // failed parse.
            mpDialog.cancel();
            String status = "";
            String detail_url = "";
            try {
                // An empty result (non-200 or an exception in CreateWork) makes this constructor
                // throw, leaving status "" and taking the error branch with an empty message. If
                // code parses but detail_url is missing, status keeps the server's code and
                // detail_url stays "".
                JSONObject json = new JSONObject(result);
                status = json.getString("code");
                detail_url = json.getString("detail_url");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            // As in newcollectflow: "OK" opens the new item's page, anything else shows the
            // server's message, which comes in detail_url.
            if (status.equals("OK")) {
                // The page address is the prefix HttpRequest.getDetailAddress derives from OaUrl,
                // joined directly with the server's relative detail_url.
                String host_url = new HttpRequest().getDetailAddress(OaUrl);
                Intent intent = new Intent(newcollect.this, collectview.class);
                intent.putExtra("detail_url", host_url + detail_url);
                startActivity(intent);
                // Finishing takes the form off the back stack, so going back from collectview does
                // not reopen it.
                finish();
            } else {
                erralert(detail_url);
            }

            super.onPostExecute(result);
        }
    }
}
