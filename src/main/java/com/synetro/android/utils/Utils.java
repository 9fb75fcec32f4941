package com.synetro.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.synetro.android.events.PhotoUploadProgressEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Shared helpers: screen metrics, phone number formatting, bitmap files and cache, upload progress
 * and static map urls.
 */
public class Utils {

    private static final String DEFAULT_REGION = "US";
    private static final String STATIC_MAP_ENDPOINT = "https://maps.googleapis.com/maps/api/staticmap";
    private static final int STATIC_MAP_MAX_SIZE = 640;
    private static final int DEFAULT_JPEG_QUALITY = 90;

    /**
     * Cluster types offered when creating a cluster, in display order, each with the name a new
     * cluster of that type starts with.
     */
    public static final Map<String, String> clusterTypesMap;

    static {
        Map<String, String> types = new LinkedHashMap<String, String>();
        types.put("Family", "Our Family");
        types.put("Friends", "Friends");
        types.put("Trip", "Our Trip");
        types.put("Event", "Our Event");
        types.put("Wedding", "Our Wedding");
        types.put("Baby", "Our Baby");
        types.put("Team", "Our Team");
        types.put("Other", "Our Space");
        clusterTypesMap = Collections.unmodifiableMap(types);
    }

    /**
     * Decoded feed images by post id; an eighth of the VM's memory, measured in kilobytes.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /*----------------------------------------------
     * Screen metrics
     *--------------------------------------------*/

    /**
     * Pixels in one dp, e.g. 2.0 on an xhdpi screen.
     */
    public static float getNumberPxInDp(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Pixels in the given number of dp.
     */
    public static float getNumberPxInDp(Context context, int dp) {
        return dp * getNumberPxInDp(context);
    }

    /**
     * Scaled pixels (sp) in the given number of pixels, for TextView.setTextSize.
     */
    public static float getNumberSpInPx(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /*----------------------------------------------
     * Phone numbers
     *--------------------------------------------*/

    private static String getDefaultRegion() {
        String country = Locale.getDefault().getCountry();
        return (country == null || country.isEmpty()) ? DEFAULT_REGION : country;
    }

    /**
     * The number in E.164 form (e.g. "+15555550100"), or null when it is not a valid number for
     * the device's region or, with a leading '+', for its own country.
     */
    public static String validatePhoneNumber(String phoneNumber) {
        return validatePhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * The number in the given format, or null when it cannot be parsed or is not a valid number.
     */
    public static String validatePhoneNumber(String phoneNumber, PhoneNumberUtil.PhoneNumberFormat format) {
        if (phoneNumber == null) {
            return null;
        }
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(phoneNumber, getDefaultRegion());
            if (!phoneNumberUtil.isValidNumber(number)) {
                return null;
            }
            return phoneNumberUtil.format(number, format);
        } catch (NumberParseException e) {
            return null;
        }
    }

    /**
     * Formats the digits typed so far the way the device's region writes numbers, e.g. "555010"
     * becomes "555-010"; null for empty input.
     */
    public static String formatPartialPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(getDefaultRegion());
        String formatted = null;
        for (char c : phoneNumber.toCharArray()) {
            if (Character.isDigit(c) || c == '+') {
                formatted = formatter.inputDigit(c);
            }
        }
        return formatted;
    }

    /*----------------------------------------------
     * Browser
     *--------------------------------------------*/

    /**
     * The activity that opens web links by default, or null when there is none or the user has
     * not chosen one (the system chooser would answer).
     */
    public static ComponentName getDefaultBrowserComponent(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return null;
        }
        String packageName = resolveInfo.activityInfo.packageName;
        if (packageName == null || packageName.equals("android")) {
            return null;
        }
        return new ComponentName(packageName, resolveInfo.activityInfo.name);
    }

    /*----------------------------------------------
     * Files and bitmaps
     *--------------------------------------------*/

    /**
     * The album folder in the shared Pictures directory, created when missing.
     */
    public static File getAlbumStorageDir(String albumName) {
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * A file name made of the current time and the extension, e.g. "20240131_154501_123.mp4".
     */
    public static String generateFileName(String extension) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return timestamp + "." + extension;
    }

