/*
 * Carries a list of FriendBean entries, each pairing a sokeNo with a display name; the list
 * reference is stored as given and returned by getList.
 */
package com.belrador.shiyouhui.eventbus;

import java.util.List;

public class InformFriendEvent {

    private List<FriendBean> sokeNos;

    public InformFriendEvent(List<FriendBean> sokeNos) {
        this.sokeNos = sokeNos;
    }

    public List getList() {
        return sokeNos;
    }

    public static class FriendBean {

        public String sokeNo;

        public String displayName;

        public FriendBean(String sokeNo, String displayName) {
            this.sokeNo = sokeNo;
            this.displayName = displayName;
        }
    }
}
