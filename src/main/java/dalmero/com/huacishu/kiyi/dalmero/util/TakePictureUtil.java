/*
 * Lets the user add a picture to a note by camera or gallery. The picture is cropped, scaled down
 * to the screen width, reported to the web page by file name and uploaded in the background. The
 * flow runs through the host activity's callbacks. askForPermissionThenTakePic starts a capture or
 * asks for storage permission, and the host must forward onRequestPermissionsResult and
 * onActivityResult here. Those chain the camera or gallery result into crop, and the crop result
 * into resizeAndCallback. tmpImagePath carries the current file across these separate callbacks,
 * and each new capture overwrites it.
 */
package dalmero.com.huacishu.kiyi.dalmero.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import dalmero.com.huacishu.kiyi.dalmero.App;
import dalmero.com.huacishu.kiyi.dalmero.MainActivity;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.LightOSS;
import dalmero.com.huacishu.kiyi.dalmero.util.aliyunoss.OSSUploader;

public class TakePictureUtil {
    private String TAG = "KY_TakePic";

    /**
     * These codes serve both as permission request codes and as activity request codes, so a
     * granted permission resumes the same action.
     */
    private static final int CODE_CAMERA = 333, CODE_GALLERY = 334;

    MainActivity mainActivity;

    /**
     * Path of the image being captured or copied. It is set before the camera or crop starts and
     * read back when that result arrives.
     */
    String tmpImagePath;

