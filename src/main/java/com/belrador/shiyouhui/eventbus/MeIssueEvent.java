/*
 * Carries two flags, meIssue and success, fixed by the constructor in that argument order and read
 * back through their getters.
 */
package com.belrador.shiyouhui.eventbus;

public class MeIssueEvent {

    private boolean meIssue;

    private boolean success;

    public MeIssueEvent(boolean meIssue, boolean success) {
        this.meIssue = meIssue;
        this.success = success;
    }

    public boolean getMeIssue() {
        return meIssue;
    }

    public boolean getSuccess() {
        return success;
    }
}
