package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class LablesInfo implements Serializable {
	public static class LableTag11 implements Serializable {
	}
}
