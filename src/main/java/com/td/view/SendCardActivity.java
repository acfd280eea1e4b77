/*
 * Posts a new card to a discussion area. onCreate reads the area id from the intent, and the
 * server address and session from the "login" preferences. onClick requires both a subject and a
 * text, then starts SendCard, which calls sendCard off the main thread and reacts to the answer on
 * the main thread. The inherited progress dialog spans the request: it is shown in onClick and
 * dismissed in onPostExecute.
 */
package com.td.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.spiritxinxian.R;
import com.td.lib.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A new card in a discussion area. DiscussCardList starts it with the area's q_id; the subject
 * and the text are posted to SEND_PATH (Q_ID, SUBJECT, CONTENT) with the session cookie. When the
 * server answers OK the screen closes with SEND_CARD_RESULT_CODE, on which the list refreshes.
 */
public class SendCardActivity extends BaseActivity implements View.OnClickListener {

	/** The path of the new-card post, appended to OaUrl. */
	private static final String SEND_PATH = "/mobile/discuss/send";

	/**
	 * This code is handed to setResult on success, and the list that opened this screen has to
	 * test for this same value.
	 */
	private final int SEND_CARD_RESULT_CODE = 292;

	private EditText subject_et, content_et;
	private Button send_btn;
	private String q_id, OaUrl, Psession, phpsessidName;
	private SharedPreferences Shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_card);
		Intent intent = getIntent();
		q_id = intent.getStringExtra("q_id");

		Shared = getSharedPreferences("login", MODE_PRIVATE);
		// Both values default to "" when no login was saved.
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		phpsessidName = getString(R.string.sessid_name);

		subject_et = (EditText) findViewById(R.id.subject_et);
		content_et = (EditText) findViewById(R.id.content_et);
		send_btn = (Button) findViewById(R.id.send_btn);
		send_btn.setOnClickListener(this);
	}

	public void OnBackToMain(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			String subject = subject_et.getText().toString().trim();
			String content = content_et.getText().toString().trim();
			// Both fields are required. If either one is empty after trimming, the alert is shown
			// and nothing is sent.
			if (subject.equals("") || content.equals("")) {
				Toast.makeText(this, R.string.empty_alert, Toast.LENGTH_SHORT).show();
				break;
			}
			mpDialog.show();
			// The subject goes first and the content second. doInBackground reads them by
			// position, so this order must match sendCard's parameters.
			new SendCard().execute(subject, content);
			break;
		}
	}

	private class SendCard extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return sendCard(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mpDialog.dismiss();
			// Success means a trimmed body of exactly "OK". A non-200 status or an exception
			// yields "", which shows the failure toast and keeps both fields so the user can
			// retry.
			if (result.equals("OK")) {
				Toast.makeText(SendCardActivity.this, R.string.sendsuccessfully, Toast.LENGTH_SHORT).show();
				setResult(SEND_CARD_RESULT_CODE);
				finish();
			} else {
				Toast.makeText(SendCardActivity.this, R.string.sendfailed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Posts the card; the server's answer, or "" when the post fails. */
	private String sendCard(String subject, String content) {
		String result = "";
		HttpPost httpRequest = new HttpPost(OaUrl + SEND_PATH);
		// The cookie name comes from the sessid_name resource and its value is the saved session.
		httpRequest.setHeader("Cookie", phpsessidName + "=" + Psession);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Q_ID", q_id));
		params.add(new BasicNameValuePair("SUBJECT", subject));
		params.add(new BasicNameValuePair("CONTENT", content));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// The form is encoded as UTF-8 so that non-ASCII subjects and texts survive.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// A new client is built per call, so it is shut down here whether the post succeeded
			// or threw.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
}
