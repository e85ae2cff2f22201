/*
 * Holds a state string and a liveLimits string as public fields.
 */
package com.belrador.shiyouhui.ui.activity.live;

public class CheckTimeBean {

    public String state;
    public String liveLimits;
}
