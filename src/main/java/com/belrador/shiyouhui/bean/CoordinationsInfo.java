/*
 * Holds one coordination entry with position, scale, page and resource details plus status flags,
 * and prints its public fields by reflection.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CoordinationsInfo implements Serializable {
	public int id;
	// 发起人标识
	public String user_stag;

	public String display_name;
	// 标签
	public String operation_type;
	// 缩放比例
	public Double scale;
	// 图章坐标—x
	public Double location_x;
	// 图章坐标—y
	public Double location_y;
	// 教案ID/收藏资源ID
	public String resource_id;
	// 教案名称/收藏资源名称
	public String res_name;
	// 时长
	public int resource_time;

	// 添加时间
	public String create_time;
	// 页数
	public int page;
	public String content;
	// 图章地址
	public String file_path;
	
	public int passages;
	
	public int co_id;
	
	public int co_operation_id;
	
	public int is_delete;
	
	public String modify_time;
	
	public int is_accept;
	
	public String personPic;
	
	public String store_path;
	
	public int co_status;

	/**
	 * The boxed Double fields print as null when unset, while the int fields print 0.
	 */
	@Override
	public String toString() {
		String info = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				info += field.getName() + "=" + field.get(this) + "\n,";
			} catch (Exception e) {
			}
		}

		// With no public fields the substring is skipped, because cutting one character from an
		// empty string would throw.
		info = this.getClass().getSimpleName() + "["
				+ (fields.length != 0 ? info.substring(0, info.length() - 1)

				: info) + "]";

		return info;
	}

}
