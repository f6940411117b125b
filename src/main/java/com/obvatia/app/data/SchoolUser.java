package com.obvatia.app.data;

/**
 * The school a user belongs to, as the server returns it. The app reads no member of it.
 */
public class SchoolUser {
}
