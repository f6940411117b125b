/*
 * Lets the user switch seven notification preferences on or off and sends them to the server.
 * onCreateView resets path, reads the current user, fills each switch from the app-wide
 * UserProfile and wires the submit button. Submit builds a fresh UserProfile from the switches and
 * calls editUserProfile on a new thread. On success it stores the returned profile in BizXApp and
 * steps back; on failure it shows a toast. onActivityResult handles a picked photo by keeping its
 * file path and previewing it in the avatar view.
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
import android.widget.Switch;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserProfile;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserProfileFragment extends BaseFragment {
	private View view;
	/**
	 * Created on the first submit and reused on later ones; it is dismissed on the UI thread
	 * whether the request succeeds or fails.
	 */
	private ProgressDialog progress;
	/**
	 * File path of a photo chosen through REQUEST_CODE_PHOTO. It is null until one is picked and
	 * is reset on every onCreateView.
	 */
	private String path;
	private User user;
	private static final int REQUEST_CODE_PHOTO = 1; // 修改头像

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_user_profile, container, false);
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
		/**
		 * 初始化按钮的状态
		 * */
		Switch shareSwitch = (Switch) view.findViewById(R.id.share);
		// Each switch takes its flag from the stored profile and stays off when no profile has
		// been loaded yet.
		shareSwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isShareFlag() : false);

		Switch diarySwitch = (Switch) view.findViewById(R.id.diary);
		diarySwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isDiaryFlag() : false);

		Switch weeklyDiarySwitch = (Switch) view.findViewById(R.id.weeklydiary);
		weeklyDiarySwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isWeeklyDiaryFlag()
				: false);

		Switch questionSwitch = (Switch) view.findViewById(R.id.question);
		questionSwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isQuestionFlag() : false);

		Switch trackSwitch = (Switch) view.findViewById(R.id.track);
		trackSwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isTrackFlag() : false);

		Switch noticeSwitch = (Switch) view.findViewById(R.id.notice);
		noticeSwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isNoticeFlag() : false);

		Switch messageSwitch = (Switch) view.findViewById(R.id.message);
		messageSwitch.setChecked((BizXApp.getInstance().getUserProfile() != null) ? BizXApp.getInstance().getUserProfile().isMessageFlag() : false);
	}

	private void initListener() {

		// 提交按钮触发
		Button submit = (Button) view.findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (progress == null) {
					// The dialog is indeterminate and cancelable, and cancelling only hides it
					// while the request thread keeps running.
					progress = ProgressDialog.show(view.getContext(), null, "发送中···", true, true);
				} else {
					progress.show();
				}
				// Only the seven flags are set on this new object and every other field keeps its
				// default. This object is what gets sent, not the stored profile.
				final UserProfile profile = new UserProfile();

				Switch shareSwitch = (Switch) view.findViewById(R.id.share);
				profile.setShareFlag(shareSwitch.isChecked());

				Switch diarySwitch = (Switch) view.findViewById(R.id.diary);
				profile.setDiaryFlag(diarySwitch.isChecked());

				Switch weeklyDiarySwitch = (Switch) view.findViewById(R.id.weeklydiary);
				profile.setWeeklyDiaryFlag(weeklyDiarySwitch.isChecked());

				Switch questionSwitch = (Switch) view.findViewById(R.id.question);
				profile.setQuestionFlag(questionSwitch.isChecked());

				Switch trackSwitch = (Switch) view.findViewById(R.id.track);
				profile.setTrackFlag(trackSwitch.isChecked());

				Switch noticeSwitch = (Switch) view.findViewById(R.id.notice);
				profile.setNoticeFlag(noticeSwitch.isChecked());

				Switch messageSwitch = (Switch) view.findViewById(R.id.message);
				profile.setMessageFlag(messageSwitch.isChecked());

				// editUserProfile runs off the UI thread, and every view or toast change is posted
				// back through runOnUiThread.
				new Thread() {
					@Override
					public void run() {
						if (path != null) {
							List<String> files = new ArrayList<String>();
							files.add(path);
						}
						final RestData<UserProfile> data = BizXApp.getInstance().editUserProfile(profile);

						// A null result gets a fixed network-failure toast, while a non-ok result
						// shows the server's own message from getMsg().
						if (data == null || !data.isOk()) {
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
						} else {
							// 保存UserProfile的设置
							BizXApp.getInstance().setUserProfile(data.getData());
							// The returned profile is stored before the back navigation is posted.
							// Checks such as isTrackFlag in the list fragments' onRefreshCount
							// therefore read the new flags.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progress.dismiss();
									getSupportActivity().onBackPressed();
								}
							});
						}
					}
				}.start();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves path and the avatar as they were. Only RESULT_OK together with
		// REQUEST_CODE_PHOTO changes them.
		if (resultCode == Activity.RESULT_CANCELED) {
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PHOTO:
				Uri uri = data.getData();
				path = BitmapUtil.getPath(view.getContext(), uri);

				CircleImageView logoView = (CircleImageView) view.findViewById(R.id.user_logo);
				// When decoding yields no bitmap the default avatar is shown, while path still
				// holds the chosen file.
				final Bitmap bitmap = BitmapUtil.getBitmap(path, -1, 4900);
				if (bitmap != null)
					logoView.setImageBitmap(bitmap);
				else
					logoView.setImageResource(R.drawable.default_avatar);
				break;
			}
		}
	}

}
