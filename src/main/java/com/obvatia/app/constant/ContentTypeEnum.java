/*
 * Seven content kinds whose names serve as string values; getContentTypes returns those names in
 * declaration order as a new list.
 */
package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

public enum ContentTypeEnum {
    Share,
    Diary,
    WeeklyDiary,
    Question,
    Track,
    Notice,
    Message;

    public static List<String> getContentTypes() {
        List<String> contentTypes = new ArrayList<String>();
        for(ContentTypeEnum contentType : ContentTypeEnum.values()) {
            contentTypes.add(contentType.name());
        }
        return contentTypes;
    }
}
