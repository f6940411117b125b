/*
 * Builds the sign-in screen in a fixed order: onCreate sets up the action bar and layout, initData
 * fills the fields and sets the button state, then initListener wires the text watchers and the
 * three buttons. Every edit to either field calls initButton again through onTextChanged. login()
 * reads the trimmed fields, runs BizXApp.login on a background thread and returns to the UI thread
 * to save the user or show a failure toast. A finished registration fills the username field, and
 * onResume and onPause pair the MobclickAgent page start and end for this screen.
 */
package com.obvatia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.constant.UMengEventEnum;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Sign-in screen: the saved credentials fill the fields, sign-in is enabled only while both fields
 * hold text, and a successful login saves the credentials and opens ContentActivity.
 */
public class LoginActivity extends BaseSherlockActivity implements TextWatcher {

	/**
	 * Request code for RegisterActivity, which answers with result code 2 and the registered
	 * number in the "mobilePhone" extra.
	 */
	private static final int ACTIVITY_REGISTER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.initActionBar(getSupportActionBar(), R.drawable.actionbar_home);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.login);

		setContentView(R.layout.activity_login);
		// initData must call initButton itself, because the text watchers are attached only
		// afterwards in initListener.
		initData();
		initListener();
	}

	// 填入保存的用户名与密码
	private void initData() {
		EditText name = (EditText) findViewById(R.id.username);
		name.setText(BizXApp.getInstance().getUsername());
		EditText pwd = (EditText) findViewById(R.id.password);
		pwd.setText(BizXApp.getInstance().getPassword());
		initButton();
	}

	// 两项都有输入时才能登录
	private void initButton() {
		EditText name = (EditText) findViewById(R.id.username);
		EditText pwd = (EditText) findViewById(R.id.password);
		Button btn = (Button) findViewById(R.id.login);
		// Trimmed text decides, so a field holding only spaces counts as empty: username "  "
		// keeps the button disabled.
		btn.setEnabled(name.getText().toString().trim().length() > 0
				&& pwd.getText().toString().trim().length() > 0);
	}

	private void initListener() {
		EditText et = (EditText) findViewById(R.id.username);
		// The activity is the watcher for both fields, so an edit in either one re-checks both.
		et.addTextChangedListener(this);
		et = (EditText) findViewById(R.id.password);
		et.addTextChangedListener(this);

		Button btn = (Button) findViewById(R.id.login);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				// The answer arrives in onActivityResult with this request code.
				startActivityForResult(intent, ACTIVITY_REGISTER);
			}
		});

		findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
			}
		});
	}

	private void login() {
		// The trimmed values are both sent to the server and saved, so spaces around the password
		// are dropped.
		final String name = ((EditText) findViewById(R.id.username)).getText().toString().trim();
		final String pwd = ((EditText) findViewById(R.id.password)).getText().toString().trim();

		UIUtil.showProgressDialog(this, "正在登录···");
		// The login runs off the UI thread; the result is handled with runOnUiThread.
		new Thread() {
			public void run() {
				boolean ok = false;
				// Any exception during login counts as a failed login.
				try {
					// Any exception from the network login leaves ok false, so the user sees the
					// same failure toast as for wrong credentials.
					ok = BizXApp.getInstance().login(name, pwd);
				} catch (Exception e) {
					// Do nothing.
				}
				// A final copy is needed for the inner Runnable.
				final boolean success = ok;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UIUtil.dismissProgressDialog();
						if (success) {
							MobclickAgent.onEvent(LoginActivity.this, UMengEventEnum.event_login.name());
							// The credentials are saved only after a successful login, and
							// initData shows them on the next start.
							BizXApp.getInstance().saveUser(name, pwd);
							startActivity(new Intent(LoginActivity.this, ContentActivity.class));
							// Finishing removes this screen, so pressing Back in ContentActivity
							// does not return to the login form.
							finish();
						} else {
							Toast.makeText(LoginActivity.this, R.string.login_fail, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}.start();
	}

	// 注册成功后填入注册的手机号码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A registration left without success returns another result code, so the field is left
		// unchanged.
		if (requestCode == ACTIVITY_REGISTER && resultCode == 2) {
			EditText name = (EditText) findViewById(R.id.username);
			name.setText(intent.getStringExtra("mobilePhone"));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		initButton();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("LoginActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("LoginActivity");
		MobclickAgent.onPause(this);
	}

}
