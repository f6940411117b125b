/*
 * Collects a mobile number, a password and its confirmation, an email, a school and a role, then
 * submits them through BizXApp.register. School and role are picked in separate selector
 * activities started for a result. onActivityResult stores the chosen objects and writes their
 * labels into the read-only fields. All six fields, including those two labels, report to one
 * TextWatcher, which enables the submit button only while every field looks filled. On success it
 * returns the trimmed phone number to its caller with result code 2 and closes.
 */
package com.obvatia.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.widget.FormEditText;
import com.obvatia.app.BizXApp;
import com.obvatia.app.constant.UMengEventEnum;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.Role;
import com.obvatia.app.data.School;
import com.obvatia.app.data.User;
import com.obvatia.app.util.UIUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

// 进行注册
public class RegisterActivity extends BaseSherlockActivity implements TextWatcher {

	/**
	 * Request codes that let onActivityResult tell which selector is answering.
	 */
	private static final int ACTIVITY_SCHOOL_SELECTOR = 1;
	private static final int ACTIVITY_ROLE_SELECTOR = 2;

	/**
	 * Selected school and role objects, set only in onActivityResult. register reads their ids
	 * from here, while the matching TextViews hold only the display text.
	 */
	private School school;
	private Role role;
	/**
	 * Lists cached by the application. They are used only to warn in initData and to decide
	 * whether the selectors may open.
	 */
	private List<School> schools;
	private List<Role> roles;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化ACTIONBAR
		UIUtil.initActionBar(this.getSupportActionBar(),
				R.drawable.actionbar_return);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		this.getSupportActionBar().setTitle(R.string.login_register);
		// The layout must be set before initButton and initListener, because both look up views in
		// it. The button starts disabled until onTextChanged finds every field filled.
		setContentView(R.layout.activity_register);
		initButton(false);
		initListener();
		initData();
	}

	private void initButton(boolean enabled) {
		final Button button = (Button) findViewById(R.id.submit);
		button.setEnabled(enabled);
	}

	private void initListener() {
		// 添加文本输入变化监听器
		EditText view = (EditText) findViewById(R.id.mobilephone);
		// All six fields share this activity as their watcher, so any edit re-runs the full check
		// in onTextChanged.
		view.addTextChangedListener(this);
		view = (EditText) findViewById(R.id.pwd);
		view.addTextChangedListener(this);
		view = (EditText) findViewById(R.id.confirm);
		view.addTextChangedListener(this);
		view = (EditText) findViewById(R.id.email);
		view.addTextChangedListener(this);

		// 初始化学校选择器
		TextView schoolView = (TextView) findViewById(R.id.school);
		// Because the school label is watched, setting its text after a selection also
		// re-evaluates the submit button.
		schoolView.addTextChangedListener(this);
		schoolView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initSchoolSelector();
			}
		});

		// 初始化角色选择器
		TextView roleView = (TextView) findViewById(R.id.role);
		roleView.addTextChangedListener(this);
		roleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initRoleSelector();
			}
		});

		// 初始化注册按钮
		final Button button = (Button) findViewById(R.id.submit);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
	}

	// 初始化界面缓存数据
	private void initData() {
		schools = BizXApp.getInstance().getSchools();
		roles = BizXApp.getInstance().getRoles();
		// When either list is missing or empty, the activity still stays open. The selectors then
		// refuse to open, so school and role stay blank and the button stays disabled.
		if (schools == null || schools.isEmpty() || roles == null
				|| roles.isEmpty()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提示");
			dialog.setMessage("无法从服务器获取数据，不能注册，请检查网络是否正常开启。");
			dialog.setPositiveButton("确定", null);
			dialog.show();
		}
	}

	// 进行实际注册
	@SuppressWarnings("deprecation")
	private void register() {
		FormEditText phone = (FormEditText) findViewById(R.id.mobilephone);
		EditText pwd = (EditText) findViewById(R.id.pwd);
		EditText confirm = (EditText) findViewById(R.id.confirm);
		FormEditText email = (FormEditText) findViewById(R.id.email);
		TextView school = (TextView) findViewById(R.id.school);
		TextView role = (TextView) findViewById(R.id.role);
		// Checks run in order and stop at the first failure: phone via FormEditText validation,
		// non-blank password, non-blank confirmation, confirmation equal to the password as typed
		// (untrimmed), email validation, then non-blank school and role labels. Each failure shows
		// its own hint.
		boolean allValid = phone.testValidity();
		if (allValid) {
			// 验证手机号码是否正确
			if (pwd.getText() != null && pwd.getText().toString().trim().length() != 0) {
				// 验证密码是否填写
				if (confirm.getText() != null && confirm.getText().toString().trim().length() != 0) {
					// 验证确认密码是否填写
					if (!confirm.getText().toString().equals(pwd.getText().toString())) {
						// 验证确认密码是否与密码一致
						Toast.makeText(this, R.string.register_confirm_hint, Toast.LENGTH_LONG).show();
						// Clearing the confirmation also fires the watcher, which disables the
						// button until it is retyped.
						confirm.setText("");
					} else if (email.testValidity()) {
						// 验证邮箱地址是否填写，且是否正确
						if ( school.getText() != null && school.getText().toString().trim().length() != 0) {
							// 验证所在学校是否选择
						if ( role.getText() != null && role.getText().toString().trim().length() != 0){
								// 验证当前身份是否选择
						RestData<User> data = BizXApp.getInstance().register( phone.getText().toString().trim(),pwd.getText().toString().trim(),email.getText().toString().trim(),this.school.getId(),this.role.getId());
						// Success needs a non-null response that reports ok and carries a user.
						// Anything else falls through to the dialog below.
						if (data != null&& data.isOk() && data.getData() != null) {
							MobclickAgent.onEvent(this,UMengEventEnum.event_register.name());
							Intent intent =new Intent();
							intent.putExtra( "mobilePhone",phone.getText().toString().trim());
							// The caller receives the trimmed phone number under "mobilePhone"
							// with result code 2.
							setResult(2, intent);
							finish();
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(this);
							dialog.setTitle("提示");
							// The server message is shown when present and non-empty; otherwise a
							// generic failure text is shown.
							if (data != null && data.getMsg() != null&& data.getMsg().length() > 0) {
								dialog.setMessage(data.getMsg());
							} else {
								dialog.setMessage("未能完成注册，请确认各数据是否有维护正确。");
							}
							dialog.setPositiveButton("确定", null);
							dialog.show();
								}
							} else {
								Toast.makeText(this,R.string.register_role_hint,Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.register_school_hint,Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.register_confirm_hint,Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.register_pwd_hint,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void initSchoolSelector() {
		// Does nothing when the cached school list is null or empty, so tapping the field then has
		// no effect.
		if (schools != null && !schools.isEmpty()) {
			Intent intent = new Intent(this, SchoolSelectorActivity.class);
			super.startActivityForResult(intent, ACTIVITY_SCHOOL_SELECTOR);
		}
	}
	
	private void initRoleSelector() {
		if (roles != null && !roles.isEmpty()) {
			Intent intent = new Intent(this, RoleSelectorActivity.class);
			super.startActivityForResult(intent, ACTIVITY_ROLE_SELECTOR);
		}
	}

	// 回调取得学校、角色选择的结果
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results other than RESULT_OK, such as a back press in the selector, leave the current
		// selection unchanged.
		if (requestCode == ACTIVITY_SCHOOL_SELECTOR && resultCode == RESULT_OK) {
			// for school selecting
			Long id = intent.getLongExtra("schoolId", -1);
			// A missing extra yields -1. The field and its label change only if BizXApp resolves
			// the id to a school.
			School result = BizXApp.getInstance().getSchool(id);
			if (result != null) {
				this.school = result;
				TextView schoolView = (TextView) findViewById(R.id.school);
				schoolView.setText(result.getName());
			}
		} else if (requestCode == ACTIVITY_ROLE_SELECTOR
				&& resultCode == RESULT_OK) {
			// for role selecting
			Long id = intent.getLongExtra("roleId", -1);
			Role result = BizXApp.getInstance().getRole(id);
			if (result != null) {
				this.role = result;
				TextView roleView = (TextView) findViewById(R.id.role);
				// Matches the role name case-insensitively: "ROLE_TEACHER" shows the teacher
				// label, and any other name shows the student label.
				if ("ROLE_TEACHER".equalsIgnoreCase(result.getName())) {
					roleView.setText(getResources().getString(R.string.teacher));
				} else {
					roleView.setText(getResources().getString(R.string.student));
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing
	}

	/**
	 * Enables the button only when the trimmed phone has exactly 11 characters, password and
	 * confirmation are non-blank and equal as typed, and email, school and role are non-blank. For
	 * example, a 10-digit phone keeps it disabled even if everything else is filled. Email format
	 * is checked only later, in register.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		EditText phone = (EditText) findViewById(R.id.mobilephone);
		EditText pwd = (EditText) findViewById(R.id.pwd);
		EditText confirm = (EditText) findViewById(R.id.confirm);
		EditText email = (EditText) findViewById(R.id.email);
		TextView school = (TextView) findViewById(R.id.school);
		TextView role = (TextView) findViewById(R.id.role);
		if (phone.getText() != null
				&& phone.getText().toString().trim().length() == 11
				&& pwd.getText() != null
				&& pwd.getText().toString().trim().length() > 0
				&& confirm.getText() != null
				&& confirm.getText().toString().trim().length() > 0
				&& pwd.getText().toString()
						.equals(confirm.getText().toString())
				&& email.getText() != null
				&& email.getText().toString().trim().length() > 0
				&& school.getText() != null
				&& school.getText().toString().trim().length() > 0
				&& role.getText() != null
				&& role.getText().toString().trim().length() > 0) {
			initButton(true);
		} else {
			initButton(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is paired: it starts here and ends in onPause under the same name.
		MobclickAgent.onPageStart("RegisterActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegisterActivity");
		MobclickAgent.onPause(this);
	}

}
