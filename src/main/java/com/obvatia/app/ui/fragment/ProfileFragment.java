/*
 * Shows one user's profile, taken from the "user" entry in the fragment arguments, and offers
 * actions that depend on who is looking and in what context. onCreateView reads that user, then
 * initView fills in the fields and picks which buttons show, and initListener wires their clicks.
 * The groupId, UserGroup and Fan setters must be called before the view is created, because
 * initView reads them only then. Follow, unfollow, group add and group delete each run a
 * ContactClient call on a new thread. On success they swap the paired buttons on the UI thread; on
 * a null or failed reply they show a toast.
 */
package com.obvatia.app.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ContactClient;
import com.obvatia.app.data.Fan;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 用户信息
 */
public class ProfileFragment extends BaseFragment {
	/**
	 * Inflated once and kept, so a later onCreateView reuses the same hierarchy; every lookup in
	 * initView and in the listeners goes through it.
	 */
	private View view;
	
	private User user;
	
	/**
	 * Group context for the add and delete buttons; while null, both stay hidden.
	 */
	private Long groupId;
	
	/**
	 * Non-null means the user is already in the group: remove is shown instead of add.
	 */
	private UserGroup ug;
	
	/**
	 * Non-null means the current user already follows this user, so unfollow shows instead of
	 * follow. It is read only in initView; the click handlers swap the buttons but never update
	 * this field.
	 */
	private Fan fan;

	/**
	 * Takes effect only if set before onCreateView, like the other two setters.
	 */
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	
	public void setUserGroup(UserGroup ug) {
		this.ug = ug;
	}
	
