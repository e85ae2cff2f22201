/*
 * Holds a state string, a count and a list of CoordinaryInfoTOList entries; it has no methods.
 */
package com.belrador.shiyouhui.bean;

import java.util.List;

/**
 * （公天） 获取备课信息
 */
public class PublicPreperationInfo {

    public String state ;
    public int nums ;
    public List<CoordinaryInfoTOList> coordinaryInfoOpenList;

}
