/*
 * Builds the app's service registry. The constructor registers the framework services first and
 * then the app's own services under string keys. These cover security, account, config, update,
 * share, routing, dialogs, audio, two upload services, push, fragment helpers, state, logging and
 * permissions. Both upload services post a request built by ApiUrls to a token URL, and the second
 * encrypts that exchange with a fresh key on each call. Several services are anonymous subclasses
 * whose overrides supply URLs, identifiers or response handling.
 */
package com.cyvorio.ocr.service;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.app.fragment.BaseFragment;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.security.CodecUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.service.BaseServiceRegistry;
import com.solsabex.framework.service.navigate.FragmentResolver;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.base.model.BaseResponse;
import com.cyvorio.base.service.log.LogService;
import com.cyvorio.base.service.push.PushService;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.ocr.App;
import com.cyvorio.ocr.modules.model.SimpleHttpResult;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.data.EncryptedTokenResponse;
import com.cyvorio.rc.commons.dialog.base.LinkedDialogQueue;
import com.cyvorio.rc.commons.helper.AesCipher;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.services.audio.SoundPlayer;
import com.cyvorio.rc.commons.service.config.DataProviderImpl;
import com.cyvorio.rc.commons.service.account.AccountServiceImpl;
import com.cyvorio.rc.commons.service.router.RouterServiceImpl;
import com.cyvorio.rc.commons.service.permission.PermissionServiceImpl;
import com.cyvorio.rc.commons.verify.ApkSignatureValidator;
import com.cyvorio.rc.commons.state.ValidationState;
import com.cyvorio.rc.commons.update.UpdateServiceImpl;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceRegistry extends BaseServiceRegistry {

    public ServiceRegistry() {
        this.registerFrameworkServices();
        this.registerServices();
    }

    private void registerServices() {

        this.register("com.cyvorio.ocr.security", new ApkSignatureValidator());
        this.register("com.knownbox.ocr_login_service", new AccountServiceImpl());
        this.register("cn.cyvorio.rc.parent_config", new DataProviderImpl());
        this.register("cn.cyvorio.ocr_update", new UpdateServiceImpl());
        this.register("service_share", new ShareService());

        this.register("com.cyvorio.module_manager", new RouterServiceImpl());
        this.register("service_dialogQueue", new LinkedDialogQueue());

        this.register("srv_bg_audio_graded", new SoundPlayer());

        // The backup token URL is the same address as the primary one.
        this.register("com.cyvorio.service.upload_qiniu", new QiniuUploadService() {
            @Override
            public String getTokenUrl() {
                return ApiUrls.getQiniuTokenUrl();
            }

            @Override
            public String getBackupTokenUrl() {
                return ApiUrls.getQiniuTokenUrl();
            }

            // The response object is handed to the request builder, then filled by the post, whose
            // return value is cast back to it.
            @Override
            public BaseResponse requestToken(UploadRequest uploadRequest) {
                EncryptedTokenResponse response = new EncryptedTokenResponse();
                String request = ApiUrls.buildEncryptedToken(response);
                String url = ApiUrls.getQiniuTokenUrl();
                return (EncryptedTokenResponse) new HttpRequest<>().post(url, request, response);
            }
        });

        // The second upload service exchanges an encrypted token request and decrypts the reply
        // locally.
        this.register("com.cyvorio.service.upload_ufile", new UFileUploadService() {

            @Override
            public String getTokenUrl() {
                return ApiUrls.getUfileSettingUrl();
            }

            // A new 32-byte key and 16-byte IV are generated on each call and captured by the
            // anonymous Result, so the reply is decrypted with the same pair that built the
            // request.
            @Override
            public Result requestToken(UploadRequest uploadRequest) {
                try {
                    String authUrl = getTokenUrl();
                    byte[] aesKey = AesCipher.randomBytes(32);
                    byte[] aesIv = AesCipher.randomBytes(16);
                    String request = ApiUrls.buildEncryptedToken(aesKey, aesIv);
                    // The post's return is cast to Result; any exception while building or sending
                    // is printed, and the method falls through to null.
                    return (Result) new HttpRequest<>().post(authUrl, request, new Result() {
                        @Override
                        public void parse(JSONObject object) {
                            try {
                                // The "resp" field is decoded by CodecUtils into bytes before
                                // decryption; a decoding or decryption failure lands in the catch
                                // blocks and skips super.parse.
                                String encrypt = AesCipher.aesDecrypt(aesKey, aesIv,
                                        CodecUtils.decode(object.optString("resp")));
                                object = new JSONObject(encrypt);
                                // The decrypted object is wrapped under "data" so that the
                                // parent parse finds its payload where it expects it.
                                object = new JSONObject().put("data", object);// Hack wrapper data object
                                super.parse(object);
                            } catch (JSONException e) {
                                ThrowableExtension.printStackTrace(e);
                            } catch (Exception e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }

                // Reached only after a failure; the caller then receives null.
                return null;
            }

        });

        // Registers a push service whose channel binding posts the channel id, along with the
        // common parameters, until the server has confirmed it once.
        this.register("com.jens.base.push", new PushService() {

            // Synchronized, so calls check and act on the stored flag one at a time.
            @Override
            public synchronized String bindChannelId(String channelId) {
                boolean registerChannelId = AppPrefs.getBoolean("register_channel_id", false);
                // The flag is set only after a reply whose "data.isOk" is 1, so any other outcome
                // leaves it false and the next call posts again.
                if (!registerChannelId) {
                    try {
                        String url = OcrApi.getRegisterChannelUrl();
                        JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                        jsonObject.put("channelId", channelId);

                        new HttpRequest<>().post(url, jsonObject.toString(), new SimpleHttpResult() {
                            @Override
                            public void parse(JSONObject jsonObject) {
                                super.parse(jsonObject);
                                if (jsonObject != null && jsonObject.optJSONObject("data") != null && jsonObject.optJSONObject("data").optInt("isOk") == 1) {
                                    AppPrefs.putBoolean("register_channel_id", true);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
                // Returns an empty string whether or not a post was made.
                return "";
            }

        });

        this.register("ui_helper_svs", new FragmentResolver() {
            @Override
            public <T extends FragmentHelper> T resolve(final BaseFragment fragment) {
                // Casts to BaseUIFragment, so a fragment of any other type throws
                // ClassCastException here.
                return (T) new BoxFragmentDelegate((BaseUIFragment) fragment);
            }
        });
        //友盟
        this.register("service_umeng", new ValidationState());
        //日志
        this.register("srv_log", new LogService() {

            @Override
            public String getUserId() {
                // With no logged-in user, the user id is an empty string.
                if (App.getUserInfo() != null) {

                    return App.getUserInfo().userId;
                }
                return "";
            }

            @Override
            public String getChannel() {
                return OcrConfig.getChannel();
            }

            // Product id and source are fixed strings, the same for every log entry.
            @Override
            public String getProductId() {
                return "9";
            }

            @Override
            public String getSource() {
                return "androidOCR";
            }
        });
        //权限申请
        this.register("service_permission",new PermissionServiceImpl(){});
    }
}
