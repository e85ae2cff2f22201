/*
 * Carries a state string and one user's point record. The record is split into groups of int
 * counters, each group led by a *_point field and followed by counters that share its prefix. No
 * arithmetic happens here; the values are only stored and printed reflectively.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PointsInfo implements Serializable{
	
	public String state;
	public UserPointInfo userPointInfo;
	/**
	 * This is a non-static inner class, so an instance needs an enclosing PointsInfo. Its int
	 * fields start at 0 when never set, which prints the same as a real zero.
	 */
	public class UserPointInfo implements Serializable{
		
		public int id;
		public String user_stag;
		
		public int coordinary_point;
		public int co_create;
		public int co_share;
		public int co_commit;
		public int co_commited;
		public int co_nice;
		public int co_help;
		public int co_share_second;
		public int co_over;
		public int co_dowm;
		public int co_second;
		public int co_second_dowm;
		public int co_quality;
		
		public int listen_point;
		public int li_create;
		public int li_comment;
		public int li_commented;
		public int li_listen;
		public int li_nice;
		public int li_live_listen;
		public int li_live_speak;
		public int li_live_listened;
		
		public int explain_point;
		public int ex_over;
		public int ex_share;
		public int ex_comment_self;
		public int ex_dowm;
		public int ex_view;
		public int ex_comment;
		public int ex_nice;
		
		public int evaluate_point;
		public int ev_create;
		public int ev_over;
		public int ev_publish;
		
		public int other_point;
		public int ot_share;
		public int ot_dowm;
		public int ot_time;
		public int ot_login;
		public int ot_person_auth;
		public int ot_orgAuth;
		public int ot_register;
		public int ot_orgCreate;
		public int ot_orgAlliance;
		public int ot_data;
		public int ot_recommend;
		public int ot_friend;
		public int activity_info_id;
		public int sumPoint;
		public String create_time;
		public String modify_time;
		@Override
		public String toString() {
			String result = "";
			Field[] fields = this.getClass().getFields();
			// With this many fields the text is built by repeated string concatenation. Each
			// name=value pair ends with a newline, so the comma that separates it from the next
			// pair starts the following line.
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
