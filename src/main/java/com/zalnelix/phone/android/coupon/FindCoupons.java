/*
 * Collects a shop name, address, email and suggestion from a form and posts them, with the
 * configured city, to a server URL. Submit runs validate(), which fills the shared data map only
 * when the shop name passes StringUtil.valid. PostTask then sends that map off the UI thread while
 * a progress dialog is shown. A reply of exactly "0" counts as success and closes the screen; any
 * other reply, including null, shows a failure toast and leaves the form open.
 */
package com.zalnelix.phone.android.coupon;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.HttpUtils;
import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.util.HashMap;

/**
 * 提交寻找优惠
 */
public class FindCoupons extends BaseActivity implements Constants {

	static final String TAG = "FindCoupons";

	private ImageButton btnBack = null;
	private EditText shopName = null;
	private EditText shopAddress = null;
	private EditText userEmail = null;
	private EditText userAdvice = null;
	private Button btnSubmit = null;
	private ProgressDialog pDialog = null;
	/**
	 * Reused across submits; validate always writes all five keys, so each post carries only the
	 * current form values.
	 */
	private HashMap<String, String> data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iwantcoupon);
		setup();
	}

	private void setup() {
		data = new HashMap<String, String>();
		btnBack = (ImageButton) findViewById(R.id.iwant_back);
		shopName = (EditText) findViewById(R.id.iwant_shopname);
		shopAddress = (EditText) findViewById(R.id.iwant_shopaddress);
		userEmail = (EditText) findViewById(R.id.iwant_useremail);
		userAdvice = (EditText) findViewById(R.id.iwant_useradvice);
		btnSubmit = (Button) findViewById(R.id.iwant_submit);

		// Created once here, then shown in onPreExecute and dismissed in onPostExecute of each
		// PostTask.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("请稍侯");
		pDialog.setMessage(getString(R.string.data_sending_tip));

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FindCoupons.this.finish();
			}
		});

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The task starts only after validate has filled data, so the background post
				// never reads a half-built map.
				if (validate()) {
					new PostTask().execute();
				}
			}
		});
	}

	protected boolean validate() {
		boolean valid = false;
		// The name is checked after trimming, so surrounding spaces never reach the server.
		String sName = shopName.getText().toString().trim();
		if (!StringUtil.valid(sName)) {
			shopName.requestFocus();
			Toast.makeText(this, "请填写商家的名称", Toast.LENGTH_SHORT).show();
		} else {
			data.put("shopname", sName);
			data.put("city", CITY);
			// Optional fields are sent even when empty, as empty strings.
			String sAddr = shopAddress.getText().toString().trim();
			data.put("shopaddress", sAddr);
			String uEmail = userEmail.getText().toString().trim();
			data.put("useremail", uEmail);
			String uAdvice = userAdvice.getText().toString().trim();
			data.put("couponadvice", uAdvice);
			valid = true;
		}
		return valid;
	}

	class PostTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = getString(R.string.iwant_post_url);
			String resp = HttpUtils.postData(url, data);
			// The comparison is exact: a reply such as "0\n" or a null reply counts as failure.
			return "0".equals(resp);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			if (result) {
				Toast.makeText(FindCoupons.this, R.string.iwant_tip_suceess,
						Toast.LENGTH_SHORT).show();
				FindCoupons.this.finish();
			} else {
				Toast.makeText(FindCoupons.this, R.string.feedback_tip_fail,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
