package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class EvaluateRulesInfo implements Serializable {
	public static class EvaluateRules implements Serializable {
	}
}
