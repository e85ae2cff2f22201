/*
 * Shows the attachments of one item, whose id comes from the launching Intent, and lets the user
 * upload, delete or download them through SokeApi requests. onCreate builds the views and calls
 * initData, which fetches the attachment list into infoList and refreshes the ExclosureAdapter. An
 * upload starts when FolderActivity returns a file path to onActivityResult, and initData runs
 * again when it finishes without a failure or cancel. The boolean "others" extra picks the mode:
 * when true, the add button is hidden and each row's button becomes a permission-checked download
 * instead of a delete.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.api.remote.SokeApi;
import com.belrador.shiyouhui.bean.ResourceDownableInfo;
import com.belrador.shiyouhui.bean.ResourceList;
import com.belrador.shiyouhui.bean.SourceInfo;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.adapter.ListViewBaseAdapter;
import com.belrador.shiyouhui.utils.DownloadUtils;
import com.belrador.shiyouhui.utils.GsonUtils;
import com.belrador.shiyouhui.utils.ToastUtils;
import com.belrador.shiyouhui.utils.Utils;
import com.belrador.shiyouhui.utils.folder.FolderActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * The activity is also the click listener for the title bar's child at index 2 and for the add
 * button, so both clicks are dispatched by view id in onClick.
 */
public class ExclosureUI extends BaseActivity implements View.OnClickListener{

