/*
 * Robolectric tests of publishing through MessagePublishFragment. Each test opens the editor from
 * the plus menu, fills it, submits, and waits until the content container no longer holds the
 * editor. It then reads back through MessageClient what the server stored. Pictures come in
 * through faked activity results on the shadow activity, and check-in relies on a location
 * simulated on the shadow LocationManager.
 */
package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.obvatia.app.AppTest;
import com.obvatia.app.BizXApp;
import com.obvatia.app.MessageClient;
import com.obvatia.app.constant.ContentTypeEnum;
import com.obvatia.app.data.Attachment;
import com.obvatia.app.data.Message;
import com.obvatia.app.data.MessageProfile;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;
import com.obvatia.app.util.CaptureUtil;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MessagePublishFragmentTest extends AppTest {

	/**
	 * Fails the test with the server's message when the response is not ok; otherwise returns the
	 * first message whose content equals the text, or null, so callers assert non-null with their
	 * own message. The text must not be null.
	 */
	private static Message find(RestData<List<Message>> list, String content) {
		assertTrue(list.getMsg(), list.isOk());
		for (Message m : list.getData()) {
			if (content.equals(m.getContent())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void sharedPicturesAreCompressedUploadedListedAndShownAsTiles() throws Exception {
		// The teacher is registered first to read the share list at the end; the student logged in
		// next is the author.
		User teacher = login(register(true));
		login(register(false));
		// The picture's name varies per run, and its compressed copy is later read from the cache
		// under that same name.
		File png = picture("site" + newPhone() + ".png");
		ContentActivity main = startMain();
		plus(main, "社区分享");
		View screen = top(main, MessagePublishFragment.class).getView();
		String text = "今天去了工地 " + newPhone();
		((EditText) screen.findViewById(R.id.content)).setText(text);

		// satellite(screen, 2) starts an ACTION_PICK for result; answering it with the PNG's file
		// URI adds the first attachment.
		satellite(screen, 2);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// satellite(screen, 1) starts the camera with EXTRA_OUTPUT; the test writes a 1200×900
		// JPEG to that path itself and returns RESULT_OK with no data, since the photo is expected
		// in the output file.
		satellite(screen, 1);
		ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		File photo = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// There are two tiles in the order they were added, the picked PNG and then the photo, and
		// the server keeps that order below.
		assertEquals(2, ((GridView) screen.findViewById(R.id.files)).getAdapter().getCount());
		screen.findViewById(R.id.submit).performClick();
		// Sending is asynchronous, so the test waits for the editor to leave the content container
		// before querying.
		await(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MessagePublishFragment));

		// what the server keeps is the compressed copy, under the picture's own name
		Message sent = find(MessageClient.getShareMessages(1, teacher.getId(), 0L, false, false), text);
		assertNotNull("not in the teacher's list", sent);
		assertEquals("Public", sent.getPubType());
		assertEquals(2, sent.getAttachments().size());
		Attachment attachment = sent.getAttachments().get(0);
		assertEquals(png.getName(), attachment.getName());
		assertEquals(photo.getName(), sent.getAttachments().get(1).getName());
		// The compressed copy sits in BizXAppCache under the DCIM directory; it must differ from
		// the source and match the downloaded bytes exactly.
		byte[] compressed = Files.readAllBytes(new File(CaptureUtil.getDCIMDirectory() + "/BizXAppCache", png.getName()).toPath());
		assertFalse(Arrays.equals(Files.readAllBytes(png.toPath()), compressed));
		try (InputStream in = new URL(BizXApp.getInstance().getFileDownUrl(attachment.getPath())).openStream()) {
			assertArrayEquals(compressed, in.readAllBytes());
		}

		// the author's list, then its detail with the pictures as tiles
		main.changeFragment(new ShareListFragment(), false);
		ListView list = ((PullToRefreshListView) top(main, ShareListFragment.class).getView().findViewById(R.id.share_listview)).getRefreshableView();
		clickRow(list, v -> v.getTag() instanceof Message && text.equals(((Message) v.getTag()).getContent()));
		MessageDetailFragment detail = top(main, MessageDetailFragment.class);
		ListView rows = ((PullToRefreshListView) detail.getView().findViewById(R.id.detail_listview)).getRefreshableView();
		// One-slot array so the lambda can hand out the grid it finds, since a local variable used
		// in a lambda must be effectively final.
		GridView[] tiles = new GridView[1];
		// The detail loads and lays out asynchronously, so the scan for the row tagged with the
		// sent message and its two laid-out tiles repeats until both hold.
		await(() -> {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (sent.equals(rows.getChildAt(i).getTag())) {
					tiles[0] = (GridView) rows.getChildAt(i).findViewById(R.id.files);
				}
			}
			return tiles[0] != null && tiles[0].getChildCount() == 2;
		});
		assertEquals(View.VISIBLE, tiles[0].getVisibility());
		assertEquals(attachment.getPath(), ((Attachment) tiles[0].getChildAt(0).findViewById(R.id.file).getTag()).getPath());
	}

	@Test
	public void checkInIsRefusedWithoutAFixThenCarriesAddressAndCoordinatesToBothLists() throws Exception {
		User teacher = login(register(true));
		User student = login(register(false));
		groupOf(teacher, student);
		ContentActivity main = startMain();
		plus(main, "签到");
		View screen = top(main, MessagePublishFragment.class).getView();
		EditText title = (EditText) screen.findViewById(R.id.title);
		// Locating before any fix exists leaves the title empty, and submit is then refused with a
		// toast.
		satellite(screen, 3);
		await(() -> true);
		screen.findViewById(R.id.submit).performClick();
		assertEquals("请点击左下角图标完成定位", ShadowToast.getTextOfLatestToast());

		// A GPS fix with the current time is pushed through the shadow LocationManager; the second
		// satellite(screen, 3) then fills the title, which the test waits for.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(22.817002);
		fix.setLongitude(108.366543);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		satellite(screen, 3);
		await(() -> title.length() > 0);
		((EditText) screen.findViewById(R.id.content)).setText("到岗");
		screen.findViewById(R.id.submit).performClick();
		await(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MessagePublishFragment));

		// The check-in is stored as a Track message whose title is the filled title field and
		// whose profile JSON carries the coordinates, compared to within 1e-9.
		Message sent = find(MessageClient.getMessagesByContentType(1, student.getId(), ContentTypeEnum.Track.name(), 0L, false), "到岗");
		assertNotNull("not in the author's list", sent);
		assertEquals(title.getText().toString(), sent.getTitle());
		MessageProfile profile = new Gson().fromJson(sent.getProfile(), MessageProfile.class);
		assertEquals(22.817002, profile.getLatitude(), 1e-9);
		assertEquals(108.366543, profile.getLongitude(), 1e-9);
		// The teacher's group list returns a message equal to the author's copy.
		assertEquals(sent, find(MessageClient.getMessagesByGroup(1, teacher.getId(), ContentTypeEnum.Track.name(), 0L, false), "到岗"));
	}

	@Test
	public void questionWithoutTitleOrContentIsNotSent() throws Exception {
		User student = login(register(false));
		ContentActivity main = startMain();
		plus(main, "在线提问");
		View screen = top(main, MessagePublishFragment.class).getView();
		EditText content = (EditText) screen.findViewById(R.id.content);
		// Submit starts disabled while the content is empty.
		assertFalse(screen.findViewById(R.id.submit).isEnabled());
		content.setText("实习单位不签实习协议怎么办？");
		screen.findViewById(R.id.submit).performClick();
		// With content but no title, submit is enabled but refused with a toast asking for a
		// title.
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.title)).setText("实习协议");
		// Content of a single space disables submit again, so whitespace-only content counts as
		// empty.
		content.setText(" ");
		assertFalse(screen.findViewById(R.id.submit).isEnabled());
		await(() -> true);
		assertTrue(top(main, MessagePublishFragment.class).isVisible());
		// The editor stays open and the student's question list is still empty, so nothing reached
		// the server.
		assertTrue(MessageClient.getMessagesByContentType(1, student.getId(), ContentTypeEnum.Question.name(), 0L, false).getData().isEmpty());
	}
}
