/*
 * Holds a state string, an agent_type1 value, a single AgentApplication and a list of them; each
 * AgentApplication records an agent type and object, content, org name and location, an int state,
 * and times.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

public class AgentApplicationInfo implements Serializable {
	public String state;
	public int agent_type1;
	public AgentApplication agentApplication2;
	public List<AgentApplication> agentApplication3;

	@Override
	public String toString() {
		String text = "";
		Field[] fields = getClass().getFields();
		for (Field f : getClass().getFields()) {
			try {
				text += f.getName() + "=" + f.get(this) + "\n,";
			} catch (Exception e) {
			}
		}
		// The single and list fields print through their own toString, so agentApplication3 shows
		// every entry inside brackets.
		text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
		return text;
	}

	public class AgentApplication implements Serializable {
		/**
		 * This state is an int, while the outer class's state is a String, so the two are not
		 * interchangeable.
		 */
		public int state;
		public String org_city;
		public String pass_time;
		public int agent_type;
		public String org_name;
		public String agent_obj;
		public String create_time;
		public int id;
		public String agent_content;
		public String org_town;
		public String org_province;

		@Override
		public String toString() {
			String text = "";
			Field[] fields = getClass().getFields();
			for (Field f : getClass().getFields()) {
				try {
					text += f.getName() + "=" + f.get(this) + "\n,";
				} catch (Exception e) {
				}
			}
			text = getClass().getSimpleName() + "[" + (fields.length == 0 ? text : text.substring(0, text.length() - 1)) + "]";
			return text;
		}

	}

}
