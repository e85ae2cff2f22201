/*
 * Wraps one LiveListBean.ListenLessonsBean that is set at construction and returned by getBean; a
 * null bean is kept as given.
 */
package com.belrador.shiyouhui.eventbus;

import com.belrador.shiyouhui.bean.LiveListBean;

public class IssueEvent {

    private LiveListBean.ListenLessonsBean mListenLessonBean;

    public IssueEvent(LiveListBean.ListenLessonsBean mListenLessonBean) {
        this.mListenLessonBean = mListenLessonBean;
    }

    public LiveListBean.ListenLessonsBean getBean() {
        return mListenLessonBean;
    }
}
