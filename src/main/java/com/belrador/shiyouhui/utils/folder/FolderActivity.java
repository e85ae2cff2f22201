/*
 * Lets the user browse the download folder and pick or manage its files. getLayoutId reads the
 * request extras into the manage flag, the file kind and the result code, and initBarTint wires
 * the title bar, the list and its click handlers before showing the root. Every move between
 * folders goes through showFolder: the item click, the back key, the title back button and the
 * refresh after a delete. showFolder alone refills the files list that the adapter holds and
 * updates current. matches and endsWith filter only plain files by extension, and choose and
 * delete both confirm with a dialog before they act.
 */
package com.belrador.shiyouhui.utils.folder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Local file browser over the app's download folder (DownloadUtils.DOWNLOAD_ROOTPATH).
 * <p>
 * With "manage" it is the user's file manager: a file opens in an outside viewer and a long press
 * deletes it. Otherwise it picks one file and returns its path in the "filepath" extra. The
 * request picks which files are listed and the result code the caller reads:
 * <ul>
 * <li>"type" 2: audio, result 3</li>
 * <li>"type" 3: video, result 2</li>
 * <li>"type" 4: document, result 4</li>
 * <li>"type" 5: lesson plan document, result 5</li>
 * <li>"only_vedio": video, result 4</li>
 * <li>"only_doc": document, result 1</li>
 * <li>"type" 1, "isUpload" or nothing: any file, result 1</li>
 * </ul>
 * Folders are always listed; the back key goes up one folder until the root.
 */
