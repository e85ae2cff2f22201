package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class GroupsOfOrgInfo implements Serializable {
	public static class EvaluateLessonGroups implements Serializable {
	}
}
