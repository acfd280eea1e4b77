/*
 * Loads and saves one text field through a single endpoint. onCreate reads the server base and
 * session from the "login" preferences and starts GetSignatureTask at once; OnSave starts
 * SaveSignatureTask with the current text. Both tasks build a form whose ATYPE field names the
 * action and send it through post, which runs on the worker thread.
 */
package com.android.spiritxinxian;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The user's personal signature (the "signature" of the user's details), opened from the settings
 * screen: it shows the one the server keeps and saves an edited one.
 */
public class signature extends BaseActivity {

	/**
	 * Appended to OaUrl; loading and saving share this path and differ only in the ATYPE field.
	 */
	private static final String SIGNATURE_URL = "/mobile/default/signature";

	private String OaUrl, Psession, phpsessidName;
	private EditText signatureText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		phpsessidName = getString(R.string.sessid_name);
		signatureText = (EditText) findViewById(R.id.signature_text);
		new GetSignatureTask().execute();
	}

	public void OnBack(View view) {
		finish();
	}

	/**
	 * The text is read here on the UI thread and handed to the task as its parameter, since views
	 * must not be read from doInBackground.
	 */
	public void OnSave(View view) {
		LoadingShow(getString(R.string.saving_please_wait));
		new SaveSignatureTask().execute(signatureText.getText().toString());
	}

	/** Posts the form with the session cookie; the answer, or "" when the server can't be reached. */
	private String post(List<NameValuePair> params) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(OaUrl + SIGNATURE_URL);
			request.setHeader("Cookie", phpsessidName + "=" + Psession);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// Trimmed so that a reply of OK followed by a line break still matches the exact
				// compare in SaveSignatureTask.
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return "";
	}

	private class GetSignatureTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("ATYPE", "getSignature"));
			try {
				// A "" from post makes the JSONObject constructor throw, so null is returned and
				// the field keeps what it had. A reply without a signature key gives "" from
				// optString, which clears the field.
				return new JSONObject(post(form)).optString("signature");
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				signatureText.setText(result);
				// Puts the cursor after the loaded text so that editing continues at its end.
				signatureText.setSelection(result.length());
			}
		}
	}

	private class SaveSignatureTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("ATYPE", "saveSignature"));
			form.add(new BasicNameValuePair("SIGNATURE", params[0]));
			return post(form);
		}

		@Override
		protected void onPostExecute(String result) {
			LoadingHide();
			// Only the exact text OK counts; on any other reply, including "" when the server
			// can't be reached, the screen stays open with the text for another try.
			if ("OK".equals(result)) {
				Toast.makeText(signature.this, R.string.opeSuccess, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(signature.this, R.string.opeFailed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
