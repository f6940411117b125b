/*
 * Builds and sends a notice to one of the current user's contact groups, with optional attached
 * files. onCreateView resets a fresh Message, loads the user's groups into a spinner, wires the
 * spinners, the long-press pickers and the satellite attach menu, and caps the content length.
 * Picked or captured files go into a shared path list shown by FileAdapter, and onActivityResult
 * adds to it. submit() reads the form into the Message and a JSON profile, then publishes on a
 * background thread and returns to the UI thread to close the screen or show a toast.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.app.BizXApp;
import com.obvatia.app.ContactClient;
import com.obvatia.app.MessageClient;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.SchoolCompany;
import com.obvatia.app.data.SchoolCourse;
import com.obvatia.app.ui.R;
import com.obvatia.app.ui.SchoolCompanySelectorActivity;
import com.obvatia.app.ui.SchoolCourseSelectorActivity;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.util.CaptureUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.BaseAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The layout in view outlives a single onCreateView call, but message, groups and the file list
 * are rebuilt on every call, so a recreated view starts with a new draft and no attachments.
 */
public class NoticeFragment extends BaseFragment {

    /**
     * TYPES_SRC and TYPES are parallel: submit sends the TYPES_SRC entry at the spinner's selected
     * index, and the spinner shows the TYPES entry at that index.
     */
    private static final String[] TYPES_SRC = { "Group" };
    private static final String[] TYPES = { "通讯录-群组" };

    /**
     * Parallel by index like TYPES_SRC/TYPES; submit copies both the code and the label of the
     * selected entry into the profile.
     */
    private static final String[] INFOS_SRC = { "Notice" };
    private static final String[] INFOS = { "通知" };
    /**
     * Parallel job codes and labels; submit reads them only while the jobs spinner is visible.
     */
    private static final String[] JOBS_SRC = { "p", "g", "z" };
    private static final String[] JOBS = { "顶岗实习岗位", "毕业实习岗位", "招聘岗位" };

    /**
     * These ids are both satellite-menu item ids and request codes for onActivityResult, which
     * uses them to tell a camera result from a file-picker result.
     */
    private static final int MENUITEM_CAMERA = 1;
    private static final int MENUITEM_FOLDER = 2;

    /**
     * Request codes for the two selector activities, kept distinct from 1 and 2 so
     * onActivityResult can route each result.
     */
    private static final int ACTIVITY_SCHOOL_COMPANY_SELECTOR = 3;
    private static final int ACTIVITY_SCHOOL_COURSE_SELECTOR = 4;

    /**
     * Inflated once and reused on later onCreateView calls, which is why menu items are added only
     * on the first inflate.
     */
    private View view;

    /**
     * Limit in the weighted units of calculateLength, not in chars: 1000 ASCII characters or 500
     * non-ASCII characters fill it.
     */
    private static final int MAX_COUNT = 500;

