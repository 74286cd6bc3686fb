/*
 * Downloads one image on AsyncTask's background thread and saves a full-quality copy to the file
 * cache. The bitmap then goes to onPostExecute on the UI thread.
 */
package com.rallarel.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.rallarel.android.dao.RecipeDao;

import java.io.FileOutputStream;

/**
 * Loads the image at the given URL through Glide, keeps a copy under RecipeDao.getImageCachePath
 * and shows it, if the view's tag still equals index (the view may have been reused meanwhile).
 * With transform set the shown image goes through RecipeDao.transformBitmap; the copy is kept
 * untransformed.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;
    private final int index;
    private final boolean transform;

    public ImageLoadTask(ImageView imageView, int index, boolean transform) {
        this.imageView = imageView;
        this.index = index;
        this.transform = transform;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // get() blocks until Glide has the bitmap, which is why this runs in doInBackground;
            // SIZE_ORIGINAL keeps the full resolution for both the copy and the crop.
            Bitmap bitmap = Glide.with(imageView.getContext()).load(urls[0]).asBitmap()
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
            // An existing file for the same URL is overwritten.
            FileOutputStream out = new FileOutputStream(RecipeDao.getImageCachePath(urls[0]));
            // Saved as JPEG at quality 100, and JPEG keeps no transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return transform ? RecipeDao.transformBitmap(bitmap) : bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && Integer.valueOf(index).equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
