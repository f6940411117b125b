/*
 * Six reply kinds, from Default to Reply; each call to getReplyTypes returns their names in
 * declaration order as a new list.
 */
package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

public enum ReplyTypeEnum {
    Default,
    View,
    Good,
    Forward,
    Favorites,
    Reply;

    public static List<String> getReplyTypes() {
        List<String> replyTypes = new ArrayList<String>();
        for(ReplyTypeEnum replyTypeEnum : ReplyTypeEnum.values()) {
            replyTypes.add(replyTypeEnum.name());
        }
        return replyTypes;
    }
}
