/*
 * Scales, rotates and measures photos stored on the device, turning a MediaStore thumbnail or a
 * whole image file into an upright bitmap whose longer side matches a requested length. Both
 * resize paths run in the same order. They get a source bitmap or its bounds, compute target sides
 * from the longer source side, and read the EXIF orientation through checkRotation to build a
 * rotation matrix. They then copy selected EXIF tags with copyExifData and wrap the bitmap and
 * tags in an ImageResizeResult. When no bitmap can be produced, the failure is sent as an
 * analytics event through the application singleton and the method returns null.
 */
package com.synetro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;

import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ImageResizeResult;
import com.synetro.android.models.Size;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility functions for dynamically resizing bitmaps to the appropriate size
 *
 */
public class ImageResizer {

    /**
     * Keys and values for the properties attached to analytics events; ERROR_MESSAGE is the event
     * name for each event the two resize methods send.
     */
    private static final String KIND = "Kind";
    private static final String THUMBNAIL = "Thumbnail";
    private static final String ASSET_URL = "Asset Url";
    private static final String ERROR_MESSAGE = "ImageResizer Null Bitmap";
    private static final String FALLBACK_STATUS = "Fallback Status";
    private static final String YES = "Yes";
    private static final String IMAGE_ROTATED = "Image Rotated";
    private static final String NO = "No";
    private static final String FULLSIZE = "Fullsize";

    // Exif tags copied over from the original file
    static String[] exifProperties = {
            "FNumber",
            ExifInterface.TAG_DATETIME,
            "ExposureTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_IMAGE_WIDTH,
            "ISOSpeedRatings",
            "Make",
            "Model",
            ExifInterface.TAG_ORIENTATION,
            "WhiteBalance"
    };

    /**
     * Takes an image from the MediaStore on the phone and returns a thumbnail for it, to be used
     * in the grid
     */
    public static ImageResizeResult resizeIdThumbnail(Context context, int id,
                                                      String fileLocation, int desiredWidth, int desiredHeight) {

        // Grid photos only care about the largest dimension
        double desiredLength = (desiredWidth > desiredHeight) ? desiredWidth : desiredHeight;

        // Shared by each event this method sends; KIND marks them as thumbnail events, while the
        // full-size path sends FULLSIZE.
        Map<String, String> extraProperties = new HashMap<>();
        extraProperties.put(KIND, THUMBNAIL);
        extraProperties.put(ASSET_URL, fileLocation);

        // Get the thumbnail from the MediaStore
        Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, null);

        // Fall back because sometimes the getThumbnail call doesn't return a thumbnail
        if(bm == null) {
            // Decodes the whole file at its own resolution; the scaling below then brings it to
            // the requested length like any thumbnail.
            bm = BitmapFactory.decodeFile(fileLocation);
            if(bm == null) {
                // With neither source available, the event records Fallback Status No and the
                // method returns null, so callers must handle a null result.
                extraProperties.put(FALLBACK_STATUS, NO);
                ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
                return null;
            } else {
                // The fallback worked, but an event is still sent, with status Yes, and processing
                // goes on with the decoded bitmap.
                extraProperties.put(FALLBACK_STATUS, YES);
                ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
            }
        }

        double newHeight;
        double newWidth;
        // The longer side becomes desiredLength and the other side is scaled by the same ratio,
        // which keeps the aspect ratio. Example: a desired size of 200x150 gives length 200. A
        // 512x384 bitmap then has ratio 200/512 = 0.390625, so the target is 200 wide and 150
        // high. A square bitmap takes the else branch, and smaller bitmaps are enlarged the same
        // way.
        if(bm.getHeight() > bm.getWidth()) {
            double scaleRatio = desiredLength / (double) bm.getHeight();
            newHeight = desiredLength;
            newWidth = scaleRatio * bm.getWidth();
        } else {
            double scaleRatio = desiredLength / (double) bm.getWidth();
            newWidth = desiredLength;
            newHeight = scaleRatio * bm.getHeight();
        }

        int rotation;
        Matrix matrix = null;
        // EXIF orientation 3 is a half turn, 6 a quarter turn clockwise and 8 a quarter turn
        // counterclockwise; any other value, including the default 1, leaves matrix null and the
        // bitmap unrotated.
        rotation = checkRotation(fileLocation);

