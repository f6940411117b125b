package com.obvatia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obvatia.app.data.Fan;
import com.obvatia.app.data.RestData;
import com.obvatia.app.data.User;
import com.obvatia.app.data.UserGroup;

import java.util.List;

import org.junit.Test;

public class ContactCallsTest extends JobTest {

	@Test
	public void schoolAvatarGroupsAndFansOfAUserAreRead() throws Exception {
		User teacher = login(register(true));
		User student = login(register(false));
		Long groupId = ContactClient.createGroup("实习一组", teacher.getId()).getData().getId();
		assertTrue(ContactClient.createUserGroup(groupId, student.getId()).isOk());
		assertTrue(ContactClient.createFan(student.getId(), teacher.getId()).isOk());

		assertNotNull(BizXApp.getInstance().getSchoolByUser(teacher.getId()));
		assertNull(BizXApp.getInstance().getSchoolByUser(-1L));

		Bitmap avatar = BizXApp.getNetBitmap(BizXApp.getInstance().getFileDownUrl("/mobile/app/showUserPhoto?id=" + student.getAttachmentId()));
		assertEquals(64, avatar.getWidth());
		assertEquals(64, avatar.getHeight());

		RestData<List<UserGroup>> own = ContactClient.getOwnUserGroups(teacher.getId());
		assertEquals(1, own.getData().size());
		assertEquals(student.getName(), own.getData().get(0).getUser().getName());
		RestData<List<UserGroup>> in = ContactClient.getInUserGroups(student.getId());
		assertEquals(1, in.getData().size());
		assertEquals("实习一组", in.getData().get(0).getGroup().getName());
		assertEquals(0, ContactClient.getInUserGroups(teacher.getId()).getData().size());

		List<Fan> fans = ContactClient.getFans(teacher.getId()).getData();
		assertEquals(1, fans.size());
		assertEquals(student.getName(), fans.get(0).getFan().getName());
		assertEquals(teacher.getName(), fans.get(0).getStar().getName());
		assertEquals(0, ContactClient.getFans(student.getId()).getData().size());
	}
}
