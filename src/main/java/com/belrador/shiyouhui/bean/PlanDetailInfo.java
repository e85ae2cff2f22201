/*
 * Wraps a state string and one CoordinaryPlan. toString lists both by reflection, printing the
 * plan through its own toString, or null when it is unset.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PlanDetailInfo implements Serializable {

	public String state;
	public CoordinaryPlan coordinaryPlanInfo;
	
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
