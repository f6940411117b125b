/*
 * Password-reset screen: the submit button is enabled only while the trimmed email is non-empty. A
 * click validates the FormEditText and calls BizXApp.findPassword directly from the click handler,
 * on the UI thread. The result is shown in a dialog, preferring the server's message over a
 * built-in text. On success, confirming the dialog closes the screen; on failure the screen stays
 * open for another try.
 */
package com.obvatia.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.andreabaccega.widget.FormEditText;
import com.obvatia.app.BizXApp;
import com.obvatia.app.data.RestData;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

public class ForgetPasswordActivity extends BaseSherlockActivity implements
		TextWatcher {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtil.initActionBar(getSupportActionBar(), R.drawable.actionbar_return);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.login_href_pwd);

		setContentView(R.layout.activity_forget_password);
		// The field starts empty, so the button starts disabled until onTextChanged sees text.
		initButton(false);
		initListener();
	}

	private void initButton(boolean enabled) {
		Button btn = (Button) findViewById(R.id.submit);
		btn.setEnabled(enabled);
	}

	private void initListener() {
		EditText et = (EditText) findViewById(R.id.email);
		et.addTextChangedListener(this);

		Button btn = (Button) findViewById(R.id.submit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		FormEditText email = (FormEditText) findViewById(R.id.email);
		// If validation fails, this method does nothing further.
		boolean allValid = email.testValidity();
		if (allValid) {
			RestData<String> data = BizXApp.getInstance().findPassword(
					email.getText().toString().trim());
			// Success needs a non-null result, isOk true and non-null data. Anything else,
			// including a null result, takes the failure dialog.
			if (data != null && data.isOk() && data.getData() != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("提示");
				if (data != null && data.getMsg() != null
						&& data.getMsg().length() > 0) {
					dialog.setMessage(data.getMsg());
				} else {
					dialog.setMessage("已发送密码重置邮件至"
							+ email.getText().toString()
							+ "，请及时登录邮箱查收邮件并重设密码。");
				}
				dialog.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Confirming the success dialog closes the screen and returns to
								// the caller.
								ForgetPasswordActivity.this.finish();
							}
						});
				dialog.show();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle("提示");
				if (data != null && data.getMsg() != null
						&& data.getMsg().length() > 0) {
					dialog.setMessage(data.getMsg());
				} else {
					dialog.setMessage("密码重置邮件未能发送至"
							+ email.getText().toString() + "，请确认邮箱地址是否正确。");
				}
				// A null listener just dismisses the dialog and leaves the form for another
				// attempt.
				dialog.setPositiveButton("确定", null);
				dialog.show();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText et = (EditText) findViewById(R.id.email);
		// The field is re-read rather than using s. Trimming means whitespace-only input, e.g. "
		// ", has length 0 and keeps the button disabled.
		if (et.getText() != null && et.getText().toString().trim().length() > 0) {
			initButton(true);
		} else {
			initButton(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name is reported to MobclickAgent alongside the session resume.
		MobclickAgent.onPageStart("ForgetPasswordActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ForgetPasswordActivity");
		MobclickAgent.onPause(this);
	}

}
