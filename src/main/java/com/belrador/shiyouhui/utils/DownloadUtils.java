package com.belrador.shiyouhui.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.belrador.shiyouhui.api.remote.SokeApi;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;

/**
 * The app's folders on the phone's storage ("com.belrador.shiyouhui" in its root) and files fetched
 * from the backend into them. A fetch posts the relative url (and params) with the session, like
 * every other request, and writes the answer's bytes to the file.
 */
public class DownloadUtils {

	public static final String DOWNLOAD_ROOTPATH = Environment.getExternalStorageDirectory().getPath()
			+ "/com.belrador.shiyouhui";

	/**
	 * Files opened for a look only; the viewers empty it when they close.
	 */
	public static final String PREVIEW = DOWNLOAD_ROOTPATH + "/preview/";

	/**
	 * Crash logs written by FaultHandler.
	 */
	public static final String CRASH = DOWNLOAD_ROOTPATH + "/crash/";

	/**
	 * Downloaded report spreadsheets.
	 */
	public static final String DOWN_REPORT = DOWNLOAD_ROOTPATH + "/download/report/";

	/**
	 * Told what became of a fetch. onFinish comes last, after the file was written or after
	 * onFailure, onCancel or onError; onError means the answer arrived but could not be written.
	 */
	public interface DownloadCallback {

		void onProgress(long bytesWritten, long totalSize);

		void onFinish();

		void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

		void onCancel();

		void onError();
	}

	/**
	 * A file the user keeps: written to download/doc, audio, vedio or picture as getFileType says,
	 * else to download.
	 */
	public static void downloadFile(String fileName, String url, RequestParams params, DownloadCallback callback) {
		String dir;
		switch (getFileType(fileName)) {
		case 1:
			dir = DOWNLOAD_ROOTPATH + "/download/doc/";
			break;
		case 2:
			dir = DOWNLOAD_ROOTPATH + "/download/audio/";
			break;
		case 3:
			dir = DOWNLOAD_ROOTPATH + "/download/vedio/";
			break;
		case 4:
			dir = DOWNLOAD_ROOTPATH + "/download/picture/";
			break;
		default:
			dir = DOWNLOAD_ROOTPATH + "/download/";
			break;
		}
		fetch(new File(dir, fileName), url, params, callback);
	}

	/**
	 * A working file (contract, update package, converted document): written to cache.
	 */
	public static void cacheFile(String fileName, String url, RequestParams params, DownloadCallback callback) {
		fetch(new File(DOWNLOAD_ROOTPATH + "/cache/", fileName), url, params, callback);
	}

	/**
	 * A file to look at: written to PREVIEW.
	 */
	public static void preFile(String fileName, String url, RequestParams params, DownloadCallback callback) {
		fetch(new File(PREVIEW, fileName), url, params, callback);
	}

	private static void fetch(final File file, String url, RequestParams params, final DownloadCallback callback) {
		TLog.log("download " + url + " -> " + file.getPath());
		SokeApi.loadData(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				FileOutputStream out = null;
				try {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					out = new FileOutputStream(file);
					out.write(responseBody);
				} catch (IOException e) {
					e.printStackTrace();
					file.delete();
					callback.onError();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				callback.onFailure(statusCode, headers, responseBody, error);
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				callback.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}

			@Override
			public void onFinish() {
				callback.onFinish();
			}
		});
	}

	/**
	 * By the name's extension: 1 document, 2 audio, 3 video, 4 picture, 0 anything else.
	 */
	public static int getFileType(String fileName) {
		String end = getExtension(fileName);
		if (end.equals("doc") || end.equals("docx") || end.equals("xls") || end.equals("xlsx")
				|| end.equals("ppt") || end.equals("pptx") || end.equals("pdf") || end.equals("txt")) {
			return 1;
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("wav") || end.equals("amr")) {
			return 2;
		} else if (end.equals("mp4") || end.equals("flv") || end.equals("3gp") || end.equals("avi")) {
			return 3;
		} else if (end.equals("jpg") || end.equals("jpeg") || end.equals("png") || end.equals("bmp")
				|| end.equals("gif")) {
			return 4;
		}
		return 0;
	}

	/**
	 * The MIME type of the file's extension; any type when it is not known.
	 */
	public static String getMIMEType(File file) {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
		return type == null ? "*/*" : type;
	}

	/**
	 * Hands the file to an app that can show it.
	 */
	public static void openFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.show("未找到可打开文件的应用");
		}
	}

	/**
	 * Where the user's portrait is kept after it was fetched or cropped.
	 */
	public static String getCacheHeaderPath() {
		return DOWNLOAD_ROOTPATH + "/cache/header.png";
	}

	private static String getExtension(String fileName) {
		if (fileName == null || fileName.lastIndexOf('.') < 0) {
			return "";
		}
		return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
	}
}
