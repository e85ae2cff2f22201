/*
 * Holds a notice response: a state string, a LoginUser record and an OrgNoticeInfo record, which
 * carries its own list of OrgNoticeResourses entries one level further down. Every class prints
 * itself by reflecting over its own public fields. Because each field's value is concatenated into
 * the text, the outer toString pulls in the nested records' toString output in turn. All nested
 * classes are non-static inner classes, so an OrgNoticeResourses instance needs an OrgNoticeInfo,
 * and an OrgNoticeInfo needs a NoticeDetailInfo, before it can be created.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * 会员通知/查看大通知
 */
public class NoticeDetailInfo implements Serializable{


	public LoginUser loginUser;
	
	public OrgNoticeInfo orgNoticeInfo;
	
	public String state;

	/**
	 * When unset, the int id defaults to 0, while the String fields stay null and print as null.
	 */
	public class LoginUser implements Serializable{
		public String file_path;
		public String display_name;
		public String user_stag;
		public String phone;
		public int id;
		public String mail;
		public String personPic;
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			// Field order follows whatever getFields returns, which the reflection API does not
			// fix, so the printed order is not guaranteed to match the declaration order.
			for (Field field : getClass().getFields()) {
				try {
					// A field whose read throws is left out of the text without any report.
					str += field.getName()+"="+field.get(LoginUser.this)+"\n,";
				} catch (Exception e) {
				}
			}
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	public class OrgNoticeInfo implements Serializable{
		public String create_user_stag;
		public String title;
		public int org_id;
		public String create_time;
		public int id;
		public String content;
		public int is_delete;
		/**
		 * The element type is the inner class declared just below, so every entry is tied to an
		 * enclosing OrgNoticeInfo instance.
		 */
		public List<OrgNoticeResourses> orgNoticeResourses;
		
		public class OrgNoticeResourses implements Serializable{
			public int org_notice_id;
			public int id;
			public int resourse_id;
			public String create_time;
			
			@Override
			public String toString() {
				String str="";
				Field[] fields = getClass().getFields();
				for (Field field : getClass().getFields()) {
					try {
						str += field.getName()+"="+field.get(OrgNoticeResourses.this)+"\n,";
					} catch (Exception e) {
					}
				}
				return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
			}
		}
		
		@Override
		public String toString() {
			String str="";
			Field[] fields = getClass().getFields();
			for (Field field : getClass().getFields()) {
				try {
					str += field.getName()+"="+field.get(OrgNoticeInfo.this)+"\n,";
				} catch (Exception e) {
				}
			}
			return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
		}
	}
	
	
	@Override
	public String toString() {
		String str="";
		Field[] fields = getClass().getFields();
		for (Field field : getClass().getFields()) {
			try {
				str += field.getName()+"="+field.get(NoticeDetailInfo.this)+"\n,";
			} catch (Exception e) {
			}
		}
		return getClass().getSimpleName()+"["+(fields.length!=0?str.substring(0, str.length()-1):str)+"]";
	}
}
