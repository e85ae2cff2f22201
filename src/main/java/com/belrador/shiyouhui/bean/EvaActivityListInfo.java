/*
 * Holds one parsed activity-list response: a single header activity, a list of activities, paging
 * details and a state string, all as public fields with no logic besides toString. Each nested
 * type is a non-static inner class, so an instance is tied to an enclosing EvaActivityListInfo,
 * and every level implements Serializable so the whole tree can be serialized together. Each
 * toString reflects over the public fields of the runtime class and prints them as name=value
 * pairs, recursing into nested objects and lists through their own toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class EvaActivityListInfo implements Serializable {
    //活动列表头部信息
    public Activities activity;
    public class Activities implements Serializable {
        public double cost;//费用
        public String createUser;//创建人
        public String desc;//描述
        public String evaluateEndTimeFormat;//评选结束时间
        public String evaluateType;//评选类型 评课  说课
        public int id;//活动id
        public boolean isClose;//是否关闭
        public boolean isSign;//是否报名
        public String limitType;//报名限制类型
        public String locationCity;//所在地
        public String locationProvince;//所在地
        public String locationTown;//所在地

        public List<String> subjects;//学科

        public List<String> limitObjs;//限制范围

        public int orgId;//组织id
        public String orgName;//组织名

        public String signEndTimeFormat;//报名结束时间
        public int signLimitNum;//限制数量
        public String title;//标题
        public boolean makePublicJudges;//是否公开评审人员
        public boolean makePublicContestant;//是否公开参评人员

        public List<String> grades;
        public List<String> limitObjStrings;

        public List<String> roleList;//角色列表
        @Override
        public String toString() {
    		String string = "";
    		// getFields on getClass() returns the public fields of the runtime class, so a
    		// subclass would print its own public fields too; the hidden reference to the
    		// enclosing object is not public and is left out.
    		Field[] fields = this.getClass().getFields();

    		for(Field field : this.getClass().getFields()){
    			try {
    				// Each field adds name=value, a newline and a comma, so id=3 contributes
    				// "id=3\n,"; a null field prints as name=null.
    				string += field.getName() + "=" + field.get(this) + "\n" + ",";
    			}catch (Exception e){

    			}
    		
    		}
    		// Only the final comma is cut, so the last newline stays inside the brackets; with no
    		// public fields the result is just Activities[].
    		return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    	}
    }


    //活动列表页码信息
    public Page page;
    public class Page implements Serializable {
        public int perPageCount;//每页数量
        public int currentPage;//码数
        public Boolean alive;
        public Boolean isLimit;
        public int nums;
        public int startRow;//起始记录
        public int state;
        public int sumPage;//总页码
        @Override
        public String toString() {
            String string = "";
            Field[] fields = this.getClass().getFields();

            for(Field field : this.getClass().getFields()){
                try {
                    // A field whose read throws is skipped silently, so the printed page can have
                    // fewer entries than the class has fields.
                    string += field.getName() + "=" + field.get(this) + "\n" + ",";
                }catch (Exception e){

                }

            }
            return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
        }
    }

    public String state;//状态

    /**
     * Holds the listed activities as Activities objects, separate from the single header in
     * activity; List.toString prints each one through the toString above.
     */
    public List<Activities> activities;


    @Override
    public String toString() {
        String string = "";
        Field[] fields = this.getClass().getFields();

        for(Field field : this.getClass().getFields()){
            try {
                string += field.getName() + "=" + field.get(this) + "\n" + ",";
            }catch (Exception e){

            }

        }
        return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? string: string.substring(0, string.length() -1)) + "]";
    }
}
