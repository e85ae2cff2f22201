/*
 * Bundles a date string and a count into a TimeBean that is built once in the constructor;
 * getSelectTime returns that same instance on each call.
 */
package com.belrador.shiyouhui.eventbus;

public class SelectTimeEvent {

    private TimeBean bean;

    public SelectTimeEvent(String date, int count) {

        bean = new TimeBean(date, count);
    }

    public TimeBean getSelectTime() {
        return bean;
    }

    public static class TimeBean {

        public String date;

        public int count;

        public TimeBean(String date, int count) {

            this.date = date;
            this.count = count;
        }
    }
}
