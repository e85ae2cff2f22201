/*
 * Holds a count and the groups, each just an id and a name.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The evaluate groups of an organization (selectEvaluateGroupOfOrg).
 */
public class GroupsOfOrgInfo implements Serializable {

	public int nums;
	public List<EvaluateLessonGroups> evaluateLessonGroups;

	/**
	 * Inner class; each group ties to an outer object.
	 */
	public class EvaluateLessonGroups implements Serializable {
		public int id;
		public String evaluate_group_name;
	}
}
