/*
 * Checks BackupUploader against a stub server. A file uploaded through it downloads back byte for
 * byte, and when the first service refuses a token, the upload completes through the second
 * service and reports the fallback. The shared callback turns upload events into strings in
 * events, and uploadedUrl waits on that list, so each test calls upload first and reads the result
 * afterwards.
 */
package com.cyvorio.library.upload;

import static com.cyvorio.ocr.StartTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvorio.base.model.BaseResponse;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.solsabex.framework.utils.BaseApp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackupUploaderTest {

    /**
     * These are platform-default encoding bytes. The same array is written to the file and
     * compared with the download, so the encoding never matters.
     */
    private final byte[] photo = "a photographed page".getBytes();
    private File file;
    private final List<String> events = new ArrayList<>();
    /**
     * Progress and retry events are ignored, so events only ever holds start, success and error
     * entries.
     */
    private final UploadCallback callback = new UploadCallback() {
        @Override
        public void onUploadStart(UploadRequest request) {
            events.add("start");
        }

        @Override
        public void onUploadProgress(UploadRequest request, double progress) {
        }

        @Override
        public void onUploadSuccess(UploadRequest request, String url) {
            events.add("success " + url);
        }

        @Override
        public void onUploadError(UploadRequest request, int code, String message, String url) {
            events.add("error " + code);
        }

        @Override
        public void onUploadRetry(UploadRequest request, int code, String message, String url) {
        }
    };

    @Before
    public void signInAsGuest() throws Exception {
        // The stub server has to be running before the sign-in below, which talks to it.
        StubServer.start();
        AccountService accounts = (AccountService) service("com.knownbox.ocr_login_service");
        accounts.autoLogin(null);
        // Holds setup until the account service reports a user.
        idleUntil(() -> accounts.getUser() != null);
        file = File.createTempFile("page", ".jpg");
        Files.write(file.toPath(), photo);
    }

    private static Object service(String key) {
        return BaseApp.getAppContext().getSystemService(key);
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies until end of stream, and try-with-resources then closes the
            // connection's stream.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private String uploadedUrl() throws InterruptedException {
        // Waits for the first success or error. The last entry is then checked, so a failed upload
        // fails the test with its error code as the assertion message.
        idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("success") || e.startsWith("error")));
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("success "));
        return last.substring("success ".length());
    }

    @Test
    public void theFileIsStoredAndServedBackByItsUrl() throws Exception {
        BackupUploader uploader = new BackupUploader(3,
                (QiniuUploadService) service("com.cyvorio.service.upload_qiniu"),
                (UFileUploadService) service("com.cyvorio.service.upload_ufile"));
        uploader.upload(file.getPath(), callback, null);
        assertArrayEquals(photo, fetch(uploadedUrl()));
    }

    @Test
    public void aRefusedFirstServiceFallsBackToTheSecond() throws Exception {
        // Every token request gets a freshly constructed BaseResponse. The uploader has to treat
        // that as a refusal for the upload to reach the second service.
        QiniuUploadService refusing = new QiniuUploadService() {
            @Override
            public String getTokenUrl() {
                return "";
            }

            @Override
            public String getBackupTokenUrl() {
                return "";
            }

            @Override
            public BaseResponse requestToken(UploadRequest uploadRequest) {
                return new BaseResponse();
            }
        };
        List<String> fallbacks = new ArrayList<>();
        BackupUploader uploader = new BackupUploader(1, refusing,
                (UFileUploadService) service("com.cyvorio.service.upload_ufile"));
        uploader.upload(file.getPath(), callback, fallbacks::add);
        assertArrayEquals(photo, fetch(uploadedUrl()));
        // The fallback listener receives the refused service's key exactly once.
        assertEquals(List.of("com.cyvorio.service.upload_qiniu"), fallbacks);
    }
}
