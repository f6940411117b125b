/*
 * Builds a new message or a reply from a form and sends it with any attached files. onCreateView
 * creates a fresh Message with defaults from the configured content and pub types, and a "parent"
 * argument can override them. It then sets up the title, content and xinde editors, the length
 * counters, the public checkbox and a satellite menu for camera, file and location. Picked paths
 * collect in filePathes and show in FileAdapter, and location updates fill the title and a
 * MessageProfile. submit validates the form, copies the fields into the message and posts it on a
 * background thread. The setters are read when onCreateView runs, so set them before the view is
 * built.
 */
package com.obvatia.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ext.SatelliteMenu;
import android.view.ext.SatelliteMenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.constant.MapTypeEnum;
import com.obvatia.app.constant.PubTypeEnum;
import com.obvatia.app.constant.ReplyTypeEnum;
import com.obvatia.app.constant.StatusTypeEnum;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.RestData;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.BitmapUtil;
import com.obvatia.app.util.CaptureUtil;
import com.obvatia.app.util.UIUtil;
import com.obvatia.app.widget.BaseAdapter;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessagePublishFragment extends BaseFragment {
    /**
     * Holds the name of a ContentTypeEnum constant; null or empty makes the message default to
     * Share, and a reply replaces it with the parent's type.
     */
    private String                               contentType;
    private String                               pubType;
    private boolean                              titleEnabled;
    private boolean                              imageEnabled;
    private boolean                              fileEnabled;
    private boolean                              gpsEnabled;
    /**
     * Path from the last capture or pick; each menu click resets it, so onActivityResult only adds
     * a path set by the current action.
     */
    private String                               filePath       = null;
    /**
     * Attachment paths sent with the message, kept free of duplicates by the check before adding;
     * the grid adapter shares this same list.
     */
    private List<String>                         filePathes     = new ArrayList<String>();
    /**
     * These menu ids also serve as request codes for startActivityForResult, so onActivityResult
     * can tell a camera capture from a file pick.
     */
    private static final int                     MENUITEM_CAMERA     = 1;
    private static final int                     MENUITEM_FOLDER = 2;
    private static final int                     MENUITEM_LOCATION = 3;
    /**
     * Limits are in calculateLength units, where a printable ASCII char counts half, so 1000 ASCII
     * letters just fit MAX_COUNT.
     */
    private static final int                     MAX_COUNT      = 500;
    private static final int                     XINDE_MAX_COUNT = 300;
    private View                                 view;
    /**
     * The message being replied to, read from the "parent" argument; when non-null, submit calls
     * reply instead of publish.
     */
    private Message                              parent;
    private Message                              message;
    private String                               title;
    /**
     * Filled by location updates and sent as JSON at submit; it stays null until a location fix
     * arrives.
     */
    private MessageProfile                       profile;
    private BDLocationListener                   listener;
    private LocationClient                       locationClient;

    /**
     * One watcher instance serves both the content and xinde editors, so every edit in either
     * field refreshes both counters and the submit button.
     */
    private TextWatcher                          textWatcher    = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Submit is enabled when the content has non-blank text; Track content may be sent
            // with empty content.
            final EditText et = (EditText) view.findViewById(R.id.content);
            if ((et.getText() != null && et.getText().toString().trim().length() > 0) || ContentTypeEnum.Track.name().equalsIgnoreCase(contentType)) {
                initButton(true);
            } else {
                initButton(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
        	
            final EditText et = (EditText) view.findViewById(R.id.content);
            final EditText xinde = (EditText) view.findViewById(R.id.shixi_xinde);
            // Cursor positions are read before trimming so that excess characters are removed just
            // before the cursor, where the latest typing landed.
            int xdEditStart = xinde.getSelectionStart();
            int xdEditEnd = xinde.getSelectionEnd();
            int editStart = et.getSelectionStart();
            int editEnd = et.getSelectionEnd();
            
            // The watcher is detached while deleting; otherwise each delete would call
            // afterTextChanged again recursively.
            et.removeTextChangedListener(textWatcher);
            xinde.removeTextChangedListener(textWatcher);
            
            // each field is trimmed only against its own limit and cursor
            if (s == et.getText()) {
                // Removes one char before the cursor per pass until the length fits: with 500 CJK
                // chars and two more pasted at the end, the length is 502, and two passes delete
                // those two and move the cursor back by two.
                while (calculateLength(s.toString()) > MAX_COUNT) {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
            }
            if (s == xinde.getText()) {
                while (calculateLength(s.toString()) > XINDE_MAX_COUNT) {
                    s.delete(xdEditStart - 1, xdEditEnd);
                    xdEditStart--;
                    xdEditEnd--;
                }
            }
           
            // Puts the cursor back where trimming left it, since the deletions shifted the
            // positions.
            et.setSelection(editStart);
            xinde.setSelection(xdEditStart);
            // The watcher is re-attached only after the text has settled, so later keystrokes are
            // checked again.
            et.addTextChangedListener(textWatcher);
            xinde.addTextChangedListener(textWatcher);
            setLeftCount();
            setLeftXindeCount();
        }

    };

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return this.contentType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public String getPubType() {
        return this.pubType;
    }

    public void setTitleEnabled(boolean titleEnabled) {
        this.titleEnabled = titleEnabled;
    }

    public boolean isTitleEnabled() {
        return this.titleEnabled;
    }

    public void setImageEnabled(boolean imageEnabled) {
        this.imageEnabled = imageEnabled;
    }

    public boolean isImageEnabled() {
        return this.imageEnabled;
    }

    public void setFileEnabled(boolean fileEnabled) {
        this.fileEnabled = fileEnabled;
    }

    public boolean isFileEnabled() {
        return this.fileEnabled;
    }
    
    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean isGpsEnabled() {
        return this.gpsEnabled;
    }
    
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records whether this call created the view; a view kept from an earlier call is reused,
        // and its menu items are not added again.
        boolean inflated = this.view == null;
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.message_publish, container, false);
        }

        // A fresh Message is built on every call, and its empty content later resets the content
        // editor.
        message = new Message();
        // WeeklyDiary reveals the two count fields and the xinde editor with its counter; other
        // types leave them as the layout defines.
        if (ContentTypeEnum.WeeklyDiary.name().equals(contentType)) {
			EditText techGroupNum = (EditText) this.view.findViewById(R.id.tech_group_num);
			EditText techOnSiteNum = (EditText) this.view.findViewById(R.id.tech_onsite_num);
			EditText xinde = (EditText) this.view.findViewById(R.id.shixi_xinde);
			TextView xindeCount = (TextView) this.view.findViewById(R.id.xinde_count);
			
			techGroupNum.setVisibility(View.VISIBLE);
			techOnSiteNum.setVisibility(View.VISIBLE);
			xinde.setVisibility(View.VISIBLE);
			xindeCount.setVisibility(View.VISIBLE);
        }
        // Falls back to Share and Public when the setters gave null or empty values.
        if (contentType != null && contentType.length() > 0) {
            message.setContentType(contentType);
        } else {
            message.setContentType(ContentTypeEnum.Share.name());
        }
        if (pubType != null && pubType.length() > 0) {
            message.setPubType(pubType);
        } else {
            message.setPubType(PubTypeEnum.Public.name());
        }
        message.setReplyType(ReplyTypeEnum.Default.name());
        message.setStatus(StatusTypeEnum.Init.name());
        message.setUser(BizXApp.getInstance().getCurrentUser());
        message.setCreateTime(new Date());
        message.setEnabled(true);
        message.setContent("");
        message.setTitle("");

        // A reply copies the content and pub type from the parent into both the message and this
        // fragment, so later contentType checks follow the parent.
        if (super.getArguments() != null) {
            parent = (Message) super.getArguments().getSerializable("parent");
            if (parent != null) {
                message.setContentType(parent.getContentType());
                setContentType(parent.getContentType());
                message.setPubType(parent.getPubType());
                setPubType(parent.getPubType());
                message.setParent(parent);
                message.setReplyType(ReplyTypeEnum.Reply.name());
            }
        }

        // 日记自加标题
        if (parent == null) {
            // A new Diary or WeeklyDiary gets a title generated from today's date; the weekly
            // pattern uses SimpleDateFormat's week-of-year field w, which follows the default
            // locale's week rules.
            if (ContentTypeEnum.Diary.name().equalsIgnoreCase(contentType) || ContentTypeEnum.WeeklyDiary.name().equalsIgnoreCase(contentType)) {
            	if(ContentTypeEnum.Diary.name().equalsIgnoreCase(contentType)) {
            		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日日记");
            		message.setTitle(df.format(new Date()));
            	} else {
            		SimpleDateFormat df = new SimpleDateFormat("yyyy年第w周周记");
            		message.setTitle(df.format(new Date()));
            	} 
            }
        }

        // Track may be submitted empty, so its button starts enabled; for other types the button
        // waits for the watcher to see text.
        if (ContentTypeEnum.Track.name().equalsIgnoreCase(contentType)) {
            initButton(true);
        } else {
            initButton(false);
        }

        Button btn = (Button) this.view.findViewById(R.id.submit);
        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // In GPS mode the location listener fills the title, so the field is shown but not
        // editable.
        EditText et = (EditText) this.view.findViewById(R.id.title);
        if (isTitleEnabled()) {
            et.setVisibility(View.VISIBLE);
            if (isGpsEnabled()) {
                et.setEnabled(false);
                et.setHint("请定位获取位置数据");
            } else {
                et.setEnabled(true);
                et.setHint("写个标题吧");
            }
        } else {
            et.setVisibility(View.GONE);
        }
        // A title given through setTitle overrides the generated one and turns the field into a
        // picker: typing is blocked, and a tap opens a date dialog for Diary or a week list for
        // WeeklyDiary; other types get no picker.
        if (title != null && title.length() > 0) {
            message.setTitle(title);
            et.setInputType(InputType.TYPE_NULL);
            et.setFocusable(false);
            et.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (ContentTypeEnum.Diary.name().equals(contentType)) {
                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日日记");
                        // The dialog opens at the date in the current title; if parsing fails, c
                        // keeps the current date.
                        try {
                            c.setTime(df.parse(title));
                        } catch (ParseException e) {
                        }

                        DatePickerDialog dialog = new DatePickerDialog(view.getContext(), new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日日记");
                                Calendar c = Calendar.getInstance();
                                // clear drops the time fields, so the formatted title depends only
                                // on the chosen date.
                                c.clear();
                                c.set(year, monthOfYear, dayOfMonth);
                                title = df.format(c.getTime());
                                message.setTitle(title);
                                EditText et = (EditText) MessagePublishFragment.this.view.findViewById(R.id.title);
                                et.setText(title);
                            }
                        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    } else if (ContentTypeEnum.WeeklyDiary.name().equals(contentType)) {
                        // Offers weeks 1 through 25; the chosen label plus a suffix becomes the
                        // title.
                        final String items[] = { "第1周", "第2周", "第3周", "第4周", "第5周", "第6周", "第7周", "第8周", "第9周", "第10周", "第11周", "第12周", "第13周", "第14周", "第15周", "第16周", "第17周", "第18周", "第19周", "第20周", "第21周", "第22周", "第23周",
                                "第24周", "第25周", };
                        new AlertDialog.Builder(view.getContext()).setTitle("选择实习周").setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                title = new StringBuilder(items[which]).append("周记").toString();
                                message.setTitle(title);
                                EditText et = (EditText) MessagePublishFragment.this.view.findViewById(R.id.title);
                                et.setText(title);
                            }
                        }).show();
                    }
                }
            });
        }
        // The title editor shows what the message holds after the steps above, whether generated,
        // given or empty.
        if (message.getTitle() != null) {
            et.setText(message.getTitle());
        } else {
            et.setText("");
        }
        et = (EditText) this.view.findViewById(R.id.content);
        // These hints depend on role and content type; types without a match keep the layout's
        // hint.
        if(ContentTypeEnum.Question.name().equals(contentType) && BizXApp.getInstance().isTeacher()) {
        	et.setHint("问题解答");
        }
        if(ContentTypeEnum.WeeklyDiary.name().equals(contentType) && BizXApp.getInstance().isTeacher()) {
        	et.setHint("周记评语");
        }
        if(ContentTypeEnum.Diary.name().equals(contentType) && BizXApp.getInstance().isTeacher()) {
        	et.setHint("日记评语");
        }
        if(ContentTypeEnum.WeeklyDiary.name().equals(contentType) && BizXApp.getInstance().isStudent()) {
        	et.setHint("实习心得");
        }
        EditText xinde = (EditText) this.view.findViewById(R.id.shixi_xinde);
        // A kept view still has the watcher from the last call.
        et.removeTextChangedListener(textWatcher);
        xinde.removeTextChangedListener(textWatcher);
        // The message is new, so its content is "" and this clears the editor; because the watcher
        // is removed first, the reset does not trigger trimming or counting.
        if (message.getContent() != null) {
            et.setText(message.getContent());
        } else {
            et.setText("");
        }

        et.addTextChangedListener(textWatcher);
        xinde.addTextChangedListener(textWatcher);
        // The counters are refreshed here because the setText above ran without the watcher.
        setLeftCount();
        setLeftXindeCount();

        // The public checkbox shows only for Track, and starts checked when the pub type is
        // Public.
        CheckBox cb = (CheckBox) this.view.findViewById(R.id.pubType);
        if (ContentTypeEnum.Track.name().equalsIgnoreCase(contentType)) {
            if (PubTypeEnum.Public.name().equals(message.getPubType())) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        } else {
            cb.setVisibility(View.GONE);
        }

        SatelliteMenu menu = (SatelliteMenu) this.view.findViewById(R.id.menu);
        // Students writing a Diary or Question get no attachment menu, even if the flags are set.
        if ((ContentTypeEnum.Diary.name().equals(contentType) || ContentTypeEnum.Question.name().equals(contentType)) 
        		&& BizXApp.getInstance().isStudent()) {
            menu.setVisibility(View.GONE);
        } else if (isGpsEnabled() || isFileEnabled() || isImageEnabled()) {
            menu.setVisibility(View.VISIBLE);
        	
            // Each real item is followed by a filler with id 9999, which eventOccured ignores
            // because it matches no branch.
            List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
        	if(isGpsEnabled()) {
                items.add(new SatelliteMenuItem(MENUITEM_LOCATION,  R.drawable.menuitem_location));
                items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
        	}
        	if(isFileEnabled()) {
                items.add(new SatelliteMenuItem(MENUITEM_FOLDER,  R.drawable.menuitem_folder));
                items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
        	}
        	if(isImageEnabled()) {
                items.add(new SatelliteMenuItem(MENUITEM_CAMERA,  R.drawable.menuitem_camera));
                items.add(new SatelliteMenuItem(9999, R.drawable.menuitem_null));
        	}
            // A kept view already holds its items.
            if (inflated) {
                menu.addItems(items);
            }
            // These menu settings are applied on every call, even when the items were kept from
            // before.
            menu.setSatelliteDistance(150);
            menu.setTotalSpacingDegree(90);
            menu.setCloseItemsOnClick(true);
            menu.setExpandDuration(500);
            menu.setMainImage(R.drawable.menuitem_add);
            menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
                public void eventOccured(int id) {
                    // Reset so that a cancelled or failed action leaves no stale path for
                    // onActivityResult to add.
                    filePath = null;
                    if (id == MENUITEM_CAMERA) {
                        // The returned path is kept and added in onActivityResult once the capture
                        // reports success; a null or empty path leads to the toast.
                        filePath = CaptureUtil.startCapture(MessagePublishFragment.this, MENUITEM_CAMERA);
                        if (filePath == null || filePath.length() == 0) {
                            Toast.makeText(view.getContext(), "无扩展存储空间，不支持直接拍照上传", Toast.LENGTH_LONG).show();
                        }
                    } else if (id == MENUITEM_FOLDER) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        // Any type may be picked; onActivityResult turns the returned Uri into a
                        // path.
                        intent.setType("*");
                        startActivityForResult(intent, MENUITEM_FOLDER);
                    } else if (id == MENUITEM_LOCATION) {
                    	// The first tap starts the client, which then sends periodic updates;
                    	// later taps ask for a fresh fix.
                    	if(locationClient.isStarted()) {
                    		locationClient.requestLocation();
                    	} else {
                    		locationClient.start();
                    	}
                    }
                }
            });
        } else {
            cb.setVisibility(View.GONE);
            menu.setVisibility(View.GONE);
        }
        // The list is cleared and a new adapter bound on every call, so attachments do not survive
        // a view rebuild.
        filePathes.clear();
        GridView gv = (GridView) this.view.findViewById(R.id.files);
        FileAdapter adapter = new FileAdapter(this.view.getContext(), filePathes);
        gv.setAdapter(adapter);
        return this.view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	if(isGpsEnabled()) {
    		// The client and listener are made at each start and torn down in onStop, so
    		// locationClient exists only while GPS is enabled and the fragment is started.
    		locationClient = new LocationClient(this.view.getContext());
    		listener = new MyLocationListener();
    		locationClient.registerLocationListener(listener);
    		initLocation();
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	if(isGpsEnabled()) {
    		locationClient.unRegisterLocationListener(listener);
    		locationClient.stop();
    	}
    }
    
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        // Requests GPS in high-accuracy mode with bd09ll coordinates, an update every 10000 ms,
        // and address text, which the listener writes into the title.
        option.setOpenGps(true);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful results for the two menu request codes; a camera result reuses
        // the filePath saved when the capture began.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MENUITEM_CAMERA || requestCode == MENUITEM_FOLDER) {
                if (requestCode == MENUITEM_FOLDER) {
                    Uri uri = data.getData();
                    filePath = BitmapUtil.getPath(getSupportActivity(), uri);
                }
                // Null paths and duplicates are skipped, so picking the same file twice attaches
                // it only once.
                if (filePath != null && !filePathes.contains(filePath)) {
                    filePathes.add(filePath);
                    GridView gv = (GridView) this.view.findViewById(R.id.files);
                    ((FileAdapter) gv.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks run in order, and the first one to fail shows a toast and returns, so nothing is sent
     * until all of them pass.
     */
    private void submit() {
        EditText et = (EditText) view.findViewById(R.id.title);
		EditText tech_group_num = (EditText) this.view.findViewById(R.id.tech_group_num);
		EditText tech_onsite_num = (EditText) this.view.findViewById(R.id.tech_onsite_num);
		EditText xinde = (EditText) this.view.findViewById(R.id.shixi_xinde);
		
        // For a student's weekly diary, both counts are required, the xinde must have a nonzero
        // length, and the content must reach 100 by calculateLength; 150 ASCII letters count as 75
        // and fail.
        if (ContentTypeEnum.WeeklyDiary.name().equals(contentType) && BizXApp.getInstance().isStudent()) {
			if (tech_group_num != null
					&& tech_group_num.getText().toString().trim().length() == 0) {
				Toast.makeText(
						view.getContext(),
						"校内指导老师与小组或本人联系次数不能为空",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (tech_onsite_num != null
					&& tech_onsite_num.getText().toString().trim().length() == 0) {
				Toast.makeText(
						view.getContext(),
						"校内指导老师现场指导次数不能为空",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (getXindeInputCount() == 0) {
				Toast.makeText(view.getContext(), "实习内容不能为空",
						Toast.LENGTH_LONG).show();
				return;
			}
			if (getInputCount() < 100) {
				Toast.makeText(view.getContext(), "实习心得不能少于100字",
						Toast.LENGTH_LONG).show();
				return;
			}
        }
        
        // A visible title must not be blank; the toast differs when the title is expected to come
        // from location.
        if (et.getVisibility() == View.VISIBLE) {
            if (et.getText().toString().trim().length() == 0) {
            	if(isGpsEnabled()) {
            		Toast.makeText(view.getContext(), "请点击左下角图标完成定位", Toast.LENGTH_LONG).show();
            	} else {
            		Toast.makeText(view.getContext(), "请填写标题", Toast.LENGTH_LONG).show();
            	}
                return;
            }
            message.setTitle(et.getText().toString());
        }

        // Content and the weekly fields are copied only when the content editor is shown; for
        // other types the weekly fields come from the hidden editors.
        et = (EditText) this.view.findViewById(R.id.content);
        if (et.getVisibility() == View.VISIBLE) {
            message.setContent(et.getText().toString());
            message.setTechGroupNum(tech_group_num.getText().toString());
            message.setTechOnSiteNum(tech_onsite_num.getText().toString());
            message.setXinde(xinde.getText().toString());
            if(isGpsEnabled()) {
            	message.setContent(message.getContent());
            }
        } 
        
        // The device id from TelephonyManager is attached to every submitted message.
        TelephonyManager tm = (TelephonyManager)getSupportActivity().getSystemService(Context.TELEPHONY_SERVICE);
        message.setIMEI(tm.getDeviceId());
        
        CheckBox cb = (CheckBox) view.findViewById(R.id.pubType);
        // Only Track shows the checkbox, and a shown checkbox chooses Public or Private. Otherwise
        // the message keeps what the setter or the parent gave.
        if (ContentTypeEnum.Track.name().equalsIgnoreCase(contentType)) {
            if (cb.getVisibility() == View.VISIBLE && cb.isChecked()) {
                message.setPubType(PubTypeEnum.Public.name());
            } else if (cb.getVisibility() == View.VISIBLE) {
                message.setPubType(PubTypeEnum.Private.name());
            }

        } else {
            cb.setVisibility(View.GONE);
        }

        // The location profile is sent as JSON; with no fix received, the profile is set to null.
        if(profile != null) {
            Gson gson = new Gson();
        	message.setProfile(gson.toJson(profile));
        } else {
        	message.setProfile(null);
        }
        
        // The progress dialog stays up until the background thread posts its outcome back to the
        // UI thread.
        UIUtil.showProgressDialog(view.getContext(), "正在发送···");
        new Thread() {

            @Override
            public void run() {
                // ok becomes true only for a non-null result that reports ok; an exception or a
                // null result leaves the generic failure text.
                boolean ok = false;
                String error = "保存数据失败！";

                try {
                    RestData<Message> ret = null;
                    if (parent != null) {
                        ret = MessageClient.reply(message, filePathes);
                    } else {
                        ret = MessageClient.publish(message, filePathes);
                    }
                    if (ret != null) {
                        if (ret.isOk()) {
                            ok = true;
                        }
                        // A result without a msg gets a fallback text about emoji; otherwise the
                        // server's msg is shown.
                        if (ret.getMsg() == null) {
                            error = "发送失败，如果有输入表情符号，请删除重新发送。";
                        } else {
                            error = ret.getMsg();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String msg = error;

                // On success the screen is closed through the activity's back handling; on failure
                // the form stays filled so the user can retry.
                if (ok) {
                    MessagePublishFragment.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            UIUtil.dismissProgressDialog();
                            getSupportActivity().onBackPressed();
                        }
                    });
                } else {
                    MessagePublishFragment.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            UIUtil.dismissProgressDialog();
                            Toast.makeText(view.getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Counts chars with codes 1 to 126 as half and all others, including 0 and 127, as one, then
     * rounds: "ab中" gives 0.5+0.5+1 = 2, and "abc" gives 1.5, which rounds to 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    /**
     * Shows the remaining allowance; after the watcher trims the text to the limit, this value
     * stays at or above zero.
     */
    private void setLeftCount() {
        TextView tv = (TextView) view.findViewById(R.id.count);
        tv.setText(String.valueOf(MAX_COUNT - getInputCount()));
    }
    private void setLeftXindeCount() {
        TextView tv = (TextView) view.findViewById(R.id.xinde_count);
        tv.setText(String.valueOf(XINDE_MAX_COUNT - getXindeInputCount()));
    }

    private long getInputCount() {
        EditText et = (EditText) view.findViewById(R.id.content);
        return calculateLength(et.getText().toString());
    }
    private long getXindeInputCount() {
        EditText et = (EditText) view.findViewById(R.id.shixi_xinde);
        return calculateLength(et.getText().toString());
    }


    /**
     * The enabled state is set by onCreateView at start and by the watcher on each content change.
     */
    private void initButton(boolean enabled) {
        Button submit = (Button) view.findViewById(R.id.submit);
        submit.setEnabled(enabled);
    }

    /**
     * Shows one thumbnail per entry of filePathes; tapping a thumbnail removes that path from the
     * attachments.
     */
    private class FileAdapter extends BaseAdapter<String> {
        private LayoutInflater inflater;

        public FileAdapter(Context context, List<String> data) {
            super(context, data);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.message_publish_file, parent, false);
            }

            String path = getItem(position);

            ImageView iv = (ImageView) convertView.findViewById(R.id.file);
            // Decodes a small bitmap bounded by 80*80; a null result falls back to a generic file
            // icon.
            Bitmap bm = BitmapUtil.getBitmap(path, -1, 80 * 80);
            if (bm != null) {
                iv.setImageBitmap(bm);
            } else {
                iv.setImageResource(R.drawable.menuitem_file);
            }

            // The path is stored as the tag so the click handler knows which entry to remove.
            iv.setTag(path);
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This removes the entry from the same list that submit sends, then redraws
                    // the grid.
                    filePathes.remove(v.getTag());
                    GridView gv = (GridView) view.findViewById(R.id.files);
                    ((FileAdapter) gv.getAdapter()).notifyDataSetChanged();
                }
            });

            return convertView;
        }

    }
    
    /**
     * Each update writes the address into the title editor, which GPS mode keeps read-only, and
     * records the coordinates in profile, which is created on the first fix and overwritten by
     * later ones.
     */
    private class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			String addr = location.getAddrStr();
			EditText et = (EditText) view.findViewById(R.id.title);
			et.setText(addr);
			if(profile == null) {
				profile = new MessageProfile();
			}
			profile.setMapType(MapTypeEnum.Baidu.name());
			profile.setLatitude(location.getLatitude());
			profile.setLongitude(location.getLongitude());
		}
    	
    };
    
}
