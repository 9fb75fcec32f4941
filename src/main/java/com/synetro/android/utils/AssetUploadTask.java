/*
 * Uploads one asset to its own callback URL through a Retrofit service that points at the upload
 * host and adds a User-Agent header to each request. Photo types are resized and written to a file
 * with the original EXIF copied back. Video is encoded first and uploaded from the encoder's
 * callback. Progress goes to AssetUploadedCallback: started just before the network call, then
 * completed or failed. Tasks compare by photoNumber, so they can be ordered in a priority queue or
 * executor.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.synetro.android.api.ApiRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.daos.AssetUpload;
import com.synetro.android.models.ImageResizeResult;
import com.synetro.android.responses.UploadAssetResponse;
import com.synetro.android.services.ApiService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class AssetUploadTask implements Runnable, Comparable<AssetUploadTask> {
    /**
     * The only key used by compareTo.
     */
    int photoNumber;
    Context context;
    AssetUpload assetUpload;
    UPLOAD_TYPE upload_type;
    AssetUploadedCallback assetUploadedCallback;
    ApiService uploadService;

    public static enum UPLOAD_TYPE {
        PHOTO_THUMBNAIL, PHOTO_FULLSIZE, PHOTO_SHARE, VIDEO, VIDEO_POST, PHOTO_PROFILE, LOCATION_POST
    }

    public AssetUploadTask(Context context, AssetUpload assetUpload, int photoNumber, UPLOAD_TYPE upload_type, AssetUploadedCallback assetUploadedCallback) {
        super();
        this.context = context;
        this.assetUpload = assetUpload;
        this.photoNumber = photoNumber;
        this.upload_type = upload_type;
        this.assetUploadedCallback = assetUploadedCallback;
        // Each task builds its own RestAdapter and service in the constructor.
        initializeUploaderService();
    }


    @Override
    public void run() {
        uploadAssetFile();
    }

    /**
     * Returns only -1 or 1, never 0. For photoNumbers 2 against 5 it gives -1, and two tasks with
     * equal numbers each compare as greater.
     */
    @Override
    public int compareTo(AssetUploadTask assetUploadTask) {
        return photoNumber < assetUploadTask.photoNumber ? -1 : 1;
    }

    private void uploadAssetFile() {
        final String callbackUrl = assetUpload.getCallback_url();
        // With no callback URL there is nothing to upload, so completion is reported without
        // onAssetUploadStarted ever firing.
        if (callbackUrl == null || callbackUrl.isEmpty()) {
            assetUploadedCallback.onAssetUploadCompleted();
        } else {
            TypedFile typedFile = null;
            // VIDEO_POST and LOCATION_POST reach default, upload nothing and report failure.
            switch (upload_type) {
                case PHOTO_THUMBNAIL:
                    typedFile = getThumbnailTypedFile(assetUpload);
                    uploadTypedFile(typedFile, callbackUrl);
                    break;
                case PHOTO_FULLSIZE:
                    typedFile = getFullsizeTypedFile(assetUpload);
                    uploadTypedFile(typedFile, callbackUrl);
                    break;
                case VIDEO:
                    // Asynchronous: the upload starts later, from the encoder callback, not within
                    // run().
                    fetchUploadVideoTypedFile(assetUpload);
                    break;
                // Profile and share photos go through the same full-size resize and upload as
                // PHOTO_FULLSIZE.
                case PHOTO_PROFILE:
                    typedFile = getFullsizeTypedFile(assetUpload);
                    uploadTypedFile(typedFile, callbackUrl);
                    break;
                case PHOTO_SHARE:
                    typedFile = getFullsizeTypedFile(assetUpload);
                    uploadTypedFile(typedFile, callbackUrl);
                    break;
                default:
                    assetUploadedCallback.onAssetUploadFailed();
                    break;
            }
        }
    }

    /**
     * The encoder gets the source URL, trim range and asset dimensions. Its output file is
     * uploaded with the asset's declared mime type and a callback URL read again from assetUpload.
     */
    private void fetchUploadVideoTypedFile(final AssetUpload assetUpload) {
        VideoEncoder videoEncoder = new VideoEncoder(context, assetUpload.getCluster_id(), assetUpload.getOriginal_asset_url(), assetUpload.getTrim_start(), assetUpload
                .getTrim_end(), assetUpload.getAsset_width(), assetUpload.getAsset_height(), new VideoEncoder.VideoEncoderCallback() {
            @Override
            public void onVideoEncoded(File outputFile, String filename) {
                String mime_type = assetUpload.getMime_type();
                uploadTypedFile(new TypedFile(mime_type, outputFile), assetUpload.getCallback_url());
            }
        });
        videoEncoder.start();
    }

    private void uploadTypedFile(TypedFile typedFile, String callbackUrl) {
        // Started is reported before the request is queued. With no callback executor set on the
        // RestAdapter, Retrofit 1 on Android delivers success and failure on the main thread.
        assetUploadedCallback.onAssetUploadStarted();
        uploadService.uploadAsset(typedFile, callbackUrl, new Callback<UploadAssetResponse>() {
            @Override
            public void success(UploadAssetResponse uploadAssetResponse, Response response) {
                assetUploadedCallback.onAssetUploadCompleted();
            }

            @Override
            public void failure(RetrofitError error) {
                assetUploadedCallback.onAssetUploadFailed();
            }
        });
    }

    private void initializeUploaderService() {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(ApplicationConstants.getUploadHost()).setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("User-Agent", ApiRequest.getUserAgentString());
            }
        }).build();
        uploadService = restAdapter.create(ApiService.class);
    }

    private TypedFile getFullsizeTypedFile(AssetUpload assetUpload) {
        // Resizes to the asset's target dimensions and passes its target quality on to the bitmap
        // writer.
        ImageResizeResult fullSizeResult = ImageResizer.resizeUrlFullsize(assetUpload.getOriginal_asset_url(), assetUpload.getTarget_width(), assetUpload.getTarget_height());
        return getTypedFile(fullSizeResult, assetUpload.getMime_type(), assetUpload.getTarget_quality());
    }

    private TypedFile getThumbnailTypedFile(AssetUpload assetUpload) {
        // Thumbnails are bounded by 640 by 640 and written with quality 0, whatever the asset's
        // own target quality is.
        ImageResizeResult thumbnailResizeResult = ImageResizer.resizeIdThumbnail(context, assetUpload.getImage_manager_id(), assetUpload.getOriginal_asset_url(), 640, 640);
        return getTypedFile(thumbnailResizeResult, assetUpload.getMime_type(), 0);
    }

    /**
     * Returns null when the resize gave no bitmap or the written file does not exist.
     */
    private TypedFile getTypedFile(ImageResizeResult fullSizeResult, String mime_type, float target_quality) {
        TypedFile typedFile = null;
        if (fullSizeResult != null && fullSizeResult.getBitmap() != null) {
            Bitmap resizedBitmap = fullSizeResult.getBitmap();
            // Only an exact "image/png" mime type selects PNG; any other value, including
            // "image/PNG", passes usePng false.
            boolean usePng = mime_type.equals("image/png");
            String filePath = Utils.writeBitmapToFile(context, resizedBitmap, usePng, target_quality);
            // A decoded Bitmap carries no metadata, so the original EXIF tags must be written back
            // into the new file.
            if (fullSizeResult.getOriginalExifData() != null) {
                writeExifDataToFile(filePath, fullSizeResult.getOriginalExifData());
            }
            File file = new File(filePath);
            if (file != null && file.exists()) {
                typedFile = new TypedFile(mime_type, file);
            }
        }
        return typedFile;
    }

    /**
     * IOExceptions are swallowed: if the file cannot be opened, nothing is written, and if saving
     * fails, the file keeps no copied tags.
     */
    private void writeExifDataToFile(String filePath, Map<String, String> originalExifData) {
        if (filePath != null) {
            ExifInterface exifInterface = null;
            try {
                exifInterface = new ExifInterface(filePath);
            } catch (IOException e) {
            }
            if (exifInterface != null && originalExifData != null) {
                Iterator<Map.Entry<String, String>> it = originalExifData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    exifInterface.setAttribute(pairs.getKey(), pairs.getValue());
                }
                try {
                    exifInterface.saveAttributes();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Receives upload progress. Completed also fires when there is no callback URL, and failed
     * fires on a network error or an unsupported upload type.
     */
    public static interface AssetUploadedCallback {
        void onAssetUploadStarted();

        void onAssetUploadCompleted();

        void onAssetUploadFailed();
    }
}
