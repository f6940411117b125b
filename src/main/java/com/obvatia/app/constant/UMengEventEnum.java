package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * getEventNames returns the event names in declaration order, in a new list.
 */
public enum UMengEventEnum {
    event_login,
    event_register;

    public static List<String> getEventNames() {
        List<String> umengEvents = new ArrayList<String>();
        for(UMengEventEnum umengEvent : UMengEventEnum.values()) {
            umengEvents.add(umengEvent.name());
        }
        return umengEvents;
    }
}
