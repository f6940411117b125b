package com.obvatia.app.data;

/**
 * A practice course of the user's school.
 */
public class SchoolCourse extends SchoolListItem<SchoolCourse> {
}
