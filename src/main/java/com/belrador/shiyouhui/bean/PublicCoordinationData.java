/*
 * Groups a state string, a list of CoordinationsInfo entries, one CoordinaryInfo.CoordinaryInfoTO
 * object and an swfPath string. toString prints each public field as a name=value line by
 * reflection and relies on each nested type's own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PublicCoordinationData implements Serializable {
    public String state;
    public List<CoordinationsInfo> coordinaryOperationOpenList;
    public CoordinaryInfo.CoordinaryInfoTO coordinaryInfoOpen1;
    public String swfPath;

    @Override
    public String toString() {
        String reString = "";
        Field[] declaredFields = this.getClass().getFields();
        for (Field field : this.getClass().getFields()) {
            try {
                reString += field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
            }
        }
        return this.getClass().getSimpleName() + "[" + reString.substring(0, reString.length() - (declaredFields.length == 0 ? 0 : 1)) + "]";
    }
}
