/*
 * Shows one message, passed in the "message" argument, followed by its replies in a
 * pull-to-refresh list. The message itself is put at index 0 of the first page so the adapter
 * renders it with the parent layout. A SatelliteMenu offers replying and, for teachers on pending
 * diaries, grading. Grading rewrites the message's JSON profile and status locally, patches the
 * visible parent row, and submits on a background thread. Paging and refresh run through
 * BaseListFragment: onRefresh resets the max id and onLoadingData fetches each page of replies by
 * parent id.
 */
package com.obvatia.app.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.adapter.FileAdapter;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.obvatia.app.widget.GridView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailFragment extends BaseListFragment<Message, ListView> {

	private static final String TAG = "MessageDetailFragment";

	private View view;
	private Message message;
	private PullToRefreshBase<ListView> listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This records whether this call created the view. The menu items below are added only
		// then, because a reused view keeps the items it already has.
		boolean inflated = view == null;
		if (view == null) {
			view = inflater.inflate(R.layout.message_detail, container, false);
		}

		// The message is read again from the arguments on every call and must be a serializable
		// Message stored under "message".
		message = (Message) getArguments().getSerializable("message");

		listView = (PullToRefreshListView) view.findViewById(R.id.detail_listview);
		
		BaseMessageAdapter adapter = new MessageDetailAdapter(view.getContext(), getData());
		listView.getRefreshableView().setAdapter(adapter);
		// BOTH turns on pull-down refresh and pull-up loading of further pages.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(this);

		SatelliteMenu menu = (SatelliteMenu) view.findViewById(R.id.menu);
		// Students get no menu at all on Diary, WeeklyDiary and Question messages.
		if (BizXApp.getInstance().isStudent() && (ContentTypeEnum.Diary.name().equals(message.getContentType()) || ContentTypeEnum.WeeklyDiary.name().equals(message.getContentType()) || ContentTypeEnum.Question.name().equals(message.getContentType()))) {
			menu.setVisibility(View.GONE);
		} else {
			List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
			if (BizXApp.getInstance().isTeacher() && (ContentTypeEnum.Diary.name().equals(message.getContentType()) || ContentTypeEnum.WeeklyDiary.name().equals(message.getContentType()) || ContentTypeEnum.Question.name().equals(message.getContentType()))) {
				// A teacher gets the grade item only while the message is in Init or Read status,
				// and never on a Question. The comment item is added for these types whatever the
				// status.
				if (StatusTypeEnum.Init.name().equals(message.getStatus()) || StatusTypeEnum.Read.name().equals(message.getStatus())) {
					// wait to approval
					if (!ContentTypeEnum.Question.name().equals(message.getContentType())) {
						items.add(new SatelliteMenuItem(2, R.drawable.sign_a));
						items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
					}
				}
				items.add(new SatelliteMenuItem(1, R.drawable.menuitem_comment));
			}
			// Track, Share and Notice get a comment item for any role. These types never match the
			// teacher branch above, so the item is not added twice.
			if (ContentTypeEnum.Track.name().equals(message.getContentType()) || ContentTypeEnum.Share.name().equals(message.getContentType()) || ContentTypeEnum.Notice.name().equals(message.getContentType())) {
				items.add(new SatelliteMenuItem(1, R.drawable.menuitem_comment));
			}
			// A kept view already holds its items.
			if (inflated) {
				menu.addItems(items);
			}
			// The menu geometry and listener are set on every call, including for a reused view.
			menu.setSatelliteDistance(150);
			menu.setTotalSpacingDegree(90);
			menu.setCloseItemsOnClick(true);
			menu.setExpandDuration(500);
			menu.setMainImage(R.drawable.menuitem_add);
			menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
				public void eventOccured(int id) {
					// Id 1 is the comment item. A student replying to a Notice whose profile marks
					// it as a course notice gets NoticeReplyFragment; every other case gets
					// MessagePublishFragment. Both receive the message under "parent".
					if (id == 1) {
						if (BizXApp.getInstance().isStudent() && ContentTypeEnum.Notice.name().equalsIgnoreCase(message.getContentType())) {
							if (isCourseNotice(message.getProfile())) {
								NoticeReplyFragment fragment = new NoticeReplyFragment();
								((ContentActivity) getSupportActivity()).changeFragment(fragment, "parent", message, false);
							} else {
								MessagePublishFragment fragment = new MessagePublishFragment();
								((ContentActivity) getSupportActivity()).changeFragment(fragment, "parent", message, false);
							}
						} else {
							MessagePublishFragment fragment = new MessagePublishFragment();
							((ContentActivity) getSupportActivity()).changeFragment(fragment, "parent", message, false);
						}
					} else if (id == 2) {
						// Id 2 is the grade item. The chosen index `which` selects the grade in
						// the dialog below.
						final String[] items = { "优", "良", "中", "一般", "差" };
						new AlertDialog.Builder(view.getContext()).setTitle("评分").setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								Gson gson = new Gson();
								MessageProfile profile = null;

								// An existing profile is parsed and updated, so its other fields
								// survive; a null or empty profile starts from a new
								// MessageProfile.
								if (message.getProfile() != null && message.getProfile().length() != 0) {
									profile = gson.fromJson(message.getProfile(), MessageProfile.class);
								} else {
									profile = new MessageProfile();
								}

								final String[] items = { "优", "良", "中", "一般", "差" };
								// levels runs parallel to items. For example, which = 1 stores the
								// second label as the opinion and "B" as the level, and getView
								// later maps "B" back to that label.
								final String[] levels = { "A", "B", "C", "D", "E" };

								profile.setApprovalOpinion(items[which]);
								profile.setApprovalLevel(levels[which]);
								profile.setApprovalTime(System.currentTimeMillis());

								// The message and, while it is shown, the parent row's content
								// view are updated before submitting, so the grade shows
								// immediately. A failed submit is told by a toast.
								message.setProfile(gson.toJson(profile));
								message.setStatus(StatusTypeEnum.Approve.name());

								// This lookup works because getView tags every row with its
								// Message. It gives null when the parent row is not currently
								// attached, and then only the message object is updated.
								View row = view.findViewWithTag(message);
								TextView tv = row == null ? null : (TextView) row.findViewById(R.id.content);
								StringBuffer sbf = new StringBuffer();
								sbf.append(message.getContent());
								sbf.append("<br>");
								sbf.append("<br>");
								sbf.append("评分：").append(items[which]);
								if (tv != null) {
									tv.setText(Html.fromHtml(sbf.toString().replaceAll("\\n", "<br>")));
								}

								// The submit runs off the UI thread. On a null or failed result,
								// the toast is posted back through runOnUiThread; the local
								// profile and status are left as set.
								new Thread(new Runnable() {
									@Override
									public void run() {
										RestData<Message> ret = MessageClient.submit(message);
										if (ret == null || !ret.isOk()) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(view.getContext(), "保存数据失败！", Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}).start();
							}
						}).show();
					}
				}
			});
		}

		return view;
	}

	/**
	 * Returns true only when the profile is non-blank, parses, and has noticeType "Course". Blank
	 * input, malformed JSON, which is caught and ignored, and any other notice type all give
	 * false.
	 */
	private boolean isCourseNotice(String profile) {
		boolean b = false;
		if (profile != null && profile.trim().length() != 0) {
			try {
				Gson gson = new Gson();
				MessageProfile p = gson.fromJson(profile, MessageProfile.class);
				if (p != null && "Course".equals(p.getNoticeType())) {
					b = true;
				}
			} catch (Exception e) {
			}
		}
		return b;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// do nothing
	}

	@Override
	public void onRefreshCount() {
		//do nothing
	}
	
	@Override
	public void onRefresh() {
		// Setting the max id to 0 before reloading means the reload is not bounded by the
		// previously loaded id.
		setMaxId(new Long(0));
		onRefreshData(listView);
	}

	@Override
	protected List<Message> onLoadingData(int pageIndex, Long maxId, int action) {
		try {

			// Fetches replies of type Reply under this message's id, filtered by its content type
			// and by whether its author is a student.
			RestData<List<Message>> ret = MessageClient.getMessagesByParent(pageIndex, message.getId(), ReplyTypeEnum.Reply.name(), maxId, false, message.getContentType(), message.getUser().getIsStudent());
			if (ret != null && ret.isOk()) {
				// Only the first page gets the parent message prepended; later pages hold replies
				// alone.
				if (pageIndex == 1) {
					return addParentMessage(ret.getData());
				} else {
					return ret.getData();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Can not load data!", e);
		}

		// Reached on a null or failed result or on an exception. The toast is posted through
		// runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
			}
		});

		// On failure the first page still returns a list holding only the parent, so the message
		// stays visible. Other pages return null.
		if (pageIndex == 1) {
			return addParentMessage(null);
		} else {
			return null;
		}
	}

	private List<Message> addParentMessage(List<Message> data) {
		if (data == null) {
			data = new ArrayList<Message>();
		}
		// The parent is inserted at index 0 of the list passed in, which is changed in place and
		// returned.
		data.add(0, message);
		return data;
	}

	@Override
	public void onResume() {
		super.onResume(); //必须调用父类方法
		// MobclickAgent page tracking is paired across onResume and onPause, with TAG as the page
		// name.
		MobclickAgent.onPageStart(TAG); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG); 
	}
	
	private class MessageDetailAdapter extends BaseMessageAdapter {

		public MessageDetailAdapter(Context context, List<Message> messages) {
			super(context, messages);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Message message = (Message) getItem(position);
			View view = null;
			// A row is the parent when it equals the held message. Each call inflates a fresh view
			// and ignores convertView, so rows are never recycled.
			if (MessageDetailFragment.this.message.equals(message)) {
				view = getLayoutInflater().inflate(R.layout.message_detail_listview_parent, parent, false);
			} else {
				view = getLayoutInflater().inflate(R.layout.message_detail_listview_item, parent, false);
			}
			// The tag lets the grade handler find this row with findViewWithTag.
			view.setTag(message);

			CircleImageView iv = (CircleImageView) view.findViewById(R.id.user_logo);
			// The avatar is loaded only when the author has an attachment id; otherwise the
			// layout's own image stays.
			if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
				Long attaId = Long.valueOf(message.getUser().getAttachmentId());
				getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + attaId), iv);
			}

			TextView tv = (TextView) view.findViewById(R.id.nickname);
			tv.setText(message.getUser().getName());

			TextView timeView = (TextView) view.findViewById(R.id.time);
			timeView.setText(DateFormatUtil.friendlyTime(message.getCreateTime()));

			StringBuffer sbf = new StringBuffer();
			// With a profile, the text is built as optional labelled lines for notice, job, course
			// and company, then the content, then the grade. If parsing throws, the exception is
			// dropped and the row shows whatever was appended before it, possibly nothing.
			if (message.getProfile() != null && message.getProfile().trim().length() != 0) {
				try {
					Gson gson = new Gson();
					MessageProfile profile = gson.fromJson(message.getProfile(), MessageProfile.class);
					if (profile.getNoticeName() != null && profile.getNoticeName().trim().length() != 0) {
						sbf.append("信息类型：").append(profile.getNoticeName()).append("\n");
					}
					if (profile.getJobName() != null && profile.getJobName().trim().length() != 0) {
						sbf.append("岗位类型：").append(profile.getJobName()).append("\n");
					}
					if (profile.getCourseName() != null && profile.getCourseName().trim().length() != 0) {
						sbf.append("实习课程：").append(profile.getCourseName()).append("\n");
					}
					if (profile.getCompanyName() != null && profile.getCompanyName().trim().length() != 0) {
						sbf.append("企业名称：").append(profile.getCompanyName()).append("\n");
					}

					sbf.append(message.getContent());

					if (profile.getApprovalOpinion() != null && profile.getApprovalOpinion().trim().length() != 0) {
						sbf.append("<br>");
						sbf.append("<br>");
						// Levels A, B, C and E map to their own labels. Any other level, including
						// "D", shows the fourth label, the same one grading stores for D.
						if ("A".equalsIgnoreCase(profile.getApprovalLevel())) {
							sbf.append("评分：").append("优");
						} else if ("B".equalsIgnoreCase(profile.getApprovalLevel())) {
							sbf.append("评分：").append("良");
						} else if ("C".equalsIgnoreCase(profile.getApprovalLevel())) {
							sbf.append("评分：").append("中");
						} else if ("E".equalsIgnoreCase(profile.getApprovalLevel())) {
							sbf.append("评分：").append("差");
						} else {
							sbf.append("评分：").append("一般");
						}
					}
				} catch (Exception e) {
				}
			} else {
				sbf.append(message.getContent());
			}

			tv = (TextView) view.findViewById(R.id.content);
			// Newlines are turned into <br> before Html.fromHtml, which would otherwise collapse
			// them. The <br> tags added before the grade give a blank line above it.
			tv.setText(Html.fromHtml(sbf.toString().replaceAll("\\n", "<br>")));

			// Only the parent row fills the title, the attachment grid and the reply label.
			if (MessageDetailFragment.this.message.equals(message)) {
				tv = (TextView) view.findViewById(R.id.title);
				// The title is hidden for Share and Track messages and whenever it is blank.
				if (ContentTypeEnum.Share.name().equalsIgnoreCase(message.getContentType()) || ContentTypeEnum.Track.name().equalsIgnoreCase(message.getContentType()) || message.getTitle() == null || message.getTitle().toString().trim().length() == 0) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setVisibility(View.VISIBLE);
					tv.setText(message.getTitle());
				}

				GridView gv = (GridView) view.findViewById(R.id.files);
				// The nested grid is kept from taking focus and clicks.
				gv.setFocusable(false);
				gv.setFocusableInTouchMode(false);
				gv.setClickable(false);
				if (message.getAttachments() == null || message.getAttachments().isEmpty()) {
					gv.setVisibility(View.GONE);
				} else {
					gv.setVisibility(View.VISIBLE);
					// Each column is as wide as the screen less 20, so every attachment gets the
					// full width.
					gv.setColumnWidth(UIUtil.getScreenWidth(MessageDetailFragment.this.view.getContext()) - 20);

					FileAdapter adapter = new FileAdapter(getContext(), message.getAttachments());
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
					adapter.setLayoutParams(params);

					gv.setAdapter(adapter);
				}

				tv = (TextView) view.findViewById(R.id.reply);
				// The reply label depends on the type: one label for diaries, another for
				// questions and a third for everything else.
				if (ContentTypeEnum.Diary.name().equalsIgnoreCase(message.getContentType()) || ContentTypeEnum.WeeklyDiary.name().equalsIgnoreCase(message.getContentType())) {
					tv.setText("评语");
				} else if (ContentTypeEnum.Question.name().equalsIgnoreCase(message.getContentType())) {
					tv.setText("解答");
				} else {
					tv.setText("评论");
				}
			}
			return view;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			// No section headers are used; every position reports a null header view and header id
			// 0.
			return null;
		}

		@Override
		public long getHeaderId(int position) {
			return 0;
		}
	}
}