    // 布局管理器
    private RelativeLayout title_bar;
    private Button add;
    private ListView listView;
    // 所需参数
    private File file;
    /**
     * Upload outcome flag, written by the upload callbacks and read in their onFinish; it starts
     * true and only failure or cancel clear it.
     */
    private boolean isOk=true;
    /**
     * Item id sent with every request (list, upload, delete, download check and download); it is
     * -1 when the Intent carries no "id" extra.
     */
    private int id;
    private SourceInfo info;
    /**
     * Row data for the adapter; initData refills this same list object rather than assigning a new
     * one.
     */
    private List<ResourceList> infoList=new ArrayList<>();
    private ExclosureAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.exclosure_ui;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra is not rejected here; -1 is sent to the server like any other id.
        id=getIntent().getIntExtra("id",-1);
        initView();
        // 获取数据
        initData();
    }

    private void initView() {
        //初始化布局管理器
        title_bar=(RelativeLayout)findViewById(R.id.title_bar);
        ((TextView)title_bar.getChildAt(0)).setText("附件详情");
        // Child 0 of the title bar is the title text and child 2 is made visible and routed to
        // onClick, where only the R.id.back and R.id.add ids are handled.
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        add=(Button)findViewById(R.id.add);
        // When the attachments belong to someone else, uploading is not offered, so the add button
        // is removed from the layout.
        if(getIntent().getBooleanExtra("others",false))
                add.setVisibility(View.GONE);
        listView=(ListView)findViewById(R.id.listview);
        add.setOnClickListener(this);
        // The adapter is attached while infoList is still empty; rows appear only after initData's
        // response arrives.
        adapter=new ExclosureAdapter(infoList,this);
        listView.setAdapter(adapter);
    }

    /*
    * 监听器*/
    @Override
    public void onClick(View v) {
        // Any other view id falls through the switch and does nothing.
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.add:
                // Request code 1 is passed, but onActivityResult dispatches on resultCode, so
                // FolderActivity must finish with result code 1 and a "filepath" extra for an
                // upload to start.
                Intent intent =new Intent(ExclosureUI.this,FolderActivity.class);
                intent.putExtra("type",1);
                startActivityForResult(intent,1);
                break;
        }
    }

    /*
    * 处理返回结果*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null Intent means nothing was picked, so neither the upload nor the super call runs.
        if(data!=null){
            switch(resultCode){
                case 1:
                    file=new File(data.getStringExtra("filepath"));
                    // Reset before each upload so that a failure from an earlier upload does not
                    // make this one report failure.
                    isOk=true;
                    RequestParams params=new RequestParams();
                    params.put("id",id);
                    try {
                        // RequestParams.put with a File throws FileNotFoundException when the file
                        // does not exist; the catch then only prints the trace and no request is
                        // sent.
                        params.put("uploadFile",file);
                        SokeApi.loadData("uploadExplainLessonExclosure.html", params, new AsyncHttpResponseHandler() {
                            // Left empty on purpose in effect: success is decided in onFinish
                            // purely by isOk, i.e. by the absence of onFailure or onCancel.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                ToastUtils.show("网络异常");
                                isOk=false;
                            }

                            @Override
                            public void onProgress(long bytesWritten, long totalSize) {
                                super.onProgress(bytesWritten, totalSize);
                                // Integer percentage, e.g. 512 of 2048 bytes written gives
                                // 512*100/2048 = 25, shown as a toast for each progress callback.
                                ToastUtils.show("当前上传进度:"+(bytesWritten*100/totalSize)+"%");
                            }
                            @Override
                            public void onCancel() {
                                super.onCancel();
                                isOk=false;
                            }

                            @Override
                            public void onFinish() {
                                // onFinish runs after either outcome, so it is the single place
                                // that reloads the list on success or reports failure.
                                super.onFinish();
                                if(isOk)
                                initData();
                                else
                                    ToastUtils.show("上传失败");
                            }
                        });
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /*
    *获取附件数据*/
    private void initData() {
        // Fetches the attachment list for id; it is called at start-up and again after each
        // successful upload, replacing the whole list each time.
        SokeApi.loadData("getExplainLessonExclosure.html", new RequestParams("id",id),new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try{
                    info=GsonUtils.fromJson(response,SourceInfo.class);
                    // Clearing before adding makes a reload replace rather than append, so rows
                    // from the previous fetch do not appear twice.
                    infoList.clear();
                    infoList.addAll(info.resourceList);
                    adapter.notifyDataSetChanged();
                }catch (Exception e){
                    // Any exception from parsing or from a missing resourceList ends here, leaving
                    // the previous rows in place.
                    ToastUtils.show("数据异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                ToastUtils.show("网络异常");
            }
        });
    }

    /**
     * Inner class so the row listeners can read the activity's id and Intent and call
     * downLoadExclosure.
     */
    class ExclosureAdapter extends ListViewBaseAdapter<ResourceList> {


        public ExclosureAdapter(List<ResourceList> list, Context context) {
            super(list, context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            // View-holder reuse: a new row is inflated only when no recycled view is given, and
            // its child views are looked up once and cached in the tag.
            if(convertView==null){
                holder=new Holder();
                convertView=View.inflate(mContext, R.layout.enclosure_item,null);
                holder.dele=(TextView)convertView.findViewById(R.id.dele);
                holder.type=(TextView)convertView.findViewById(R.id.type);
                // The type label is made visible once at inflation; recycled rows keep that
                // visibility.
                holder.type.setVisibility(View.VISIBLE);
                holder.filename=(TextView)convertView.findViewById(R.id.filename);
                convertView.setTag(holder);
            }else{
                holder=(Holder)convertView.getTag();
            }
            final ResourceList resInfo= list.get(position);
            holder.type.setText(resInfo.resource_type);
            holder.filename.setText(resInfo.res_name);
            // 如果传进来的数据来自他人，则按钮设置
            if(getIntent().getBooleanExtra("others",false)){
                holder.dele.setText("下载");
                holder.dele.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                        builder.setTitle("提示");
                        builder.setMessage("您确定要下载该附件吗?");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestParams params=new RequestParams();
                                params.put("id",id);
                                // The check sends the row's id as resource_ids, while the download
                                // URL built in downLoadExclosure uses exclosure_id.
                                params.put("resource_ids", resInfo.id);
                                SokeApi.loadData("checkDownloadExplainLessonExclosure.html", params,new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        try{
                                            // The three lists are tested in order and the first
                                            // non-empty one wins: the first two report that the
                                            // resource does not exist, the third that permission
                                            // is missing; only when all three are empty does the
                                            // download start.
                                            if(Utils.isOK(response)){
                                                ResourceDownableInfo infoDown= GsonUtils.fromJson(response, ResourceDownableInfo.class);
                                                if(infoDown.resourceDetailList.size()>0){
                                                    ToastUtils.show("很遗憾，当前资源不存在");
                                                }else if(infoDown.resources.size()>0){
                                                    ToastUtils.show("很遗憾，当前资源不存在");
                                                }
                                                else if(infoDown.resourceList.size()>0){
                                                    ToastUtils.show("很遗憾，无下载权限");
                                                }else{
                                                    downLoadExclosure(resInfo.exclosure_id,resInfo.res_name);
                                                }
                                            }else{
                                                ToastUtils.show("下载失败");
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            ToastUtils.show("下载失败");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                        ToastUtils.show("网络异常");
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                });
            }else{
                holder.dele.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点击删除
                        AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                        builder.setTitle("提示");
                        builder.setMessage("您确定要删除该附件吗?");
                        builder.setNegativeButton("取消", null);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                RequestParams params=new RequestParams();
                                params.put("id",id);
                                // Deletion targets the row by exclosure_id, the same key the
                                // download URL uses.
                                params.put("exclosure_id", resInfo.exclosure_id);
                                SokeApi.loadData("deleteExplainLessonExclosure.html", params,new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                        try{
                                            if(Utils.isOK(response)){
                                                // Removes the item this listener was bound to, then
                                                // redraws.
                                                list.remove(resInfo);
                                                notifyDataSetChanged();
                                            }else{
                                                ToastUtils.show("删除失败");
                                            }
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            ToastUtils.show("删除失败");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                        ToastUtils.show("网络异常");
                                    }
                                });
                            }
                        });
                        builder.show();
                    }
                });
            }
            return convertView;
        }
        /*
        *附件下载功能*/
        private void downLoadExclosure(int exclosure_id, String res_name){

            // Stays null if the file type matches none of the four cases below.
            String toPath=null;
            if(res_name==null){
                ToastUtils.show("很遗憾，您下载的资源不存在");
            }else{
                // The type is taken from the name with ".zip" appended, and each of the four type
                // codes maps to its own folder under DOWNLOAD_ROOTPATH; for example type 2 gives
                // DOWNLOAD_ROOTPATH + "/download/audio/".
                switch (DownloadUtils.getFileType(res_name+".zip")){
                    case 1:
                        toPath=DownloadUtils.DOWNLOAD_ROOTPATH+"/download/doc/";
                        break;
                    case 2:
                        toPath=DownloadUtils.DOWNLOAD_ROOTPATH+"/download/audio/";
                        break;
                    case 3:
                        toPath=DownloadUtils.DOWNLOAD_ROOTPATH+"/download/vedio/";
                        break;
                    case 4:
                        toPath=DownloadUtils.DOWNLOAD_ROOTPATH+"/download/picture/";
                        break;
                }
                // With a null parent String, java.io.File uses res_name alone as the path; an
                // existing file at this path is reported as already downloaded and no request is
                // made.
                File file1 = new File(toPath,  res_name);
                //如果目标文件已经存在，则提示已下载过
                if(file1.exists()){
                    AlertDialog.Builder builder=new AlertDialog.Builder(ExclosureUI.this);
                    builder.setTitle("您已下载过该资源");
                    builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
                    builder.setNegativeButton("确定",null);
                    builder.show();
                }else{
                    // srcExist starts true and is cleared by failure, error or cancel, so onFinish
                    // can tell a completed download from a broken one.
                    DownloadUtils.DownloadCallback callback = new DownloadUtils.DownloadCallback() {
                        private boolean srcExist=true;
                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            // Progress toasts stop once a failure has been seen; for example 300
                            // of 1200 bytes shows 25%.
                            if(bytesWritten > 0&&srcExist){
                                if(srcExist)
                                    ToastUtils.show("正在下载："+(bytesWritten*100/totalSize)+"%");
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                            srcExist = false;
                        }
                        @Override
                        public void onError() {
                            srcExist = false;
                        }
                        @Override
                        public void onFinish() {
                            // onFinish is where the result is shown: a failure toast if any error
                            // callback ran, otherwise a completion dialog.
                            if(!srcExist)
                                ToastUtils.show("下载失败");
                            else {
                                AlertDialog.Builder builder=new AlertDialog.Builder(ExclosureUI.this);
                                builder.setTitle("下载完成");
                                builder.setMessage("您可以在您的存储目录下的com.belrador.shiyouhui文件夹下找到您已下载的资源");
                                builder.setNegativeButton( "确定",null);
                                builder.show();
                            }
                        }
                        @Override
                        public void onCancel() {
                            srcExist = false;
                        }
                    };
                    // The download is requested as res_name plus ".zip", from a URL carrying
                    // exclosure_id as resource_ids and the activity's id.
                    String path=res_name+".zip";
                    DownloadUtils.downloadFile( path,"downloadExplainLessonExclosure.html?resource_ids="+ exclosure_id +"&id="+ id, null, callback);
                }

            }

        }
        /**
         * Caches the three row views: the action button (delete or download), the type label and
         * the file name.
         */
        class Holder{
            TextView dele, type, filename;
        }
    }
}
