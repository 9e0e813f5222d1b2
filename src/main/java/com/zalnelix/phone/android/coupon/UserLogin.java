/*
 * Login screen. It checks that the username and password are not empty, then posts loginTask to
 * its own HandlerThread, so the login call runs off the UI thread. On success it stores the
 * username and user id in the default shared preferences, remembers or clears the last username
 * according to the checkbox, and finishes with RESULT_OK. Registration opens with request code 1,
 * and an OK result from it also finishes this screen with RESULT_OK. The looper thread starts in
 * onCreate and is quit in onDestroy.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.zalnelix.phone.android.coupon.util.StringUtil;

public class UserLogin extends BaseActivity {
    final static String TAG = "UserLogin";
    private UserService userService = UserService.getInstance();
    /**
     * Stays true until the checkbox listener reports a change. loginTask reads it to decide
     * whether to keep last_login_username.
     */
    private boolean mSaveUsername = true;
    private AutoCompleteTextView mLoginText = null;
    private EditText mPasswordText = null;
    private CheckBox mSaveUsernameCheckBox = null;
    private Button mBtnLogin = null;
    private Button mBtnRegister = null;
    /**
     * Bound to handlerThread's looper, so posted runnables run one at a time, in order, on that
     * thread.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        handlerThread = new HandlerThread("user_login");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        mLoginText = (AutoCompleteTextView) this
                .findViewById(R.id.login_username);
        mPasswordText = (EditText) this.findViewById(R.id.login_password);
        mSaveUsernameCheckBox = (CheckBox) this
                .findViewById(R.id.login_save_username);
        mBtnLogin = (Button) this.findViewById(R.id.btn_login);
        mBtnRegister = (Button) this.findViewById(R.id.login_signup);
        // Prefills the field from the last saved username. That value is an empty string when the
        // user chose not to save it.
        String username = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("last_login_username", "");
        mLoginText.setText(username);
        mSaveUsernameCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                mSaveUsername = isChecked;
            }
        });

        mBtnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String username = mLoginText.getText().toString().trim();
                // Both fields are trimmed. An empty field takes focus and nothing is posted.
                if (!StringUtil.valid(username)) {
                    mLoginText.requestFocus();
                    return;
                }
                String password = mPasswordText.getText().toString().trim();
                if (!StringUtil.valid(password)) {
                    mPasswordText.requestFocus();
                    return;
                }
                // loginTask reads both fields again when it runs instead of using the values
                // checked here.
                handler.post(loginTask);
            }
        });

        mBtnRegister.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(UserLogin.this,
                                UserRegister.class);
                        // Request code 1 is the only code onActivityResult acts on.
                        startActivityForResult(intent, 1);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed registration leaves the login screen open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // the looper thread ends with the screen
        handlerThread.quit();
        super.onDestroy();
    }

    private Runnable loginTask = new Runnable() {

        @Override
        public void run() {
            Toast.makeText(UserLogin.this, R.string.data_sending_tip, Toast.LENGTH_SHORT)
                    .show();
            String username = mLoginText.getText().toString().trim();
            String password = mPasswordText.getText().toString().trim();
            // The trimmed password goes through StringUtil.encrypt before it is passed to
            // UserService.
            password = StringUtil.encrypt(password);
            String uid = userService.login(
                    UserLogin.this.getString(R.string.user_login_url),
                    username, password);
            Log.i(TAG, "login.resp=" + uid);
            // A null uid counts as failure, and the screen stays open for another try.
            if (uid == null) {
                Toast.makeText(UserLogin.this, "登录失败，请重试", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UserLogin.this, "登录成功",
                        Toast.LENGTH_SHORT).show();
                SharedPreferences.Editor ed = PreferenceManager
                        .getDefaultSharedPreferences(UserLogin.this).edit();
                // These two keys are written on every successful login, apart from
                // last_login_username, which only prefills the field.
                ed.putString("login_username", username);
                ed.putString("login_userid", uid);
                if (mSaveUsername) {
                    ed.putString("last_login_username", username);
                } else {
                    ed.putString("last_login_username", "");
                }
                // commit writes synchronously, so the values are saved before finish returns
                // control to the caller.
                ed.commit();
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    };
}
