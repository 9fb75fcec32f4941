/*
 * Downloads a photo or video by URL through the application's Volley request queue and saves the
 * bytes into an album directory, then shows a saved toast and runs a media scan. downloadPhoto or
 * downloadVideo picks the URL and calls makeDownloadRequest. Its parseNetworkResponse writes the
 * file through writeFileToStream on Volley's worker thread, and the saved toast comes back through
 * handler. Photos need the constructor taking ImageUrls and videos the one taking VideoUrls, since
 * each download method reads only the field its own constructor sets.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.models.VideoUrls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * For downloading both photos and videos
 *
 */
public class PhotoDownloader {

    public enum SavePhotoOptions {
        VIDEO,
        HIGH_RESOLUTION,
        LOW_RESOLUTION,
        CANCEL
    }

    private Context context;
    private SavePhotoOptions option;
    private VideoUrls videoUrls;
    private ImageUrls imageUrls;

    private static final String ALBUM_NAME = "Cluster Photos";
    private static final String JPG = "jpeg";
    private static final String PNG = "png";
    private static final String MP4 = "mp4";
    private static final String IMAGEPNG = "image/png";
    /**
     * Sent as Message.arg1 so handler knows which saved toast to show.
     */
    private static final int PHOTO_ARG = 1;
    private static final int VIDEO_ARG = 2;

    public PhotoDownloader(Context context, SavePhotoOptions option, ImageUrls imageUrls) {
        this.context = context;
        this.option = option;
        this.imageUrls = imageUrls;
    }

    public PhotoDownloader(Context context, VideoUrls videoUrls) {
        this.context = context;
        this.videoUrls = videoUrls;
    }

    public void downloadPhoto() {
        Toast.makeText(context, context.getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();

        // HIGH_RESOLUTION saves the full-size image; every other option, including the null left
        // by the video constructor, saves the fullscreen one.
        String urlToSave = (option == SavePhotoOptions.HIGH_RESOLUTION) ?
                imageUrls.getFullsize() : imageUrls.getFullscreen();
        makeDownloadRequest(urlToSave, false);
    }

    public void downloadVideo() {
        Toast.makeText(context, context.getResources().getString(R.string.downloading), Toast.LENGTH_SHORT).show();

        String videoUrlToSave = videoUrls.getFullsize();
        makeDownloadRequest(videoUrlToSave, true);
    }

    private void makeDownloadRequest(String urlToSave, final boolean isVideo) {
        Request<Boolean> request = new JsonRequest<Boolean>(Request.Method.GET, urlToSave, null,
                new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                if(response) {

                }
            }
        },
                new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        })
        {
            @Override
            protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread, so the file is written before the response is
                // delivered. The extension is png only when Content-Type equals image/png exactly:
                // a header with parameters such as a charset gives jpeg, and videos are always
                // mp4.
                String contentType= response.headers.get("Content-Type");
                String fileType = (isVideo) ? MP4 :
                        (contentType != null && contentType.equals(IMAGEPNG)) ? PNG : JPG;

                writeFileToStream(response.data, fileType, isVideo);

                Response<Boolean> boolResponse = Response.success(true,
                        HttpHeaderParser.parseCacheHeaders(response));
                return boolResponse;
            }
        };
        ClusterApplication.getInstance().getRequestQueue().add(request);
    }

    private void writeFileToStream(byte[] pictureData, String fileType, boolean isVideo) {
        // Name the file
        Time time = new Time();
        time.setToNow();
        // Named by the current time in whole seconds, with a numeric suffix added when a file of
        // that name already exists, so a later save doesn't overwrite an earlier one.
        String baseName = String.valueOf(time.toMillis(false) / 1000);
        String fileName = baseName.concat(".")
                .concat(fileType);

        File directoryFile = Utils.getAlbumStorageDir(ALBUM_NAME);
        File file = new File(directoryFile, fileName);

        // Write the file to disk
        OutputStream outputStream = null;
        // The existence check and the opening of the stream, which creates the file, share one
        // lock on the class. This keeps two downloads in this process that finish in the same
        // second from picking the same name. Example: if 123.jpeg exists, the loop tries
        // 123_1.jpeg, then 123_2.jpeg, until a name is free.
        synchronized (PhotoDownloader.class) {
            for (int suffix = 1; file.exists(); suffix++) {
                fileName = baseName.concat("_").concat(String.valueOf(suffix)).concat(".")
                        .concat(fileType);
                file = new File(directoryFile, fileName);
            }
            try {
                outputStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
        }

        if(outputStream != null) {
            try {
                // If writing fails, the method returns before the toast and the scan; finally
                // closes the stream in either case.
                IOUtils.write(pictureData, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
        }

        // The saved toast is sent only once the file has been opened and written.
        Message msg = handler.obtainMessage();
        if(isVideo) {
            msg.arg1 = VIDEO_ARG;
        } else {
            msg.arg1 = PHOTO_ARG;
        }
        handler.sendMessage(msg);

        // Scan the photo so that it displays in your gallery
        String path = directoryFile.toString().concat("/").concat(fileName);
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }

    /**
     * Built with Handler's default constructor, so it is bound to the Looper of the thread that
     * creates this PhotoDownloader, and the toasts show there rather than on Volley's thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.arg1 == PHOTO_ARG) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.saved_photo), Toast.LENGTH_SHORT).show();
            } else if (msg.arg1 == VIDEO_ARG) {
                Toast.makeText(context,
                        context.getResources().getString(R.string.saved_video), Toast.LENGTH_SHORT).show();
            }
        }
    };

}
