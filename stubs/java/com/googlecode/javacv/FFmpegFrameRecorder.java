/*
 * Stand-in for com.googlecode.javacv.FFmpegFrameRecorder of JavaCV, which can't be had here.
 * A recorder that can't encode: there is no FFmpeg here, so it records nothing and writes nothing
 * to its file or stream. start succeeds so the callers' restart-on-failure paths don't loop; the
 * settings are accepted and unused.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core;

import java.nio.Buffer;

public class FFmpegFrameRecorder extends FrameRecorder {

	public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
	}

	public void setFormat(String format) {
	}

	public void setSampleRate(int sampleRate) {
	}

	public void setFrameRate(int frameRate) {
	}

	public void setVideoQuality(int videoQuality) {
	}

	public void setAudioQuality(int audioQuality) {
	}

	public void setVideoCodec(int videoCodec) {
	}

	public void setAudioCodec(int audioCodec) {
	}

	public void setVideoBitrate(int videoBitrate) {
	}

	public void setAudioBitrate(int audioBitrate) {
	}

	public void setInterleaved(boolean interleaved) {
	}

	public void setVideoOption(String key, String value) {
	}

	public void setTimestamp(long timestamp) {
	}

	public void start() throws FrameRecorder.Exception {
	}

	public void record(opencv_core.IplImage image) throws FrameRecorder.Exception {
	}

	public void record(Buffer[] samples) throws FrameRecorder.Exception {
	}

	public void stop() throws FrameRecorder.Exception {
	}

	public void release() throws FrameRecorder.Exception {
	}
}
