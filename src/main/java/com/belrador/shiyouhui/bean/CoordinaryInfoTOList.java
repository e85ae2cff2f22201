package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * This top-level class prints its public fields through reflection. Failing reads are skipped and
 * the trailing comma is cut.
 */
public class CoordinaryInfoTOList implements Serializable{
	public int id; //ID
	public int lesson_group_id; //课堂群组Id
	public String create_time; //创建时间
	public String create_user_stag; //创建人
	public String create_display_name; //创建人的名字
	public String second_verify_user_stag; //二次评审人
	public String first_verify_user_stag;//一次评审人
	public String master_critic_userstag;
	public int state; //状态
	public String doc_type; //文档类型, ppt , pdf , doc
	public String share_id;//分享码
	public String user_stag; 
	public String personPic;//用户头像
	public int resource_id;// 备课资源ID
	public int r_resource_id;
	public String grade; //年级
	public String co_title; //备课评级标题
	/**
	 * An unset co_state reads as 0, which is none of the listed values 1, 2 or 3.
	 */
	public int co_state; //记录记录状态: 1: 通过 ,2: 审核中 , 3: 审核失败(打回)
	public int co_status; //评改状态(0;未评改，1:评改中)
	/**
	 * verify_mark is a Double and may be null, while the other counts and states default to 0.
	 */
	public Double verify_mark; //评分
	public String subject; //学科
	public String file_path; //上传文件路径
	public String display_name;//上传人
	public String school_type;//学段
	public String org_name;//机构名字
	public int type; 
	public int group_id;
	public int w_resource_id;
	public String w_res_name;//关联备课评级名称
	public String group_name; //课堂群名
	/**
	 * An absent info_co_state reads as 0, the same as "not joined".
	 */
	public int info_co_state; //参与状态  0 : 没参与 ,1: 参与备课评级
	public int is_able;//是否bbs开启
	public int is_allpeople;//是否所有学科参与
	public int is_send;//是否授权过缺货卡
	public int secondpreparation_state;//二级备课状态
	/**
	 * An absent is_exceed reads as 0, the same as "normal".
	 */
	public int is_exceed; //分享评论次数是否超限 ,0:正常 ,1:超限
	public String latest_time;//最新分享评论时间
	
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
