/*
 * Carries the full coordination view of one resource: a single CoordinaryInfoTO record, lists of
 * summary records, user groups and rating operations, counts of joined and submitted users, a user
 * tag string, two file paths and a download count. The outer toString and the two nested ones walk
 * their public fields by reflection, and the lists print through List.toString, which calls each
 * element's toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class CoordinaryInfo implements Serializable {
	public CoordinaryInfoTO coordinaryInfoTO;
	/**
	 * Elements are the top-level CoordinaryInfoTOList class, while the operations list uses a
	 * nested class of a similar name.
	 */
	public List<CoordinaryInfoTOList> coordinaryInfoTOList;
	public List<UserGroupTOList> userGroupTOList;
	
	public List<CoordinaryOperationTOList> coordinaryOperationTOList;//评级列表
	public int hasJoinNum;//已参与人数
	public int hasSubmitNum;//提交评级人数
	public String userStags;
	
	public String swfPath;
	public String pdfPath;
	
	public int down_count;
	
	@Override
	 public String toString() {
		
		 String string = "";
		 // f and f1 come from the same call; f only decides whether the trailing comma is cut.
		 Field[] f = this.getClass().getFields();
		 
		 Field[] f1 = this.getClass().getFields();
		 int count = f1.length;
		 
		 for (int i = 0; i < count; i++) {
			 Field field = f1[i];
			 
			 // An exception while reading a field is swallowed, and that field is left out of the
			 // text.
			 try {
				 string +=  field.getName() + "=" + field.get(this) + "\n,"; 
			 } catch (Exception e) {
			 }
		 }
		 
		return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	}
	
	public class CoordinaryInfoTO  implements Serializable{
		
		public int id;//ID
		/**
		 * Read as 1 for rated and 0 for not rated per the note; an unset value also reads 0.
		 */
		public int info_co_state; //该用户是否评级： 1 ，0 ：未评
		public String master_critic_userstag;//大师评级评论
		public Double ave_pre_mark;//浮点评级平均分
		public int co_mark;//总体评级
		public int is_allpeople;//是否所有学科参与
		public String create_time; //创建时间
		public String create_user_stag; //创建人
		public String second_verify_user_stag; //二次评改人
		public String first_verify_user_stag;//一次评改人
		public String res_name;//备课资源名称
		public int state; //状态
		public String doc_type; //文档类型, ppt , pdf , doc
		public int resource_id;// 备课资源ID
		public String grade; //年级
		public String co_title; //备课评级标题
		/**
		 * Per the note 1 is passed, 2 under review and 3 rejected; the int default 0 is not among
		 * them.
		 */
		public int co_state; //记录记录状态: 1: 通过 ,2: 审核中 , 3: 审核失败(打回)
		public Double verify_mark; //评分
		public String subject; //学科
		public String store_path; //存储路径
		public String file_path; //上传的文件路径
		public String verify_name; //评审名称
		public String display_name; //创建人的名字
		
		 @Override
		 public String toString() {
			
				 String string = "";
				 Field[] f = this.getClass().getFields();
				 
				 Field[] f1 = this.getClass().getFields();
				 int count = f1.length;
				 
				 for (int i = 0; i < count; i++) {
					 Field field = f1[i];
					 
					 try {
						 string +=  field.getName() + "=" + field.get(this) + "\n,"; 
					 } catch (Exception e) {
					 }
				 }
				 
				return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		 }
	}
	
	public class CoordinaryOperationTOList  implements Serializable{
		public int resource_id;// 备课资源ID
		public int co_id; //备课评级ID
		public String file_path; // 上传的文件路径
		public String store_path; //  文件存储路径
		public String content; //评改内容
		public String personPic;//用户头像
		public String display_name; //用户对的display_name
		/**
		 * Per the note 1 is a like, -1 a dislike and 0 cancelled; an unset value also reads 0.
		 */
		public int co_status;//此点赞状态，1赞，-1踩, 0 已取消赞或踩
		/**
		 * scale, location_x and location_y are boxed fractions of screen width or height per the
		 * notes, so an x of 0.5 on a 1080-wide screen maps to 540; a null value prints as null.
		 */
		public Double scale;//批注位置比例，基于屏幕宽度的百分比
		public String create_time;//创建时间
		public String user_stag;//创建用户id
		public String res_name; //备课资源名称
		public int co_operation_id; //备课评级批改表主键
		public String operation_type; //操作类型
		public Double location_x; //x坐标点，基于屏幕宽度比例
		public Double location_y; //y坐标点，基于屏幕高度比例
		public String modify_time;//修改时间
		
		 @Override
		 public String toString() {

		         String string = "";
		         Field[] f = this.getClass().getFields();
		         
		         Field[] f1 = this.getClass().getFields();
		         int count = f1.length;
		         
		         for (int i = 0; i < count; i++) {
		             Field field = f1[i];
		             
		             try {
		                 string +=  field.getName() + "=" + field.get(this) + "\n,"; 
		             } catch (Exception e) {
		             }
		         }
		         
		        return this.getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
		 }
	}
}
