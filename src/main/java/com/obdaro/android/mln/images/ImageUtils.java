package com.obdaro.android.mln.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.File;

public class ImageUtils {

  /**
   * Decodes an image file, subsampled so that it is not much larger than the requested size.
   *
   * @return the bitmap, or null if the file could not be decoded
   */
  @Nullable
  public static Bitmap decodeFile(File file, int width, int height) {
    final BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      return null;
    }

    int sampleSize = 1;
    while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
      sampleSize *= 2;
    }

    final BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
  }
}
