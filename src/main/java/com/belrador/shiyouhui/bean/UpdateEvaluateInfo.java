/*
 * Holds one evaluation entry's fields and prints them by reflection over its public fields. It has
 * no nested types.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

/**更新评价信息实体类*/
public class UpdateEvaluateInfo implements Serializable{
	public String evaluate_description;
	public int mark_standard;
	public String evaluate_index;
	/**
	 * Primitive double, so an unset value prints as 0.0.
	 */
	public double value;
	public int id;
	
	@Override
	public String toString() { 
		String str = "";
		Field fields[] = this.getClass().getFields();
		for(Field f : this.getClass().getFields() ){
			try {
				str = str + f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {}
		}
		return this.getClass().getSimpleName() + "[" + (fields.length == 0 ? str : str.substring(0, str.length() - 1)) + "]";
	}
	
}
