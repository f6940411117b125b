package com.obvatia.app.data;

import java.io.Serializable;

/**
 * A file of a message. name is the file's base name; path is its download path below the app's
 * root context path (BizXApp.getFileDownUrl), starting with "/"; width and height are set for
 * images only.
 */
public class Attachment implements Serializable {
    private String name;
    private String path;
    private Integer width;
    private Integer height;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
