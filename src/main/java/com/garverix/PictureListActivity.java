/*
 * Shows pictures from a PictureDataSource as a thumbnail grid and drives a toolbar for sharing,
 * deleting and slideshows; the activity acts as the GridViewSpecial's draw adapter and listener.
 * onCreate wires the views, preferences, thumbnail loader and two broadcast receivers, then calls
 * refreshContent. That method shows a storage-missing message, a progress dialog during a media
 * scan, or builds the data source from the current track's photo marks and starts the grid. Taps
 * and clicks either toggle an item in selectedItems or hand it to MarkActivity; a non-null
 * selectedItems is itself the selection mode, which the draw callbacks read to paint check marks.
 * The scroll fraction and first index survive instance-state saves and are applied in
 * onLayoutComplete.
 */
package com.garverix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calnelio.GridDrawAdapter;
import com.calnelio.GridViewListener;
import com.calnelio.GridViewSpecial;
import com.calnelio.ImageItem;
import com.calnelio.ImageManager;
import com.calnelio.ThumbnailLoader;
import com.garverix.data.PhotoMark;
import com.garverix.data.PictureDataSource;
import com.garverix.data.PictureItem;
import com.garverix.utils.LogCategory;
import com.garverix.view.ConfirmDialog;
import com.garverix.view.PopupToolbar;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 照片网格主控类
 */
