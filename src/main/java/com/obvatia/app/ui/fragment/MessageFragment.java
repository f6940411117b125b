package com.obvatia.app.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.adapter.BaseMessageAdapter;
import com.obvatia.app.adapter.FileAdapter;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.Refreshable;
import com.obvatia.app.util.DateFormatUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.CircleImageView;
import com.obvatia.app.widget.PullToRefreshStickyListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jauker.widget.BadgeView;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MessageFragment extends BaseIconFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<StickyListHeadersListView>, Refreshable {
    
    private final static String TAG = "MessageFragment";

    private PullToRefreshBase<StickyListHeadersListView> noticeListView;
    
    private PullToRefreshBase<StickyListHeadersListView> messageListView;
    
    private View view;
    
    private BadgeView badgeView;
    
    private BadgeView noticeBadgeView;
    
    private BadgeView messageBadgeView;
    
    private List<Message> noticeData = new ArrayList<Message>();
    
    private List<Message> messageData = new ArrayList<Message>();
    
    private List<String> wheres;
    
    private Map<String, Object> params;
    
    private int noticePageIndex = 1;
    
    private int messagePageIndex = 1;
    
    private int lastCount = 0;
    
    private static final int ACTION_PULL_DOWN_TO_REFRESH = 1;
    
    private static final int ACTION_PULL_UP_TO_REFRESH = ACTION_PULL_DOWN_TO_REFRESH + 1;
    
    public Long getNoticeMaxId() {
        String key = BizXApp.getInstance().getCurrentUser().getName() + "-";
        key += this.getClass().getSimpleName() + "-Notice";
        return BizXApp.getInstance().getLongPreference(key, new Long(0));
    }

    public void setNoticeMaxId(Long maxId) {
        String key = BizXApp.getInstance().getCurrentUser().getName() + "-";
        key += this.getClass().getSimpleName() + "-Notice";
        BizXApp.getInstance().setLongPreference(key, maxId);
    }
    
    public Long getMessageMaxId() {
        String key = BizXApp.getInstance().getCurrentUser().getName() + "-";
        key += this.getClass().getSimpleName() + "-Message";
        return BizXApp.getInstance().getLongPreference(key, new Long(0));
    }
    
    public void setMessageMaxId(Long maxId) {
        String key = BizXApp.getInstance().getCurrentUser().getName() + "-";
        key += this.getClass().getSimpleName() + "-Message";
        BizXApp.getInstance().setLongPreference(key, maxId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_message, null);
        }
        
        ToggleButton btn = (ToggleButton) view.findViewById(R.id.btnnotice);
        btn.setChecked(true);
        btn.setOnClickListener(leftListener);
        
        btn = (ToggleButton) view.findViewById(R.id.btnmessage);
        btn.setChecked(false);
        btn.setOnClickListener(rightListener);
        
        ImageView iv = (ImageView) view.findViewById(R.id.add);
        if (BizXApp.getInstance().isTeacher()) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.GONE);
        }
        
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (noticeListView.getVisibility() == View.VISIBLE) {
                    ((ContentActivity) getSupportActivity()).clearFragments();
                    NoticeFragment fragment = new NoticeFragment();
                    ((ContentActivity) getSupportActivity()).changeFragment(fragment, false);
                } else {
                    ((ContentActivity) getSupportActivity()).clearFragments();
                    ContactFragment fragment = new ContactFragment();
                    ((ContentActivity) getSupportActivity()).changeFragment(fragment, false);
                }
            }
        });
        
        noticeListView = (PullToRefreshStickyListView) view.findViewById(R.id.notice_listview);
        noticeListView.setVisibility(View.VISIBLE);
        BaseMessageAdapter adapter = new NoticeAdapter(view.getContext(), noticeData);
        noticeListView.getRefreshableView().setAdapter(adapter);
        noticeListView.getRefreshableView().setOnItemClickListener(this);
        noticeListView.setOnRefreshListener(this);
        noticeListView.setMode(PullToRefreshBase.Mode.BOTH);
        
        messageListView = (PullToRefreshStickyListView) view.findViewById(R.id.message_listview);
        messageListView.setVisibility(View.GONE);
        adapter = new MessageAdapter(view.getContext(), messageData);
        messageListView.getRefreshableView().setAdapter(adapter);
        messageListView.getRefreshableView().setOnItemClickListener(this);
        messageListView.setOnRefreshListener(this);
        messageListView.setMode(PullToRefreshBase.Mode.BOTH);
        
        wheres = new ArrayList<String>();
        wheres.add("m.detail_type = 'Group' AND m.link_id IN " +
        		"(SELECT ug.group_id FROM x_user_group ug WHERE ug.user_id = :userId) ");
        if (BizXApp.getInstance().isTeacher()) {
            wheres.add("m.detail_type = 'Teacher' AND m.user_id IN " +
            		"(SELECT su.user_id FROM x_school_user su WHERE su.school_id IN " +
            		"(SELECT su.school_id FROM x_school_user su WHERE user_id = :userId))");
        } else {
            wheres.add("m.detail_type = 'Student' AND m.user_id IN " +
                    "(SELECT su.user_id FROM x_school_user su WHERE su.school_id IN " +
                    "(SELECT su.school_id FROM x_school_user su WHERE user_id = :userId))");
        }
        wheres.add("m.detail_type = 'All' AND m.user_id IN " +
                "(SELECT su.user_id FROM x_school_user su WHERE su.school_id IN " +
                "(SELECT su.school_id FROM x_school_user su WHERE user_id = :userId))");
        
        return view;
    }

    private View.OnClickListener leftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ImageView iv = (ImageView) view.findViewById(R.id.add);
            if (BizXApp.getInstance().isTeacher()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
            ToggleButton left = (ToggleButton) v;
            ToggleButton right = (ToggleButton) view.findViewById(R.id.btnmessage);
            if (left.isChecked()) {
                left.setClickable(false);
                right.setChecked(false);
                right.setClickable(true);
                noticeListView.setVisibility(View.VISIBLE);
                messageListView.setVisibility(View.GONE);
            }
        }
        
    };
    
    private View.OnClickListener rightListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            ImageView iv = (ImageView) view.findViewById(R.id.add);
            iv.setVisibility(View.VISIBLE);
            ToggleButton left = (ToggleButton) view.findViewById(R.id.btnnotice);
            ToggleButton right = (ToggleButton) v;
            if (right.isChecked()) {
                right.setClickable(false);
                left.setChecked(false);
                left.setClickable(true);
                messageListView.setVisibility(View.VISIBLE);
                noticeListView.setVisibility(View.GONE);
            }
        }
        
    };

    @Override
    public void onStart() {
        super.onStart();
        onRefresh();
    }

    @Override
    public void onRefreshCount() {
        RestData<List<Message>> noticeRet = null;
        RestData<List<Message>> messageRet = null;
        try {
            if (BizXApp.getInstance().getUserProfile() != null 
                    && BizXApp.getInstance().getUserProfile().isNoticeFlag()) {
                noticeRet = MessageClient.getNoticeMessages(0, BizXApp.getInstance().getCurrentUser().getId(), 
                        wheres, params, getNoticeMaxId(), true);
            }
            if (BizXApp.getInstance().getUserProfile() != null 
                    && BizXApp.getInstance().getUserProfile().isMessageFlag()) {
                messageRet = MessageClient.getChatLastMessages(0, BizXApp.getInstance().getCurrentUser().getId(), 
                        getMessageMaxId(), true);
            }
            
            int noticeCount = 0;
            int messageCount = 0;
            if (noticeRet != null && noticeRet.isOk()) {
                noticeCount = Integer.parseInt(noticeRet.getMsg());
            }
            if (messageRet != null && messageRet.isOk()) {
                messageCount = Integer.parseInt(messageRet.getMsg());
            }
            
            if (noticeCount > 0 || messageCount > 0) {
                if (lastCount != (noticeCount + messageCount)) {
                    Intent intent = new Intent(getSupportActivity(), ContentActivity.class);
                    String msg = "";
                    msg += noticeCount > 0 ? "新增通知" + noticeCount + "笔" : "";
                    msg += (noticeCount > 0 && messageCount > 0) ? ";" : "";
                    msg += messageCount > 0 ? "新增私信" + messageCount + "笔" : "";
                    UIUtil.addNotification(view.getContext(), R.drawable.icon, 
                            "信息", "信息", msg, intent, 0, 0);
                }
                
                showBadgeView(view.getContext(), noticeCount, messageCount);
                lastCount = noticeCount + messageCount;
                return;
            }
            lastCount = 0;
        } catch (Exception e) {
            Log.e(TAG, "Can not load data!", e);
        }
        
        hideNoticeBadgeView();
        hideMessageBadgeView();
    }

    @Override
    public void onRefresh() {
        onRefreshData(noticeListView);
        onRefreshData(messageListView);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
        if (noticeListView == refreshView) {
            noticePageIndex = 1;
            onRefreshData(noticeListView, noticePageIndex, new Long(0), ACTION_PULL_DOWN_TO_REFRESH);
        } else {
            messagePageIndex = 1;
            onRefreshData(messageListView, messagePageIndex, new Long(0), ACTION_PULL_DOWN_TO_REFRESH);
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<StickyListHeadersListView> refreshView) {
        if (noticeListView == refreshView) {
            noticePageIndex++;
            onRefreshData(noticeListView, noticePageIndex, getNoticeMaxId(), ACTION_PULL_UP_TO_REFRESH);
        } else {
            messagePageIndex++;
            onRefreshData(messageListView, messagePageIndex, getMessageMaxId(), ACTION_PULL_UP_TO_REFRESH);
        }
    }

    private void onRefreshData(PullToRefreshBase<StickyListHeadersListView> refreshView) {
        if (noticeListView == refreshView) {
            noticePageIndex = 1;
            onRefreshData(noticeListView, noticePageIndex, getNoticeMaxId(), ACTION_PULL_DOWN_TO_REFRESH);
        } else {
            messagePageIndex = 1;
            onRefreshData(messageListView, messagePageIndex, getMessageMaxId(), ACTION_PULL_DOWN_TO_REFRESH);
        }
    }

    protected void onRefreshData(final PullToRefreshBase<StickyListHeadersListView> refreshView, 
            final int pageIndex, final Long maxId, final int action) {
        if (noticeListView == refreshView && maxId <= 0) {
            hideNoticeBadgeView();
        } else if (messageListView == refreshView && maxId <= 0) {
            hideMessageBadgeView();
        }
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<Message> messages = null;
                if (noticeListView == refreshView) {
                    messages = noticeData;
                } else {
                    messages = messageData;
                }

                synchronized (messages) {
                    if (noticeListView == refreshView) {
                        noticeTmp = onLoadingData(refreshView, pageIndex, maxId, action);
                        if (noticeTmp != null && !noticeTmp.isEmpty()) {
                            Long max = maxId;
                            for (Message message : noticeTmp) {
                                if (message.getId() > max) {
                                    max = message.getId();
                                }
                            }
                            setNoticeMaxId(max);
                        }
                    } else {
                        messageTmp = onLoadingData(refreshView, pageIndex, maxId, action);
                        if (messageTmp != null && !messageTmp.isEmpty()) {
                            Long max = maxId;
                            for (Message message : messageTmp) {
                                if (message.getId() > max) {
                                    max = message.getId();
                                }
                            }
                            setMessageMaxId(max);
                        }
                    }
                    final List<Message> loaded = noticeListView == refreshView ? noticeTmp : messageTmp;
                    
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (action == ACTION_PULL_DOWN_TO_REFRESH) {
                                if (noticeListView == refreshView) {
                                    noticeData.clear();
                                } else {
                                    messageData.clear();
                                }
                            }
                            
                            if (noticeListView == refreshView) {
                                if (loaded != null && !loaded.isEmpty()) {
                                    noticeData.addAll(loaded);
                                    loaded.clear();
                                }
                            } else {
                                if (loaded != null && !loaded.isEmpty()) {
                                    messageData.addAll(loaded);
                                    loaded.clear();
                                }
                            }
                            
                            StickyListHeadersListView view = refreshView.getRefreshableView();
                            if (view.getAdapter() instanceof BaseAdapter) {
                                ((BaseAdapter) view.getAdapter()).notifyDataSetChanged();
                            }
                            
                            // Call onRefreshComplete when the list has been refreshed.
                            refreshView.onRefreshComplete();
                            
                            if (action == ACTION_PULL_DOWN_TO_REFRESH) {
                                refreshView.scrollTo(0, 0);
                            }
                            
                            String label = DateFormatUtil.friendlyTime(new Date());
                            // Update the LastUpdatedLabel
                            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新：" + label);
                        }
                    });
                }
            }
            
        }).start();
    }
    
    private List<Message> onLoadingData(PullToRefreshBase<StickyListHeadersListView> refreshView,
            int pageIndex, Long maxId, int action) {
        try {
            RestData<List<Message>> ret = null;
            if (noticeListView == refreshView) {
                ret = MessageClient.getNoticeMessages(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), 
                        wheres, params, maxId, false);
            } else {
                ret = MessageClient.getChatLastMessages(pageIndex, BizXApp.getInstance().getCurrentUser().getId(), 
                        maxId, false);
            }
            if (ret != null && ret.isOk()) {
                return ret.getData();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can not load data!", e);
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(view.getContext(), R.string.load_data_fail, Toast.LENGTH_LONG).show();
            }
        });
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message message = (Message) view.getTag();
        if (noticeListView.getVisibility() == View.VISIBLE) {
            ((ContentActivity) getSupportActivity()).changeFragment(
                    new MessageDetailFragment(), "message", message, false);
        } else {
            ((ContentActivity) getSupportActivity()).clearFragments();
            ChatFragment fragment = new ChatFragment();
            if (BizXApp.getInstance().getCurrentUser().getId().equals(message.getUser().getId())) {
                fragment.setToUser(message.getToUser());
            } else {
                fragment.setToUser(message.getUser());
            }
            ((ContentActivity) getSupportActivity()).changeFragment(fragment, false);
        }
    }

    /**
     * 显示提示消息数量的BadgeView
     * @param context
     * @param noticeCount
     * @param messageCount
     */
    protected void showBadgeView(final Context context, final int noticeCount, final int messageCount) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (badgeView == null) {
                    badgeView = new BadgeView(context);
                    badgeView.setTargetView(getTabView());
                    badgeView.setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                }
                badgeView.setBadgeCount(noticeCount + messageCount);
                badgeView.setVisibility(View.VISIBLE);
                
                if (noticeCount > 0) {
                    if (noticeBadgeView == null) {
                        noticeBadgeView = new BadgeView(context);
                        ToggleButton tb = (ToggleButton) view.findViewById(R.id.btnnotice);
                        noticeBadgeView.setTargetView(tb);
                        noticeBadgeView.setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    }
                    noticeBadgeView.setBadgeCount(noticeCount);
                    noticeBadgeView.setVisibility(View.VISIBLE);
                } else if (noticeBadgeView != null) {
                    noticeBadgeView.setVisibility(View.GONE);
                }
                
                if (messageCount > 0) {
                    if (messageBadgeView == null) {
                        messageBadgeView = new BadgeView(context);
                        ToggleButton tb = (ToggleButton) view.findViewById(R.id.btnmessage);
                        messageBadgeView.setTargetView(tb);
                        messageBadgeView.setBadgeGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    }
                    messageBadgeView.setBadgeCount(messageCount);
                    messageBadgeView.setVisibility(View.VISIBLE);
                } else if (messageBadgeView != null) {
                    messageBadgeView.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * 隐藏提示消息数量的公告BadgeView
     */
    protected void hideNoticeBadgeView() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (noticeBadgeView != null) {
                    noticeBadgeView.setVisibility(View.GONE);
                }
                if (badgeView != null && 
                        (messageBadgeView == null || messageBadgeView.getVisibility() == View.GONE)) {
                    badgeView.setVisibility(View.GONE);
                } else if (badgeView != null && messageBadgeView != null) {
                    badgeView.setBadgeCount(messageBadgeView.getBadgeCount());
                }
            }
        });
    }
    
    /**
     * 隐藏提示消息数量的私信BadgeView
     */
    protected void hideMessageBadgeView() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if (messageBadgeView != null) {
                    messageBadgeView.setVisibility(View.GONE);
                }
                if (badgeView != null && 
                        (noticeBadgeView == null || noticeBadgeView.getVisibility() == View.GONE)) {
                    badgeView.setVisibility(View.GONE);
                } else if (badgeView != null && noticeBadgeView != null) {
                    badgeView.setBadgeCount(noticeBadgeView.getBadgeCount());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        noticeData.clear();
        noticePageIndex = 1;
        noticeTmp = null;
        messageData.clear();
        messagePageIndex = 1;
        messageTmp = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private List<Message> noticeTmp;
    
    private List<Message> messageTmp;
    
    private class NoticeAdapter extends BaseMessageAdapter {
        
        private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

        public NoticeAdapter(Context context, List<Message> messages) {
            super(context, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.message_notice_listview_item, parent, false);
            }
            Message message = (Message) getItem(position);
            convertView.setTag(message);
            
            CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.user_logo);
            if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
                Long attaId = Long.valueOf(message.getUser().getAttachmentId());
                getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl(
                        "/mobile/app/showUserPhoto?id=" + attaId)
                        , iv);
            } else {
                iv.setTag(null);
                iv.setImageBitmap(getDefaultAvatar());
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.nickname);
            tv.setText(message.getUser().getName());

            tv = (TextView) convertView.findViewById(R.id.title);
            tv.setText(message.getTitle());

            GridView gv = (GridView) convertView.findViewById(R.id.files);
            // 让GridView不抢占列表项的焦点与点击
            gv.setFocusable(false);
            gv.setFocusableInTouchMode(false);
            gv.setClickable(false);
            if (message.getAttachments() != null && !message.getAttachments().isEmpty()) {
                gv.setVisibility(View.VISIBLE);
                FileAdapter adapter = new FileAdapter(getContext(), message.getAttachments());
                gv.setAdapter(adapter);
            } else {
                gv.setVisibility(View.GONE);
            }
            
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.message_notice_listview_header, parent, false);
            }
            
            Message message = (Message) getItem(position);
            convertView.setTag(df.format(message.getCreateTime()));
            TextView tv = (TextView) convertView.findViewById(R.id.date);
            tv.setText(convertView.getTag().toString());
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            Message message = (Message) getItem(position);
            long l = 0;
            try {
                l = df.parse(df.format(message.getCreateTime())).getTime();
            } catch (ParseException e) {
            }
            return l;
        }
        
    }
    
    private class MessageAdapter extends BaseMessageAdapter {

        public MessageAdapter(Context context, List<Message> messages) {
            super(context, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.message_message_listview_item, parent, false);
            }
            
            Message message = (Message) getItem(position);
            convertView.setTag(message);
            
            CircleImageView iv = (CircleImageView) convertView.findViewById(R.id.user_logo);
            if (message.getUser().getAttachmentId() != null && message.getUser().getAttachmentId().length() != 0) {
                Long attaId = Long.valueOf(message.getUser().getAttachmentId());
                getBitmapManager().loadBitmap(BizXApp.getInstance().getFileDownUrl(
                        "/mobile/app/showUserPhoto?id=" + attaId)
                        , iv);
            } else {
                iv.setTag(null);
                iv.setImageBitmap(getDefaultAvatar());
            }
            
            TextView tv = (TextView) convertView.findViewById(R.id.nickname);
            tv.setText(message.getUser().getName());

            tv = (TextView) convertView.findViewById(R.id.time);
            tv.setText(DateFormatUtil.friendlyTime(message.getCreateTime()));

            tv = (TextView) convertView.findViewById(R.id.content);
            tv.setText(Html.fromHtml(message.getContent().replaceAll("\\n", "<br>")));
            
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.message_message_listview_header, parent, false);
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            Message message = (Message) getItem(position);
            return message.getId();
        }
        
    }

}
