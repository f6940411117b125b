package com.obvatia.app.data;

/**
 * An in-school teacher's record, nested in User (so it travels in Bundles too).
 */
public class TeacherIn extends SchoolMember {
}
