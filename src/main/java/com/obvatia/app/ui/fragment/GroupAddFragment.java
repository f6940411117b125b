/*
 * Form that creates a contact group from a typed name. The submit button is enabled only while the
 * trimmed name is non-empty, and it is kept in step through the TextWatcher callbacks. Submitting
 * calls ContactClient.createGroup on a worker thread with the name and the current user's id. Back
 * on the UI thread it shows an alert on failure or goes back on success.
 */
package com.obvatia.app.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ContactClient;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.R;

public class GroupAddFragment extends BaseFragment implements TextWatcher {
	private View view;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_group_add, container, false);
		}
		// A reused view may still hold a name, so the button follows the text it holds.
		initButton(((EditText)view.findViewById(R.id.name)).getText().toString().trim().length() > 0);
		initListener();
		return view;
	}

	/**
	 * Enables or disables the submit button to match the name field's state.
	 */
	private void initButton(boolean enable) {
		Button submit = (Button)view.findViewById(R.id.submit);
		submit.setEnabled(enable);
	}

	private void initListener() {
		EditText et = (EditText)view.findViewById(R.id.name);
		et.addTextChangedListener(this);

		Button btn = (Button)view.findViewById(R.id.submit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		final EditText name = (EditText)view.findViewById(R.id.name);
		// Guards again even though the button tracks the text: "   " trims to empty and gets the
		// toast instead of a request.
		if (name.getText() != null && name.getText().toString().trim().length() != 0) {
			new Thread() {
				@Override
				public void run() {
					// The name is read again on the worker and trimmed, so the group is created
					// with what the field holds at this moment.
					final RestData<Group> data = ContactClient.createGroup(name.getText().toString().trim(), BizXApp.getInstance().getCurrentUser().getId());
					// dialogs and navigation must run on the UI thread
					getSupportActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Failure means no reply, a non-ok reply, or no group returned. The
							// server's message is preferred over the generic text. On success the
							// screen pops back, unless the user has already left it.
							if (data == null || !data.isOk() || data.getData() == null) {
								AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
								dialog.setTitle("提示");
								if (data != null && data.getMsg() != null && data.getMsg().length() > 0) {
									dialog.setMessage(data.getMsg());
								} else {
									// Fallback text includes the trimmed name that was submitted.
									dialog.setMessage("群组" + name.getText().toString().trim() + "未创建成功，请确认网络连接，或者重新提交尝试。");
								}
								dialog.setPositiveButton("确定", null);
								dialog.show();
							} else if (isVisible()) {
								getSupportActivity().onBackPressed();
							}
						}
					});
				}
			}.start();
		} else {
			Toast.makeText(view.getContext(), "请填写群组名", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Reads the field rather than s, so whitespace-only text, e.g. two spaces, disables the
		// button.
		EditText name = (EditText)view.findViewById(R.id.name);
		if (name.getText() == null || name.getText().toString().trim().length() <= 0) {
			initButton(false);
		} else {
			initButton(true);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
