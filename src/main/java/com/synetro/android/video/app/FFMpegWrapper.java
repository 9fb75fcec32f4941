/*
 * Runs a bundled ffmpeg binary as a child process to transcode video. On first construction the
 * binary is copied from a raw resource into the app's private "bin" directory and made executable.
 * processVideo builds the command line, and execProcess runs it while parsing ffmpeg's stderr for
 * timestamps. It posts progress fractions on the default EventBus tagged with clusterId. On a
 * non-zero exit it deletes the output and reports the collected log as an analytics event.
 */
package com.synetro.android.video.app;

import android.content.Context;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.VideoUploadProgressEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class FFMpegWrapper {

    /**
     * File name of the installed binary inside fileBinDir; installFromRaw and processVideo both
     * rely on it.
     */
    private static final String FFMPEG = "ffmpeg_v2";
    /**
     * Octal chmod mode giving the owner read, write and execute.
     */
    private static final String RWE_PERMISSION = "700";


    private EventBus eventBus = EventBus.getDefault();
    // buffer for reading/writing files
    private static final int FILE_WRITE_BUFFER_SIZE = 32256;


    String[] libraryAssets = {FFMPEG};
    Context context;
    File fileBinDir;
    private String clusterId;

    /**
     * Throws if the raw resource cannot be copied, leaving the caller without a usable wrapper.
     */
    public FFMpegWrapper( Context _context,String _clusterId) throws FileNotFoundException, IOException {
        context = _context;

        fileBinDir = context.getDir("bin", 0);
        clusterId = _clusterId;
        //make sure the ffmpeg binary is installed and has execute privileges

        //if not installed, then install it from the raw resource

        if (!new File(fileBinDir, libraryAssets[0]).exists()) {
            // Only existence is checked, so an already present file is neither replaced nor
            // re-chmodded.
            installFromRaw(fileBinDir);
        }

    }

    public boolean installFromRaw(File installFolder) throws IOException, FileNotFoundException {

        InputStream is = context.getResources().openRawResource(R.raw.ffmpeg_v2);
        File outFile = new File(installFolder, FFMPEG);
        return streamToFile(is, outFile, false, false, RWE_PERMISSION);


    }

    /**
     * Copies a stream to a file, closes both streams and then chmods the file to the given mode.
     * With zip true, only the first entry of the archive is read. It returns true whenever no
     * exception is thrown.
     */
    public static boolean streamToFile (InputStream stm, File outFile, boolean append, boolean zip, String mode) throws IOException {

        byte[] buffer = new byte[FILE_WRITE_BUFFER_SIZE];
        int bytecount = 0;
        OutputStream stmOut = new FileOutputStream(outFile, append);

        if (zip) {
            ZipInputStream zis = new ZipInputStream(stm);

            zis.getNextEntry();

            stm = zis;
        }

        //read the input stream and write to output
        while ((bytecount = stm.read(buffer)) > 0) {
            stmOut.write(buffer, 0, bytecount);
        }


        //close output stream, input stream
        stmOut.close();
        stm.close();

        //set permission, and wait for it: the file is run right after
        Process chmod = Runtime.getRuntime().exec("chmod " + mode + " " + outFile.getAbsolutePath());
        try {
            chmod.waitFor();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, but the method still returns true without confirming
            // that chmod finished.
            Thread.currentThread().interrupt();
        }

        return true;

    }


    /**
     * Drains stderr line by line until ffmpeg closes it, then waits for exit. Reading to EOF first
     * keeps the child from blocking on a full pipe.
     */
    private void execProcess(String[] cmds, File outputFile,String fileName, int trimDurationSeconds) throws Exception {


        ProcessBuilder pb = new ProcessBuilder(cmds);
        Process process = pb.start();

        BufferedReader r = new BufferedReader(new InputStreamReader(process.getErrorStream()));


        StringBuilder log = new StringBuilder();
        String line;
        double lastProgress = 0;
        while ((line = r.readLine()) != null) {

            log.append(line).append('\n');

            // ffmpeg -stats reports the encoded time; its seconds part drives the progress
            Pattern pattern = Pattern.compile("[0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{2}");
            Matcher matcher = pattern.matcher(line);

            if (matcher.find()) {

                String progressTimestamp = matcher.group(0);
                // Converts HH:MM:SS.xx to seconds: "00:01:07.50" yields 67.50.
                String totalTimestamp = progressTimestamp.substring(6, 11);
                double currentSeconds = Integer.parseInt(progressTimestamp.substring(0, 2)) * 3600
                        + Integer.parseInt(progressTimestamp.substring(3, 5)) * 60
                        + Double.valueOf(totalTimestamp);

                // A fraction rather than a percentage: 67.5 s into a 135 s trim gives 0.5. A
                // duration of 0 yields Infinity, not an exception.
                double progressPercentage = (currentSeconds / (double) trimDurationSeconds);

                // Equal consecutive readings are posted only once.
                if (progressPercentage != lastProgress) {
                    lastProgress = progressPercentage;
                    eventBus.post(new VideoUploadProgressEvent(clusterId, true, progressPercentage));
                }
            }

        }

        process.waitFor();

        // A failed encode does not throw; the partial output is removed and the full stderr log is
        // sent as an event.
        if ( process.exitValue() != 0 ) {

            outputFile.delete();
            Map<String,String> params = new HashMap<String, String>(  );
            params.put( "Error Stream",log.toString());
            ClusterApplication.getInstance().trackEvent( "Video Encoding Failed",params);
        }

    }

    /**
     * Placing -ss after -i makes ffmpeg seek on the output side, decoding and discarding frames up
     * to trimStart. Audio is copied unchanged while video is re-encoded to H.264 at width x
     * height.
     */
    public void processVideo(File input, File output, String format, int width, int height, int trimStart, int trimDuration, String videoFilter, String fileName) throws Exception {
        File ffmpegBin = new File(fileBinDir, FFMPEG);

        String videoFilterString = videoFilter;
        if(videoFilterString == null){
            videoFilterString = "null";
        }

        String[] ffmpegCommand = new String[]{
                ffmpegBin.getAbsolutePath(),
                "-v","error", // Only log errors
                "-i", input.getPath(), // input file name
                "-acodec", "copy", // copy audio stream
                "-preset", "veryfast", // increase speed of compression
                "-s", width + "x" + height, // set resolution
                "-map_metadata", "-1", // remove metadata
                "-movflags", "faststart", // optimize for web
                "-codec:v", "libx264", // encode video using h264
                "-vf", videoFilterString, // flip or rotate video
                "-ss", trimStart + "", // trim start, in seconds
                "-t", ""+trimDuration, // video length
                "-f", format, // file format
                "-y", // overwrite output file if it already exists
                "-stats",
                output.getPath()}; // output file name

        execProcess(ffmpegCommand, output,fileName, trimDuration);

    }

    public interface ShellCallback {

        public void shellOut(char[] msg);
    }
}
