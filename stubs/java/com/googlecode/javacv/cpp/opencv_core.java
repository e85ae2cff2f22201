/*
 * Stand-in for com.googlecode.javacv.cpp.opencv_core of JavaCV, which can't be had here.
 * IplImage holds a pixel buffer of its size; the image operations are no-ops, since the frames
 * only go to a recorder that can't encode.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

	public static final int IPL_DEPTH_8U = 8;

	public static class IplImage {

		private final int width;
		private final int height;
		private final int depth;
		private final int nChannels;
		private final ByteBuffer buffer;

		private IplImage(int width, int height, int depth, int nChannels) {
			this.width = width;
			this.height = height;
			this.depth = depth;
			this.nChannels = nChannels;
			this.buffer = ByteBuffer.allocate(width * height * nChannels * Math.max(1, depth / 8));
		}

		public static IplImage create(int width, int height, int depth, int channels) {
			return new IplImage(width, height, depth, channels);
		}

		public int width() {
			return width;
		}

		public int height() {
			return height;
		}

		public int depth() {
			return depth;
		}

		public int nChannels() {
			return nChannels;
		}

		public ByteBuffer getByteBuffer() {
			return buffer;
		}
	}

	public static void cvTranspose(IplImage src, IplImage dst) {
	}

	public static void cvFlip(IplImage src, IplImage dst, int flipMode) {
	}
}
