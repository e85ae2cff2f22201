/*
 * Stand-in for com.googlecode.javacv.FrameRecorder of JavaCV, which can't be had here.
 * Only the base type and its checked Exception, which the app catches.
 */
package com.googlecode.javacv;

public abstract class FrameRecorder {

	public static class Exception extends java.lang.Exception {
	}
}