public class FolderActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Internal kind values, separate from the "type" extra's numbers: "type" 2 maps to AUDIO (1)
	 * and "type" 3 to VIDEO (2).
	 */
	private static final int ANY = 0;
	private static final int AUDIO = 1;
	private static final int VIDEO = 2;
	private static final int DOC = 3;

	/**
	 * Extensions are stored without the dot and in lower case because endsWith lowercases the
	 * name's ending first, so "Song.MP3" matches "mp3".
	 */
	private static final String[] AUDIO_ENDS = { "mp3", "m4a", "wav", "amr", "aac", "wma", "ogg" };
	private static final String[] VIDEO_ENDS = { "mp4", "flv", "avi", "3gp", "mov", "wmv", "mkv", "rmvb", "rm", "mpg", "mpeg" };
	private static final String[] DOC_ENDS = { "doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "txt", "wps" };

	private RelativeLayout title_bar;
	private TextView current_path;
	private TextView nodata;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place and never
	 * reassigned.
	 */
	private List<File> files = new ArrayList<File>();
	private File root;
	/**
	 * The folder on screen; goUp and the refresh after a delete start from it.
	 */
	private File current;
	private boolean manage;
	private int kind = ANY;
	/**
	 * Stays 1 unless getLayoutId picks another code for the request.
	 */
	private int resultCode = 1;

	@Override
	public int getLayoutId() {
		// getLayoutId also parses the request, so manage, kind and resultCode are set here and
		// read later by initBarTint, matches and choose.
		manage = getIntent().getBooleanExtra("manage", false);
		int type = getIntent().getIntExtra("type", 1);
		// The boolean extras win over "type": with "only_vedio" set, "type" 4 still lists video
		// and returns result 4.
		if (getIntent().getBooleanExtra("only_vedio", false)) {
			kind = VIDEO;
			resultCode = 4;
		} else if (getIntent().getBooleanExtra("only_doc", false)) {
			kind = DOC;
			resultCode = 1;
		} else {
			// A missing "type" defaults to 1 and falls to the default branch, which lists every
			// file.
			switch (type) {
			case 2:
				kind = AUDIO;
				resultCode = 3;
				break;
			case 3:
				kind = VIDEO;
				resultCode = 2;
				break;
			case 4:
				kind = DOC;
				resultCode = 4;
				break;
			case 5:
				kind = DOC;
				resultCode = 5;
				break;
			default:
				kind = ANY;
				resultCode = 1;
				break;
			}
		}
		return R.layout.folder_ui;
	}

	@Override
	protected void initBarTint() {
		title_bar = (RelativeLayout) findViewById(R.id.title_bar);
		((TextView) title_bar.getChildAt(0)).setText(manage ? "我的文件" : "选择文件");
		// Child 2 of the title bar is shown and routed to onClick, which reacts only to the id
		// back.
		title_bar.getChildAt(2).setVisibility(View.VISIBLE);
		title_bar.getChildAt(2).setOnClickListener(this);

		current_path = (TextView) findViewById(R.id.current_path);
		nodata = (TextView) findViewById(R.id.nodata);
		listView = (ListView) findViewById(R.id.files);
		adapter = new MyAdapter(files, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showFolder(file);
				} else if (manage) {
					DownloadUtils.openFile(FolderActivity.this, file);
				} else {
					choose(file);
				}
			}
		});
		// Long press is wired only in manage mode. It returns false for folders so the press is
		// not consumed, and only plain files reach delete.
		if (manage) {
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					File file = files.get(position);
					if (file.isDirectory()) {
						return false;
					}
					delete(file);
					return true;
				}
			});
		}
		root = new File(DownloadUtils.DOWNLOAD_ROOTPATH);
		// Creates the root if needed so the first listing has a folder to read. If creation fails,
		// listFiles gives null and the empty text shows.
		if (!root.exists()) {
			root.mkdirs();
		}
		showFolder(root);
	}

	/**
	 * Lists the folder: sub-folders first, then the files of the requested kind, each group by
	 * name. Hidden entries are left out.
	 */
	private void showFolder(File folder) {
		current = folder;
		String rootPath = root.getAbsolutePath();
		String path = folder.getAbsolutePath();
		// Shows the path relative to the root. With root /x/dl and folder /x/dl/a/b the text is
		// "/a/b", and the root itself shows "/".
		current_path.setText(path.length() > rootPath.length() ? path.substring(rootPath.length()) : "/");
		files.clear();
		// listFiles returns null for an unreadable folder or one that does not exist, which leaves
		// the list empty.
		File[] children = folder.listFiles();
		if (children != null) {
			List<File> dirs = new ArrayList<File>();
			List<File> plain = new ArrayList<File>();
			for (File f : children) {
				if (f.isHidden()) {
					continue;
				}
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (matches(f.getName())) {
					plain.add(f);
				}
			}
			// Sorting ignores case, so "b.txt" comes before "C.txt".
			Comparator<File> byName = new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					return a.getName().compareToIgnoreCase(b.getName());
				}
			};
			File[] d = dirs.toArray(new File[dirs.size()]);
			File[] p = plain.toArray(new File[plain.size()]);
			Arrays.sort(d, byName);
			Arrays.sort(p, byName);
			files.addAll(Arrays.asList(d));
			files.addAll(Arrays.asList(p));
		}
		adapter.notifyDataSetChanged();
		// The empty text is shown whenever nothing is listed, including when the folder could not
		// be read.
		nodata.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private boolean matches(String name) {
		switch (kind) {
		case AUDIO:
			return endsWith(name, AUDIO_ENDS);
		case VIDEO:
			return endsWith(name, VIDEO_ENDS);
		case DOC:
			return endsWith(name, DOC_ENDS);
		default:
			return true;
		}
	}

	private boolean endsWith(String name, String[] ends) {
		// Takes the last dot, so "clip.part.mp4" gives "mp4". A name with no dot, or one ending in
		// a dot, matches no list, while ANY never calls this.
		int dot = name.lastIndexOf(".");
		if (dot < 0) {
			return false;
		}
		String end = name.substring(dot + 1).toLowerCase();
		for (String e : ends) {
			if (e.equals(end)) {
				return true;
			}
		}
		return false;
	}

	private void choose(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定选择" + file.getName() + "吗？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				data.putExtra("filepath", file.getAbsolutePath());
				// The caller tells the kind of file it got from this result code and reads the
				// path from "filepath".
				setResult(resultCode, data);
				finish();
			}
		});
		builder.show();
	}

	private void delete(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("确定要删除" + file.getName() + "吗？");
		builder.setNegativeButton("取消", null);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success the current folder is listed again so the deleted file disappears. On
				// failure the list is left as it was.
				if (file.delete()) {
					showFolder(current);
				} else {
					ToastUtils.show("删除失败");
				}
			}
		});
		builder.show();
	}

	/**
	 * Goes up one folder, or reports false at the root.
	 */
	private boolean goUp() {
		// Stops at the download root, and also at a folder with no parent, so the back key never
		// leaves the root.
		if (current == null || current.equals(root) || current.getParentFile() == null) {
			return false;
		}
		showFolder(current.getParentFile());
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps up a folder while it can. At the root it falls through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && goUp()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The title back button goes up the same way but closes the screen at the root.
			if (!goUp()) {
				finish();
			}
			break;
		}
	}

	/**
	 * Binds one row per File and reuses row views through the Holder kept in their tag.
	 */
	class MyAdapter extends ListViewBaseAdapter<File> {

		public MyAdapter(List<File> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.folder_item, null);
				holder = new Holder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// list is the files list passed to the constructor, so it always shows what showFolder
			// listed last.
			File file = list.get(position);
			holder.name.setText(file.getName());
			if (file.isDirectory()) {
				holder.icon.setImageResource(R.drawable.icon_folder);
				holder.info.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(R.drawable.icon_file);
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(Formatter.formatFileSize(mContext, file.length()) + "  "
						+ DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified()));
			}
			return convertView;
		}

		class Holder {
			ImageView icon;
			TextView name;
			TextView info;
		}
	}
}
