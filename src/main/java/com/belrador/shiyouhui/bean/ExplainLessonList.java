package com.belrador.shiyouhui.bean;

import java.io.Serializable;
import java.util.List;

public class ExplainLessonList implements Serializable {
}
