/*
 * Stand-in for com.googlecode.javacv.cpp.avcodec of JavaCV, which can't be had here.
 * Only the codec ids the app reads (the same numbers the app passes elsewhere as literals).
 */
package com.googlecode.javacv.cpp;

public class avcodec {

	public static final int AV_CODEC_ID_AMR_NB = 73728;
	public static final int AV_CODEC_ID_AAC = 86018;
}
