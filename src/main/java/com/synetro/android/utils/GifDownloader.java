/*
 * Fetches a URL with HttpURLConnection into memory on a new thread per downloadGif call: download
 * returns the whole body as bytes, or null on a non-200 status or any IOException, and the thread
 * calls the listener only for non-null bytes. The listener runs off the main thread, so any view
 * work in it has to be moved to the main thread.
 */
package com.synetro.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an animated GIF's bytes on a background thread and hands them to the listener, on that
 * thread. Nothing is reported when the download fails.
 */
public class GifDownloader {

    public interface OnGifDownloadedListener {
        void onGifDownloaded(byte[] bytes);
    }

    private final String url;
    private final OnGifDownloadedListener listener;

    public GifDownloader(String url, OnGifDownloadedListener listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Each call starts its own thread and nothing cancels it, so two calls download twice and may
     * call the listener twice.
     */
    public void downloadGif() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes = download();
                if (bytes != null) {
                    listener.onGifDownloaded(bytes);
                }
            }
        }).start();
    }

    private byte[] download() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, including other 2xx codes, ends the download with null
            // before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream; each chunk of up to 8192 bytes is appended, so the
            // whole file is held in memory before the listener sees it.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success, on the non-200 early return and after an IOException, closing the
            // stream before the connection is disconnected.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
