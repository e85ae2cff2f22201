package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Tags: the user's own (selectLableTag, each a lable) or those to choose from
 * (getLableTagBySelect, by grade, subject or document type).
 */
public class LablesInfo implements Serializable {

	public List<LableTag11> lableTag11;

	public class LableTag11 implements Serializable {
		public int id;
		public String lable;
		public String grade;
		public String subject;
		public String doc_Type;
	}
}
