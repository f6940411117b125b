package com.obvatia.app.data;

/**
 * A company of the user's school.
 */
public class SchoolCompany extends SchoolListItem<SchoolCompany> {
}
