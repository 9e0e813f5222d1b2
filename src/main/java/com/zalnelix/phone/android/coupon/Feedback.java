/*
 * Feedback form: the submit button checks that a name or an email, and some advice, were entered.
 * SendFeedbackTask then posts them as a form, with the app name, app version and SDK level, to the
 * feedback_url resource through the shared HTTP client. A progress dialog covers the post. A
 * failure shows a toast and keeps the form; a success shows a toast and closes the screen.
 */
package com.zalnelix.phone.android.coupon;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 用户反馈
 */
public class Feedback extends BaseActivity {

	public static final String TAG = "Feedback";

	EditText username = null;
	EditText usermail = null;
	EditText useradvice = null;
	Button submit = null;

	ProgressDialog loading = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initComponents();

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String user = username.getText().toString().trim();
				String mail = usermail.getText().toString().trim();
				// Either a name or an email is enough. Only when both fail StringUtil.valid does
				// the user get the hint, with focus on the name field.
				if (!StringUtil.valid(user) && !StringUtil.valid(mail)) {
					username.requestFocus();
					Toast.makeText(Feedback.this, R.string.feedback_user_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					String advice = useradvice.getText().toString().trim();
					if (!StringUtil.valid(advice)) {
						useradvice.requestFocus();
						Toast.makeText(Feedback.this,
								R.string.feedback_advice_tip,
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						// Each tap that passes the checks starts a new task.
						new SendFeedbackTask().execute();
					}
				}
			}

		});
		GlobalContext.getInstance().registerAct(this);
	}

	class SendFeedbackTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// The fields are read again here, so the posted text is what the boxes hold when the
			// task runs.
			String user = username.getText().toString().trim();
			String mail = usermail.getText().toString().trim();
			String advice = useradvice.getText().toString().trim();

			String url = getString(R.string.feedback_url);
			
			String version = getVersion();
			
			HttpPost httpost = new HttpPost(url);
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();

			data.add(new BasicNameValuePair("name", getString(R.string.app_name)));
			data.add(new BasicNameValuePair("a_id", "8"));
			data.add(new BasicNameValuePair("p_id", "0"));
			data.add(new BasicNameValuePair("version", version));
			// Build.VERSION.SDK is the API level as text, so level 8 gives Android8.
			data.add(new BasicNameValuePair("os_version", "Android"+Build.VERSION.SDK));
			data.add(new BasicNameValuePair("u_name", user));
			data.add(new BasicNameValuePair("u_email", mail));
			data.add(new BasicNameValuePair("opinion", advice));

			int result = -1;
			try {
				// Encoding the form as UTF-8 keeps non-ASCII names and advice intact.
				httpost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				// The reply is read, which releases the pooled connection; only a 200 counts as sent.
				HttpResponse response = GlobalContext.getInstance().getHttpClient().execute(httpost);
				EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = 0;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			// 0 when the post went through; else onPostExecute says so and the form stays.
			return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// ProgressDialog.show creates and shows the dialog on the first submit; later submits
			// reuse it and show it again.
			if (loading == null) {
				loading = ProgressDialog.show(
						Feedback.this, "", getString(R.string.data_sending_tip));
			}
			if (!loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is closed however the post ended, before either toast appears.
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if (result != 0) {
				Toast.makeText(Feedback.this, R.string.feedback_tip_fail,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(Feedback.this, R.string.feedback_tip_suceess,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Looks up this package by its fixed name and returns its versionName, or an empty string when
	 * the lookup fails.
	 */
	public String getVersion(){
		String versionname = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo("com.zalnelix.phone.android.coupon", 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionname;
	}

	private void initComponents() {
		username = (EditText) findViewById(R.id.feedback_username);
		usermail = (EditText) findViewById(R.id.feedback_usermail);
		useradvice = (EditText) findViewById(R.id.feedback_useradvice);
		submit = (Button) findViewById(R.id.feedback_submit);
	}

}
