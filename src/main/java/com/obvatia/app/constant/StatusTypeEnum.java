/*
 * Message statuses, stored and compared as name strings; BaseMessageAdapter picks icons by
 * matching Read and Approve, so renaming either changes which icon rows show.
 */
package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

public enum StatusTypeEnum {
    Init,
    Read,
    Approve,
    Finish;

    public static List<String> getStatusTypes() {
        List<String> statusTypes = new ArrayList<String>();
        for(StatusTypeEnum statusType : StatusTypeEnum.values()) {
            statusTypes.add(statusType.name());
        }
        return statusTypes;
    }

}
