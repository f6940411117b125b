/*
 * Public and private visibility kinds; getPubTypes returns their names in declaration order as a
 * new, modifiable list.
 */
package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

public enum PubTypeEnum {
    Public,
    Private;

    public static List<String> getPubTypes() {
        List<String> pubTypes = new ArrayList<String>();
        for(PubTypeEnum pubTypeEnum : PubTypeEnum.values()) {
            pubTypes.add(pubTypeEnum.name());
        }
        return pubTypes;
    }
}
