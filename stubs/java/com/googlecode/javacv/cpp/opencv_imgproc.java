/*
 * Stand-in for com.googlecode.javacv.cpp.opencv_imgproc of JavaCV, which can't be had here.
 * The colour conversion is a no-op, since the frames only go to a recorder that can't encode.
 */
package com.googlecode.javacv.cpp;

public class opencv_imgproc {

	public static final int CV_YUV2BGR_NV21 = 93;

	public static void cvCvtColor(opencv_core.IplImage src, opencv_core.IplImage dst, int code) {
	}
}
