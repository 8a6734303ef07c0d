/*
 * Connects Unity requests to the image utilities controller singleton. initializeImageUtils must
 * run first: it fills the shared GlobalSettings, installs an error handler that turns errors into
 * Unity events, and starts the controller, which signals completion with its own event.
 * checkPermission answers the caller at once, while the other operations answer later through
 * dispatchEvent under the key constants. Image bytes never travel in an event: they are stored in
 * NativeObjectStore under a key, and the event carries only that key.
 */
package com.norritra.android.commands;

import android.util.Base64;

import com.norritra.android.NativeObjectStore;
import com.norritra.android.commands.ImageUtils.GetImageFromCacheRequest;
import com.norritra.android.commands.ImageUtils.GetImageFromNativeRequest;
import com.norritra.android.commands.ImageUtils.ImageResponse;
import com.norritra.android.commands.ImageUtils.ImageUtilsError;
import com.norritra.android.commands.ImageUtils.ImageUtilsInitializeInfo;
import com.norritra.android.commands.ImageUtils.OpenSettingRequest;
import com.norritra.android.commands.ImageUtils.PermissionRequest;
import com.norritra.android.commands.ImageUtils.PermissionResponse;
import com.norritra.android.commands.ImageUtils.PutImageToCacheRequest;
import com.norritra.android.commands.ImageUtils.ResizeImageRequest;
import com.norritra.android.data.UnityRequest;
import com.norritra.android.interfaces.NativeCommand;
import com.norritra.kotlin.imageutils.ImageUtilsController;
import com.norritra.kotlin.imageutils.model.AlertInfo;
import com.norritra.kotlin.imageutils.model.GlobalSettings;
import com.norritra.kotlin.imageutils.model.Permissions;
import com.norritra.kotlin.imageutils.model.ResizePolicy;
import com.norritra.kotlin.imageutils.model.ThumbnailConstraint;
import com.norritra.kotlin.imageutils.utils.ErrorHandler;
import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public class NativeImageUtils extends NativeCommand {

    /**
     * The constants below are the event names results are dispatched under; the Unity side must
     * use the same strings.
     */
    public String TAG = NativeImageUtils.class.getSimpleName();
    public final String INIT_COMPLETE_KEY = "imageUtilsInitialize";
    public final String REQUEST_PERMISSION_KEY = "imageUtilsRequestPermission";
    public final String IMAGE_FROM_NATIVE_RESULT_KEY = "imageUtilsGetImageFromNative";
    public final String RESIZE_IMAGE_RESULT_KEY = "imageUtilsResizeImage";
    public final String CACHE_IMAGE_RESULT_KEY = "imageUtilsPutImageToCache";
    public final String GET_ITEM_FROM_CACHE_RESULT_KEY = "imageUtilsGetImageFromCache";
    public final String ERROR_CALLBACK_KEY = "imageUtilsImageUtilsError";

    public void initializeImageUtils(final UnityRequest request) {

        // Pause events are accepted by a listener that does nothing with them.
        this.addEventListener("onApplicationPause", new NativeCommand.ExecuteListener() {

            @Override
            public void execute(final UnityRequest request) {
            }
        });

        ImageUtilsInitializeInfo initInfo = request.getParam(ImageUtilsInitializeInfo.class);

        ImageUtilsController instance = ImageUtilsController.getInstance();

        GlobalSettings settings = GlobalSettings.Companion.instance();
        settings.applicationIdentifier = initInfo.applicationIdentifier;
        settings.currentContext = UnityPlayer.currentActivity;
        // The incoming size is multiplied by 1024, so a value of 2048 becomes 2,097,152.
        settings.setMaxImageSize(initInfo.maxImageSize * 1024);
        // The thumbnail policy arrives as an int and is mapped through ResizePolicy.fromInt, the
        // same mapping resizeImage uses.
        settings.thumbnailConstraint = new ThumbnailConstraint(initInfo.thumbnailWidth,
                                                               initInfo.thumbnailHeight,
                                                               ResizePolicy.Companion.fromInt(initInfo.thumbnailResizePolicy));

        // Installed before the controller starts, so any error reported during startup already
        // reaches Unity as an ImageUtilsError event.
        ErrorHandler.getInstance().initialize(new Function3<Integer, Integer, String, Unit>() {
            @Override
            public Unit invoke(Integer errorCode, Integer detailCode, String description) {
                ImageUtilsError error = new ImageUtilsError();
                error.errorCode = errorCode;
                error.detailCode = detailCode;
                error.description = description;
                dispatchEvent(ERROR_CALLBACK_KEY, error);
                return null;
            }
        });

        // The controller calls this when it is ready; the event carries no payload.
        instance.initialize(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                dispatchEvent(INIT_COMPLETE_KEY);
                return Unit.INSTANCE;
            }
        });

    }

    /**
     * The request's nativeAlertInfo must be present, since its fields are read before the
     * controller is called.
     */
    public void openSetting(UnityRequest request) {
        OpenSettingRequest openSettingData = request.getParam(OpenSettingRequest.class);
        OpenSettingRequest.NativeAlertInfo nativeAlertInfo = openSettingData.nativeAlertInfo;
        AlertInfo alertInfo = new AlertInfo(nativeAlertInfo.title,
                nativeAlertInfo.message,
                nativeAlertInfo.okButtonMessage,
                nativeAlertInfo.cancelButtonMessage);
        ImageUtilsController instance = ImageUtilsController.getInstance();
        instance.openSetting(openSettingData.useNativeAlert, alertInfo);
    }

    /**
     * Answers synchronously; type and state go back as enum ordinals. For example, the enum's
     * first constant is sent as 0, so Unity's numbering must follow the declaration order.
     */
    public void checkPermission(UnityRequest request) {
        PermissionRequest permissionRequest = request.getParam(PermissionRequest.class);
        Permissions.PermissionType type = Permissions.PermissionType.Companion.fromInt(permissionRequest.permission);
        Permissions.PermissionState state = ImageUtilsController.getInstance().checkPermission(type);

        PermissionResponse response = new PermissionResponse();
        response.permission = type.ordinal();
        response.state = state.ordinal();
        request.respond(response);
    }

    /**
     * Unlike checkPermission, the result arrives later as an event under REQUEST_PERMISSION_KEY,
     * with the same ordinal encoding.
     */
    public void requestPermission(UnityRequest request) {
        PermissionRequest permissionRequest = request.getParam(PermissionRequest.class);
        Permissions.PermissionType type = Permissions.PermissionType.Companion.fromInt(permissionRequest.permission);

        ImageUtilsController instance = ImageUtilsController.getInstance();
        instance.requestPermission(type, new Function2<Permissions.PermissionType, Permissions.PermissionState, Unit>() {
            @Override
            public Unit invoke(Permissions.PermissionType type, Permissions.PermissionState state) {
                PermissionResponse response = new PermissionResponse();
                response.permission = type.ordinal();
                response.state = state.ordinal();
                dispatchEvent(REQUEST_PERMISSION_KEY, response);
                return null;
            }
        });
    }

    public void getImageFromNative(UnityRequest request) {
        GetImageFromNativeRequest getImageFromNativeRequest = request.getParam(GetImageFromNativeRequest.class);
        // Any imageSource value other than SOURCE_GALLERY counts as not the gallery.
        boolean isGallery = getImageFromNativeRequest.imageSource == GetImageFromNativeRequest.SOURCE_GALLERY;

        ImageUtilsController instance = ImageUtilsController.getInstance();

        instance.getImageFromNative(isGallery, getImageFromNativeRequest.compressIfNeed, new Function2<byte[], byte[], Unit>() {
            @Override
            public Unit invoke(byte[] origin, byte[] thumbnail) {
                // Fresh random keys per result keep repeated picks from overwriting each other's
                // stored bytes.
                String originalKey = UUID.randomUUID().toString();
                String thumbnailKey = UUID.randomUUID().toString();

                NativeObjectStore.getInstance().putBytes(originalKey, origin);
                NativeObjectStore.getInstance().putBytes(thumbnailKey, thumbnail);

                ImageResponse response = new ImageResponse();
                response.originalKey = originalKey;
                response.thumbnailKey = thumbnailKey;
                dispatchEvent(IMAGE_FROM_NATIVE_RESULT_KEY, response);
                return null;
            }
        });
    }

    /**
     * The result is stored under the key the controller hands back, and only originalKey is set in
     * the response.
     */
    public void resizeImage(UnityRequest request) {
        ResizeImageRequest resizeImageRequest = request.getParam(ResizeImageRequest.class);
        ResizePolicy policy = ResizePolicy.Companion.fromInt(resizeImageRequest.resizePolicy);

        ImageUtilsController instance = ImageUtilsController.getInstance();
        instance.resizeImage(resizeImageRequest.key, resizeImageRequest.width, resizeImageRequest.height, policy, new Function2<String, byte[], Unit>() {
            @Override
            public Unit invoke(String key, byte[] bytes) {
                NativeObjectStore.getInstance().putBytes(key, bytes);
                ImageResponse response = new ImageResponse();
                response.originalKey = key;
                dispatchEvent(RESIZE_IMAGE_RESULT_KEY, response);
                return null;
            }
        });
    }

    public void putImageToCache(UnityRequest request) {
        PutImageToCacheRequest putImageToCacheRequest = request.getParam(PutImageToCacheRequest.class);
        ImageUtilsController instance = ImageUtilsController.getInstance();
        instance.putImageToCache(putImageToCacheRequest.key, new Function2<String, byte[], Unit>() {
            @Override
            public Unit invoke(String key, byte[] bytes) {
                Base64.encodeToString(bytes, Base64.NO_WRAP);

                // Stored under the key the controller passes back, which the event then reports as
                // originalKey.
                NativeObjectStore.getInstance().putBytes(key, bytes);
                ImageResponse response = new ImageResponse();
                response.originalKey = key;
                dispatchEvent(CACHE_IMAGE_RESULT_KEY, response);
                return null;
            }
        });
    }

    public void getImageFromCache(UnityRequest request) {
        GetImageFromCacheRequest getImageFromCacheRequest = request.getParam(GetImageFromCacheRequest.class);
        ImageUtilsController instance = ImageUtilsController.getInstance();
        // Follows the same pattern as putImageToCache, but reports under
        // GET_ITEM_FROM_CACHE_RESULT_KEY.
        instance.getImageFromCache(getImageFromCacheRequest.key, new Function2<String, byte[], Unit>() {
            @Override
            public Unit invoke(String key, byte[] bytes) {
                Base64.encodeToString(bytes, Base64.NO_WRAP);
                NativeObjectStore.getInstance().putBytes(key, bytes);
                ImageResponse response = new ImageResponse();
                response.originalKey = key;
                dispatchEvent(GET_ITEM_FROM_CACHE_RESULT_KEY, response);
                return null;
            }
        });
    }
}
