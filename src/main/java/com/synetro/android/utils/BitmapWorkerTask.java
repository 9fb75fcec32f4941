package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;

import java.io.IOException;

/**
 * Loads an image in the background and keeps it in the memory cache under a key, so a later bind
 * can show it at once (Utils.getBitmapFromMemCache). Parameters: the image url, then the key.
 */
public class BitmapWorkerTask extends android.os.AsyncTask<String, Void, Bitmap> {

    private final Context context;

    public BitmapWorkerTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String url = params[0];
        String key = params[1];
        try {
            Bitmap bitmap = Picasso.with(context).load(url).get();
            Utils.addBitmapToMemCache(key, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
