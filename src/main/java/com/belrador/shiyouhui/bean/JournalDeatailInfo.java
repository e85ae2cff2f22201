package com.belrador.shiyouhui.bean;

import java.io.Serializable;

/**
 * One journal with its content (selectJournalOnlyById).
 */
public class JournalDeatailInfo implements Serializable {

	public JournalsInfoList.Journal journalTo;
}
