package com.obvatia.app.data;

/**
 * A job type of the user's school.
 */
public class SchoolJobType extends SchoolListItem<SchoolJobType> {
}
