/*
 * Shows the signed-in teacher's or student's contact details (email, short mobile number and two
 * messaging IDs), lets them pick a new avatar image, and submits the changes. onCreateView takes
 * the current user from the app singleton, then initView fills the form and initListener wires the
 * two buttons. The picker's answer comes back through onActivityResult, which stores the image's
 * file path and previews it. On submit, a JSON copy of the user is edited and sent on a worker
 * thread with the optional image. On success the user is rebuilt, stored, shown in the side menu's
 * avatar, and the form is closed.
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
import com.obvatia.app.data.Student;
import com.obvatia.app.data.TeacherIn;
import com.obvatia.app.data.User;
import com.obvatia.app.json.GsonBuilder;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.widget.CircleImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProUserInfoEditFragment extends BaseFragment {
	
	/**
	 * Inflated only on the first onCreateView; later calls reuse it, but initView still refills
	 * every field from the current user, so unsent edits are overwritten.
	 */
	private View view;
	
	/**
	 * Created on the first submit that passes validation and reused after that.
	 */
	private ProgressDialog progress;
	
	private static final int REQUEST_CODE_PHOTO = 1;
	
	/**
	 * Local file path of the picked image, or null when none was picked; reset on every
	 * onCreateView so an earlier pick is dropped.
	 */
	private String path;
	
	/**
	 * Read from the app singleton on each onCreateView and replaced from the worker thread after a
	 * successful submit.
	 */
	private User user;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if (view == null) {
            view = inflater.inflate(R.layout.fragment_user_info_edit, container, false);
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
		// A non-empty attachment id is parsed as a long, so any non-digit text makes Long.valueOf
		// throw NumberFormatException.
		if (user.getAttachmentId() != null && user.getAttachmentId().length() != 0) {
			
			Long attaId = Long.valueOf(user.getAttachmentId());
			ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv, BizXApp.getInstance().getDisplayImageOptions());
		} else {
			iv.setImageResource(R.drawable.default_avatar);
		}
		
		// 设置用户昵称
		EditText et = (EditText)view.findViewById(R.id.nickname);
		et.setText(user.getName() == null ? "" : user.getName());
		// The name is shown for reference only and is not sent from this form.
		et.setEnabled(false);
		
		// The teacher record is preferred; if the user is neither teacher nor student, the four
		// contact fields keep whatever the layout gives them.
		if (user.getIsTeacherIn()) {
			TeacherIn teacherIn = user.getTeacherIn();
			
			et = (EditText)view.findViewById(R.id.email);
			et.setText(teacherIn.getEmail());
			
			et = (EditText)view.findViewById(R.id.mobileShortNumber);
			et.setText(teacherIn.getMobileShortNumber());
			
			et = (EditText)view.findViewById(R.id.qqNumber);
			et.setText(teacherIn.getQq());
			
			et = (EditText)view.findViewById(R.id.weixinNumber);
			et.setText(teacherIn.getWeixin());
		} else if (user.getIsStudent()) {
			Student student = user.getStudent();
			
			et = (EditText)view.findViewById(R.id.email);
			et.setText(student.getEmail());
			
			et = (EditText)view.findViewById(R.id.mobileShortNumber);
			et.setText(student.getMobileShortNumber());
			
			et = (EditText)view.findViewById(R.id.qqNumber);
			et.setText(student.getQq());
			
			et = (EditText)view.findViewById(R.id.weixinNumber);
			et.setText(student.getWeixin());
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
				
				// The chosen image comes back in onActivityResult under REQUEST_CODE_PHOTO.
				startActivityForResult(intent, REQUEST_CODE_PHOTO);
			}
			
		});
		
		Button submit = (Button)view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText email = (EditText)view.findViewById(R.id.email);
				final EditText mobileShortNumber = (EditText)view.findViewById(R.id.mobileShortNumber);
				final EditText qqNumber = (EditText)view.findViewById(R.id.qqNumber);
				final EditText weixinNumber = (EditText)view.findViewById(R.id.weixinNumber);
				
				// Only the email is required; the other three fields are trimmed and may be sent
				// empty.
				if (email.getText().toString().trim().length() == 0) {
					email.requestFocus();
					Toast.makeText(view.getContext(), "请填写邮箱", Toast.LENGTH_LONG).show();
					return ;
				}
				
				if (progress == null) {
					// The dialog is indeterminate and can be cancelled, but cancelling it does not
					// stop the upload thread.
					progress = ProgressDialog.show(view.getContext(), null, "发送中···", true, true);
				} else {
					progress.show();
				}
				
				// The JSON round trip yields a separate copy, so the edits touch only the copy and
				// the shown user stays as it was if the request fails.
				Gson gson = GsonBuilder.create();
				String json = gson.toJson(user);
				final User clone = gson.fromJson(json, User.class);
				
				// Any user not flagged as a teacher is written through the student record.
				if (user.getIsTeacherIn()) {
					TeacherIn teacherIn = clone.getTeacherIn();
					teacherIn.setEmail(email.getText().toString().trim());
					
					teacherIn.setMobileShortNumber(mobileShortNumber.getText().toString().trim());
					
					teacherIn.setQq(qqNumber.getText().toString().trim());
					
					teacherIn.setWeixin(weixinNumber.getText().toString().trim());
				} else {
					Student student = clone.getStudent();
					student.setEmail(email.getText().toString().trim());
					
					student.setMobileShortNumber(mobileShortNumber.getText().toString().trim());
					
					student.setQq(qqNumber.getText().toString().trim());
					
					student.setWeixin(weixinNumber.getText().toString().trim());
				}
				
				// The network calls run off the UI thread, and every view change is posted back
				// through runOnUiThread.
				new Thread() {
						
					public void run() {
						List<String> files = null;
						
						// For example, after picking an image the list holds that one path; with
						// no pick the list stays null.
						if (path != null) {
							files = new ArrayList<String>();
							files.add(path);
						}
						
						final RestData<User> data = BizXApp.getInstance().editUserInfo(clone, files);
						
						// A null result is treated as a network failure; a result that is not OK
						// carries the server's message, shown in the else branch.
						if (data != null && data.isOk()) {
							user = data.getData();
							
							// The teacher or student record and the attachment id are fetched
							// again by user id, one call after another on this thread, before the
							// user is stored as current.
							if (user.getIsTeacherIn()) { // 如果是一般老师。
					    		TeacherIn teacherIn = BizXApp.getInstance().getTeacherIn(String.valueOf(user.getId()));
					        	user.setTeacherIn(teacherIn);
					        	
					        } else if (user.getIsStudent()) { // 如果是学生。
					        	Student student = BizXApp.getInstance().getStudent(String.valueOf(user.getId()));
					        	user.setStudent(student);
					        	
					        }
					        
					        String attaId = BizXApp.getInstance().getAttaIdByUserId(String.valueOf(user.getId()));
					        user.setAttachmentId(attaId);
					        
					        BizXApp.getInstance().setUser(user);
							
							// The side menu's avatar is refreshed from the stored user so the new
							// photo appears there too, before the form is left.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// 设置用户头像
									ContentActivity ca = (ContentActivity)getSupportActivity();
									MenuFragment menuFragment = ca.getMenuFragment();
									CircleImageView iv = (CircleImageView)menuFragment.getView().findViewById(R.id.user_logo);
									
									User user = BizXApp.getInstance().getCurrentUser();
									if (user.getAttachmentId() != null && user.getAttachmentId().length() != 0) {
										Long attaId = Long.valueOf(user.getAttachmentId());
										ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv, BizXApp.getInstance().getDisplayImageOptions());
									} else {
										iv.setImageResource(R.drawable.default_avatar);
									}
									progress.dismiss();
									
									getSupportActivity().onBackPressed();
								}
								
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progress.dismiss();
									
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
		// A cancelled pick returns here and leaves path as it was.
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
			// If decoding gives no bitmap, the default avatar is shown, but path stays set, so the
			// next submit still uploads that file.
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
