/*
 * Wraps a single JournalsInfoList value in a public field and prints it reflectively as
 * OrgManageJournalInfo[results=...], with the value shown through its own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class OrgManageJournalInfo implements Serializable {

	public JournalsInfoList results;

	@Override
	public String toString() {
		String str = "";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName() + "="
						+ field.get(OrgManageJournalInfo.this) + "\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()
				+ "["
				+ (fields.length != 0 ? str.substring(0, str.length() - 1)
						: str) + "]";
	}
}
