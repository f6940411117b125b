/*
 * Shows message attachments as square image tiles: pictures load from their download URL, and
 * other file types show a generic file icon. The adapter has two modes, set by whether
 * setLayoutParams was given a non-null value. Without it, tiles are a third of the usable width
 * and ignore taps. With it, tiles span the usable width, and a tap asks for confirmation before
 * opening the download URL in a browser. Each getView call reads the mode afresh, so set it before
 * rows are bound.
 */
package com.obvatia.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.obvatia.app.BizXApp;
import com.obvatia.app.data.Attachment;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.MediaTypeUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.BaseAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FileAdapter extends BaseAdapter<Attachment> {

    /**
     * Acts as a mode switch: getView checks only whether it is null and sizes tiles from the
     * screen width, not from this value.
     */
    private AbsListView.LayoutParams params;

    public FileAdapter(Context context, List<Attachment> data) {
        super(context, data);
    }

    public void setLayoutParams(AbsListView.LayoutParams params) {
        this.params = params;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(super.getContext()).inflate(R.layout.message_file, parent, false);
        }
        final Attachment attachment = getItem(position);
        ImageView iv = (ImageView) convertView.findViewById(R.id.file);
        // The attachment is stored on the image view, so the click handler reads whichever
        // attachment the view holds at tap time, which stays correct when the row is recycled.
        iv.setTag(attachment);
        if (params != null) {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Attachment attachment = (Attachment) v.getTag();
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setTitle("提示");
                    builder.setMessage("确认需要下载文件？");
                    builder.setPositiveButton("现在下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // The URL is built by BizXApp from the attachment's path; it is the
                            // same URL used to load image previews below.
                            Uri content_url = Uri.parse(BizXApp.getInstance().getFileDownUrl(attachment.getPath()));
                            intent.setData(content_url);
                            // Names the browser activity explicitly; where the device lacks it,
                            // the system chooses a handler.
                            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
                            if (getContext().getPackageManager().resolveActivity(intent, 0) == null) {
                                intent.setComponent(null);
                            }
                            getContext().startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        }
        else {
            // In thumbnail mode the tile neither takes focus nor handles clicks, so taps reach the
            // enclosing list row.
            iv.setFocusable(false);
            iv.setClickable(false);
        }
        // Center-crop fills the square tile and trims the longer side of non-square images.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (MediaTypeUtil.isImageFileType(attachment.getName())) {
            // Usable width is the screen width less 60: a screen width of 1080 gives 1020, so
            // tiles are 340 square in thumbnail mode and 1020 square in full mode.
            int sideLength = UIUtil.getScreenWidth(convertView.getContext()) - 60;
            AbsListView.LayoutParams ps;
            if (params == null) {
                ps = new AbsListView.LayoutParams(sideLength / 3, sideLength / 3);
            } else {
                ps = new AbsListView.LayoutParams(sideLength, sideLength);
            }
            iv.setLayoutParams(ps);
            // Universal Image Loader fetches the picture asynchronously with the app-wide display
            // options, and no loading listener is passed.
            ImageLoader.getInstance().displayImage(BizXApp.getInstance().getFileDownUrl(attachment.getPath()),
                    iv,
                    BizXApp.getInstance().getDisplayImageOptions(),
                    null);
        } else {
            // Non-image files get the same sizing as image tiles, but they show a fixed file icon
            // instead of loading anything.
            int sideLength = UIUtil.getScreenWidth(convertView.getContext()) - 60;
            AbsListView.LayoutParams ps;
            if (params == null) {
                ps = new AbsListView.LayoutParams(sideLength / 3, sideLength / 3);
            } else {
                ps = new AbsListView.LayoutParams(sideLength, sideLength);
            }
            iv.setLayoutParams(ps);
            iv.setImageResource(R.drawable.default_file);
        }
        return convertView;
    }
}
