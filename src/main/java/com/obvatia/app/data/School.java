package com.obvatia.app.data;

/**
 * A school to register with.
 */
public class School extends SchoolListItem<School> {
}
