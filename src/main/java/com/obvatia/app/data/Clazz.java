package com.obvatia.app.data;

import java.io.Serializable;

/**
 * A student's class. It travels inside Student, and so inside User.
 */
public class Clazz implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
