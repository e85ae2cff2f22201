/*
 * Holds a list of background music entries with a status string; each BgmInfo carries an id, a
 * name, a description and picture and file paths. Both classes build their toString text by
 * reading every public field through reflection, so adding a public field adds it to the output
 * with no other change.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class BgmListInfo implements Serializable{
	
	public String state;
	public List<BgmInfo> journals;

	
    @Override
    public String toString() {

        String string = "";

        Field[] f = getClass().getFields();
        Field[] fields = getClass().getFields();
        int count = fields.length;

        for (int i = 0; i < count; ++i) {
            Field field = fields[i];

            // A field whose read throws is skipped without any notice.
            try {
                string = string + field.getName() + "=" + field.get(this) + "\n,";
            } catch (Exception e) {
                ;
            }
        }

        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
    }
    
    /**
     * BgmInfo is a non-static inner class, so creating one in code needs an enclosing BgmListInfo,
     * as in list.new BgmInfo().
     */
    public class BgmInfo implements Serializable{
    	
    	public String description;//音乐简介
    	public int id;
    	public String name ;//音乐名称
    	public String picPath;//音乐图片路径
    	public String store_path;//音乐路径
    	
    	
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

	        return getClass().getSimpleName() + "[" + (f.length == 0?string:string.substring(0, string.length() - 1)) + "]";
	    
		}
    	
    }
}
