/*
 * Holds one page number, fixed at construction and read through getPage.
 */
package com.belrador.shiyouhui.eventbus;

public class LiveMainPageEvent {

    private int page;

    public LiveMainPageEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
