/*
 * Gathers image helpers in three groups. URL builders append a size suffix to a remote URL, and
 * the load methods hand a remote URL or local path to Glide with a chosen transformation. The
 * decode path runs decodeSampledBitmap (a bounds pass, EXIF rotation, then a subsampled decode);
 * decodeAndFit or decodeScaledBitmap then resize through scaleCropBitmap, and saveScaledJpeg
 * writes the fitted result to FileCacheUtils' hashed cache file. Raw-resource loaders decode
 * bitmaps in a chosen pixel config.
 */
package com.rallarel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.rallarel.android.utils.glide.BlurTransformation;
import com.rallarel.android.utils.glide.CircleTransformation;
import com.rallarel.android.utils.glide.RoundedCornersTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Pixel sizes that the build*ImageUrl helpers pass as both width and height.
     */
    public static final int LARGE_SIZE = 400;
    public static final int SMALL_SIZE = 150;
    public static final int MEDIUM_SIZE = 250;
    public static final int TINY_SIZE = 80;
    /**
     * The box that saveScaledJpeg fits images into before writing them.
     */
    private static final int MAX_DECODE_WIDTH = 1000;
    private static final int MAX_DECODE_HEIGHT = 1000;


    public static String buildImageUrl(String imageUrl, int width, int height) {
        if (TextUtils.isEmpty(imageUrl)) {
            return "";
        }
        return imageUrl + "@" + width + "w_" + height + "h_90q_1e_1c.jpg";
    }

    public static String buildLargeImageUrl(String imageUrl) {
        return buildImageUrl(imageUrl, LARGE_SIZE, LARGE_SIZE);
    }

    public static String buildSmallImageUrl(String imageUrl) {
        return buildImageUrl(imageUrl, SMALL_SIZE, SMALL_SIZE);
    }

    public static String buildMediumImageUrl(String imageUrl) {
        return buildImageUrl(imageUrl, MEDIUM_SIZE, MEDIUM_SIZE);
    }

    public static String buildTinyImageUrl(String imageUrl) {
        return buildImageUrl(imageUrl, TINY_SIZE, TINY_SIZE);
    }

    public static String buildThumbnailUrl(String imageUrl) {
        // Uses a fixed 160-pixel square that has no named constant.
        return buildImageUrl(imageUrl, 160, 160);
    }

    /** Avatars in lists and answers are small round icons. */
    public static String getAvatarUrl(String imageUrl) {
        return buildTinyImageUrl(imageUrl);
    }

    /** The profile header shows a larger avatar and the same image blurred behind it. */
    public static String getProfileAvatarUrl(String imageUrl) {
        return buildMediumImageUrl(imageUrl);
    }

    /** Full-width content images, like the recipe step images. */
    public static String getImageUrl(String imageUrl) {
        return buildLargeImageUrl(imageUrl);
    }

    public static void loadImage(Context cxt, String url, ImageView imageView) {
        // Strings starting with http are parsed as remote URIs, and anything else is treated as a
        // file path; url must be non-null because startsWith is called on it.
        // DiskCacheStrategy.ALL keeps both the source and the transformed result in Glide's disk
        // cache.
        Uri uri = url.startsWith("http") ? Uri.parse(url) : FileCacheUtils.toUri(url);
        Glide.with(cxt)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .centerCrop()
                .into(imageView);
    }

    public static void loadImage(Context cxt, String url, ImageView imageView, int placeholder) {
        Uri uri = url.startsWith("http") ? Uri.parse(url) : FileCacheUtils.toUri(url);
        Glide.with(cxt)
                .load(uri)
                .placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .crossFade()
                .centerCrop()
                .into(imageView);
    }

    public static void loadCircleImage(Context cxt, String url, ImageView imageView) {
        Uri uri = url.startsWith("http") ? Uri.parse(url) : FileCacheUtils.toUri(url);
        // Uses the same source handling as loadImage, with CircleTransformation in place of the
        // center crop.
        Glide.with(cxt)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CircleTransformation(cxt))
                .crossFade()
                .into(imageView);
    }

    public static void loadAvatar(Context cxt, String url, ImageView imageView) {
        loadCircleImage(cxt, url, imageView);
    }

    public static void loadRoundedImage(Context cxt, String url, ImageView imageView) {
        Uri uri = url.startsWith("http") ? Uri.parse(url) : FileCacheUtils.toUri(url);
        Glide.with(cxt)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new RoundedCornersTransformation(cxt, 15, 1))
                .crossFade()
                .into(imageView);
    }

    public static void loadBlurImage(Context cxt, String url, ImageView imageView) {
        Uri uri = url.startsWith("http") ? Uri.parse(url) : FileCacheUtils.toUri(url);
        Glide.with(cxt)
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new BlurTransformation(cxt, 10))
                .crossFade()
                .into(imageView);
    }

    /**
     * RGB_565 stores two bytes per pixel with no alpha, half the memory of ARGB_8888. inPurgeable
     * and inInputShareable let older platforms drop pixel memory and decode again later. The
     * result is null if the resource can't be opened or decoded.
     */
    public static Bitmap loadBitmapRgb565(Context pContext, int pResId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        Bitmap bitmap = null;
        try {
            InputStream is = pContext.getResources().openRawResource(pResId);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /** The splash image is opaque, so the lighter RGB_565 decode is enough. */
    public static Bitmap readBitmap(Context pContext, int pResId) {
        return loadBitmapRgb565(pContext, pResId);
    }

    /**
     * Same as loadBitmapRgb565, but keeps alpha at four bytes per pixel.
     */
    public static Bitmap loadBitmapArgb(Context pContext, int pResId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        Bitmap bitmap = null;
        try {
            InputStream is = pContext.getResources().openRawResource(pResId);
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    public static BitmapDrawable loadBitmapDrawable(Context pContext, int pResId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        BitmapDrawable bdr = null;
        try {
            InputStream is = pContext.getResources().openRawResource(pResId);
            bdr = new BitmapDrawable(pContext.getResources(), is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bdr;
    }

    /**
     * @param imagePath 图片路径，src
     * @return 保存到path，返回缩略图路径
     */
    public static String saveScaledJpeg(String imagePath) {
        // Returns "" when nothing was decoded. Once the path is set it is returned, naming the
        // cache file keyed by the MD5 of the source path and holding the image fitted inside 1000
        // by 1000 as a quality-100 JPEG.
        String scaledImagePath = "";
        try {
            Bitmap bitmap = decodeAndFit(imagePath, MAX_DECODE_WIDTH, MAX_DECODE_HEIGHT);
            if (bitmap != null) {
                scaledImagePath = FileCacheUtils.getCachedFilePath(imagePath);
                File file = new File(scaledImagePath);
                // createNewFile leaves an existing file in place and the stream then truncates it,
                // so a repeat call for the same source overwrites the earlier result.
                file.createNewFile();
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scaledImagePath;
    }

    /**
     * 根据给定的宽，高值处理图片
     *
     * @param filePath  文件路径
     * @param dstWidth  目标的图片宽度
     * @param dstHeight 目标的图片高度
     */
    public static Bitmap decodeScaledBitmap(String filePath, int dstWidth, int dstHeight) {
        // Subsampling only shrinks by a whole-number factor, so the decode is usually still larger
        // than asked. scaleCropBitmap then center-crops it to the target aspect ratio and scales
        // it to the requested size.
        Bitmap bitmap = decodeSampledBitmap(filePath, dstWidth, dstHeight);
        // check if we still need to scale it
        bitmap = scaleCropBitmap(bitmap, dstWidth, dstHeight);

        return bitmap;
    }

    public static Bitmap decodeAndFit(String filePath, int dstWidth, int dstHeight) {
        // Unlike decodeScaledBitmap, this keeps the aspect ratio and only shrinks; a null decode
        // gives zero sizes, skips the resize and returns null.
        Bitmap bitmap = decodeSampledBitmap(filePath, dstWidth, dstHeight);
        int bmWidth = (null == bitmap) ? 0 : bitmap.getWidth();
        int bmHeight = (null == bitmap) ? 0 : bitmap.getHeight();
        if (bmWidth > dstWidth || bmHeight > dstHeight) {
            // Taking the larger of the long-side ratio and the short-side ratio makes the image
            // fit the box in either orientation. For example, a 1500 by 750 bitmap in a 1000 by
            // 1000 box gives max(1.5, 0.75) = 1.5, so 1000 by 500.
            float scaleTo = Math.max(
                    (float) Math.max(bmWidth, bmHeight) / Math.max(dstWidth, dstHeight),
                    (float) Math.min(bmWidth, bmHeight) / Math.min(dstWidth, dstHeight));
            int wTo = (int) (bmWidth / scaleTo);
            int hTo = (int) (bmHeight / scaleTo);
            bitmap = scaleCropBitmap(bitmap, wTo, hTo);
        }
        return bitmap;
    }

    /**
     * Null or recycled input gives null, and an exact size match returns src itself rather than a
     * copy.
     */
    public static Bitmap scaleCropBitmap(Bitmap src, int dstWidth, int dstHeight) {
        if (null == src || src.isRecycled()) {
            return null;
        }
        int width = src.getWidth(), height = src.getHeight();
        int xOffset = 0, yOffset = 0;
        int newCropWidth = width, newCropHeight = height;
        if (width == dstWidth && height == dstHeight) {
            return src;// no need to scale
        }
        float scale = 0f;
        // check if longer than height or shorter than
        float dstRatio = ((float) dstWidth) / ((float) dstHeight);
        float srcRatio = ((float) width) / ((float) height);
        // A relatively wider target keeps the full width and cuts height evenly from top and
        // bottom. For example, 1000 by 1000 to 400 by 200: ratio 2 >= 1, so crop height is 500,
        // yOffset is 250 and scale is 0.4, giving 400 by 200.
        if (dstRatio >= srcRatio) {
            // scale to longer, use middle y
            newCropHeight = (int) (((float) newCropWidth) / dstRatio);
            yOffset = Math.abs(height - newCropHeight) >> 1;
            scale = ((float) dstWidth) / ((float) width);
        } else {
            // scale to shorter, use middle x
            newCropWidth = (int) (((float) newCropHeight) * dstRatio);
            xOffset = Math.abs(width - newCropWidth) >> 1;
            scale = ((float) dstHeight) / ((float) height);
        }
        // clip first, scale later
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // The matrix applies only to the cropped region, and src is not recycled here, so the
        // caller still owns the original.
        src = Bitmap.createBitmap(src, xOffset, yOffset, newCropWidth, newCropHeight,
                matrix, true);
        return src;
    }

    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inInputShareable = true;
        options.inPurgeable = true;
        BitmapFactory.decodeFile(filePath, options);

        int rotateDegrees = readExifRotation(filePath);
        // At 90 or 270 degrees the stored pixels lie sideways, so the box is swapped to match the
        // stored orientation before the sample factor is computed.
        if (rotateDegrees == 90 || rotateDegrees == 270) {
            // rotated by 90 or 270, swap width/height
            int temp = reqWidth;
            reqWidth = reqHeight;
            reqHeight = temp;
        }
        // Takes the larger stored-size-to-box ratio, truncated to int: 4000 by 3000 into 1000 by
        // 1000 gives max(4.0, 3.0) = 4. The decoder treats values below 1 as 1 and rounds others
        // down to a power of two.
        options.inSampleSize = (int) Math.max((float) options.outWidth
                        / (float) reqWidth,
                (float) options.outHeight / (float) reqHeight);
        // Decode bitmap with inSampleSize set and rotate
        options.inJustDecodeBounds = false;
        // Rotates after decoding so the result is upright; a failed decode reaches rotateBitmap as
        // null and returns null.
        return rotateBitmap(BitmapFactory.decodeFile(filePath, options), rotateDegrees);
    }

    /**
     * 如果拍照的图片可以旋转
     */
    private static Bitmap rotateBitmap(Bitmap src, int rotateDegrees) {
        if (null == src || src.isRecycled()) {
            return null;
        }
        if (rotateDegrees == 0) {
            return src;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegrees);
            Bitmap newDst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),
                    matrix, true);
            // createBitmap may return the same object, so src is recycled only when a new bitmap
            // was made; callers must not use their original afterwards.
            if (newDst != src) {
                src.recycle();
            }
            return newDst;
        }
    }

    /**
     * 文件旋转角度
     */
    public static int readExifRotation(String filePath) {
        int rotation = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(filePath);
            // A missing tag counts as normal. Only the three plain rotations map to degrees;
            // mirrored or transposed orientations, or a file that can't be read, give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Rounds each ratio to nearest and takes the larger. An origin of 3000 by 1500 for a 1000 by
     * 1000 request gives round(1.5) = 2 and round(3.0) = 3, so 3; an image no larger than the
     * request keeps 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        final int originHeight = options.outHeight;
        final int originWidth = options.outWidth;
        int inSampleSize = 1;
        if (originHeight > reqHeight || originWidth > reqWidth) {
            final int heightRatio = Math.round((float) originHeight / (float) reqHeight);
            final int widthRatio = Math.round((float) originWidth / (float) reqWidth);
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
