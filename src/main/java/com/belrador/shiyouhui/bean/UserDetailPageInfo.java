/*
 * Holds a user's detail page as public fields: a nested profile, a state string, and six lists of
 * journal, tag, shared-resource, organization, followed-organization and organization-join
 * entries. Each list element is typed by a non-static inner class. No method here fills the
 * fields, so they stay null until code that builds or deserializes the object sets them. Every
 * class here prints itself with the same reflective toString. The outer one reaches the inner ones
 * because String.valueOf calls each nested object's toString, and each List's toString calls its
 * elements' toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Every inner class is non-static, so each inner instance holds a reference to an enclosing
 * UserDetailPageInfo. Java serialization of an inner instance therefore writes that enclosing
 * object too.
 */
public class UserDetailPageInfo implements Serializable{
	
	/**
	 * Null until assigned, which toString prints as basicUserTo=null; otherwise it prints as
	 * BasicUserTo[...] from the inner class's own toString.
	 */
	public BasicUserTo basicUserTo;
	
public String state;
	
	/**
	 * 用户Detail信息
	 * */
public class BasicUserTo implements Serializable {
		public String nick_name;     
		public int role_id;     
		public String edu_rank;   //普通：ordinary；认证：honor     
		public String user_stag;     
		public String display_name;     
		public String real_name;     
		/**
		 * An ordinary public int despite its name: it does not override Object.hashCode(),
		 * defaults to 0 and is printed by toString like any other field.
		 */
		public int hashCode;     
		public String location_province;     
		public String location_city;     
		public String location_town;     
		public String location_place;     
		public String sex;     
		public String birth_date;     
		public String work_place;     
		public String recommendor_id;     
		/**
		 * A boxed Double, so an absent value stays null and prints as "null", unlike the int
		 * fields, which default to 0.
		 */
		public Double tokens;//积分     
		public String mail;     
		public String phone;     
		public String file_path; //好友头像     
		public String create_time;     
		public String personPic;//默认头像     
		public String userPic;//上传头像     
		public String states;     
		public int org_states;  //提示加盟查询为0不提示，为1提示，为-1不出现                           
		public String introduction;//个性签名     
		
