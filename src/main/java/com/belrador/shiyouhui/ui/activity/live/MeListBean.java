/*
 * Holds one attendee's name and sokeNo read from school_type JSON.
 */
package com.belrador.shiyouhui.ui.activity.live;

public class MeListBean {
    public String displayName;
    public String sokeNo;
}
