/*
 * Wraps a state, a count and a CoordinaryPlan list, and keeps Object's default toString.
 */
package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class CoordinaryPlans implements Serializable {
	public String state;
	public int nums;
	public List<CoordinaryPlan> coordinaryPlans;
}