		/**
		 * Builds the text by reflection: getFields() returns every public field, and each is
		 * appended as name=value followed by a newline and a comma. String.valueOf turns a null
		 * value into "null", and a field whose read throws is skipped without notice. getFields()
		 * promises no order, so the output order may differ from the declaration order.
		 */
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			// Cuts the final character, the trailing comma, and wraps the rest in the simple class
			// name. For a class whose only public fields were nick_name="a" and role_id=3, this
			// gives "BasicUserTo[nick_name=a\n,role_id=3\n]". With no public fields at all it
			// gives "BasicUserTo[]".
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}

	}
	
	/**
	 * Each element is a Journals instance; a null list prints as journals=null and an empty one as
	 * journals=[].
	 */
	public List<Journals> journals;
	/**
	 * 日志
	 * */
	public class Journals implements Serializable {
		public int id;         
		public int org_id;         
		public String title;         
		public String content;         
		public String picPath;         
		public String address;         
		public int read_count;         
		public int type;         
		public String create_time;         
		public int status;
		public String display_name;
		public String music_path;
		public String file_path;
		
		public int is_phone ;    
		public int is_reprint ;             
		public int is_select_roll ;          
		public int is_top ;                 
		public int is_delete ;    
		public String reprint_ref ;                 
		public int is_hot ;
		public String modify_time;
		public String lable_phone_path;         
		public String create_user_stag;
		public String reprint_name;
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			// Same trimming as in BasicUserTo, with Journals as the prefix.
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
		
	}
	/**
	 * Elements are LableTag11 rows holding only an id, a user_stag and a lable.
	 */
	public List<LableTag11> lableTag11;
	/**
	 * tag
	 * */
    public class LableTag11 implements Serializable {
		public int id;         
		public String user_stag;         
		public String lable;
		
		/**
		 * A row with id=5, user_stag="u" and lable="x" prints as
		 * "LableTag11[id=5\n,user_stag=u\n,lable=x\n]", in whatever order getFields() returns the
		 * three fields.
		 */
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
	}
      
    /**
     * Each element is a ResourceList row; the list prints through List.toString, which calls each
     * row's toString below.
     */
    public List<ResourceList> resourceList;
	/**
	 * 资源分享
	 * */
	public class ResourceList implements Serializable {
		public int id;         
		public String store_path;         
		public String alias_name;         
		public String res_name;         
		public String res_description;         
		public String grade;         
		public String school_type;         
		public String res_chapter;         
		public String res_section;         
		public String res_version;         
		public String subject;         
		public String doc_type;         
		public String user_stag;         
		public String modify_time;         
		public String create_time; 
		public String resource_type;
		public int resource_time;
		
		public String res_lessonPeriod;
		public int res_permission;
		public int down_count;
		
		/**
		 * Boxed like BasicUserTo.tokens and tickets below, so both are null rather than 0.0 when
		 * absent.
		 */
		public Double tokens;
		public String update_time;
		
		public int is_arrange ;
		public int is_delete ;
		public int from_type ;
		public Double tickets;
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
	}
	
	/**
	 * Each element is an OrgInfoToList row; user_states here is a String while state is an int.
	 */
	public List<OrgInfoToList> orgInfoToList;
	/**
	 * 机构
	 * */
	public class OrgInfoToList implements Serializable {
		public int id;         
		public String org_no;         
		public String org_name;         
		public String org_type;         
		public String org_province;         
		public String org_city;         
		public String org_town;         
		public String org_comments;         
		public String user_stag;         
		public String user_states;         
		public String join_type;         
		public int state;         
		public int member_nums; 
		public String create_time;
		public String display_name;
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
	}
	
	/**
	 * Shares most of OrgInfoToList's fields but lacks user_states and adds tel_no and
	 * attention_id. Being a separate class, neither type can be assigned to the other.
	 */
	public List<OrgInfoToAttentionList> orgInfoToAttentionList;
	/**
	 * 单位关注
	 * */
	public class OrgInfoToAttentionList implements Serializable {
		public int id;         
		public String org_no;         
		public String org_name;         
		public String org_type;         
		public String org_province;         
		public String org_city;         
		public String org_town;         
		public String org_comments; 
		public String join_type;
		public int member_nums;
		public String create_time;
		public String display_name;
		public String tel_no;
		
		public String user_stag;    
		public int state ;    
		public int attention_id ;         
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
	}
	
	/**
	 * Each element is an OrgAllianceToList row whose org_id points at the organization being
	 * joined.
	 */
	public List<OrgAllianceToList> orgAllianceToList ;
	/**
	 * 机构加盟
	 * */
	public class OrgAllianceToList implements Serializable {
		public int id;         
		public String alliance_city;         
		public String alliance_province;         
		public String alliance_town;         
		public String alliance_desc;         
		public String alliance_org_name;         
		public String alliance_user_stag;         
		public String org_alliance_position;  //加盟职位
		public String state;         
		public String alliance_name; 
		public String create_time;
		public String states;
		public int org_id;  //加盟目标机构
		
		public String toString() {
			String str = "";
			Field[] fields = this.getClass().getFields();
			for (Field field : this.getClass().getFields()) {
				try {
					String value = String.valueOf(field.get(this));
					str += (field.getName() +"="+ value+ "\n" +","); 
				} catch (Exception e) {
				}
			}
			str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
			return str;
		}
		
		
		/**
		 * Declared after toString but still printed by it, since getFields() covers every public
		 * field wherever it sits. Both this field and org_manager are Boolean, so each prints
		 * "null" when unset.
		 */
		public Boolean isOrgManager ;  //添加的是否是目标机构的管理员
		public Boolean org_manager;  //添加的是否是目标机构的管理员
	}
	

    /**
     * The outer-level copy of the reflective printer. The nested profile and lists expand through
     * their own toString calls, so the result puts a newline after every field at every level.
     */
    public String toString() {
		String str = "";
		Field[] fields = this.getClass().getFields();
		for (Field field : this.getClass().getFields()) {
			try {
				String value = String.valueOf(field.get(this));
				str += (field.getName() +"="+ value+ "\n" +","); 
			} catch (Exception e) {
			}
		}
		str = this.getClass().getSimpleName() + "[" + ((fields.length == 0) ? str : str.substring(0,str.length() - 1)) + "]";
		return str;
	}
}
