/*
 * Trims, scales and rotates a video file off the main thread, then registers the result with the
 * media scanner and reports it through a callback. start() spawns a thread that runs encode().
 * encode() first derives the trim seconds and rotation filter into fields, then passes them
 * through the getters to FFMpegWrapper.processVideo. It writes into a fixed album directory under
 * a generated name. After that it scans the new file, and the callback fires once the scan
 * completes.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.video.app.FFMpegWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoEncoder {

    private Context context;

    private static final String ALBUM_NAME = "Cluster Videos";
    private static final String MP4 = "mp4";

    String filepath;
    String clusterId;

    int videoWidth;
    int videoHeight;
    /**
     * Millisecond offsets into the source, judging by the division by 1000 in
     * calculateTrimStartDurationSeconds.
     */
    int trimStart;
    int trimEnd;
    /**
     * Derived seconds, valid only after calculateTrimStartDurationSeconds has run inside encode().
     */
    int trimStartSeconds;
    int trimDurationSeconds;

    String videoFilter;
    VideoEncoderCallback videoEncoderCallback;

    /**
     * Invoked from the media scanner's completion listener with the output file and its generated
     * name.
     */
    public interface VideoEncoderCallback{
        void onVideoEncoded(File file,String filename);
    }

    /**
     * Compared against the string returned for METADATA_KEY_VIDEO_ROTATION to choose an ffmpeg
     * filter.
     */
    public static final String ROTATION_90 = "90";
    public static final String ROTATION_180 = "180";
    public static final String ROTATION_270 = "270";


    public VideoEncoder(Context context, String clusterId, String filepath, int trimStart, int trimEnd, int videoWidth, int videoHeight, VideoEncoderCallback videoEncoderCallback){
        this.context = context;
        this.clusterId = clusterId;
        this.filepath = filepath;
        this.trimStart =trimStart;
        this.trimEnd = trimEnd;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoEncoderCallback = videoEncoderCallback;
    }

    /**
     * Returns at once; each call starts a new thread and a new encode of the same file.
     */
    public void start(){
        Thread encodingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        });
        encodingThread.start();
    }

    private void encode(){


        // With a null or empty path nothing is encoded or scanned, so the callback never fires.
        if(filepath!=null && !filepath.isEmpty()){



            FFMpegWrapper ffMpegWrapper =null;

            try {
                ffMpegWrapper = new FFMpegWrapper(context,clusterId);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The same generated name is used for the output File, the scan path and the callback
            // argument.
            String filename = Utils.generateFileName(MP4);

            File directory = Utils.getAlbumStorageDir(ALBUM_NAME);
            final File outputFile = new File(directory,filename);

            File input = new File(filepath);

            // Both steps must run before processVideo, because the getters it reads return these
            // freshly set fields.
            calculateTrimStartDurationSeconds();
            calculateVideoFilter();

            try {
                // A non-zero ffmpeg exit is handled inside the wrapper without throwing, so only
                // launch or I/O errors reach this catch.
                ffMpegWrapper.processVideo(input, outputFile, MP4, getVideoWidth(), getVideoHeight(), getTrimStartSeconds(), getTrimDurationSeconds(), getVideoFilter(), filename);
            } catch (Exception e) {
                // The failure is reported as an analytics event carrying the exception's text.
                Map<String,String> params = new HashMap<>();
                params.put( "Stack Trace", e.toString() );

                e.printStackTrace();
                ClusterApplication.getInstance().trackEvent( "Encode Video Failed", params );
                e.printStackTrace();
            }
            // Rebuilds the output path as directory plus "/" plus filename, matching outputFile.
            // The scan and callback run whether or not processVideo threw.
            StringBuilder path = new StringBuilder(directory.toString());
            path.append( "/" );
            path.append( filename );

            MediaScannerConnection.OnScanCompletedListener scanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted( String path, Uri uri ) {
                    videoEncoderCallback.onVideoEncoded(outputFile,filename);
                }
            };
            MediaScannerConnection.scanFile( context, new String[]{path.toString()}, null, scanCompletedListener );
        }
    }


    /**
     * Start is floored and duration rounded, e.g. trimStart=1500, trimEnd=9800 gives start 1 s and
     * duration round(8.3)=8 s.
     */
    private void calculateTrimStartDurationSeconds() {

        int trimDurationMilliSeconds = trimEnd - trimStart;

        int trimStartSeconds = (int) Math.floor( trimStart / 1000.0 );
        int trimDurationSeconds = (int) Math.round( trimDurationMilliSeconds / 1000.0 );


        setTrimStartSeconds( trimStartSeconds );
        setTrimDurationSeconds( trimDurationSeconds );

    }


    /**
     * Reads the rotation tag and maps 90 to ffmpeg's transpose=1, 180 to a double flip and 270 to
     * transpose=2.
     */
    private void calculateVideoFilter() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        String rotationMetadata;
        try {
            mmr.setDataSource( context, Uri.parse( filepath ) );
            rotationMetadata = mmr.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION );
        } finally {
            try {
                mmr.release();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        // A missing tag or any other angle leaves the filter null; processVideo then passes
        // ffmpeg's pass-through "null" filter.
        String videoFilter = null;
        if ( rotationMetadata != null ) {
            if ( rotationMetadata.equals( ROTATION_90 ) ) {
                videoFilter = "transpose=1";
            } else if ( rotationMetadata.equals( ROTATION_180 ) ) {
                videoFilter = "vflip,hflip";
            } else if ( rotationMetadata.equals( ROTATION_270 ) ) {
                videoFilter = "transpose=2";
            }
        }

        setVideoFilter( videoFilter );
    }

    /**
     * Read by encode when building the ffmpeg arguments; the setters are how the calculate methods
     * store their results.
     */
    public int getTrimStartSeconds() {
        return trimStartSeconds;
    }

    public void setTrimStartSeconds( int trimStartSeconds ) {
        this.trimStartSeconds = trimStartSeconds;
    }

    public int getTrimDurationSeconds() {
        return trimDurationSeconds;
    }

    public void setTrimDurationSeconds( int trimDurationSeconds ) {
        this.trimDurationSeconds = trimDurationSeconds;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth( int videoWidth ) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight( int videoHeight ) {
        this.videoHeight = videoHeight;
    }

    public String getVideoFilter() {
        return videoFilter;
    }

    public void setVideoFilter( String videoFilter ) {
        this.videoFilter = videoFilter;
    }
}
