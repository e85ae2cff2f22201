/*
 * Holds a paged list of live-lesson listen records, along with a state string and a count. The
 * nested Page and ListenLessonLiveTo types carry the paging data and each record. Every class here
 * prints itself by reflection over its public fields, so a new public field shows up in the
 * printed text without further changes.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class PersonalSponRequestList implements Serializable{

	public String state;
	public int nums;
	public Page page;
	public List<ListenLessonLiveTo> listenLessonLiveToList;

	public class ListenLessonLiveTo implements Serializable{
		public String time;
		public int live_listen_id;
		public int live_org_id;
		public String live_org_name;
		public String live_org_user_stag;
		public double live_org_sponsorship_balance;
		public int live_id;
		public String recommend;
		public String title;
		public int listen_state;
		public String display_name;
		/**
		 * These are boxed Doubles, unlike the primitive double above, so they can be null;
		 * toString then prints them as null.
		 */
		public Double live_one_tokens;
		public Double live_time_tokens;
		public int live_is_free;
		public String live_create_time;
		public String live_create_user_stag;
		public int live_is_delete;
		public String live_modification_time;
		public int live_operation_state;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			// Each public field is appended as name=value followed by a newline and a comma. A
			// field whose value cannot be read throws, is caught and is left out.
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			// Cuts the last trailing comma when there are fields, so two fields a=1 and b=2 give
			// ListenLessonLiveTo[a=1\n,b=2\n]. getFields returns no fixed order, so the sequence
			// can vary between runs.
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	public class Page implements Serializable{
		public int perPageCount;
		public int sumPage;
		public int currentPage;
		public int startRow;
		public int org_id;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			for(Field f:this.getClass().getFields()){
				try {
					result+= f.getName()+"="+f.get(this)+"\n,";
				} catch (Exception e) {
				}
			}
			result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
			return result;
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		Field[] fields = this.getClass().getFields();
		for(Field f:this.getClass().getFields()){
			try {
				result+= f.getName()+"="+f.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		result = this.getClass().getSimpleName()+"["+(fields.length==0?result:result.substring(0,result.length()-1))+"]";
		return result;
	}
}
