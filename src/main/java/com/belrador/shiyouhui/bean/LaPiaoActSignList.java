package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class LaPiaoActSignList implements Serializable {
	public static class SignBean implements Serializable {
	}
}
