/*
 * Backs a swipeable image viewer. Each page inflates an image item, and its file path is either
 * decoded right away or, when still blank, requested once from an OnItemLoadListener, which later
 * supplies it through setItemPath. Decoding runs on a single background thread in
 * BitmapDecodeTask. That task reads the rotation from EXIF, rotates the bitmap and posts it
 * through the Handler to loadListener, which stores it in bitmaps and sizes the ImageView with
 * fitSize. The paths, views and bitmaps arrays are shared by index across these steps and guarded
 * by locking each array. updateSizes refits every loaded page when the available area changes,
 * animating only the current one.
 */
package com.brivevio.caster.images;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brivevio.caster.R;
import com.brivevio.caster.animconfig.AnimationConfig;
import com.brivevio.caster.image.loader.ImageLoader;
import com.brivevio.caster.util.ViewUtils;
import com.brivevio.caster.ui.animation.Animations;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ImagePagerAdapter extends PagerAdapter {
  private final Context context;
  private final String[] paths;
  private final ImageView[] views;
  private final OnItemLoadListener itemLoader;
  private final boolean showProgress;
  private final LayoutInflater inflater;
  private final AnimationConfig.Timings animationConfig;
  private final Bitmap[] bitmaps;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the adapter; decode results reach the views only through it.
   */
  private final Handler handler = new Handler();
  /**
   * One flag per position, set the first time that item is requested from itemLoader so a page
   * scrolled in again does not ask twice.
   */
  private boolean[] requested;
  /**
   * The area fitSize fits bitmaps into; it also sets the decode sample size in loadImage and is
   * replaced by updateSizes.
   */
  private int viewWidth, viewHeight;
  /**
   * One worker thread, so decodes run one at a time in submit order; not final because loadImage
   * builds a new pool after shutdown.
   */
  private ExecutorService executor;

  ImagePagerAdapter(Context context, String[] paths, int viewWidth, int viewHeight, boolean showProgress,
                    OnItemLoadListener itemLoader, AnimationConfig.Timings animationConfig) {
    this.context = context;
    this.paths = paths;
    this.viewWidth = viewWidth;
    this.viewHeight = viewHeight;
    this.showProgress = showProgress;
    this.itemLoader = itemLoader;
    this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.animationConfig = animationConfig;
    this.executor = Executors.newFixedThreadPool(1);
    // A null paths array leaves requested unset and the other arrays empty, and getCount reports
    // no pages.
    if (paths != null) {
      int len = paths.length;
      this.requested = new boolean[len];
      for (int i = 0; i < len; i++)
        requested[i] = false;
      bitmaps = new Bitmap[len];
      views = new ImageView[len];
      for (int i = 0; i < len; i++) {
        bitmaps[i] = null;
        views[i] = null;
      }
    } else {
      bitmaps = new Bitmap[0];
      views = new ImageView[0];
    }
  }

  /**
   * Shuts down the executor that decodes the images.
   */
  void shutdown() {
    if (executor != null)
      executor.shutdown();
  }

  /**
   * Returns a rotation in degrees: a content Uri is read from the provider's orientation column, a
   * file Uri from its EXIF tag via exifToDegrees, and any other scheme or a failed read gives 0.
   * loadImage always passes a file Uri, so it reaches the EXIF branch.
   */
  private float readOrientation(Uri uri) {
    if (uri.getScheme().equals("content")) {
      final String[] projection = {"orientation"};
      final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
      try {
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            // The column value is returned directly as degrees, without the exifToDegrees mapping.
            return cursor.getInt(0);
          } else {
            cursor.close();
          }
        }
      } catch (Exception e) {
        //ignore - can't read
      }
    } else if (uri.getScheme().equals("file")) {
      try {
        ExifInterface exif = new ExifInterface(uri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return exifToDegrees(orientation);
      } catch (IOException e) {
        return 0;
      }
    }
    return 0;
  }

  @Override
  public int getCount() {
    return paths != null ? paths.length : 0;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
    return view == o;
  }

  @Override
  @NonNull
  public Object instantiateItem(@NonNull ViewGroup container, final int position) {
    View item = inflater.inflate(R.layout.image_viewer_item, container, false);
    final ProgressBar progressBar = (ProgressBar) item.findViewById(R.id.image_viewer_item_loading);
    final ImageView imageView = (ImageView) item.findViewById(R.id.image_viewer_item_image);
    styleItem(progressBar, imageView);
    boolean shouldLoad = false;
    String path;
    // Three cases under the paths lock: a non-empty path is decoded now; a blank path not yet
    // requested is requested once from itemLoader and marked in requested; a blank path already
    // requested does nothing, and the page stays empty until setItemPath fills it.
    synchronized (paths) {
      path = paths[position];
      if (path != null && paths[position].length() > 0) {
        loadImage(imageView, paths[position], progressBar, position);
      } else if (!requested[position]) {
        requested[position] = true;
        shouldLoad = true;
        if (itemLoader != null)
          itemLoader.onItemRequested(position, imageView, progressBar);
      }
    }
    if (views != null) {
      // Keeps the ImageView by position so updateSizes can resize it; destroyItem clears the
      // entry.
      synchronized (views) {
        if (position < views.length)
          views[position] = imageView;
      }
    }
    // The spinner shows only for a fresh request with showProgress set; a page that is already
    // decoding or waiting on an earlier request shows the image view.
    if (shouldLoad && showProgress) {
      imageView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
      imageView.setVisibility(View.VISIBLE);
    }
    // Inserted at index 0 and returned itself as the page key, which isViewFromObject matches by
    // identity.
    container.addView(item, 0);
    return item;
  }

  /**
   * Applies the new area to every page that has both a view and a bitmap. Pages still decoding
   * pick up the area later, because loadListener reads viewWidth and viewHeight when the bitmap
   * arrives.
   */
  void updateSizes(int position, int width, int height) {
    this.viewWidth = width;
    this.viewHeight = height;
    if (views != null) {
      int len = views.length;
      for (int i = 0; i < len; i++) {
        if (views[i] != null && bitmaps[i] != null) {
          int[] size = fitSize(bitmaps[i].getWidth(), bitmaps[i].getHeight(), width, height);
          // Other pages jump to the new size; the page at position animates from its current
          // measured size over the short duration.
          if (i != position) {
            views[i].getLayoutParams().width = size[0];
            views[i].getLayoutParams().height = size[1];
            views[i].requestLayout();
          } else {
            Animations.widthheight(views[i], views[i].getWidth(), views[i].getHeight(), size[0], size[1],
                    animationConfig.shortDuration, animationConfig);
          }
        }
      }
    }
  }

  /**
   * Does nothing unless all four arguments are set and the path is non-empty. Errors from the
   * orientation read or the submit are swallowed. The image view is shown and the spinner hidden
   * even then, before the decode finishes.
   */
  private void loadImage(final ImageView imageView, final String path, final ProgressBar loading, final int position) {
    if (imageView != null && path != null && path.length() > 0 && loading != null) {
      try {
        float orientation = readOrientation(Uri.fromFile(new File(path)));
        // Half the larger view side, rounded: a 1080x1920 area gives 960.
        int sampleSize = Math.round(((viewWidth > viewHeight) ? (float) viewWidth : (float) viewHeight) / 2);
        BitmapDecodeTask task = new BitmapDecodeTask(handler, imageView, path, position,
                sampleSize, orientation, loadListener);
        // Restarts the worker if shutdown was called, so a shut-down adapter can still decode.
        if (executor.isShutdown())
          executor = Executors.newFixedThreadPool(1);
        executor.submit(task);
      } catch (Exception e) {
        //ignore issue
      }
      imageView.setVisibility(View.VISIBLE);
      loading.setVisibility(View.GONE);
    }
  }

  /**
   * Stores a path supplied after onItemRequested and, when the view and spinner are given, decodes
   * it at once. Out-of-range positions and a null paths array are ignored.
   */
  void setItemPath(final int position, final String path, final ImageView imageView, final ProgressBar loading) {
    if (paths != null) {
      synchronized (paths) {
        if (position >= 0 && position < paths.length) {
          this.paths[position] = path;
          if (imageView != null && loading != null)
            loadImage(imageView, path, loading, position);
        }
      }
    }
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    // Recycles the page's bitmap to free its pixel memory, then drops it and the view reference,
    // so updateSizes skips this position.
    if (bitmaps != null) {
      synchronized (bitmaps) {
        if (position >= 0 && position < bitmaps.length && bitmaps[position] != null) {
          bitmaps[position].recycle();
          bitmaps[position] = null;
        }
      }
      if (views != null) {
        synchronized (views) {
          if (position >= 0 && position < views.length)
            views[position] = null;
        }
      }
    }
    // The cast requires the item layout's root to be a RelativeLayout; any other root throws
    // ClassCastException.
    container.removeView((RelativeLayout) object);
  }


  @SuppressLint("NewApi")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void styleItem(ProgressBar progressBar, ImageView imageView) {
    // Tinting and the white background apply only on Lollipop and newer; older versions keep the
    // layout defaults.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      ViewUtils.tintProgressBar(progressBar, ViewUtils.resolveColor(context.getResources(), R.color.full_white));
      imageView.setBackgroundColor(Color.WHITE);
    }
  }

  /**
   * Returns {width, height} fitted inside the allowed area with the aspect ratio kept. An image
   * smaller on both sides keeps its size. Otherwise its longer side is scaled to the matching
   * limit, and if the other side then overflows, it is scaled to that limit instead. Example:
   * 3000x4000 into 1080x1920 first gives width round(0.75*1920)=1440, which is too wide, so the
   * result becomes 1080 by round(1.333*1080)=1440.
   */
  private static int[] fitSize(int viewWidth, int viewHeight, int allowedWidth, int allowedHeight) {
    int calcWidth = 0, calcHeight = 0;
    if (viewWidth < allowedWidth && viewHeight < allowedHeight) {
      calcWidth = viewWidth;
      calcHeight = viewHeight;
    } else if (viewWidth >= allowedWidth) {
      //scale based on width
      if (viewWidth > viewHeight) {
        //scale to width
        float per = (float) viewHeight / (float) viewWidth;
        calcHeight = Math.round(per * allowedWidth);
        if (calcHeight > allowedHeight) {
          float hper = (float) viewWidth / (float) viewHeight;
          calcWidth = Math.round(hper * allowedHeight);
          calcHeight = allowedHeight;
        } else {
          calcWidth = allowedWidth;
        }
      } else {
        //scale to height
        float hper = (float) viewWidth / (float) viewHeight;
        calcWidth = Math.round(hper * allowedHeight);
        if (calcWidth > allowedWidth) {
          float per = (float) viewHeight / (float) viewWidth;
          calcHeight = Math.round(per * allowedWidth);
          calcWidth = allowedWidth;
        } else {
          calcHeight = allowedHeight;
        }
      }
    } else if (viewHeight >= allowedHeight) {
      if (viewHeight > viewWidth) {
        //scale to height
        float hper = (float) viewWidth / (float) viewHeight;
        calcWidth = Math.round(hper * allowedHeight);
        if (calcWidth > allowedWidth) {
          float per = (float) viewHeight / (float) viewWidth;
          calcHeight = Math.round(per * allowedWidth);
          calcWidth = allowedWidth;
        } else {
          calcHeight = allowedHeight;
        }
      } else {
        //scale to width
        float per = (float) viewHeight / (float) viewWidth;
        calcHeight = Math.round(per * allowedWidth);
        if (calcHeight > allowedHeight) {
          float hper = (float) viewWidth / (float) viewHeight;
          calcWidth = Math.round(hper * allowedHeight);
          calcHeight = allowedHeight;
        } else {
          calcWidth = allowedWidth;
        }
      }
    }
    return new int[]{calcWidth, calcHeight};
  }

  /**
   * Maps the three rotating EXIF orientation values to degrees; every other value, mirrored ones
   * included, gives 0.
   */
  private float exifToDegrees(int exifOrientation) {
    if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
      return 90;
    } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
      return 180;
    } else if (exifOrientation == android.support.media.ExifInterface.ORIENTATION_ROTATE_270)
      return 270;
    return 0;
  }

  /**
   * Called from instantiateItem once per position whose path is blank; setItemPath is the entry
   * point for the path found later.
   */
  interface OnItemLoadListener {
    void onItemRequested(int position, ImageView imageView, ProgressBar progressBar);
  }

  interface OnBitmapLoadedListener {
    void onBitmapLoaded(ImageView view, Bitmap bitmap, int position);
  }

  /**
   * Runs on the handler's thread. Stores the bitmap so updateSizes and destroyItem can reach it,
   * then sets the layout size from fitSize with the current area before showing the bitmap.
   */
  private final OnBitmapLoadedListener loadListener = new OnBitmapLoadedListener() {
    @Override
    public void onBitmapLoaded(ImageView view, Bitmap bitmap, int position) {
      if (view != null && bitmap != null) {
        synchronized (bitmaps) {
          if (position >= 0 && position < bitmaps.length)
            bitmaps[position] = bitmap;
        }
        int[] size = fitSize(bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight);
        view.getLayoutParams().height = size[1];
        view.getLayoutParams().width = size[0];
        view.setImageBitmap(bitmap);
      }
    }
  };

  /**
   * Decodes one file off the main thread and hands the result back only through handler; a failed
   * decode posts nothing, so the page stays without an image.
   */
  private static class BitmapDecodeTask implements Runnable {
    private final Handler handler;
    private final ImageView view;
    private final String path;
    private final float rotation;
    private final int sampleSize, position;
    private final OnBitmapLoadedListener listener;

    BitmapDecodeTask(Handler handler, ImageView view, String path, int position,
                     int sampleSize, float rotation, OnBitmapLoadedListener listener) {
      this.handler = handler;
      this.view = view;
      this.path = path;
      this.position = position;
      this.rotation = rotation;
      this.sampleSize = sampleSize;
      this.listener = listener;
    }

    @Override
    public void run() {
      File file = new File(path);
      Bitmap bitmap = null;
      // With a rotation, decodes and then rotates into a new filtered bitmap; if rotating throws,
      // the unrotated decode is kept.
      if (rotation != 0) {
        try {
          bitmap = ImageLoader.decodeSampled(file, sampleSize);
        } catch (Throwable e) {
          bitmap = null;
        }
        if (bitmap != null) {
          try {
            Matrix matrix = new Matrix();
            matrix.preRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
          } catch (Throwable e) {
            //keep the unrotated bitmap
          }
        }
      }
      // Reached when the rotation is 0 or the decode on the rotation path failed, so a failing
      // file is decoded twice before giving up.
      if (bitmap == null) {
        try {
          bitmap = ImageLoader.decodeSampled(file, sampleSize);
        } catch (Throwable ignored) {
        }
      }
      try {
        if (handler != null && bitmap != null) {
          final Bitmap loaded = bitmap;
          handler.post(new Runnable() {
            @Override
            public void run() {
              if (listener != null)
                listener.onBitmapLoaded(view, loaded, position);
            }
          });
        }
      } catch (Exception e) {
        //nothing to do
      }
    }
  }

}
