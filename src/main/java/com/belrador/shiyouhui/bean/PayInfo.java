/*
 * Carries four public String fields. Its toString lists every public field as name=value pairs,
 * each ending in a newline and a comma, and reflection means any new field shows up in that text
 * with no edit.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class PayInfo implements Serializable {

	public String state;
	public String orderInfoString;
	public String mysign;
	public String tradeNo;
	
	/*
	 * 重写：返回属性（字段）以及其值
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String result="";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				
				result += field.getName() + "=" + field.get(this)+"\n,";
			} catch (Exception e) {
			}
		}
		return this.getClass().getSimpleName()+"[" + (fields.length == 0 ? result : result.substring(0,
				result.length() - 1)) + "]";
	}
}
