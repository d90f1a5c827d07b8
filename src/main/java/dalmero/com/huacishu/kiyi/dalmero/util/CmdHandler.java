/*
 * Dispatches dalmero URIs to actions on MainActivity: the URI host names the command and the query
 * parameters carry its arguments. Commands open external links and sign the Evernote session in
 * before launching PreviewActivity. Others store a default string, start the OAuth, settings,
 * camera, gallery or cover flows, download a note to HTML, clear login preferences, and list,
 * upload or delete .jpg files in the "sybj" folder on external storage. Results for the page go
 * back through activity.webView.evaluateJavascript. File commands first check write-storage
 * permission, and if it is missing they request it and stop.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;

import dalmero.com.huacishu.kiyi.dalmero.App;
import dalmero.com.huacishu.kiyi.dalmero.MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.OAuthActivity;
import dalmero.com.huacishu.kiyi.dalmero.PreviewActivity;
import dalmero.com.huacishu.kiyi.dalmero.SettingActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.BatchPicUploader;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.LightOSS;

import org.json.JSONArray;
import org.json.JSONObject;

public class CmdHandler {
    final static String TAG = "KY_CmdHandler";
    /**
     * The hosting activity; commands reach into its webView, takePictureUtil and coverUtil fields
     * and start other activities from it.
     */
    MainActivity activity;
    ENDownloadUtil enDownloadUtil;
    BatchPicUploader ossBatchUploader;

    /**
     * Both helpers are built once per handler and keep a reference to the same activity.
     */
    public CmdHandler(MainActivity mainActivity) {
        activity = mainActivity;
        enDownloadUtil = new ENDownloadUtil(mainActivity);
        ossBatchUploader = new BatchPicUploader(activity);
    }

    public void parseCommand(Uri uri) {
        if (uri.getScheme().equals("dalmero")) {
            Log.v(TAG,"parseCommand:"+uri);
            String command = uri.getHost();
            if (command.equals("open_link")) {
                String link = uri.getQueryParameter("link");
                openLink(link);
            }
            else if(command.equals("en_sdk_pop")){
                // The token parameter carries "!!" in place of "=", so "abc!!" becomes "abc="
                // before it is used.
                String token = uri.getQueryParameter("token").replace("!!","=");
                String noteStoreUrl = uri.getQueryParameter("noteStoreUrl");
                String noteGuid = uri.getQueryParameter("noteGuid");
                String innerLink = uri.getQueryParameter("innerLink");
                String webApiUrlPrefix = uri.getQueryParameter("webApiUrlPrefix");
                // Integer.valueOf throws NumberFormatException when edamUserId is missing or not
                // numeric, and nothing here catches it.
                int edamUserId = Integer.valueOf(uri.getQueryParameter("edamUserId"));
                onQuickPreview(noteGuid,token,noteStoreUrl,webApiUrlPrefix,edamUserId,innerLink);
            }
            else if(command.equals("set_string_default")){
                String key = uri.getQueryParameter("key");
                String value = uri.getQueryParameter("value");
                App.setStringDefault(key,value);
            }
            else if (command.equals("clear_preview_cache")) {
                // nothing to do for this command
            }
            else if(command.equals("link_to_en")){
                String link = uri.getQueryParameter("link");
                String cb = uri.getQueryParameter("cb");
                Intent intent = new Intent(activity,OAuthActivity.class);
                intent.putExtra("link",link);
                intent.putExtra("cb",cb);
                // The OAuth result comes back to MainActivity under CODE_OAUTH, with link and cb
                // passed as extras.
                activity.startActivityForResult(intent,MainActivity.CODE_OAUTH);
            }
            else if(command.equals("preview")){
                String link = uri.getQueryParameter("link");
                Intent intent = new Intent(activity, PreviewActivity.class);
                intent.putExtra("link",link);
                activity.startActivity(intent);
            }
            else if(command.equals("advanced_setting")){
                Intent intent = new Intent(activity, SettingActivity.class);
                activity.startActivity(intent);
            }
            else if(command.equals("launch_camera")){
                activity.takePictureUtil.askForPermissionThenTakePic(true);
            }
            else if(command.equals("launch_gallery")){
                activity.takePictureUtil.askForPermissionThenTakePic(false);
            }
            else if(command.equals("download_en_html")){
                String token = uri.getQueryParameter("token").replace("!!","=");
                String noteStoreUrl = uri.getQueryParameter("noteStoreUrl");
                String noteGuid = uri.getQueryParameter("noteGuid");
                String webApiUrlPrefix = uri.getQueryParameter("webApiUrlPrefix");
                int edamUserId = Integer.valueOf(uri.getQueryParameter("edamUserId"));
                enDownloadUtil.onDownloadEn(noteGuid,token,noteStoreUrl,webApiUrlPrefix,edamUserId);
            }
            else if(command.equals("user_login")){
                // The permission prompt and startOSS are both triggered at once; startOSS does not
                // wait for the user's answer.
                askForPermission();
                startOSS();
            }
            else if(command.equals("user_logout")){
                Log.v(TAG,"user_logout 删除preference中的部分值");
                // Logout removes the account token used by AlarmReceiver.check plus the stored
                // user id and name; apply writes the change asynchronously.
                SharedPreferences.Editor editor = App.getSharedPreferences().edit();
                editor.remove(AlarmReceiver.KEY_KY_OAUTH_TOKEN);
                editor.remove("ky_user_id");
                editor.remove("ky_username");
                editor.apply();
                stopOSS();
            }
            else if(command.equals("list_local_files")){
                try {
                    handleListLocalFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                    MyAlert.errorOk(activity,"加载本地内容失败",e);
                }
            }
            else if(command.equals("upload_locals")){
                String keys = uri.getQueryParameter("keys");
                // keys is passed on exactly as it came in the query string.
                ossBatchUploader.upload_wrapper(keys);
            }
            else if(command.equals("delete_local")){
                String key = uri.getQueryParameter("key");
                deleteLocalFile(key);
            }
            else if(command.equals("custom_cover")){
                activity.coverUtil.takeCover();
            }
        }
    }

    /**
     * Does nothing when write permission is already granted. Otherwise it shows a dialog that back
     * or an outside touch cannot dismiss, and the system request is made only if its positive
     * button is pressed.
     */
    private void askForPermission() {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new MaterialDialog.Builder(activity)
                    .title("需要读写权限")
                    .content("请允许此应用读写权限以便于存储、显示图片附件")
                    .negativeText("稍后再说")
                    .positiveText("授权")
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},198);
                        }
                    })
                    .show();
        }
    }

    /**
     * Without permission this only requests it; the delete is not retried, so the page must send
     * the command again after the grant.
     */
    private void deleteLocalFile(String key) {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},878);
        }else{
            File root = new File(Environment.getExternalStorageDirectory(),"sybj");
            if(root.exists()) {
                File theFile = new File(root,key);
                // key comes from the URI, so a value such as "../x.jpg" would resolve outside
                // sybj; isInsideFolder rejects that. A missing file, or a delete that returns
                // false, is silently ignored.
                if(isInsideFolder(root, theFile) && theFile.exists()){
                    //noinspection ResultOfMethodCallIgnored
                    theFile.delete();
                }
            }
        }
    }


    /**
     * Compares canonical paths, which resolve "." and "..". The trailing separator turns folder
     * /sd/sybj into the prefix "/sd/sybj/", so a sibling such as /sd/sybj2/a.jpg does not match.
     * If canonicalization throws, the file counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    private void handleListLocalFiles() throws Exception {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},878);
        }else{
            File root = new File(Environment.getExternalStorageDirectory(),"sybj");
            if(root.exists()) {
                JSONArray jsonArray = new JSONArray();
                for(String filename : root.list()){
                    File file = new File(root,filename);
                    // length()/1000 is long division done before widening to double, so sizes are
                    // whole kilobytes rounded down: 999 bytes gives 0 and is skipped below, and
                    // 2500 bytes gives 2.0.
                    double fileSize = file.length()/1000;
                    // Only files ending in .jpg, in any letter case, with at least 1000 bytes are
                    // listed, each as an object with "size" in kilobytes and "key" as the file
                    // name.
                    if(fileSize>0 && filename.toLowerCase().endsWith(".jpg")){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("size",fileSize);
                        jsonObject.put("key",filename);
                        jsonArray.put(jsonObject);
                    }
                }
                String jsArray = jsonArray.toString();
                Log.v(TAG,"list local files");
                Log.v(TAG,jsArray);
                // pass the JSON text as a properly escaped JS string literal
                String js = "localStorage.setItem('local_files', xxx);".replace("xxx", JSONObject.quote(jsArray));
                // onLoadLocalFiles is called from the first script's callback, so it runs only
                // after local_files has been stored.
                activity.webView.evaluateJavascript(js, re -> activity.webView.evaluateJavascript("onLoadLocalFiles()",null));
            }
        }
    }


    private void startOSS(){
        MyThread.doInBg(()->{
           try{
               // The result of get_unsafe is discarded, and any exception is only logged.
               new LightOSS().get_unsafe();
           }catch (Exception e){
              e.printStackTrace();
              Log.e(TAG,"startOSS 首次登陆获取sts失败:"+e);
           }
        });
    }

    private void stopOSS(){
    }

    private void openLink(String url) {
        openLink(activity, url);
    }

    /**
     * resolveActivity checks that some installed app can handle the ACTION_VIEW intent before
     * starting it. If none can, or startActivity throws, an error dialog shows the link, with the
     * exception text appended in the second case.
     */
    private static void openLink(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = context.getPackageManager();
        ComponentName cn = intent.resolveActivity(pm);
        if (cn == null) {
            onLinkOpenError(context, url);
        } else {
            try {
                context.startActivity(intent);
            } catch (Exception exception) {
                onLinkOpenError(context, url + exception);
            }
        }
    }

    private static void onLinkOpenError(Context context, String link) {
        new MaterialDialog.Builder(context)
                .title("打开链接失败")
                .content("未能检测到可接收该链接的应用程序:" + link)
                .positiveText("确定")
                .show();
    }

    private void onQuickPreview(String noteGuid, String token, String noteStoreUrl, String webApiUrlPrefix, int edamUserId, String innerLink) {
        // alertError true makes authorizeEn show its failure dialog, and the preview starts only
        // when it returns true.
        boolean granted = ENDownloadUtil.authorizeEn(activity,token,noteStoreUrl,webApiUrlPrefix,edamUserId,true);
        if(granted){
            launchPreviewActivity(noteGuid,innerLink);
        }
    }

    /**
     * PreviewActivity receives the note guid and inner link as extras, whereas the preview command
     * passes only a link.
     */
    private void launchPreviewActivity(String noteGuid, String innerLink){
        Intent intent = new Intent(activity,PreviewActivity.class);
        intent.putExtra("noteGuid",noteGuid);
        intent.putExtra("innerLink",innerLink);
        activity.startActivity(intent);
    }

}
