/*
 * Checks the app's contact and school reads against the stub school server. It registers a teacher
 * at school 0 and a student at school 1, then uses ContactClient to put the student in a group the
 * teacher owns and to make the student a fan of the teacher. It then reads each link back from
 * both sides. For each link, the side that lacks it gets an empty list, so every read is checked
 * in one direction only.
 */
package com.obvatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obvatia.app.data.Fan;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.School;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;

import java.util.List;

import org.junit.Test;

public class ContactCallsTest extends AppTest {

	@Test
	public void schoolAvatarGroupsAndFansOfAUserAreRead() throws Exception {
		User teacher = login(register(true));
		User student = login(register(false, 1));
		Long groupId = ContactClient.createGroup("实习一组", teacher.getId()).getData().getId();
		assertTrue(ContactClient.createUserGroup(groupId, student.getId()).isOk());
		assertTrue(ContactClient.createFan(student.getId(), teacher.getId()).isOk());

		List<School> schools = BizXApp.getInstance().getSchools();
		for (User u : new User[] { teacher, student }) {
			School school = BizXApp.getInstance().getSchoolByUser(u.getId()).getSchool();
			// Schools are matched by position: register(true) used index 0 and register(false, 1)
			// used index 1 of this same list.
			School expected = schools.get(u == teacher ? 0 : 1);
			assertEquals(expected.getId(), school.getId());
			assertEquals(expected.getName(), school.getName());
		}
		// An id that no account has gives null rather than a placeholder school.
		assertNull(BizXApp.getInstance().getSchoolByUser(-1L));

		// The photo is fetched by the student's attachment id, and the test expects a 64 by 64
		// picture from the server.
		Bitmap avatar = BizXApp.getNetBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + student.getAttachmentId()));
		assertEquals(64, avatar.getWidth());
		assertEquals(64, avatar.getHeight());

		RestData<List<UserGroup>> own = ContactClient.getOwnUserGroups(teacher.getId());
		assertEquals(1, own.getData().size());
		assertEquals(student.getName(), own.getData().get(0).getUser().getName());
		RestData<List<UserGroup>> in = ContactClient.getInUserGroups(student.getId());
		assertEquals(1, in.getData().size());
		assertEquals("实习一组", in.getData().get(0).getGroup().getName());
		// The teacher owns the group but is not a member of it, so his list of groups he belongs
		// to is empty.
		assertEquals(0, ContactClient.getInUserGroups(teacher.getId()).getData().size());

		List<Fan> fans = ContactClient.getFans(teacher.getId()).getData();
		assertEquals(1, fans.size());
		assertEquals(student.getName(), fans.get(0).getFan().getName());
		assertEquals(teacher.getName(), fans.get(0).getStar().getName());
		// The fan link runs only from student to teacher, so the student has no fans.
		assertEquals(0, ContactClient.getFans(student.getId()).getData().size());
	}
}