	public void setFan(Fan fan) {
		this.fan = fan;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_profile, container, false);
		}
		
		// The arguments must exist and hold a User under "user"; initView dereferences user with
		// no null check.
		Bundle data = super.getArguments();
		user = (User)data.getSerializable("user");
		
		initView();
		initListener();
		return view;
	}

	private void initView() {
		CircleImageView userLogo = (CircleImageView) view.findViewById(R.id.user_logo);
		
		// A non-empty id is parsed as a Long, so "42" loads the photo from
		// /mobile/app/showUserPhoto?id=42, and a non-numeric id throws NumberFormatException. A
		// null or empty id falls back to the default avatar.
		if (user.getAttachmentId()!= null && user.getAttachmentId().length()!=0) {
			Long attaId = Long.valueOf(user.getAttachmentId());
			ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), userLogo, BizXApp.getInstance().getDisplayImageOptions());
		} else {
			userLogo.setImageResource(R.drawable.default_avatar);
		}
		
		TextView nickname = (TextView) view.findViewById(R.id.nickname);
		nickname.setText(user.getName() == null ? "" : user.getName());
		
		TextView school = (TextView) view.findViewById(R.id.school);
		((LinearLayout)view.findViewById(R.id.rl_school)).setVisibility(View.GONE);
		
		TextView role = (TextView) view.findViewById(R.id.role);
		// The teacher check runs first, so a user flagged as both teacher and student is shown as
		// a teacher.
		if(user.getIsTeacherIn()){
			// Missing teacher details are fetched by the user id as a string and stored on the
			// user object, so a later initView for the same user skips the fetch.
			if(user.getTeacherIn() == null){
				user.setTeacherIn(BizXApp.getInstance().getTeacherIn(String.valueOf(user.getId())));
			}
			role.setText(R.string.teacher);
			((LinearLayout)view.findViewById(R.id.rl_stu_number)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.rl_clazz)).setVisibility(View.GONE);
			TextView teaNumber = (TextView) view.findViewById(R.id.tea_number);
			// If the lookup came back null, the number, phone and email fields are left empty
			// rather than showing stale text.
			teaNumber.setText(user.getTeacherIn() == null ? "" : user.getTeacherIn().getNumber());
			TextView mobilePhone = (TextView) view.findViewById(R.id.mobilephone);
			mobilePhone.setText(user.getTeacherIn() == null ? "" : user.getTeacherIn().getMobilePhone());
			TextView email = (TextView) view.findViewById(R.id.email);
			email.setText(user.getTeacherIn() == null ? "" : user.getTeacherIn().getEmail());
		} else if(user.getIsStudent()){
			// The same fetch-and-store as the teacher branch, here for the student record.
			if(user.getStudent() == null){
				user.setStudent(BizXApp.getInstance().getStudent(String.valueOf(user.getId())));
			}
			role.setText(R.string.student);
			((LinearLayout)view.findViewById(R.id.rl_tea_number)).setVisibility(View.GONE);
			TextView stuNumber = (TextView) view.findViewById(R.id.stu_number);
			stuNumber.setText(user.getStudent() == null ? "" : user.getStudent().getNumber());
			TextView clazz = (TextView) view.findViewById(R.id.clazz);
			clazz.setText(user.getStudent() == null ? "" : user.getStudent().getClazz().getName());
			TextView mobilePhone = (TextView) view.findViewById(R.id.mobilephone);
			mobilePhone.setText(user.getStudent() == null ? "" : user.getStudent().getMobilePhone());
			TextView email = (TextView) view.findViewById(R.id.email);
			email.setText(user.getStudent() == null ? "" : user.getStudent().getEmail());
		} else {
			((LinearLayout)view.findViewById(R.id.rl_stu_number)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.rl_clazz)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.rl_tea_number)).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.rl_clazz)).setVisibility(View.GONE);
		}
		
		
		// Filled from getName, the same source as the nickname at the top of the screen.
		TextView fullName = (TextView) view.findViewById(R.id.fullname);
		fullName.setText(user.getName() == null ? "" : user.getName());

		Button change = (Button) view.findViewById(R.id.change);
		Button send = (Button) view.findViewById(R.id.send);
		Button phone = (Button) view.findViewById(R.id.phone);
		Button follow = (Button) view.findViewById(R.id.follow);
		Button unfollow = (Button) view.findViewById(R.id.unfollow);
		Button groupadd = (Button) view.findViewById(R.id.groupadd);
		Button groupdelete = (Button) view.findViewById(R.id.groupdelete);
		// Own profile: only the edit button shows, whatever the group or fan context.
		if(BizXApp.getInstance().getCurrentUser().getId().equals(user.getId())){
			change.setVisibility(View.VISIBLE);
			send.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
			follow.setVisibility(View.GONE);
			unfollow.setVisibility(View.GONE);
			groupadd.setVisibility(View.GONE);
			groupdelete.setVisibility(View.GONE);
		} else {
			change.setVisibility(View.GONE);
			send.setVisibility(View.VISIBLE);
			// The fan context alone picks follow or unfollow; exactly one of the two is visible.
			if(fan == null){
				follow.setVisibility(View.VISIBLE);
				unfollow.setVisibility(View.GONE);
			} else {
				follow.setVisibility(View.GONE);
				unfollow.setVisibility(View.VISIBLE);
			}
			// Group buttons need both a groupId and a current app user who is a teacher. For
			// example, groupId 5 with ug null shows add, groupId 5 with ug set shows delete, and a
			// non-teacher or a null groupId hides both.
			if(groupId != null && ug == null && BizXApp.getInstance().isTeacher()){
				groupadd.setVisibility(View.VISIBLE);
				groupdelete.setVisibility(View.GONE);
			} else if(groupId != null && BizXApp.getInstance().isTeacher()){
				groupadd.setVisibility(View.GONE);
				groupdelete.setVisibility(View.VISIBLE);
			} else {
				groupadd.setVisibility(View.GONE);
				groupdelete.setVisibility(View.GONE);
			}
		}
	}

	private void initListener() {
		Button change = (Button) view.findViewById(R.id.change);
		// Opens the edit screen without arguments, so that screen works from the current user
		// rather than this profile.
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContentActivity) getSupportActivity()).changeFragment(new ProfileEditFragment(), false);
			}
		});
		
		Button send = (Button) view.findViewById(R.id.send);
		// Clears the activity's fragments before opening a chat with this profile's user.
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ContentActivity) getSupportActivity()).clearFragments();
				
				ChatFragment fragment = new ChatFragment();
				fragment.setToUser(user);
				
				((ContentActivity) getSupportActivity()).changeFragment(fragment, false);
			}
		});
		
		// Its click listener is attached last, after the group buttons.
		Button phone = (Button) view.findViewById(R.id.phone);
		
		Button follow = (Button) view.findViewById(R.id.follow);
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network call runs off the UI thread, and every view change is posted back
				// through runOnUiThread. Any reply that is null or not ok shows the failure toast
				// and leaves the buttons as they were.
				new Thread(){
					@Override
					public void run() {
						RestData<Fan> data = ContactClient.createFan(BizXApp.getInstance().getCurrentUser().getId(), user.getId());
						if(data != null && data.isOk()){
							runOnUiThread( new Runnable() { 
								public void run() {
									// The buttons are looked up again from view and swapped so
									// that unfollow appears; the fan field is left unchanged.
									Button follow = (Button) view.findViewById(R.id.follow);
									follow.setVisibility(View.GONE);
									Button unfollow = (Button) view.findViewById(R.id.unfollow);
									unfollow.setVisibility(View.VISIBLE);
								} 
							});
						} else {
							runOnUiThread( new Runnable() { 
								public void run() {
									Toast.makeText((view.getContext()), "关注失败，请确认网络后重试。", Toast.LENGTH_LONG).show();
								} 
							});
						}
					}
				}.start();
			}
		});
		Button unfollow = (Button) view.findViewById(R.id.unfollow);
		unfollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					@Override
					public void run() {
						RestData<Fan> data = ContactClient.deleteFan(BizXApp.getInstance().getCurrentUser().getId(), user.getId());
						if(data != null && data.isOk()){
							runOnUiThread( new Runnable() { 
								public void run() {
									// This is the reverse swap after a successful delete, and it
									// also leaves the fan field unchanged.
									Button unfollow = (Button) view.findViewById(R.id.unfollow);
									unfollow.setVisibility(View.GONE);
									Button follow = (Button) view.findViewById(R.id.follow);
									follow.setVisibility(View.VISIBLE);
								} 
							});
						} else {
							runOnUiThread( new Runnable() { 
								public void run() {
									Toast.makeText((view.getContext()), "取消失败，请确认网络后重试。", Toast.LENGTH_LONG).show();
								} 
							});
						}
					}
				}.start();
			}
		});
		
		Button groupadd = (Button) view.findViewById(R.id.groupadd);
		groupadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				new Thread(){
					@Override
					public void run() {
						// groupId here is non-null, because initView shows this button only when a
						// groupId is set.
						RestData<UserGroup> data = ContactClient.createUserGroup(groupId, user.getId());
						if(data != null && data.isOk()){
							runOnUiThread( new Runnable() { 
								public void run() {
									// After a successful add the delete button takes over; the ug
									// field is not updated.
									Button groupadd = (Button) view.findViewById(R.id.groupadd);
									groupadd.setVisibility(View.GONE);
									Button groupdelete = (Button) view.findViewById(R.id.groupdelete);
									groupdelete.setVisibility(View.VISIBLE);
								} 
							});
						} else {
							runOnUiThread( new Runnable() { 
								public void run() {
									Toast.makeText((view.getContext()), "添加失败，请确认网络后重试。", Toast.LENGTH_LONG).show();
								} 
							});
						}
					}
				}.start();
			}
		});
		
		Button groupdelete = (Button) view.findViewById(R.id.groupdelete);
		groupdelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					@Override
					public void run() {
						// Uses the same groupId and user pair as the add call, so the two buttons
						// can alternate any number of times.
						RestData<UserGroup> data = ContactClient.deleteUserGroup(groupId, user.getId());
						if(data != null && data.isOk()){
							runOnUiThread( new Runnable() { 
								public void run() {
									Button groupdelete = (Button) view.findViewById(R.id.groupdelete);
									groupdelete.setVisibility(View.GONE);
									Button groupadd = (Button) view.findViewById(R.id.groupadd);
									groupadd.setVisibility(View.VISIBLE);
								} 
							});
						} else {
							runOnUiThread( new Runnable() { 
								public void run() {
									Toast.makeText((view.getContext()), "删除失败，请确认网络后重试。", Toast.LENGTH_LONG).show();
								} 
							});
						}
					}
				}.start();
			}
		});
		
		phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is read from the text initView wrote. For a user with neither role,
				// the field keeps whatever the layout holds.
				TextView mobilePhone = (TextView) view.findViewById(R.id.mobilephone);
				String phone = mobilePhone.getText().toString();
				// Only an exactly 11-character number dials; an empty field or any other length
				// makes the click do nothing.
				if(phone.length() == 11){
					Intent intent = new Intent();
					// ACTION_CALL places the call directly instead of opening the dialer, which
					// requires the CALL_PHONE permission.
					intent.setAction(Intent. ACTION_CALL);
					intent.setData(Uri. parse("tel:" + phone));
					
					startActivity(intent);
				}
			}
		});
	}

}
