package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The rating rules of an evaluation group (selectEvaluateRules).
 */
public class EvaluateRulesInfo implements Serializable {

	public List<EvaluateRules> evaluateRules;

	/**
	 * Non-static, so it is created as outer.new EvaluateRules().
	 */
	public class EvaluateRules implements Serializable {
		public int evaluate_group_id;
		public String evaluate_index;
		public String evaluate_description;
		/**
		 * The full mark of the rule; the rules of a group add up to 100.
		 */
		public double mark_standard;
	}
}
