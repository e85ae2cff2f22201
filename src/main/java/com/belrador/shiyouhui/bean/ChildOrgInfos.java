/*
 * One organization record with creation data, contact and location fields, the current user's
 * approval state and join mode within it, and its member count; toString lists every public field
 * by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class ChildOrgInfos implements Serializable{

	public String create_time ;// 创建时间
	public String display_name ;// 创建人
	public int id ;// 自增ID
	public String org_name ;// 机构名称
	public String org_no ;// 机构编码
	public String org_comments ;
	public String org_type ;// 机构类型
	public String tel_no ;// 联系方式
	public String org_province ;// 所在省
	public String org_city ;// 所在市
	public String org_town ;// 所在区(镇\街道)
	public int state ;// 状态
	public String user_stag ;// 创建人stag
	
	public int user_states ;// 该用户在该机构中的审批状态
	/**
	 * Per the note, -1 means a direct join and 1 an application; an unset field reads 0, which
	 * neither case covers.
	 */
	public int join_type ;//  -1 :直接加入  1：申请加入
	
	public int member_nums;// 该机构下的人数
	
	
    @Override
    public String toString() {

        String string = "";

        Field[] f = getClass().getFields();
        Field[] fields = getClass().getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];

            try {
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        // Two fields id=3 and state=1 would give ChildOrgInfos[id=3\n,state=1\n].
        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
    
	
}
