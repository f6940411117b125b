package com.obvatia.app.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.ext.SatelliteMenu;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.obvatia.app.ContactClient;
import com.obvatia.app.JobTest;
import com.obvatia.app.data.Group;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.service.PushService;
import com.obvatia.app.ui.ContentActivity;
import com.obvatia.app.ui.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Helpers shared by the publish and notice job tests. */
abstract class ComposeJobBase extends JobTest {

	/** Starts the main screen of the signed-in user, PushService bound as on a device. */
	static ContentActivity startMain() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PushService.class),
				Robolectric.buildService(PushService.class).create().get().onBind(null));
		return Robolectric.buildActivity(ContentActivity.class).setup().get();
	}

	/** Waits for a fragment of the type on top of R.id.content, its view made. */
	static <F extends Fragment> F top(ContentActivity activity, Class<F> type) {
		await(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content))
				&& activity.getSupportFragmentManager().findFragmentById(R.id.content).getView() != null);
		return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/** Opens the action bar's plus item as the framework does and taps the entry with this title. */
	static void plus(ContentActivity activity, String entry) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		menu.performItemAction(menu.getItem(0), 0);
		MenuBuilder sub = (MenuBuilder) menu.getItem(0).getSubMenu();
		for (int i = 0; i < sub.size(); i++) {
			MenuItem item = sub.getItem(i);
			if (entry.contentEquals(item.getTitle())) {
				sub.performItemAction(item, 0);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** Opens the screen's satellite menu and taps the item with this id. */
	static void satellite(View screen, int itemId) {
		SatelliteMenu menu = (SatelliteMenu) screen.findViewById(R.id.menu);
		menu.getChildAt(0).performClick();
		menu.findViewWithTag(itemId).performClick();
	}

	/** Waits for a shown row of the list whose tag matches and taps it as a finger does. */
	static void clickRow(ListView list, Predicate<Object> tag) {
		View[] row = new View[1];
		await(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (hasTag(list.getChildAt(i), tag)) {
					row[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		int position = list.getPositionForView(row[0]);
		list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
	}

	private static boolean hasTag(View view, Predicate<Object> tag) {
		if (view.getTag() != null && tag.test(view.getTag())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (hasTag(((ViewGroup) view).getChildAt(i), tag)) {
				return true;
			}
		}
		return false;
	}

	/** A real PNG on the mounted external storage. */
	static File picture(String name) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		assertTrue(dir.isDirectory() || dir.mkdirs());
		File file = new File(dir, name);
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** A group of the teacher with the student in it. */
	static Group groupOf(User teacher, User student) {
		RestData<Group> group = ContactClient.createGroup("班组" + newPhone(), teacher.getId());
		assertTrue(group.getMsg(), group.isOk());
		assertTrue(ContactClient.createUserGroup(group.getData().getId(), student.getId()).isOk());
		return group.getData();
	}
}
