/*
 * Four-column grid showing every file in the Art folder under the assets directory, loaded with
 * Glide; getPath maps a grid position back to its file path. The file list is read once, when the
 * adapter is built.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import xyz.lc1997.scp.util.Util;

public class ImageGridView extends GridView {
  GrideAdapter adapter;

  public ImageGridView(Context context) {
    super(context);
    setNumColumns(4);
    setVerticalSpacing(Util.dpToPx(5));
    adapter = new GrideAdapter();
    setAdapter(adapter);
  }

  public String getPath(int position) {
    return adapter.getPath(position);
  }

  class GrideAdapter extends BaseAdapter {
    List<String> list = new ArrayList<>();

    GrideAdapter() {
      File dir = new File(Util.getAssetsDir() + "/Art");
      // File listing order is not specified, so positions follow whatever order the file system
      // returns.
      for (File file : dir.listFiles()) {
        list.add(file.getPath());
      }
    }

    String getPath(int position) {
      return list.get(position);
    }

    @Override
    public int getCount() {
      return list.size();
    }

    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Position doubles as the id, since the list never changes after construction.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled cells are reused; new ones are sized to a fifth of the screen width and height.
      if (convertView == null) {
        convertView = new ImageView(getContext());
        convertView.setLayoutParams(new AbsListView.LayoutParams(Util.getScreenWidth() / 5, Util.getScreenHeight() / 5));
      }
      ImageView imageView = (ImageView) convertView;
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // Memory and disk caches are skipped, so each bind decodes the file again.
      Glide.with(Objects.requireNonNull(getContext()))
              .load(list.get(position))
              .skipMemoryCache(true)
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .into(imageView);
      return convertView;
    }
  }
}
