/*
 * Carries a single personList string, set in the constructor and returned unchanged by
 * getPersonList.
 */
package com.belrador.shiyouhui.eventbus;

public class LivePersonNumEvent {

    private String personList;

    public LivePersonNumEvent(String personList) {
        this.personList = personList;
    }

    public String getPersonList() {
        return personList;
    }
}
