/*
 * Collects a username, password and email from the registration form and submits them off the main
 * thread. Each click checks the three fields in order with StringUtil.valid and stops at the first
 * one that fails. If all pass, it posts registerTask to a handler bound to a private
 * HandlerThread. The task reads the fields again, URL-encodes them into the user_register_url
 * pattern and calls UserService.register, then turns the reply into a toast. On success it saves
 * the username to preferences and finishes with RESULT_OK. The thread is started in onCreate and
 * quit in onDestroy.
 */
package com.zalnelix.phone.android.coupon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

/**
 * 用户注册
 */
public class UserRegister extends BaseActivity {
    static final String TAG = "UserRegister";

    private UserService userService = UserService.getInstance();
    private AutoCompleteTextView mLoginText = null;
    private EditText mPasswordText = null;
    private EditText mEmailText = null;
    private Button mBtnRegister = null;
    /**
     * Tasks posted here run one at a time, in posting order, on handlerThread's looper rather than
     * on the UI thread.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        // The thread must be started before getLooper can hand back a looper for the handler.
        handlerThread = new HandlerThread("user_register");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mLoginText = (AutoCompleteTextView) findViewById(R.id.register_username);
        mPasswordText = (EditText) findViewById(R.id.register_password);
        mEmailText = (EditText) findViewById(R.id.register_email);
        mBtnRegister = (Button) findViewById(R.id.btn_register_submit);
        mBtnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = mLoginText.getText().toString().trim();
                // A failing field takes focus and the click ends, so the user is pointed at the
                // first field to fix and nothing is sent.
                if (!StringUtil.valid(username)) {
                    mLoginText.requestFocus();
                    return;
                }
                String password = mPasswordText.getText().toString().trim();
                if (!StringUtil.valid(password)) {
                    mPasswordText.requestFocus();
                    return;
                }
                String email = mEmailText.getText().toString().trim();
                if (!StringUtil.valid(email)) {
                    mEmailText.requestFocus();
                    return;
                }
                // Only the task is posted, not the checked values, so registerTask reads the text
                // fields again when it runs.
                handler.post(registerTask);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // the looper thread ends with the screen
        handlerThread.quit();
        // Looper quitting drops any registerTask still queued, so a submit pending at destroy time
        // is never sent.
        super.onDestroy();
    }

    private Runnable registerTask = new Runnable() {
        public void run() {
            Toast.makeText(UserRegister.this, R.string.data_sending_tip,
                    Toast.LENGTH_SHORT).show();
            String username = mLoginText.getText().toString().trim();
            String password = mPasswordText.getText().toString().trim();
            String email = mEmailText.getText().toString().trim();
            // Each value is encoded before formatting so characters such as '&' or spaces cannot
            // split the query, e.g. "a b" becomes "a+b"; the three encoded values fill
            // placeholders 0, 1 and 2 in that order.
            String resp = userService.register(MessageFormat.format(
                    getString(R.string.user_register_url), encodeParam(username),
                    encodeParam(password), encodeParam(email)));
            Log.i(TAG, "resp=" + resp);
            // Known codes each get their own message; any other non-null reply, including an empty
            // string, is treated as success.
            if (resp == null) {
                Toast.makeText(UserRegister.this, "注册失败，请重试",
                        Toast.LENGTH_SHORT).show();
            } else if ("-1".equals(resp)) {
                Toast.makeText(UserRegister.this, "用户名已经存在，请重试",
                        Toast.LENGTH_SHORT).show();
            } else if ("-2".equals(resp)) {
                Toast.makeText(UserRegister.this, "邮箱已经存在，请重试",
                        Toast.LENGTH_SHORT).show();
            } else if ("-3".equals(resp) || "-4".equals(resp)
                    || "-5".equals(resp)) {
                Toast.makeText(UserRegister.this, "用户名含非法字符，请重试",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UserRegister.this, "注册成功", Toast.LENGTH_SHORT)
                        .show();

                // The username is written under two keys and only the username is stored; commit
                // writes synchronously before the screen closes.
                SharedPreferences.Editor ed = PreferenceManager
                        .getDefaultSharedPreferences(UserRegister.this).edit();
                ed.putString("last_login_username", username);
                ed.putString(UserService.PREF_LOGIN_USERNAME, username);
                ed.commit();

                // 注册成功直接关闭并返回RESULT_OK
                setResult(RESULT_OK);
                UserRegister.this.finish();
            }
        }
    };

    /**
     * UTF-8 support is required on every Java platform, so the checked exception is only rethrown
     * unchecked to satisfy the compiler.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
