/*
 * Lets the signed-in user change their nickname, email, password and avatar, and turn seven
 * sharing and notification switches on or off. onCreateView loads the current user, initView fills
 * the text fields and switches, and initListener wires the avatar picker and the submit button. A
 * picked image's path is stored by onActivityResult and sent with the next submit. Submit
 * validates the form, edits a JSON copy of the user, and builds a fresh profile from the switches.
 * A worker thread then sends the user first and the profile only after that succeeds.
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
import android.widget.Switch;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserProfile;
import com.obvatia.app.json.GsonBuilder;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.widget.CircleImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProfileEditFragment extends BaseFragment {
	
	/**
	 * Inflated only once; each later onCreateView still runs initView, which resets the nickname
	 * and switches from stored data.
	 */
	private View view;
	
	/**
	 * Created on the first submit that passes validation, then reused.
	 */
	private ProgressDialog progress;
	
	private static final int REQUEST_CODE_PHOTO = 1;
	
	/**
	 * File path of the picked avatar, or null for no new image; cleared on every onCreateView.
	 */
	private String path;
	
	/**
	 * Taken from the app singleton when the view is created and replaced by the server's user
	 * after a successful submit.
	 */
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if (view == null) {
            view = inflater.inflate(R.layout.fragment_profile_edit, container, false);
        }
		
		path = null;
		
		user = BizXApp.getInstance().getCurrentUser();
		
		initView();
		
		initListener();
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void initView() {
		// 设置用户头像
		CircleImageView iv = (CircleImageView)view.findViewById(R.id.user_logo);
		if (user.getAttachmentId() != null && user.getAttachmentId().length() != 0) {
			
			// A non-empty attachment id must be all digits, or Long.valueOf throws
			// NumberFormatException.
			Long attaId = Long.valueOf(user.getAttachmentId());
			ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv, BizXApp.getInstance().getDisplayImageOptions());
		} else {
			iv.setImageResource(R.drawable.default_avatar);
		}
		
		// 设置用户昵称
		EditText et = (EditText)view.findViewById(R.id.nickname);
		// Unlike the contact form, the nickname can be edited here and is sent on submit.
		et.setText(user.getName() == null ? "" : user.getName());
		
		Switch sw = (Switch)view.findViewById(R.id.share);
		// When no profile has been loaded, every switch starts off, and the same check is repeated
		// for each of the seven switches.
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isShareFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.diary);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isDiaryFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.weeklydiary);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isWeeklyDiaryFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.question);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isQuestionFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.track);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isTrackFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.notice);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isNoticeFlag());
		} else {
			sw.setChecked(false);
		}
		
		sw = (Switch)view.findViewById(R.id.message);
		if (BizXApp.getInstance().getUserProfile() != null) {
			sw.setChecked(BizXApp.getInstance().getUserProfile().isMessageFlag());
		} else {
			sw.setChecked(false);
		}
	}
	
	private void initListener() {
		// 更换头像
		Button change = (Button)view.findViewById(R.id.changelogo);
		change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 创建一个Intent
				Intent intent = new Intent();
				// 设置the type of data we want to pick
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 获得图片
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				
				// The picked image is handled in onActivityResult under REQUEST_CODE_PHOTO.
				startActivityForResult(intent, REQUEST_CODE_PHOTO);
			}
			
		});
		
		Button submit = (Button)view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText nickname = (EditText)view.findViewById(R.id.nickname);
				final EditText email = (EditText)view.findViewById(R.id.email);
				final EditText oldPwd = (EditText)view.findViewById(R.id.oldpwd);
				final EditText newPwd = (EditText)view.findViewById(R.id.newpwd);
				final EditText confirm = (EditText)view.findViewById(R.id.confirm);
				
				// The rules are checked in order and the first failure focuses its field and
				// returns. With old empty, new "abc" and confirm "abc", the old-password rule
				// fires. With old "x", new "abc" and confirm "abd", only the last rule fires. With
				// all three empty, no password change is made.
				if (nickname.getText().toString().trim().length() == 0) {
					nickname.requestFocus();
					Toast.makeText(view.getContext(), "请填写昵称", Toast.LENGTH_LONG).show();
					return ;
				} else if (email.getText().toString().trim().length() == 0) {
					email.requestFocus();
					Toast.makeText(view.getContext(), "请填写正确邮箱", Toast.LENGTH_LONG).show();
					return ;
				} else if (oldPwd.getText().toString().trim().length() == 0 &&
						newPwd.getText().toString().trim().length() != 0) {
					oldPwd.requestFocus();
					Toast.makeText(view.getContext(), "请填写旧密码", Toast.LENGTH_LONG).show();
					return ;
				} else if (oldPwd.getText().toString().trim().length() != 0 && 
						newPwd.getText().toString().trim().length() == 0) {
					newPwd.requestFocus();
					Toast.makeText(view.getContext(), "请填写新密码", Toast.LENGTH_LONG).show();
					return ;
				} else if (newPwd.getText().toString().trim().length() != 0 && 
						confirm.getText().toString().trim().length() == 0) {
					confirm.requestFocus();
					Toast.makeText(view.getContext(), "请再次填写新密码", Toast.LENGTH_LONG).show();
					return ;
				} else if (newPwd.getText().toString().trim().length() == 0 && 
						confirm.getText().toString().trim().length() != 0) {
					newPwd.requestFocus();
					Toast.makeText(view.getContext(), "请填写新密码", Toast.LENGTH_LONG).show();
					return ;
				} else if (newPwd.getText().toString().trim().length() != 0 && 
						confirm.getText().toString().trim().length() != 0 && 
						!newPwd.getText().toString().trim().equals(confirm.getText().toString().trim())) {
					confirm.requestFocus();
					Toast.makeText(view.getContext(), "新密码两次输入不一致", Toast.LENGTH_LONG).show();
					return ;
				}
				
				if (progress == null) {
					// The dialog can be cancelled, but that does not stop the worker thread.
					progress = ProgressDialog.show(view.getContext(), null, "发送中···", true, true);
				} else {
					progress.show();
				}
				
				// The JSON round trip gives a separate copy, so a failed request leaves the stored
				// user untouched.
				Gson gson = GsonBuilder.create();
				String json = gson.toJson(user);
				final User clone = gson.fromJson(json, User.class);
				clone.setName(nickname.getText().toString().trim());
				// The email is kept in the teacher's or student's record.
				if (clone.getTeacherIn() != null) {
					clone.getTeacherIn().setEmail(email.getText().toString().trim());
				} else if (clone.getStudent() != null) {
					clone.getStudent().setEmail(email.getText().toString().trim());
				}
				
				// The password is set on the clone only when a new password was typed, and it is the
				// new one.
				if (newPwd.getText().toString().trim().length() != 0) {
					clone.setPassword(newPwd.getText().toString().trim());
				}
				
				// The profile is built fresh from the switches, so all seven flags are sent and
				// none is taken from the stored profile.
				final UserProfile profile = new UserProfile();
				
				Switch sw = (Switch)view.findViewById(R.id.share);
				profile.setShareFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.diary);
				profile.setDiaryFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.weeklydiary);
				profile.setWeeklyDiaryFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.question);
				profile.setQuestionFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.track);
				profile.setTrackFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.notice);
				profile.setNoticeFlag(sw.isChecked());
				
				sw = (Switch)view.findViewById(R.id.message);
				profile.setMessageFlag(sw.isChecked());
				
				new Thread() {
						
					public void run() {
						List<String> files = null;
						
						// With no image picked the file list stays null; otherwise it holds that
						// one path.
						if (path != null) {
							files = new ArrayList<String>();
							files.add(path);
						}
						
						// The user is sent first; the profile is only sent after this call returns
						// OK.
						final RestData<User> data = BizXApp.getInstance().editProfile(clone, files);
						
						if (data != null && data.isOk()) {
							user = data.getData();
							
							BizXApp.getInstance().setUser(user);
							
							// The switches go next, and the saved profile is kept as the app's own.
							RestData<UserProfile> saved = BizXApp.getInstance().editUserProfile(profile);
							// If the profile save fails, the app keeps its old profile, no message
							// is shown, and the form still closes.
							if (saved != null && saved.isOk()) {
								BizXApp.getInstance().setUserProfile(saved.getData());
							}
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress.dismiss();
									
									// A form the user has already left is not popped again.
									if (isVisible()) {
										getSupportActivity().onBackPressed();
									}
								}
								
							});
						} else {
							// In this branch the profile is never sent, so the switch changes are
							// lost along with the failed user edit.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress.dismiss();
									
									// A null result means no answer arrived; otherwise the
									// server's message is shown.
									if (data == null) {
										Toast.makeText(view.getContext(), "提交失败，请确认网络后重试。", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(view.getContext(), data.getMsg(), Toast.LENGTH_LONG).show();
									}
								}
								
							});
						}
					}
					
				}.start();
			}
			
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled pick returns here and keeps any earlier path.
		if (resultCode != Activity.RESULT_OK){
			return ;
		}
		switch (requestCode) {
		case REQUEST_CODE_PHOTO:
			// 确保有照片或图片返回
			if (resultCode != Activity.RESULT_OK) {
				return;
			}

			Uri uri = data.getData();
			// The content Uri is turned into a file path because the upload takes file paths.
			path = BitmapUtil.getPath(view.getContext(), uri);
			
			CircleImageView iv = (CircleImageView)view.findViewById(R.id.user_logo);
			// If decoding fails, the default avatar is shown, but path stays set, so the file is
			// still uploaded on submit.
			Bitmap bm = BitmapUtil.getBitmap(path, -1, 4900);
			
			if (bm != null) {
				iv.setImageBitmap(bm);
			} else {
				iv.setImageResource(R.drawable.default_avatar);
			}
			
			break;

		default:
			break;
		}
	}
}
