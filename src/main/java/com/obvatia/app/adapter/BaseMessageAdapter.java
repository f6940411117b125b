/*
 * Binds a list of messages to rows of a sticky-header list and groups them under one header per
 * calendar month of each message's creation time. Each row shows a message's title, its content
 * and a status icon chosen from its status string, and each header shows the month label. The
 * default avatar bitmap and the BitmapManager built from it are static: the first adapter
 * constructed creates them, and every later adapter and every caller of the static getters shares
 * them.
 */
package com.obvatia.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BaseMessageAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;

    private Context context;

    private static BitmapManager bitmapManager;

    private static Bitmap defaultAvatar;

    /**
     * Kept by reference, not copied, so changes the caller makes to this list show up in getCount
     * and getView once the list is refreshed.
     */
    private List<Message> messages;

    /**
     * This month pattern labels the headers and also computes header ids through a
     * format-then-parse round trip.
     */
    protected static DateFormat mdf = new SimpleDateFormat("yyyy年MM月");

    protected static DateFormat ddf = new SimpleDateFormat("MM月dd日");

    public BaseMessageAdapter(Context context, List<Message> messages) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.messages = messages;
        // The avatar is decoded only on the first construction, and it must exist before the
        // manager below is built from it, so this check has to come first.
        if (defaultAvatar == null) {
            defaultAvatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        }
        if (bitmapManager == null) {
            bitmapManager = new BitmapManager(defaultAvatar);
        }
    }

    protected LayoutInflater getLayoutInflater() {
        return inflater;
    }

    protected Context getContext() {
        return context;
    }

    protected List<Message> getData() {
        return messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the message id, so two messages with the same id report the same item
        // id.
        return messages.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list passes one; otherwise a fresh row is inflated
        // without being attached to parent, as adapter rows must be.
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.message_listview_item, parent, false);
        }
        Message message = (Message) getItem(position);
        // The tag holds the bound message, so code that has only the view can get back to the
        // message.
        convertView.setTag(message);
        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        titleView.setText(message.getTitle());
        TextView contentView = (TextView) convertView.findViewById(R.id.content);
        contentView.setText(message.getContent());
        ImageView iv = (ImageView) convertView.findViewById(R.id.status);
        // Visibility is set on every bind, so a recycled row always shows its icon whatever state
        // it was left in.
        iv.setVisibility(View.VISIBLE);
        // Status is compared as a string against enum names: Approve gets sign_a, Read gets
        // msg_read, and anything else, including null, Init and Finish, gets msg_new.
        if (StatusTypeEnum.Approve.name().equals(message.getStatus())) {
            iv.setImageResource(R.drawable.sign_a);
        } else if(StatusTypeEnum.Read.name().equals(message.getStatus())) {
            iv.setImageResource(R.drawable.msg_read);
        } else {
            iv.setImageResource(R.drawable.msg_new);
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if(convertView==null) {
            convertView = inflater.inflate(R.layout.message_listview_header, parent, false);
        }
        Message message = (Message) getItem(position);
        // The tag carries the formatted month label, and the text view is then filled from that
        // tag.
        convertView.setTag(mdf.format(message.getCreateTime()));
        TextView tv = (TextView) convertView.findViewById(R.id.month);
        tv.setText(convertView.getTag().toString());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        Message message = (Message) getItem(position);
        // Truncates the creation time to the start of its month in the default time zone:
        // formatting keeps only year and month, and parsing that label gives midnight on the first
        // day. Messages created on the 3rd and the 28th of one month therefore share a header id,
        // and the next month gets a new one. If parsing throws, the id stays 0.
        long id = 0;
        try {
            id = mdf.parse(mdf.format(message.getCreateTime())).getTime();
        } catch (ParseException e) {
            // 不应该发生
        }
        return id;
    }

    /**
     * Both static accessors return null until an adapter has been constructed.
     */
    public static BitmapManager getBitmapManager() {
        return bitmapManager;
    }

    public static Bitmap getDefaultAvatar() {
        return defaultAvatar;
    }
}
