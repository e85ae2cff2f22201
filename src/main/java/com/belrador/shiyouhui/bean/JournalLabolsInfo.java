package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The journal tags (selectAllLableTagType). Tag ids start at 1 and follow the list order.
 */
public class JournalLabolsInfo implements Serializable {

	public List<LableTagTypeList> lableTagTypeList;

	public class LableTagTypeList implements Serializable {
		public int id;
		public String lableTag_name;
		/**
		 * The tag's picture.
		 */
		public String store_path;
	}
}