    /**
     * Writes the bitmap into the app's cache folder and returns the file's path, or null when it
     * cannot be written. The quality is a JPEG quality as a fraction (0.8) or a percentage (80);
     * 0 or less means the default quality. PNG ignores it.
     */
    public static String writeBitmapToFile(Context context, Bitmap bitmap, boolean isPng, float quality) {
        int jpegQuality;
        if (quality <= 0) {
            jpegQuality = DEFAULT_JPEG_QUALITY;
        } else if (quality <= 1) {
            jpegQuality = Math.round(quality * 100);
        } else {
            jpegQuality = Math.min(100, Math.round(quality));
        }

        File directory = new File(context.getCacheDir(), "uploads");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, UUID.randomUUID().toString() + (isPng ? ".png" : ".jpg"));

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            boolean written = bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
            return written ? file.getAbsolutePath() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : memoryCache.get(key);
    }

    public static void addBitmapToMemCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * A blurred copy of the bitmap: a box blur of the given radius run three times in each
     * direction, which comes close to a gaussian blur. The source is left as it is.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, true);
            boxBlur(buffer, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from in to out, clamping at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), w, horizontal)];
                a += (p >>> 24); r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[index(line, i, w, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[index(line, clamp(i - radius, length), w, horizontal)];
                int entering = in[index(line, clamp(i + radius + 1, length), w, horizontal)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int index(int line, int position, int w, boolean horizontal) {
        return horizontal ? line * w + position : position * w + line;
    }

    private static int clamp(int position, int length) {
        return position < 0 ? 0 : (position >= length ? length - 1 : position);
    }

    /*----------------------------------------------
     * Upload progress
     *--------------------------------------------*/

    /**
     * How far through its own upload one asset is at a step, from 0 to 1.
     */
    private static double stepFraction(PhotoUploadProgressEvent.STEP step, double singleProgress) {
        if (step == null) {
            return 0;
        }
        switch (step) {
            case UPLOAD_STARTED:
                return 0.1 + 0.8 * Math.max(0, Math.min(1, singleProgress));
            case UPLOAD_COMPLETED:
                return 0.9;
            case NOTIFY:
                return 1;
            case RESIZE:
            default:
                return 0;
        }
    }

    /**
     * Percentage (0-100) of a batch of photo uploads: each photo has an equal share, and photo
     * number N (counted from 1) of the batch adds its own step progress to the N-1 done before it.
     */
    public static int calculatePhotoUploadProgress(int photosCount, int photoNumber, PhotoUploadProgressEvent.STEP step, double singleProgress) {
        if (photosCount <= 0) {
            return 0;
        }
        double done = (Math.max(photoNumber, 1) - 1 + stepFraction(step, singleProgress)) / photosCount;
        return (int) Math.round(Math.max(0, Math.min(1, done)) * 100);
    }

    /**
     * Percentage (0-100) of a video upload: video preparation takes the first 80%, so the upload of
     * the prepared files fills the last 20%.
     */
    public static int calculateVideoUploadProgress(int videosCount, int videoNumber, PhotoUploadProgressEvent.STEP step) {
        if (videosCount <= 0) {
            return 80;
        }
        double done = (Math.max(videoNumber, 1) - 1 + stepFraction(step, 0)) / videosCount;
        return 80 + (int) Math.round(Math.max(0, Math.min(1, done)) * 20);
    }

    /*----------------------------------------------
     * Maps
     *--------------------------------------------*/

    /**
     * Url of a static map image centred on the location with a marker, sized width x height pixels
     * (scaled down to the service's 640 limit and asked at double scale when larger). The zoom
     * makes the accuracy radius (metres) fill about a quarter of the width; no accuracy gives a
     * street-level zoom.
     */
    public static String generateStaticMapImage(double latitude, double longitude, int width, int height, float accuracy) {
        int scale = 1;
        if (width > STATIC_MAP_MAX_SIZE || height > STATIC_MAP_MAX_SIZE) {
            scale = 2;
            double factor = STATIC_MAP_MAX_SIZE / (double) Math.max(width, height);
            width = Math.max(1, (int) (width * factor));
            height = Math.max(1, (int) (height * factor));
        }

        int zoom = 15;
        if (accuracy > 0 && width > 0) {
            // Metres per pixel at zoom 0 on this latitude: 156543.03 * cos(latitude)
            double metresPerPixelAtZoom0 = 156543.03392 * Math.cos(Math.toRadians(latitude));
            double wantedMetresPerPixel = (4 * accuracy) / width;
            zoom = (int) Math.floor(Math.log(metresPerPixelAtZoom0 / wantedMetresPerPixel) / Math.log(2));
            zoom = Math.max(3, Math.min(18, zoom));
        }

        String center = String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
        return STATIC_MAP_ENDPOINT
                + "?center=" + center
                + "&zoom=" + zoom
                + "&size=" + width + "x" + height
                + "&scale=" + scale
                + "&markers=" + Uri.encode("color:red|" + center);
    }
}
