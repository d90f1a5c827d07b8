package dalmero.com.huacishu.kiyi.dalmero;

import static dalmero.com.huacishu.kiyi.dalmero.Servers.await;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.cropped;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.grantStorage;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.jpeg;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.signIn;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.start;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.sts;
import static dalmero.com.huacishu.kiyi.dalmero.Servers.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
    /**
     * This is the folder on external storage where pictures are kept; the camera's output URI
     * resolves into it.
     */
    private final File sybj = new File(Environment.getExternalStorageDirectory(), "sybj");

    private static MaterialDialog dialog() {
        // Dialogs come from the material dialogs library, so the latest dialog is cast to reach
        // its title, content and buttons.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void userLoginAsksForStorageAndFetchesCredentials() throws Exception {
        MainActivity main = start();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(sts(server, false));
            signIn(server, "login-token");
            tap(main, "dalmero://user_login");
            assertEquals("需要读写权限", dialog().getTitleView().getText().toString());
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            // Confirming the dialog asks the system for write access to storage.
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(main).getLastRequestedPermission().requestedPermissions);
            // The credential fetch is made even though no permission result is ever delivered, and
            // it carries the signed-in token in the Authorization header.
            RecordedRequest fetched = server.takeRequest();
            assertEquals("/sts/", fetched.getPath());
            assertEquals("Token login-token", fetched.getHeader("Authorization"));
        }
    }

    @Test
    public void cameraPictureIsCroppedShrunkAddedToTheNoteAndUploadedInThePaidPlan() throws Exception {
        MainActivity main = start();
        try (MockWebServer server = new MockWebServer()) {
            // Paid plan; the second response answers the upload.
            server.enqueue(sts(server, true));
            server.enqueue(new MockResponse().setBody("{\"status\":\"OK\"}"));
            signIn(server, "camera-token");
            tap(main, "dalmero://launch_camera");
            assertEquals("需要本地存储授权", dialog().getTitleView().getText().toString());
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            // Grants storage through the helper, then delivers the grant to the activity the way
            // the system would.
            grantStorage();
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

            ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The output is a file provider URI whose last segment is two six-digit groups joined
            // by an underscore.
            assertTrue(output.toString().matches("content://com\\.shiyibiji\\.fileprovider1/.*/\\d{6}_\\d{6}\\.jpg"));
            File photo = jpeg(new File(main.getCacheDir(), "shot.jpg"), 1600, 1200);
            // Plays the camera's part: writes a 1600x1200 JPEG through the provider into the
            // output URI, then returns RESULT_OK with no data, so the picture can only come from
            // that URI.
            try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(photo.toPath()));
            }
            shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

            Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
            Activity cropScreen = cropped(crop, null);
            shadowOf(main).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
            String name = output.getLastPathSegment();
            // The page is given the file's name, the last segment of the output URI, not a path.
            assertEquals("noteAddImage('" + name + "')", shadowOf(main.webView).getLastEvaluatedJavascript());
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(sybj, name).getPath(), size);
            // The cropped picture saved in sybj has been shrunk to the width of the display.
            assertEquals(main.getResources().getDisplayMetrics().widthPixels, size.outWidth);

            server.takeRequest();
            RecordedRequest put = server.takeRequest();
            // The upload goes to the sybj/u1 prefix under the same file name.
            assertEquals("PUT /sybj/u1/" + name + " HTTP/1.1", put.getRequestLine());
            // The OSS callback and its variables travel base64-encoded in headers; the callback
            // body names the object key, size, token and short key, which OSS fills in from its
            // own values and these variables.
            String callback = new String(Base64.decode(put.getHeader("x-oss-callback"), Base64.DEFAULT), "UTF-8");
            assertTrue(callback.contains("full_key=${object}&size=${size}&token=${x:token}&short_key=${x:short_key}"));
            String vars = new String(Base64.decode(put.getHeader("x-oss-callback-var"), Base64.DEFAULT), "UTF-8");
            assertTrue(vars.contains("\"x:short_key\":\"" + name + "\"") && vars.contains("\"x:token\":\"camera-token\""));
        }
    }

    @Test
    public void galleryPictureIsCopiedAndStaysLocalOutsideThePlan() throws Exception {
        MainActivity main = start();
        // Storage is granted up front, so no permission dialog is shown.
        grantStorage();
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(sts(server, false));
            signIn(server, "gallery-token");
            tap(main, "dalmero://launch_gallery");
            ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
            // The gallery is offered through a chooser that wraps a GET_CONTENT intent.
            Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
            File picked = jpeg(new File(main.getCacheDir(), "picked.jpg"), 800, 600);
            shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

            Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
            // The crop works on a copy with a new numeric name, not on the picked file.
            Uri copy = crop.getParcelableExtra("CROP_IMAGE_EXTRA_SOURCE");
            assertTrue(copy.getLastPathSegment().matches("\\d{6}_\\d{6}\\.jpg"));
            Activity cropScreen = cropped(crop, null);
            shadowOf(main).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
            assertEquals("noteAddImage('" + copy.getLastPathSegment() + "')", shadowOf(main.webView).getLastEvaluatedJavascript());
            // Waits for the credential fetch, then allows time for any upload; none must happen
            // outside the plan.
            await(() -> server.getRequestCount() == 1);
            Thread.sleep(500);
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void backingOutOfTheCropRemovesTheUncroppedFile() throws Exception {
        MainActivity main = start();
        grantStorage();
        tap(main, "dalmero://launch_camera");
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera's output URI resolves to a file of the same name in sybj, so the shot is
        // written there directly.
        File shot = new File(sybj, output.getLastPathSegment());
        jpeg(shot, 100, 100);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // Backing out of the crop deletes the uncropped shot.
        shadowOf(main).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertFalse(shot.exists());
        // Pins the crop library's request code at 203.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, 203);
    }

    @Test
    public void listLocalFilesGivesThePageEachPictureWithItsSize() throws Exception {
        MainActivity main = start();
        grantStorage();
        // Only big.jpg, a decodable 600x400 JPEG, is expected in the list; the 999 bytes of zeros
        // and the text file are both left out.
        jpeg(new File(sybj, "big.jpg"), 600, 400);
        Files.write(new File(sybj, "tiny.jpg").toPath(), new byte[999]);
        Files.write(new File(sybj, "notes.txt").toPath(), new byte[5000]);
        // Sizes are whole kilobytes by integer division, so 12,345 bytes gives 12.
        long kb = new File(sybj, "big.jpg").length() / 1000;
        tap(main, "dalmero://list_local_files");
        // The list is stored in localStorage as a JSON string, which is quoted and escaped inside
        // the script.
        assertEquals("localStorage.setItem('local_files', \"[{\\\"size\\\":" + kb + ",\\\"key\\\":\\\"big.jpg\\\"}]\");",
                shadowOf(main.webView).getLastEvaluatedJavascript());
        ValueCallback<String> afterSet = shadowOf(main.webView).getLastEvaluatedJavascriptCallback();
        // Only once the script's callback fires does the activity tell the page to load the list.
        afterSet.onReceiveValue("null");
        assertEquals("onLoadLocalFiles()", shadowOf(main.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void deleteLocalRemovesOnlyFilesInsideSybj() throws Exception {
        MainActivity main = start();
        grantStorage();
        File inside = jpeg(new File(sybj, "a.jpg"), 10, 10);
        File outside = jpeg(new File(sybj.getParentFile(), "outside.jpg"), 10, 10);
        // The encoded key decodes to ../outside.jpg, which would leave sybj, so it is ignored,
        // while the plain key is deleted.
        tap(main, "dalmero://delete_local?key=..%2Foutside.jpg");
        tap(main, "dalmero://delete_local?key=a.jpg");
        assertFalse(inside.exists());
        assertTrue(outside.exists());
    }
}