public class PictureListActivity extends Activity implements
    GridDrawAdapter, GridViewListener {
  /**
   * Set in the constructor, so getInstance returns the most recently constructed activity, or null
   * before any has been created.
   */
  private static PictureListActivity instance = null;
  public PictureListActivity() {
    instance = this;
  }

  public static PictureListActivity getInstance() {
    return instance;
  }
  
  //视图组件
  /** 没有多媒体文件的提示内容 */
  private View emptyView;
  /** 没有多媒体文件的提示文本 */
  private TextView emptyText;
  /** 标题文本，显示图片总数 */
  private TextView titleView;
  /** 媒体网格 */
  GridViewSpecial gridView;
  /** 默认的偏好参数 */
  private SharedPreferences defaultPrefs;
  /** 系统的偏好参数 */
  private SharedPreferences sysPrefs;
  /** 正在等待的进度框 */
  private Dialog progressDialog;
  
  /** 图片列表数据访问接口 */
  PictureDataSource photoAdapter;
  /** 缩略图加载器 */
  private ThumbnailLoader thumbnailLoader;
  /** 图片移除或添加变动监听器 */
  private PictureChangeReceiver mediaReceiver = null;
  /** 图片标记信息变动监听器 */
  private PictureChangeReceiver photoMarkReceiver = null;
  
  /** 线程处理器 */
  private final Handler handler = new Handler();
  
  //处理相册跳转相关的参数值
  /** 判断视图是否处于休眠状态 */
  private boolean paused = true;
  /** 判断页面布局是否完成 */
  private boolean layoutComplete;
  /** 滚条的竖向位置 */
  private float scrollPosition = -1f;
  /** 列表中可见的第一项的索引 */
  private int firstIndex = -1;
  /** 待处理的图片URI */
  private Uri pendingUri;
  /** 配置参数是否发生变化 */
  private boolean configChanged = false;

  /**
   * Raw set of grid items; null means selection mode is off, while a non-null set, even an empty
   * one, means selection mode is on.
   */
  HashSet selectedItems = null;
  PopupToolbar toolbar = null;
  
  /**
   * Reused by every draw call instead of allocating new rectangles; drawDecoration also reuses
   * srcRect as the indicator's bounds.
   */
  private final Rect srcRect = new Rect();
  private final Rect dstRect = new Rect();
  /**
   * Bitmap filtering is applied only on the path that scales a whole thumbnail into its cell.
   */
  private final Paint paint = new Paint(
      Paint.FILTER_BITMAP_FLAG);
  private Drawable checkedDrawable;
  private Drawable uncheckedDrawable;
  /**
   * Placeholder decoded on first need and then kept for every later cell without a thumbnail.
   */
  private Bitmap missingThumbnail;

  /**
   * HashSet.add returns false when the item is already present, so a second toggle removes it; the
   * invalidate redraws the check marks.
   */
  void toggleSelection(PictureItem item) {
    if (!selectedItems.add(item)) {
      selectedItems.remove(item);
    }
    gridView.invalidate();
  }

  static void logEvent(String event) {
    App.getInstance()
        .getLogger().debug(
            LogCategory.PictureGridActivity,
            event);
  }

  /**
   * 当外存已挂载， 未在扫描的时候重新加载全部内容
   */
  final void refreshContent(boolean unmount,
      boolean scanning) {
    logEvent("rebake->unmounted:" + unmount + ", scanning:"
        + scanning);
    // Any earlier progress dialog is cancelled first, so repeated calls while scanning never stack
    // dialogs.
    if (this.progressDialog != null) {
      progressDialog.cancel();
      progressDialog = null;
    }
    // An unmounted card wins over scanning: the grid is stopped and hidden and only the message
    // remains.
    if (unmount) {
      gridView.stop();
      gridView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      emptyText
          .setText(R.string.main_sdcard_notexist);
    } else if (scanning) {
      // Indeterminate and cancelable dialog, shown on MainActivity's instance rather than on this
      // activity.
      progressDialog = ProgressDialog
          .show(
              MainActivity.getInstance(),
              null,
              getResources().getString(
                  R.string.wait),
              true, true);
    } else {
      // The data source is built only on the first successful refresh; later calls reuse it and
      // only rebind and restart the grid.
      if (photoAdapter == null) {
        String currentTrack = App
            .getInstance().getTrackRecorder()
            .getCurTrackTime();
        // Loads the photo marks recorded for the current track time, ordered by id ascending; a
        // null cursor leaves the list empty.
        Cursor cursor = App.getInstance()
            .getDataManager()
            .query(
                "select * from t_photo_mark where track_time='"
                    + currentTrack
                    + "' order by id asc");
        ArrayList photoMarks = new ArrayList();
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
              photoMarks.add(PhotoMark
                  .fromCursor(cursor));
            }
          }
          cursor.close();
        }

        photoAdapter = new PictureDataSource(
            getContentResolver(), photoMarks);
        photoMarks.clear();
      }
      // The grid is stopped before its list, draw adapter and loader are replaced, then started
      // again with the new bindings.
      gridView.stop();
      gridView.setImageList(photoAdapter);
      gridView.setDrawAdapter(this);
      gridView.setLoader(thumbnailLoader);
      gridView.start();
      if (photoAdapter.getCount() > 0) {
        emptyView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
      } else {
        gridView.setVisibility(View.GONE);
        emptyText
            .setText(R.string.picturegrid_nopicture);
        emptyView.setVisibility(View.VISIBLE);
      }
      // The title reads as total text, then the count, then the unit text.
      StringBuilder title = new StringBuilder();
      if (this.photoAdapter != null) {
        title.append(getResources().getString(
            R.string.picturegrid_total));
        title.append(photoAdapter.getCount());
        title.append(getResources().getString(
            R.string.picturegrid_unit));
      }
      this.titleView.setText(title.toString());
    }
  }

  /**
   * Returns null when the grid has no selection (index -1) or the index is outside the data
   * source.
   */
  final PictureItem getCurrentItem() {
    int index = gridView.getSelectedIndex();
    return index >= 0
        && index < photoAdapter.getCount() ? photoAdapter
        .getItem(index) : null;
  }

  private String getShareMimeType() {
    int type = 0;
    for (ImageItem item : (HashSet<ImageItem>) selectedItems) {
      type |= ImageManager.isImage(item) ? 1 : 2;
    }

    return type == 1 ? "image/*"
        : type == 2 ? "video/*" : "*/*";
  }

  final boolean isSelectionMode() {
    return selectedItems != null;
  }

  final void exitSelectionMode() {
    if (selectedItems != null) {
      selectedItems = null;
      gridView.invalidate();
    }
  }

  /**
   * 进入多选模式
   */
  void enterSelectionMode() {
    if (selectedItems == null) {
      selectedItems = new HashSet();
      gridView.invalidate();
    }
  }

  @Override
  public final void onScroll(float fraction) {
    // Kept so onSaveInstanceState and onLayoutComplete can restore the scroll fraction.
    scrollPosition = fraction;
  }

  @Override
  public final void onImageClicked(int index) {
    // Out-of-range indexes are ignored; a valid one becomes firstIndex, which is saved and
    // restored with the instance state.
    if (index < 0
        || index >= photoAdapter.getCount()) {
      return;
    } else {
      firstIndex = index;
      gridView.setSelectedIndex(firstIndex);
      PictureItem item = photoAdapter.getItem(firstIndex);
      if (isSelectionMode()) {
        toggleSelection(item);
      } else {
        if (ImageManager.isImage(item)) {
          logEvent("is Image.....");
        }
        logEvent("getCount:"
            + photoAdapter.getCount());
        // Outside selection mode the whole data source and the index go to MarkActivity for
        // display.
        MarkActivity.getInstance()
            .showPicture(photoAdapter, index);
      }
    }
  }

  @Override
  public final void drawImage(Canvas canvas, Bitmap bitmap,
      int left, int top, int width, int height) {
    // A bitmap that is larger than the cell by 0 to 9 pixels in both dimensions is center-cropped
    // and drawn unfiltered. Any other size is scaled whole into the cell. Example: 106x104 into
    // 100x100 gives dw 6 and dh 4, halved to 3 and 2, so srcRect is (3,2,103,102), exactly
    // 100x100.
    if (bitmap != null) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      int dw = w - width;
      int dh = h - height;
      if (dw < 0 || dw >= 10 || dh < 0
          || dh >= 10) {
        srcRect.set(0, 0, w, h);
        dstRect.set(left, top, left + width, top
            + height);
        canvas.drawBitmap(bitmap, srcRect, dstRect,
            paint);
      } else {
        dw /= 2;
        dh /= 2;
        srcRect.set(0 + dw, 0 + dh, w - dw, h - dh);
        dstRect.set(left, top, left + width, top
            + height);
        canvas
            .drawBitmap(bitmap, srcRect, dstRect, null);
      }
    } else {
      // With no bitmap, the placeholder is drawn at its natural size and centered, so a 60-pixel
      // placeholder in a 100-pixel cell sits 20 pixels in from each side.
      if (missingThumbnail == null) {
        missingThumbnail = BitmapFactory
            .decodeResource(getResources(),
                R.drawable.ic_missing_thumbnail_picture);
      }
      Bitmap image = missingThumbnail;
      int w = image.getWidth();
      int h = image.getHeight();
      srcRect.set(0, 0, w, h);
      int dstLeft = left + (width - w) / 2;
      int dstTop = top + (height - h) / 2;
      dstRect.set(dstLeft, dstTop, dstLeft + w,
          dstTop + h);
      canvas
          .drawBitmap(image, srcRect, dstRect, null);
    }
  }

  @Override
  public final void drawDecoration(Canvas canvas,
      ImageItem image, int left,
      int top, int width) {
    // Draws only in selection mode; both check drawables are loaded once on first use.
    if (selectedItems != null) {
      if (checkedDrawable == null) {
        checkedDrawable = getResources()
            .getDrawable(
                R.drawable.btn_check_buttonless_on);
      }
      if (uncheckedDrawable == null) {
        uncheckedDrawable = getResources()
            .getDrawable(
                R.drawable.btn_check_buttonless_off);
      }
      Drawable indicator = this.selectedItems
          .contains(image) ? this.checkedDrawable
          : this.uncheckedDrawable;
      int w = indicator.getIntrinsicWidth();
      int h = indicator.getIntrinsicHeight();
      // The indicator sits in the cell's top-right corner, 5 pixels in from the right and top
      // edges.
      int right = left + width - 5;
      int indicatorTop = top + 5;
      srcRect.set(right - w, indicatorTop, right, indicatorTop + h);
      indicator.setBounds(srcRect);
      indicator.draw(canvas);
    }
  }

  /**
   * 底部浮动操作按钮的点击事件处理，实现分享、删除和幻灯片的功能
   * @param btn
   */
  public final void onToolbarClick(View btn) {
    // Deleting needs at least one selected item in selection mode, or a current grid item
    // otherwise. If ConfirmDialog.create returns null, nothing is shown.
    switch (btn.getId()) {
    case R.id.rl_toolbar_delete:
      if (isSelectionMode()) {
        if (selectedItems.size() == 0) {
          Toast.makeText(this,
              R.string.picturegrid_select_prompt,
              Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        if (getCurrentItem() == null) {
          Toast.makeText(this,
              R.string.picturegrid_select_prompt,
              Toast.LENGTH_LONG).show();
          return;
        }
      }
      ConfirmDialog dialog = ConfirmDialog
          .create("PICTURE_DELETE_CONFIRM", MainActivity
              .getInstance());
      if (dialog != null) {
        dialog.setTitle(R.string.pub_confirm);
        dialog
            .setMessage(getResources()
                .getString(
                    R.string.picturegrid_delete_confirm));
        dialog.setMessageGravity(Gravity.CENTER);
        // The confirm listener is given this activity and the dialog.
        dialog.setPositiveButton(R.string.pub_confirm,
            new DeleteConfirmClickListener(this,
                dialog));
        dialog.setNegativeButton(R.string.pub_cancel,
            new DialogDismissListener(this, dialog));
        dialog.show();
      }
      break;
    case R.id.rl_toolbar_slide:
      // A slideshow starts only while resumed, after the grid's first layout, and when there is at
      // least one picture.
      boolean ready = !paused && layoutComplete;
      if (ready) {
        if (photoAdapter.getCount() != 0) {
          MarkActivity.getInstance()
              .startSlideshow(photoAdapter);
        }
      }
      break;
    case R.id.rl_toolbar_share: // Share
      
      ImageItem image;
      if (isSelectionMode()) {
        if (selectedItems.size() == 0) {
          Toast.makeText(this,
              R.string.picturegrid_select_prompt,
              Toast.LENGTH_LONG).show();
          return;
        }
        // Two or more selected items go out as one ACTION_SEND_MULTIPLE with the combined MIME
        // type. Exactly one item falls through to the single-item path below.
        if (selectedItems.size() > 1) {
          Intent intent = new Intent();
          intent
              .setAction(Intent.ACTION_SEND_MULTIPLE);
          intent.setType(this.getShareMimeType());
          ArrayList uris = new ArrayList();
          for (ImageItem item : (HashSet<ImageItem>) selectedItems) {
            uris.add(item.getUri());
          }

          intent.putParcelableArrayListExtra(
              Intent.EXTRA_STREAM, uris);
          try {
            startActivity(Intent
                .createChooser(
                    intent,
                    this
                        .getText(R.string.picturegrid_send_media_files)));
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                R.string.picturegrid_no_share_image,
                Toast.LENGTH_LONG).show();
          }
          return;
        } else {
          image = (ImageItem) selectedItems
              .iterator().next();
        }
      } else {
        if (getCurrentItem() == null) {
          Toast.makeText(this,
              R.string.picturegrid_select_prompt,
              Toast.LENGTH_LONG).show();
          return;
        }
        image = getCurrentItem();
      }
      // A single share uses the item's own MIME type; the chooser title depends on whether it is
      // an image or a video. With no matching activity, a toast is shown instead.
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.setType(image.getMimeType());
      intent.putExtra(Intent.EXTRA_STREAM, image
          .getUri());
      int titleId = ImageManager.isImage(image) ? R.string.picturegrid_sendImage
          : R.string.picturegrid_sendVideo;
      try {
        this.startActivity(Intent.createChooser(
            intent, this.getText(titleId)));
      } catch (ActivityNotFoundException ex) {
        Toast.makeText(this,
            R.string.picturegrid_no_share_image,
            Toast.LENGTH_LONG).show();
      }
    default:
      break;
    }
  }

  @Override
  public final void onLayoutComplete(boolean changed) {
    logEvent("onLayoutComplete->changed:" + changed);
    layoutComplete = true;
    // A pending URI is resolved to its index once and then cleared; an unknown URI keeps the
    // previous firstIndex.
    if (pendingUri != null) {
      ImageItem item = photoAdapter
          .getItemForUri(pendingUri);
      pendingUri = null;
      if (item != null) {
        firstIndex = photoAdapter.indexOf(item);
      }
    }

    gridView.setSelectedIndex(firstIndex);
    // A scroll fraction of -1 means none was recorded or restored, so the grid scrolls to the
    // selection instead. After a configuration change, the saved fraction is applied and the
    // selected item is brought back into view. configChanged is reset, so this happens only on the
    // first layout after the change.
    if (scrollPosition == -1f) {
      gridView.scrollToSelection();
    } else if (configChanged) {
      configChanged = false;
      gridView.scrollTo(scrollPosition);
      if (gridView.getSelectedIndex() != -1) {
        gridView.scrollToVisible(firstIndex);
      }
    } else {
      gridView.scrollTo(scrollPosition);
    }
  }

  @Override
  public final void onImageTapped(int index) {
    // In selection mode a tap clears the grid's highlight and toggles membership instead of
    // opening the picture.
    if (isSelectionMode()) {
      gridView.setSelectedIndex(-1);
      PictureItem item = photoAdapter
          .getItem(index);
      toggleSelection(item);
    } else {
      onImageClicked(index);
    }
  }

  @Override
  public final boolean needsDecoration() {
    return selectedItems != null;
  }

  /**
   * Returns true only when Back is pressed in selection mode, which consumes the key and leaves
   * the mode. Back outside selection mode falls into default, as any other key does, and returns
   * false.
   */
  public final boolean handleBackKey(int keyCode) {
    boolean ret = true;
    switch (keyCode) {
    case KeyEvent.KEYCODE_BACK:
      if (isSelectionMode()) {
        exitSelectionMode();
        break;
      }
    default:
      ret = false;
    }

    return ret;
  }

  @Override
  protected void onActivityResult(
      int requestCode, int resultCode,
      Intent data) {
  }

  @Override
  public void onConfigurationChanged(
      Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Read and cleared by the next onLayoutComplete.
    configChanged = true;
    return;
  }

  @Override
  public void onCreate(Bundle icicle) {
    logEvent("onCreate");
    super.onCreate(icicle);

    this.defaultPrefs = PreferenceManager
        .getDefaultSharedPreferences(this);
    this.sysPrefs = getSharedPreferences(
        "SysParam", MODE_PRIVATE);
    setContentView(R.layout.picture_list);
    titleView = (TextView) findViewById(R.id.tv_picturelist_title);
    emptyView = findViewById(R.id.no_images);
    emptyText = (TextView) findViewById(R.id.no_pictures_text);
    // MainActivity's instance must already exist here, since its toolbar is fetched directly.
    toolbar = MainActivity.getInstance().getToolbar();
    gridView = (GridViewSpecial) findViewById(R.id.grid);
    gridView.setListener(this);
    gridView
        .setOnTouchListener(new PictureListTouchListener(
            this));
    gridView
        .setOnLongClickListener(new PictureListLongClickListener(
            this));
    thumbnailLoader = new ThumbnailLoader(
        getContentResolver());

    // Grid size comes from a string preference that defaults to "1"; a non-numeric value makes
    // parseInt throw.
    gridView
        .setSizeChoice(Integer.parseInt(defaultPrefs
            .getString("pref_gallery_size_key",
                "1")));

    gridView.requestFocus();

    // The media broadcasts carry file URIs, so the "file" data scheme is needed for them to match
    // this filter.
    IntentFilter intentFilter = new IntentFilter(
        Intent.ACTION_MEDIA_MOUNTED);
    intentFilter
        .addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    intentFilter
        .addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
    intentFilter
        .addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    intentFilter
        .addAction(Intent.ACTION_MEDIA_EJECT);
    intentFilter.addDataScheme("file");
    mediaReceiver = new PictureChangeReceiver(this);
    registerReceiver(mediaReceiver, intentFilter);

    // A second receiver of the same class listens for the app's own photo-mark and rotation
    // broadcasts, with no data scheme.
    photoMarkReceiver = new PictureChangeReceiver(this);
    intentFilter = new IntentFilter();
    intentFilter
        .addAction("garverix.intent.action.PHOTO_MARK_CHANGED");
    intentFilter
        .addAction("garverix.intent.action.PICTURE_ROTATED");
    registerReceiver(photoMarkReceiver, intentFilter);

    // The first refresh treats storage that cannot be written as unmounted and asks ImageManager
    // whether a scan is running.
    refreshContent(
        !App.isExternalStorageWritable(),
        ImageManager
            .isMediaScannerScanning(getContentResolver()));
  }

  @Override
  protected void onDestroy() {
    logEvent("onDestroy");
    // The loader and the grid are stopped before the cached bitmaps are recycled, so nothing draws
    // a recycled bitmap. Both receivers are then unregistered and the data source is closed.
    thumbnailLoader.stop();
    thumbnailLoader = null;
    gridView.stop();
    if (gridView.bitmaps != null) {
      for (Bitmap bitmap : gridView.bitmaps) {
        if (bitmap != null) {
          bitmap.recycle();
        }
      }
      gridView.bitmaps = null;
    }
    if (photoMarkReceiver != null) {
      unregisterReceiver(photoMarkReceiver);
      photoMarkReceiver = null;
    }
    if (mediaReceiver != null) {
      unregisterReceiver(mediaReceiver);
      mediaReceiver = null;
    }
    if (photoAdapter != null) {
      photoAdapter.close();
      photoAdapter = null;
    }
    super.onDestroy();
  }

  /**
   * 关闭处理
   */
  @Override
  public void onPause() {
    logEvent("onPause");
    super.onPause();
    // paused gates the slideshow button until the next onResume.
    paused = true;
  }

  @Override
  protected void onRestoreInstanceState(
      Bundle bundle) {
    super.onRestoreInstanceState(bundle);
    // Falls back to -1, meaning no recorded scroll, and to index 0 when the keys are absent.
    scrollPosition = bundle.getFloat(
        "scroll_position", -1f);
    firstIndex = bundle.getInt("first_index", 0);
  }

  /**
   * 恢复处理
   */
  @Override
  public void onResume() {
    logEvent("onResume");
    super.onResume();
    paused = false;
  }

  @Override
  protected void onSaveInstanceState(
      Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Saved under the same keys that onRestoreInstanceState reads.
    bundle.putFloat("scroll_position",
        scrollPosition);
    bundle.putInt("first_index", firstIndex);
  }
}