    /**
     * Same order as the group spinner labels, so a spinner position indexes straight into this
     * list; null when no groups were loaded.
     */
    private List<Group> groups;
    private Message message;
    /**
     * Holds the path of the pending capture or pick between launching it and onActivityResult.
     */
    private String filePath = null;
    /**
     * Shared with FileAdapter and passed to MessageClient.publish; the same list instance is
     * cleared, never replaced, so the adapter stays bound to it.
     */
    private List<String> filePathes = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True only on the first call, when no view has been kept yet.
        boolean inflated = this.view == null;
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.fragment_notice, container, false);
        }
        // 初始化变量
        this.message = new Message();
        // A new Message each time, so a draft from an earlier view is dropped; title and content
        // start empty and are filled only in submit.
        this.message.setContentType(ContentTypeEnum.Notice.name());
        this.message.setPubType(PubTypeEnum.Private.name());
        this.message.setReplyType(ReplyTypeEnum.Default.name());
        // 更新当前状态为初始状态
        this.message.setStatus(StatusTypeEnum.Init.name());
        // 当前用户
        this.message.setUser(BizXApp.getInstance().getCurrentUser());
        this.message.setCreateTime(new Date());
        this.message.setEnabled(true);
        this.message.setContent("");
        this.message.setTitle("");

        // 禁用发送按钮
        initButton(false);

        // 发送按钮
        Button btn = (Button) this.view.findViewById(R.id.submit);
        // Submit starts disabled and is enabled by the content watcher once the content holds
        // non-blank text.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发布
                submit();
            }
        });

        // 信息来源
        Spinner typeSpinner = (Spinner) this.view.findViewById(R.id.types);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_spinner_item, TYPES);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);
        // With a single type entry, its position equals getCount() - 1, so selecting it shows the
        // group spinner; any other position would hide it.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner sp = (Spinner) NoticeFragment.this.view.findViewById(R.id.groups);
                if (position == parent.getCount() - 1) {
                    sp.setVisibility(View.VISIBLE);
                } else {
                    sp.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // 群组
        Spinner groupSpinner = (Spinner) this.view.findViewById(R.id.groups);
        // Hidden until the type spinner's listener reports a selection.
        groupSpinner.setVisibility(View.GONE);
        // Fetches the groups on the thread running onCreateView, before the layout is returned.
        RestData<List<Group>> ret = ContactClient.getOwnGroups(BizXApp.getInstance().getCurrentUser().getId());
        String[] gs;
        // On a failed, null or empty result a single placeholder label is shown and groups is
        // null, so submit refuses to send while the group spinner is visible.
        if (ret != null && ret.isOk() && ret.getData() != null && !ret.getData().isEmpty()) {
            this.groups = ret.getData();
            gs = new String[this.groups.size()];
            int idx = 0;
            for (Group group : this.groups) {
                // Labels are built in list order, keeping spinner position i aligned with
                // groups.get(i).
                gs[idx++] = "群组-" + group.getName();
            }
        } else {
            this.groups = null;
            gs = new String[] { "通讯录无可用群组" };
        }
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_spinner_item, gs);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        groupSpinner.setAdapter(groupAdapter);
        // 消息类型
        Spinner infoSpinner = (Spinner) this.view.findViewById(R.id.infos);
        ArrayAdapter<String> infoAdapter = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_spinner_item, INFOS);
        infoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        infoSpinner.setAdapter(infoAdapter);
        // Any notice-type selection hides the job spinner and the course and company fields and
        // resets the title and content hints, so submit then sends null job, course and company
        // data.
        infoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Spinner sp = (Spinner) NoticeFragment.this.view.findViewById(R.id.jobs);
                sp.setVisibility(View.GONE);
                EditText et = (EditText) NoticeFragment.this.view.findViewById(R.id.title);
                et.setHint("请填写主旨");
                et = (EditText) NoticeFragment.this.view.findViewById(R.id.content);
                et.setHint("请填写内容");
                et = (EditText) NoticeFragment.this.view.findViewById(R.id.course);
                et.setVisibility(View.GONE);
                et = (EditText) NoticeFragment.this.view.findViewById(R.id.company);
                et.setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // 招聘岗位类别
        Spinner jobSpinner = (Spinner) this.view.findViewById(R.id.jobs);
        ArrayAdapter<String> jobAdapter = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_spinner_item, JOBS);
        jobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        jobSpinner.setAdapter(jobAdapter);
        // Both positions hide the course field, so choosing a job category never reveals it.
        jobSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // 顶岗实习岗位
                    EditText et = (EditText) NoticeFragment.this.view.findViewById(R.id.course);
                    et.setVisibility(View.GONE);
                } else {
                    EditText et = (EditText) NoticeFragment.this.view.findViewById(R.id.course);
                    et.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // 指定实习企业输入域
        EditText et = (EditText) this.view.findViewById(R.id.company);
        // A long press opens the company selector only when the app holds a non-empty company
        // list; otherwise a toast says the name must be typed by hand.
        et.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<SchoolCompany> companys = BizXApp.getInstance().getCompanys();
                if (companys != null && !companys.isEmpty()) {
                    Intent intent = new Intent(NoticeFragment.this.view.getContext(), SchoolCompanySelectorActivity.class);
                    startActivityForResult(intent, ACTIVITY_SCHOOL_COMPANY_SELECTOR);
                } else {
                    Toast.makeText(NoticeFragment.this.view.getContext(), "学校后台未设定实习单位，只能直接填写企业名称", Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the long click unconsumed, so the EditText's own
                // long-press handling still runs.
                return false;
            }
        });
        // 指定实习岗位课程输入域
        et = (EditText) this.view.findViewById(R.id.course);
        // Same pattern as the company field, using the app's course list and the course selector.
        et.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                List<SchoolCourse> courses = BizXApp.getInstance().getCourses();
                if (courses != null && !courses.isEmpty()) {
                    Intent intent = new Intent(NoticeFragment.this.view.getContext(), SchoolCourseSelectorActivity.class);
                    startActivityForResult(intent, ACTIVITY_SCHOOL_COURSE_SELECTOR);
                } else {
                    Toast.makeText(NoticeFragment.this.view.getContext(), "学校后台未设定实习课程，只能直接填写课程名称", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

        // 状态信息输入域监听,设定最多只能输入MAX_COUNT个
        et = (EditText) this.view.findViewById(R.id.content);
        // A kept view still has the watcher from the last call.
        et.removeTextChangedListener(this.textWatcher);
        et.addTextChangedListener(this.textWatcher);
        // 设定剩余多少字
        setLeftCount();

        // 扩展点
        SatelliteMenu menu = (SatelliteMenu) this.view.findViewById(R.id.menu);
        List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
        items.add(new SatelliteMenuItem(MENUITEM_FOLDER, R.drawable.menuitem_folder));
        // Entries with id 9999 match neither handled id, so clicking one only clears filePath.
        items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
        items.add(new SatelliteMenuItem(MENUITEM_CAMERA, R.drawable.menuitem_camera));
        items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
        // A kept view already holds its items.
        if (inflated) {
            menu.addItems(items);
        }

        menu.setSatelliteDistance(150);
        menu.setTotalSpacingDegree(90);
        menu.setCloseItemsOnClick(true);
        menu.setExpandDuration(500);
        menu.setMainImage(R.drawable.menuitem_add);

        menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
            public void eventOccured(int id) {
                // Cleared first so a failed capture cannot leave the previous path behind for
                // onActivityResult to add again.
                NoticeFragment.this.filePath = null;
                if (id == MENUITEM_CAMERA) {
                    // The capture target path is stored now because the camera result carries no
                    // path; onActivityResult reads this field. A null or empty path means no
                    // external storage, and a toast explains it.
                    NoticeFragment.this.filePath = CaptureUtil.startCapture(NoticeFragment.this, MENUITEM_CAMERA);
                    if (filePath == null || filePath.length() == 0) {
                        Toast.makeText(NoticeFragment.this.view.getContext(), "无扩展存储空间，不支持直接拍照上传", Toast.LENGTH_LONG).show();
                    }
                } else if (id == MENUITEM_FOLDER) {
                    Intent intent = new Intent();
                    // Any MIME type, limited by CATEGORY_OPENABLE to content that can be opened as
                    // a stream.
                    intent.setType("*/*");
                    /* 使用Intent.ACTION_GET_CONTENT这个Action */
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    /* 取得文件后返回本画面 */
                    startActivityForResult(intent, MENUITEM_FOLDER);
                }
            }
        });

        // 文件视图
        this.filePathes.clear();
        // A new adapter over the same cleared list, so the grid starts empty on each onCreateView.
        GridView gv = (GridView) this.view.findViewById(R.id.files);
        FileAdapter adapter = new FileAdapter(this.view.getContext(), this.filePathes);
        gv.setAdapter(adapter);

        return this.view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and any code other than RESULT_OK are ignored, so a cancelled capture
        // adds nothing.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == MENUITEM_CAMERA || requestCode == MENUITEM_FOLDER) {
                    if (requestCode == MENUITEM_FOLDER) {
                        /* 取出选择文件的资讯 */
                        Uri uri = data.getData();
                        // Folder picks arrive as a content Uri and are resolved to a file path
                        // here; camera results reuse the filePath stored when the capture started.
                        this.filePath = BitmapUtil.getPath(this.view.getContext(), uri);
                    }
                    // A null path or one already in the list is skipped, so picking the same file
                    // twice attaches it once.
                    if (filePath != null && !filePathes.contains(filePath)) {
                        this.filePathes.add(filePath);
                        GridView gv = (GridView) this.view.findViewById(R.id.files);
                        ((FileAdapter) gv.getAdapter()).notifyDataSetChanged();
                    }
                } else if (requestCode == ACTIVITY_SCHOOL_COMPANY_SELECTOR) {
                    EditText et = (EditText) this.view.findViewById(R.id.company);
                    et.setText(data.getStringExtra("companyName"));

                    // The tag carries the selected id, or -1 if the extra is absent; submit turns
                    // a Long tag into the profile's id string, and typed text without a tag sends
                    // a null id.
                    et.setTag(new Long(data.getLongExtra("companyId", -1)));
                } else if (requestCode == ACTIVITY_SCHOOL_COURSE_SELECTOR) {
                    EditText et = (EditText) this.view.findViewById(R.id.course);
                    et.setText(data.getStringExtra("courseName"));

                    et.setTag(new Long(data.getLongExtra("courseId", -1)));
                }
            }
        }
    }

    /**
     * Validation returns leave the dialog closed and nothing sent, though title, content and
     * detail type may already be written into message; the next submit overwrites them.
     */
    private void submit() {
        // 获取主旨
        EditText et = (EditText) this.view.findViewById(R.id.title);
        message.setTitle(et.getText().toString());
        // 获取内容
        et = (EditText) this.view.findViewById(R.id.content);
        message.setContent(et.getText().toString());
        // 获取收信人信息
        Spinner ts = (Spinner) this.view.findViewById(R.id.types);
        Spinner gs = (Spinner) this.view.findViewById(R.id.groups);
        // Blocks sending while the group spinner is shown but no groups were loaded, since the
        // placeholder label has no Group behind it.
        if (gs.getVisibility() == View.VISIBLE) {
            boolean ok = true;
            if (groups == null || groups.isEmpty()) {
                ok = false;
            }
            if (!ok) {
                Toast.makeText(this.view.getContext(), "请先在通讯录创建群组，并添加成员。", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The selected type position indexes TYPES_SRC; with one entry this is always "Group".
        this.message.setDetailType(TYPES_SRC[ts.getSelectedItemPosition()]);
        if (gs.getVisibility() == View.VISIBLE) {
            // Reached only after the check above, so groups is non-null and the position is within
            // its size.
            this.message.setLinkId(groups.get(gs.getSelectedItemPosition()).getId());
        }

        MessageProfile profile = new MessageProfile();
        // 获取通知类别信息
        Spinner infos = (Spinner) this.view.findViewById(R.id.infos);
        // The same selected index picks both the code and the display label.
        profile.setNoticeType(INFOS_SRC[infos.getSelectedItemPosition()]);
        profile.setNoticeName(INFOS[infos.getSelectedItemPosition()]);
        // 招聘岗位信息
        Spinner jobs = (Spinner) this.view.findViewById(R.id.jobs);
        if (jobs.getVisibility() == View.VISIBLE) {
            profile.setJobType(JOBS_SRC[jobs.getSelectedItemPosition()]);
            profile.setJobName(JOBS[jobs.getSelectedItemPosition()]);
        } else {
            profile.setJobType(null);
            profile.setJobName(null);
        }
        // 指定实习岗位课程输入域
        et = (EditText) this.view.findViewById(R.id.course);
        // A visible course field must hold non-blank text; a selector id is sent only if the tag
        // is a Long, so hand-typed names go without an id.
        if (et.getVisibility() == View.VISIBLE) {
            if (et.getText().toString().trim().length() == 0) {
                Toast.makeText(this.view.getContext(), "请选择课程或填写课程名称。", Toast.LENGTH_LONG).show();
                return;
            }
            if (et.getTag() != null && et.getTag() instanceof Long) {
                profile.setCourseId(String.valueOf(((Long) et.getTag()).longValue()));
            } else {
                profile.setCourseId(null);
            }
            profile.setCourseName(et.getText().toString());
        } else {
            profile.setCourseId(null);
            profile.setCourseName(null);
        }
        // 指定实习企业输入域
        et = (EditText) this.view.findViewById(R.id.company);
        // Same rule as the course field: non-blank text is required when visible, and the id comes
        // only from a Long tag.
        if (et.getVisibility() == View.VISIBLE) {
            if (et.getText().toString().trim().length() == 0) {
                Toast.makeText(this.view.getContext(), "请选择企业或填写企业名称。", Toast.LENGTH_LONG).show();
                return;
            }
            if (et.getTag() != null && et.getTag() instanceof Long) {
                profile.setCompanyId(String.valueOf(((Long) et.getTag()).longValue()));
            } else {
                profile.setCompanyId(null);
            }
            profile.setCompanyName(et.getText().toString());
        } else {
            profile.setCompanyId(null);
            profile.setCompanyName(null);
        }

        Gson gson = new Gson();
        // The profile travels inside the message as a Gson JSON string, with null fields for
        // hidden inputs.
        this.message.setProfile(gson.toJson(profile));

        UIUtil.showProgressDialog(this.view.getContext(), "正在发送···");
        // Publishing runs off the UI thread; message and filePathes are read by this thread while
        // the form stays on screen behind the progress dialog.
        new Thread() {
            public void run() {
                boolean ok = false;
                try {
                    // Any exception is treated like a failed or null response: ok stays false and
                    // the failure toast is shown.
                    RestData<Message> ret = MessageClient.publish(message, filePathes);
                    if (ret != null && ret.isOk()) {
                        ok = true;
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
                // Both outcomes go back to the UI thread to dismiss the dialog and touch views.
                if (ok) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtil.dismissProgressDialog();

                            // On success the screen is left as if the user pressed back.
                            getSupportActivity().onBackPressed();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UIUtil.dismissProgressDialog();

                            Toast.makeText(NoticeFragment.this.view.getContext(), "发送失败，如果有输入表情符号，请删除重新发送。", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Renders each attached path as a thumbnail and removes the path when its thumbnail is tapped.
     */
    private class FileAdapter extends BaseAdapter<String> {
        private LayoutInflater inflater;

        public FileAdapter(Context context, List<String> data) {
            super(context, data);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.message_publish_file, parent, false);
            }
            String path = getItem(position);
            ImageView iv = (ImageView) convertView.findViewById(R.id.file);
            // A null bitmap, for example from a non-image file, falls back to a generic file icon.
            Bitmap bm = BitmapUtil.getBitmap(path, -1, 80 * 80);
            if (bm != null) {
                iv.setImageBitmap(bm);
            } else {
                iv.setImageResource(R.drawable.menuitem_file);
            }
            // The path is stored on the view because recycled views are rebound to new positions;
            // the click handler reads the tag rather than a captured position.
            iv.setTag(path);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first matching path from the shared list, which is also what
                    // publish sends.
                    filePathes.remove(v.getTag());

                    GridView gv = (GridView) NoticeFragment.this.view.findViewById(R.id.files);
                    ((FileAdapter) gv.getAdapter()).notifyDataSetChanged();
                }
            });
            return convertView;
        }

    }

    /**
     * Enables submit only for non-blank content, and trims input back under MAX_COUNT after each
     * change.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            EditText et = (EditText) view.findViewById(R.id.content);

            // Whitespace-only content counts as empty, so it keeps the submit button disabled.
            if (et.getText() != null && et.getText().toString().trim().length() > 0) {
                initButton(true);
            } else {
                initButton(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText et = (EditText) view.findViewById(R.id.content);
            // Read before trimming so characters are removed just before the cursor, where the new
            // text was typed.
            int editStart = et.getSelectionStart();
            int editEnd = et.getSelectionEnd();

            // 先去掉监听器，否则会出现栈溢出
            et.removeTextChangedListener(textWatcher);
            // 检测字数，是否可以继续输入
            while (calculateLength(s.toString()) > MAX_COUNT) {
                // Each pass deletes the char before the cursor and moves the cursor back by one.
                // For example, typing one Chinese char at 500 units gives 501, so one pass removes
                // it and the count returns to 500.
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            // Puts the cursor at the spot where trimming stopped.
            et.setSelection(editStart);
            // 恢复监听器
            et.addTextChangedListener(textWatcher);

            setLeftCount();
        }
    };

    /** 计算分享内容的字数，一个汉字=两个英文字母，一个中文标点=两个英文标点 */
    private long calculateLength(CharSequence c) {
        // ASCII codes 1 to 126 weigh 0.5, any other char weighs 1; "ab中" gives 0.5 + 0.5 + 1 = 2.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        // Rounds half up, so an odd ASCII count rounds up: "abc" is 1.5, which becomes 2, and "a"
        // becomes 1.
        return Math.round(len);
    }

    /** 刷新剩余输入字数 */
    private void setLeftCount() {
        // Shows MAX_COUNT minus the weighted length of the current content; it is refreshed after
        // each trim and on each onCreateView.
        TextView tv = (TextView) this.view.findViewById(R.id.count);
        tv.setText(String.valueOf((MAX_COUNT - getInputCount())));
    }

    /** 获取用户输入的分享内容字数 */
    private long getInputCount() {
        EditText et = (EditText) this.view.findViewById(R.id.content);
        return calculateLength(et.getText().toString());
    }

    /**
     * Toggles the send button; content changes and onCreateView are the callers.
     */
    private void initButton(boolean status) {
        Button submit = (Button) this.view.findViewById(R.id.submit);
        submit.setEnabled(status);
    }

}
