/*
 * Holds a list of activity types, each a name, key and url; neither class overrides toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 获取公天活动分类
 */
public class PublicActivityTypes implements Serializable {

    public List<Type> types ;

    public class Type implements Serializable {
        public String name;
        public String key;
        public String url;
    }

}