        if(rotation == 3) {
            matrix = new Matrix();
            matrix.postRotate(180);
        } else if (rotation == 6) {
            matrix = new Matrix();
            matrix.postRotate(90);

            double temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
        } else if (rotation == 8) {
            matrix = new Matrix();
            matrix.postRotate(-90);

            double temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
        }

        // Read from the file even when the bitmap came from the MediaStore, so the tags describe
        // the original photo.
        Map<String, String> originalexifData = copyExifData(fileLocation);
        ImageResizeResult result = null;
        if(matrix != null) {
            // Rotating first and scaling second lets the already swapped newWidth and newHeight
            // apply to the upright image.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            if(rotatedBitmap != null) {
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(rotatedBitmap, (int) newWidth, (int) newHeight, true);
                result = new ImageResizeResult(scaleBitmap, originalexifData);
            } else {
                // Marks that the failure came from rotation, not from decoding.
                extraProperties.put(IMAGE_ROTATED, YES);
                ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
                result = null;
            }
        } else {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bm, (int)newWidth, (int)newHeight, true);
            if(scaledBitmap != null) {
                result = new ImageResizeResult(scaledBitmap, originalexifData);
            } else {
                ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
                result = null;
            }
        }
        // Null here means that no bitmap could be decoded, or that rotation or scaling produced
        // none.
        return result;
    }

    /**
     * Returns the file's EXIF orientation value, or 1 (normal) when the path is null, the tag is
     * absent, or EXIF reading throws an IOException, which is sent as an analytics event with its
     * message.
     */
    public static int checkRotation(String fileLocation) {
        int rotation;
        ExifInterface exifInterface = null;
        if(fileLocation != null) {
            try {
                exifInterface = new ExifInterface(fileLocation);
            } catch(IOException ex) {
                Map<String, String> params = new HashMap<>();
                params.put("File Location", fileLocation);
                params.put("Stacktrace", ex.getMessage());
                ClusterApplication.getInstance().trackEvent("Exif Interface Rotation Exception", params);
            }
        }

        if(exifInterface != null) {
            rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } else {
            rotation = 1;
        }
        return rotation;

    }

    /**
     * Populate the BitmapFactory.Options object and get the default size from the photo
     */
    public static Size getSizeWithRotationFromBitmapFactory(String fileLocation) {
        // Only the header is decoded, so outWidth and outHeight are filled without allocating
        // pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileLocation, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int rotation = checkRotation(fileLocation);
        int swap;
        // Orientations 6 and 8 are quarter turns, so a file stored as 4000x3000 is reported as
        // 3000x4000, its size when shown upright.
        if(rotation == 6 || rotation == 8) {
            swap = width;
            width = height;
            height = swap;
        }

        Size size = new Size(width, height);
        return size;

    }

    /**
     * Populate the Exif Interface and get the default size from the photo
     */
    public static Size getSizeWithRotationFromExifInterface(String fileLocation) {
        // Takes the size from the EXIF width and length tags instead of decoding; the result is
        // 0x0 when the path is null, reading fails or the tags are missing.
        ExifInterface exifInterface = null;
        if(fileLocation != null) {
            try {
                exifInterface = new ExifInterface(fileLocation);
            } catch(IOException ex) {

                Map<String, String> params = new HashMap<>();
                params.put("File Location", fileLocation);
                params.put("Stacktrace", ex.getMessage());
                ClusterApplication.getInstance().trackEvent("Exif Interface Size Exception", params);
            }
        }

        int width = 0;
        int height = 0;
        if(exifInterface != null) {
            width = exifInterface.getAttributeInt(
                    ExifInterface.TAG_IMAGE_WIDTH, 0);

            height = exifInterface.getAttributeInt(
                    ExifInterface.TAG_IMAGE_LENGTH, 0);
        }

        int rotation = checkRotation(fileLocation);
        int swap;
        if(rotation == 6 || rotation == 8) {
            swap = width;
            width = height;
            height = swap;
        }

        Size size = new Size(width, height);

        return size;

    }

    /**
     * Takes an image from a file and returns a photo for high resolution
     */
    public static ImageResizeResult resizeUrlFullsize(String fileLocation) {
        // A square 2448 target caps the longer side of the result at 2448 pixels in either
        // orientation.
        int desiredWidth = 2448;
        int desiredHeight = 2448;
        return resizeUrlFullsize(fileLocation, desiredWidth, desiredHeight);
    }

    /**
     * Takes an image from a file and returns a photo for the appropriate resolution
     */
    public static ImageResizeResult resizeUrlFullsize(String fileLocation, int desiredWidth, int desiredHeight) {

        // Decode only the bounds first to get the size of the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass gives the source size, so targets can be computed before the full
        // decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileLocation, options);
        options.inJustDecodeBounds = false;

        int width = options.outWidth;
        int height = options.outHeight;

        double desiredLength = (desiredWidth > desiredHeight) ? desiredWidth : desiredHeight;

        double newHeight;
        double newWidth;
        // Same longer-side scaling as the thumbnail path, but from the header size. A 4000x3000
        // file with length 2448 gets ratio 0.612 and target 2448x1836, which becomes 1836x2448 for
        // orientation 6 or 8.
        if(height > width) {
            double scaleRatio = desiredLength / (double) height;
            newHeight = desiredLength;
            newWidth = scaleRatio * width;
        } else {
            double scaleRatio = desiredLength / (double) width;
            newWidth = desiredLength;
            newHeight = scaleRatio * height;
        }

        int rotation;
        Matrix matrix = null;
        rotation = checkRotation(fileLocation);

        if(rotation == 3) {
            matrix = new Matrix();
            matrix.postRotate(180);
        } else if (rotation == 6) {
            matrix = new Matrix();
            matrix.postRotate(90);

            double temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
        } else if (rotation == 8) {
            matrix = new Matrix();
            matrix.postRotate(-90);

            double temp = newHeight;
            newHeight = newWidth;
            newWidth = temp;
        }

        Map<String, String> originalExifData = copyExifData(fileLocation);
        Map<String, String> extraProperties = new HashMap<>();
        extraProperties.put(KIND, FULLSIZE);
        extraProperties.put(ASSET_URL, fileLocation);
        if(matrix != null) {
            // The full image is decoded at its own resolution; the rotation below takes width and
            // height from the bounds pass as the source area.
            Bitmap decodedBitmap = BitmapFactory.decodeFile(fileLocation);

            if(decodedBitmap != null) {
                Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, width,
                        height, matrix, true);
                if(rotatedBitmap != null) {
                    // Only downscale. Images whose rotated width is already at or under the target
                    // are returned at their own size rather than enlarged.
                    if(rotatedBitmap.getWidth() > newWidth) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap,
                                (int) newWidth, (int) newHeight, true);
                        return new ImageResizeResult(scaledBitmap, originalExifData);
                    } else {
                        return new ImageResizeResult(rotatedBitmap, originalExifData);
                    }

                } else {
                    extraProperties.put(IMAGE_ROTATED, YES);
                    ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
                    return null;
                }
            }
        } else {
            Bitmap decodedBitmap = BitmapFactory.decodeFile(fileLocation);

            if(decodedBitmap != null) {
                // Without rotation, the header width is compared directly: a 1000x800 file gets a
                // target 2448 wide, so it is returned at 1000x800 as decoded.
                if(width > newWidth) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap,
                            (int)newWidth, (int)newHeight, true);
                    return new ImageResizeResult(scaledBitmap, originalExifData);
                } else {
                    return new ImageResizeResult(decodedBitmap, originalExifData);
                }

            }
        }

        // Reached when either branch fails to decode the file; this event carries KIND and
        // ASSET_URL but not IMAGE_ROTATED.
        ClusterApplication.getInstance().trackEvent(ERROR_MESSAGE, extraProperties);
        return null;
    }

    /**
     * Builds a map of only those exifProperties tags that the file has, keyed by tag name with
     * string values. Orientation is written as 1 rather than copied, to match bitmaps the resize
     * methods have already turned upright. An unreadable file just prints its stack trace and
     * gives an empty map, never null.
     */
    private static Map<String, String> copyExifData(String fileLocation) {
        Map<String, String> exifData = new HashMap<>();
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(fileLocation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(exif != null) {
            for(String property : exifProperties) {
                if(exif.getAttribute(property) != null) {
                    if(property.equals(ExifInterface.TAG_ORIENTATION)) {
                        exifData.put(property, String.valueOf(1));
                    } else {
                        exifData.put(property, exif.getAttribute(property));
                    }
                }
            }
        }

        return exifData;
    }

}
