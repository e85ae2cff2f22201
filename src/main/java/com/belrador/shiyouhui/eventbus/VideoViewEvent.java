/*
 * Holds one boolean, initView, set at construction; getVideo returns it unchanged.
 */
package com.belrador.shiyouhui.eventbus;

public class VideoViewEvent {

    private boolean initView;

    public VideoViewEvent(boolean initView) {
        this.initView = initView;
    }

    public boolean getVideo() {
        return initView;
    }
}
