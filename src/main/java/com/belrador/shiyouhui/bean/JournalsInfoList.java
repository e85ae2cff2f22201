package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class JournalsInfoList implements Serializable {
	public static class Journal implements Serializable {
	}
}
