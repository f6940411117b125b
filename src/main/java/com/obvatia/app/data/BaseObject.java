package com.obvatia.app.data;

import java.io.Serializable;

/**
 * Common superclass of plain data objects that declare their own id and equality (see Fan).
 */
public class BaseObject implements Serializable {
}