    public TakePictureUtil(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void askForPermissionThenTakePic(final boolean isCamera){
        //检查写存储卡权限
        int permission = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without permission a rationale dialog is shown first. Capture only continues later
        // through onRequestPermissionsResult, and choosing cancel ends the flow with no further
        // message.
        if (permission != PackageManager.PERMISSION_GRANTED) { // 没有写的权限，去申请写的权限，会弹出对话框
            new MaterialDialog.Builder(mainActivity)
                .title("需要本地存储授权")
                .content("拾忆笔记图片将存储于手机本地，请授予访问权限")
                .negativeText("取消")
                .positiveText("授权")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, isCamera ? CODE_CAMERA : CODE_GALLERY);
                    }
                })
                .show();
        }else{
            if(isCamera) {
                takePhotoUseCamera();
            }else{
                choosePicFromGallery();
            }
        }
    }

    /**
     * Returns whether the code belongs to this class, so the host can stop dispatching. A denied
     * permission or unmounted external storage still returns true but starts nothing.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        boolean match = requestCode == CODE_CAMERA || requestCode == CODE_GALLERY;
        if(match){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if(requestCode == CODE_CAMERA){
                    takePhotoUseCamera(); //开启拍照
                }else{
                    choosePicFromGallery();
                }
            }
        }
        return match;
    }

    private void choosePicFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mainActivity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), CODE_GALLERY);
    }

    /**
     * If the file can't be prepared, no camera is launched and tmpImagePath keeps its previous
     * value.
     */
    private void takePhotoUseCamera() {
        File imageFile = createSaveImageFile();

        if(imageFile != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tmpImagePath = imageFile.getAbsolutePath();
            // The camera app writes through a content URI from the FileProvider, while
            // tmpImagePath keeps the plain path for crop and resize.
            Uri pendingImageUri = FileProvider.getUriForFile(mainActivity,
                    "com.shiyibiji.fileprovider1",
                    imageFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri);
            mainActivity.startActivityForResult(takePictureIntent, CODE_CAMERA);
        }
    }

    private File createSaveImageFile() {
        File fileDir = App.shared.getExternalSybjDirFile();

        if(!fileDir.exists()) {
            boolean isSuc = fileDir.mkdirs();
            if(!isSuc){
                errorOk("文件夹创建失败", fileDir.getAbsolutePath());
                return null;
            }
        }

        // Names come from a timestamp to the second, so two images taken in the same second get
        // the same name and the older file is deleted below.
        String imageName = new SimpleDateFormat("yyMMdd_HHmmss").format(new Date()) + ".jpg";

        File image = new File(fileDir, imageName);

        if(image.exists()){
            image.delete();
        }

        return image;
    }

    /**
     * Claims the camera, gallery and crop request codes and returns true for them, false for any
     * other code. A camera or gallery result that isn't OK does nothing.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data){
        boolean match = false;
        boolean isOk = resultCode == Activity.RESULT_OK;
        boolean isCamera = false, isGallery = false, isCrop = false;

        switch (requestCode) {
            case CODE_CAMERA:
                isCamera = true; match = true; break;
            case CODE_GALLERY:
                isGallery = true; match = true; break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                isCrop = true; match = true; break;
        }

        if(!match)return match; // 不是拾忆代码

        if (isOk && isCamera) {
            // 打开图像编辑界面
            crop(tmpImagePath);
        }

        if(isOk && isGallery){
            try {
                handleGalleryResult(data);
            }catch (Exception e){
                e.printStackTrace();
                errorOk("图片插入失败", "" + e);
            }
        }

        // A failed crop carries an error in its result. A null result is treated as the user
        // cancelling, and the temporary file, whether camera shot or gallery copy, is deleted.
        if (isCrop){
            if(isOk){
                resizeAndCallback();
            }else{
                CropImage.ActivityResult res = CropImage.getActivityResult(data);
                if(res != null) {
                    Exception e = res.getError();
                    MyAlert.errorOk(mainActivity, "裁剪时发生错误", e);
                }else{
                    //用户主动取消
                    File file = new File(tmpImagePath);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        }


        return true;
    }

    /**
     * The file name is sent to the page even if resizing failed. The upload then runs on a new
     * thread so the network wait doesn't block the UI.
     */
    private void resizeAndCallback(){
        try {
            resizeBitmap(tmpImagePath);
        } catch (Exception e) {
            e.printStackTrace();
            errorOk("缩放图片失败", "" + e);
        }

        // 将文件名称返回web端
        File file = new File(tmpImagePath);
        final String key = file.getName();
        callbackWebviewResult(key);

        // 同时上传图片
        MyThread.doInBg(()-> {
            try {
                uploadImage_unsafe(key);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "oss 初始化失败:" + e);
            }
        });
    }

    /**
     * Blocks its thread until the put finishes. The failure callback stores its message in a
     * one-element array because the anonymous class can only capture effectively final locals. The
     * message is rethrown once the wait is over.
     */
    private void uploadImage_unsafe(final String key) throws Exception{
        LightOSS lightOSS = new LightOSS();
        OSS oss = lightOSS.get_unsafe();
        // When this flag is off, nothing is uploaded and no error is raised.
        if(!lightOSS.isIn_plan()) {
            Log.v(TAG, "oss功能未启用，未自动上传图片内容");
            return;
        }

        final String[] msg = {null};

        // 构造上传请求。
        PutObjectRequest put = OSSUploader.getPutRequest(lightOSS, key);

        // 异步上传，等待完成
        OSSAsyncTask<PutObjectResult> task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.v(TAG, "图片上传成功:" + key);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常。
                msg[0] = OSSUploader.getErrorMessage(serviceException);
            }
        });
        task.waitUntilFinished();

        if(msg[0] != null){
            throw new RuntimeException(msg[0]);
        }

    }

    private void resizeBitmap(String imagePath) throws Exception{
        //get max width
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int maxWidth = dm.widthPixels;

        resizeCore(imagePath, maxWidth);
    }

    /**
     * Decodes twice: the first pass reads only the dimensions, and the second decodes sampled
     * pixels, which are re-encoded as JPEG at quality 90 over the same file.
     */
    public static void resizeCore(String imagePath, int maxWidth) throws Exception{
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);


        // Determine how much to scale down the image
        int scaleFactor = bmOptions.outWidth / maxWidth;

        // Decode the image file into a Bitmap
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // The sample size is integer division of width by maxWidth. A 3000-pixel-wide image with
        // maxWidth 1080 gives 2, so both sides are halved to about 1500. An image narrower than
        // maxWidth gives 0, which the decoder treats as 1.
        decodeOptions.inSampleSize = scaleFactor;
        decodeOptions.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

        //overwrite
        FileOutputStream stream = new FileOutputStream(imagePath);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        stream.close();
    }

    /**
     * Source and output URI are the same, so the crop replaces the file in place and tmpImagePath
     * stays valid when the crop result arrives.
     */
    private void crop(String filPath){
        Uri source = Uri.fromFile(new File(filPath));
        CropImage.activity(source)
                .setOutputUri(source)
                .start(mainActivity);
    }

    /**
     * Copies the picked content into a new file in the app's image directory, so crop, resize and
     * upload work on a local path like camera shots.
     */
    private void handleGalleryResult(Intent data) throws Exception{
        File imageFile = createSaveImageFile();

        if (imageFile != null) {
            Uri uri = data.getData();

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }

            FileChannel inputChannel = null;
            FileChannel outputChannel = null;
            boolean isCopied = false;
            try {
                // This cast expects the resolver to return a file-backed stream. Any other stream
                // type throws ClassCastException, which is caught and reported as a copy error.
                FileInputStream inputStream = (FileInputStream)mainActivity.getContentResolver().openInputStream(uri);
                inputChannel = inputStream.getChannel();
                outputChannel = new FileOutputStream(imageFile).getChannel();
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                isCopied = true;
            } catch (Exception e){
                errorOk("拷贝文件时出错", e.getLocalizedMessage());
            } finally {
                if(inputChannel != null){
                    inputChannel.close();
                }
                if(outputChannel != null){
                    outputChannel.close();
                }
            }

            // Crop starts only after a successful copy. On failure the dialog is the only outcome
            // and tmpImagePath is left unchanged.
            if(isCopied) {
                tmpImagePath = imageFile.getPath();
                crop(tmpImagePath);
            }
        }
    }

    private void callbackWebviewResult(String imageName){
        // Calls the page's noteAddImage with the file name as a single-quoted string literal. The
        // timestamp names from createSaveImageFile contain no quotes.
        String jsString = "noteAddImage('" + imageName + "')";
        mainActivity.webView.evaluateJavascript(jsString, value -> {});
    }

    private void errorOk(String title, String content){
        MyAlert.errorOk(mainActivity, title, content);
    }
}
