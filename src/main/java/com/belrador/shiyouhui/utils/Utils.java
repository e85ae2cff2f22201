package com.belrador.shiyouhui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrador.shiyouhui.api.ApiHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Utils {

	/**
	 * Asset names of the guide pages SplashActivity can page through. No guide pages ship with
	 * the app.
	 */
	public static final String[] pics = {};

	/**
	 * Largest document a preparation may carry.
	 */
	private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;

	/**
	 * True when the answer is a JSON object whose "state" is "1" (the backend's success). Anything
	 * else, including a body that is no JSON, is false.
	 */
	public static boolean isOK(byte[] response) {
		try {
			JSONObject object = new JSONObject(new String(response, "UTF-8"));
			return "1".equals(object.optString("state"));
		} catch (Exception e) {
			return false;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * An amount of money with two decimals: 12.5 gives "12.50".
	 */
	public static String get2Number(double number) {
		return new DecimalFormat("0.00").format(number);
	}

	/**
	 * The full url of a user's portrait.
	 */
	public static String getHeaderUri(String file_path, String user_stag, String personPic) {
		return ApiHttpClient.getAbsoluteApiUrl("upload/commonUser/" + file_path + "/" + user_stag + "/portrait/"
				+ personPic);
	}

	/**
	 * Full urls of a collaboration record's picture, audio and video. store_path is the record's
	 * folder on the server and res_name the file in it; co_id names the collaboration.
	 */
	public static String getWriteUri(String store_path, String co_id, String res_name) {
		return ApiHttpClient.getAbsoluteApiUrl(store_path + res_name);
	}

	public static String getAudioUri(String store_path, String co_id, String res_name) {
		return ApiHttpClient.getAbsoluteApiUrl(store_path + res_name);
	}

	public static String getVedioUri(String store_path, String co_id, String res_name) {
		return ApiHttpClient.getAbsoluteApiUrl(store_path + res_name);
	}

	/**
	 * The update check: a JSON text {versionCode, have_to (1 forces the update), info} beside the
	 * package on the server.
	 */
	public static String getUpdateJson() {
		return "download/app/version.txt";
	}

	/**
	 * The newest package of the app on the server.
	 */
	public static String getNewAPPUri() {
		return "download/app/ShiYouhui.apk";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Lets the user pick a date and time, written into the view as "yyyy-MM-dd HH:mm:ss".
	 */
	public static void setTime(TextView textView, Activity activity) {
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		new DateTimePickDialogUtil(activity, now).dateTimePicKDialog(textView);
	}

	/**
	 * The array with "不限" (no limit) in front, for the region spinners.
	 */
	public static String[] getNewArray(String[] oldArr) {
		String[] newArr = new String[oldArr.length + 1];
		newArr[0] = "不限";
		for (int i = 0; i < oldArr.length; i++) {
			newArr[i + 1] = oldArr[i];
		}
		return newArr;
	}

	/**
	 * The first count bytes of src.
	 */
	public static byte[] subBytes(byte[] src, int count) {
		byte[] bytes = new byte[count];
		System.arraycopy(src, 0, bytes, 0, count);
		return bytes;
	}

	/**
	 * Full screen on or off (the video player in landscape).
	 */
	public static void full(boolean enable, Activity activity) {
		if (enable) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static boolean isTooBig(File file) {
		return file.length() > MAX_FILE_SIZE;
	}

	/**
	 * A length in seconds as "mm:ss", or "HH:mm:ss" from one hour on.
	 */
	public static String getTimeFormat(int seconds) {
		return StringUtils.generateTime(seconds * 1000L);
	}

	/**
	 * The running recording time in seconds, as getTimeFormat shows it.
	 */
	public static String getFormatTima(int seconds) {
		return getTimeFormat(seconds);
	}

	/**
	 * The file's MD5 as 32 lower-case hex digits, null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The length of an audio or video file in milliseconds. A file that is no media throws.
	 */
	public static int getAudioDuration(Context context, String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap getVideoThumbnail(String path) {
		return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
	}

	/**
	 * A picture shipped in the app's assets.
	 */
	public static Bitmap getBitmap(String assetName, Context context) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Wraps the raw samples of TalkingEditUI's recorder (44100 Hz, stereo, 16 bit PCM) into a WAV
	 * file.
	 */
	public static void copyWaveFile(String inFilename, String outFilename, int bufferSize) {
		long sampleRate = 44100;
		int channels = 2;
		long byteRate = 16 * sampleRate * channels / 8;
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			long audioLength = in.getChannel().size();
			writeWaveFileHeader(out, audioLength, audioLength + 36, sampleRate, channels, byteRate);
			copy(in, out, bufferSize);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in, out);
		}
	}

	private static void writeWaveFileHeader(FileOutputStream out, long audioLength, long dataLength,
			long sampleRate, int channels, long byteRate) throws IOException {
		byte[] header = new byte[44];
		writeText(header, 0, "RIFF");
		writeInt(header, 4, dataLength);
		writeText(header, 8, "WAVE");
		writeText(header, 12, "fmt ");
		writeInt(header, 16, 16);
		header[20] = 1; // PCM
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		writeInt(header, 24, sampleRate);
		writeInt(header, 28, byteRate);
		header[32] = (byte) (channels * 16 / 8); // block align
		header[33] = 0;
		header[34] = 16; // bits per sample
		header[35] = 0;
		writeText(header, 36, "data");
		writeInt(header, 40, audioLength);
		out.write(header, 0, 44);
	}

	private static void writeText(byte[] header, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			header[offset + i] = (byte) text.charAt(i);
		}
	}

	private static void writeInt(byte[] header, int offset, long value) {
		header[offset] = (byte) (value & 0xff);
		header[offset + 1] = (byte) ((value >> 8) & 0xff);
		header[offset + 2] = (byte) ((value >> 16) & 0xff);
		header[offset + 3] = (byte) ((value >> 24) & 0xff);
	}

	/**
	 * Copies the file to the path, creating its folder.
	 */
	public static void copyFile(File source, String targetPath) {
		File target = new File(targetPath);
		if (!target.getParentFile().exists()) {
			target.getParentFile().mkdirs();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			copy(in, out, 8192);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in, out);
		}
	}

	/**
	 * Writes what is left of in to out, bufferSize bytes at a time.
	 */
	private static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Closes the streams a copy opened; either may be null when opening failed.
	 */
	private static void close(InputStream in, OutputStream out) {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A real name: two to four Chinese characters.
	 */
	public static boolean checkName(String name) {
		return name != null && name.matches("^[\\u4e00-\\u9fa5]{2,4}$");
	}

	/**
	 * An organization's name: four or more Chinese characters.
	 */
	public static boolean checkOrgName(String name) {
		return name != null && name.matches("^[\\u4e00-\\u9fa5]{4,}$");
	}

	/**
	 * A contact number: a mobile number, or a fixed line with its area code ("010-12345678").
	 */
	public static boolean checkPhoneNumber(String phone) {
		return phone != null && phone.matches("^(1[3-9]\\d{9}|0\\d{2,3}-?\\d{7,8})$");
	}
}
