/*
 * Lets the current user change their password. The submit button validates the old, new and
 * confirmation fields, then sends the request on a background thread and reports the result on the
 * UI thread. Validation stops at the first failing check, shows a toast and focuses that field. On
 * success the returned user replaces the app's current user and the screen goes back; on failure
 * the server's message or a network hint is shown. onActivityResult handles a picked photo by
 * storing its path and showing it in the avatar view.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.json.GsonBuilder;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.widget.CircleImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ProPasswordEditFragment extends BaseFragment {

	/**
	 * Created on the first submit and reused on later submits.
	 */
	private ProgressDialog progress;
	/**
	 * Path of a picked image; it is reset on every onCreateView and set by onActivityResult.
	 */
	private String path;
	private View view;
	private static final int REQUEST_CODE_PHOTO = 1;
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(view==null)
			view = inflater.inflate(R.layout.fragment_password_edit, container, false);
		path=null;
		// Snapshot of the current user, replaced by the server's copy after a successful change.
		user=BizXApp.getInstance().getCurrentUser();
		
		initView();
		initListener();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void initView() {
	}
	private void initListener() {
		Button submit = (Button)view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText oldPwd = (EditText)view.findViewById(R.id.oldpwd);
				final EditText newPwd = (EditText)view.findViewById(R.id.newpwd);
				EditText confirm = (EditText)view.findViewById(R.id.confirm);
				String msg = null;
				
				
				// Fields are compared after trimming, so whitespace-only input counts as empty and
				// surrounding spaces are ignored when matching.
				if(oldPwd.getText().toString().trim().length()==0)
				{
					msg="请填写旧密码";
					oldPwd.requestFocus();
					Toast.makeText(view.getContext(), msg , Toast.LENGTH_LONG).show();
				}else if(newPwd.getText().toString().trim().length()==0)
				{
					msg="请填写新密码";
					newPwd.requestFocus();
					Toast.makeText(view.getContext(), msg , Toast.LENGTH_LONG).show();
				}else if(confirm.getText().toString().trim().length()==0)
				{
					msg="请再次填写新密码";
					confirm.requestFocus();
					Toast.makeText(view.getContext(), msg , Toast.LENGTH_LONG).show();
				}else if(newPwd.getText().toString().trim().length() != 0
						&& confirm.getText().toString().trim().length() != 0
				        && !newPwd.getText().toString().trim().equals(confirm.getText().toString().trim())) {
					msg="新密码两次输入不一致";
					confirm.requestFocus();
					Toast.makeText(view.getContext(), msg , Toast.LENGTH_LONG).show();
				}else
				{
					// The two true flags make the dialog indeterminate and cancelable by the user.
					if(progress==null)
						progress = ProgressDialog.show(view.getContext(), null, "发送中···", true, true);	
					else
						progress.show();
	
					// Work on a copy of the current user
					Gson gson = GsonBuilder.create();
					// The JSON round trip yields a separate User object, so edits to it do not
					// touch the shared current user until the server answers.
					String json = gson.toJson(user);
					final User clone = gson.fromJson(json, User.class);
					if(newPwd.getText().toString().trim().length() != 0)
						clone.setPassword(oldPwd.getText().toString().trim());
					
					new Thread(){
						
						public void run() {
							if(path != null){
								List<String> paths = new ArrayList<String>();
								paths.add(path);
							}

							
							// This runs off the UI thread and blocks until the request finishes; a
							// null result is treated below as a network failure.
							final RestData<User> data = BizXApp.getInstance().resetPwd(clone,oldPwd.getText().toString().trim(), newPwd.getText().toString().trim());
							if(data != null && data.isOk()){
								user = data.getData();
								BizXApp.getInstance().setUser(user);

								// Dialogs and views may only be touched on the UI thread, so both
								// outcomes are posted through runOnUiThread.
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										progress.dismiss();
										getSupportActivity().onBackPressed();
									}
								});

							} else{
								runOnUiThread(new Runnable(){

									@Override
									public void run() {
										progress.dismiss();
										String msg;
										// A null result means no response, so a generic network
										// hint is shown instead of a server message.
										if(data==null)
											msg = "提交失败，请确认网络后重试。";
										else
											msg = data.getMsg();
										Toast.makeText(view.getContext(), msg , Toast.LENGTH_LONG).show();
									}	
								});
							}
						}	
					}.start();
					
				}
				
			}
		});

		
	}
	

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled pick leaves the stored path and avatar as they were.
	    if(resultCode == Activity.RESULT_CANCELED) {
		} else if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_PHOTO:
				Uri uri = data.getData();
				path = BitmapUtil.getPath(view.getContext(), uri);
				
				CircleImageView iv = (CircleImageView)view.findViewById(R.id.user_logo);
				// When the bitmap cannot be loaded, the default avatar is shown instead of leaving
				// the previous image.
				Bitmap bm = BitmapUtil.getBitmap(path, -1, 4900);
				if(bm != null) {
					iv.setImageBitmap(bm);
				} else {
					iv.setImageResource(R.drawable.default_avatar);
				}
				break;
			}
		}
	}	
	

}
