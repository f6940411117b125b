/*
 * Two map kinds; getMapTypes returns their names, iOS then Baidu, in a new list.
 */
package com.obvatia.app.constant;

import java.util.ArrayList;
import java.util.List;

public enum MapTypeEnum {
    iOS,
    Baidu;

    public static List<String> getMapTypes() {
        List<String> mapTypes = new ArrayList<String>();
        for(MapTypeEnum mapType : MapTypeEnum.values()) {
            mapTypes.add(mapType.name());
        }
        return mapTypes;
    }
}
