package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Journal lists. Each endpoint fills its own key: journals (the fixed tabs, hot and top lists),
 * lableTagTypeList (search and tag lists), journalTo (collections) and JournalTo (an
 * organization's journals, with the total in page.nums).
 */
public class JournalsInfoList implements Serializable {

	public String state;
	public int nums;
	public Page page;
	public List<Journal> journals;
	public List<Journal> lableTagTypeList;
	public List<Journal> journalTo;
	public List<Journal> JournalTo;

	public class Page implements Serializable {
		public int nums;
	}

	public class Journal implements Serializable {
		public int id;
		public String title;
		/**
		 * The journal body as HTML.
		 */
		public String content;
		public int type;
		public int status;
		public String create_time;
		public String create_user_stag;
		public String display_name;
		/**
		 * The cover is file_path + store_path; lable_phone_path is the tag's picture.
		 */
		public String file_path;
		public String store_path;
		public String lable_phone_path;
		public String picPath;
		/**
		 * Tag ids joined by "#".
		 */
		public String labletag_type_ids;
		/**
		 * 1 for a reprint of reprint_ref, named reprint_name.
		 */
		public int is_reprint;
		public String reprint_name;
		public String reprint_ref;
		/**
		 * 0 when no organization or background music is linked.
		 */
		public int org_id;
		public String org_name;
		public int music_id;
		public String music_description;
		public int read_count;
		public int comment_nums;
		public int praise_nums;
	}
}
