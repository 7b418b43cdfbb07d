/*
 * Builds a paged banner of Cell cards from a JSON array file, keeping the centred card enlarged
 * with its title shown. The constructor reads and parses the file. init makes one Cell per entry
 * and wires a ViewPager whose adapter and page listener share viewList. refresh runs last so every
 * card recolours itself. A missing path or a JSONException sends a warning through the fragment
 * instead.
 */
package xyz.lc1997.scp.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.fragment.BaseFragment;
import xyz.lc1997.scp.util.IOUtil;

public class Banner extends ConstraintLayout {
  /**
   * Cards in page order; the adapter and listener hold this same list, so index i is page i.
   */
  ArrayList<View> viewList = new ArrayList<>();
  BaseFragment fragment;
  Context context;

  public Banner(Context context, BaseFragment fragment, String path) {
    super(context);
    this.fragment = fragment;
    this.context = context;
    LayoutInflater inflater = LayoutInflater.from(context);
    inflater.inflate(R.layout.item_banner, this, true);
    if (path == null || path.equals("")) {
      error();
    } else {
      try {
        // The adapter is attached only at the end of init, so a parse failure partway leaves
        // earlier cards in viewList but no adapter on the pager.
        init(new JSONArray(IOUtil.readFile(path)));
      } catch (JSONException e) {
        error();
        e.printStackTrace();
      }
    }
    refresh();
  }

  public void refresh() {
    if (viewList != null) {
      for (int i = 0; i < viewList.size(); ++i) {
        if (viewList.get(i) instanceof Cell) {
          ((Cell) viewList.get(i)).refresh();
        }
      }
    }
  }

  void error() {
    fragment.sendMsg("banner加载出错", "warning");
  }

  public void init(JSONArray data) throws JSONException {
    for (int i = 0; i < data.length(); ++i) {
      JSONObject newData = (JSONObject) data.get(i);
      Cell cell = new Cell(context);
      cell.initImg(fragment, newData.optString("img"), newData.optString("link"));
      cell.setTitle(newData.optString("title"), Cell.TITLE_DIRECTION_RIGHT, Cell.TITLE_SIZE_BIG);
      // Non-first cards start at 0.7 scale without titles, matching the rest state that
      // onPageScrolled gives while page 0 is shown.
      if (i != 0) {
        cell.setScaleX(0.7f);
        cell.setScaleY(0.7f);
        cell.setTitleVisibility(false);
      }
      viewList.add(cell);
    }
    PagerAdapter pagerAdapter = new PagerAdapter(viewList);
    ViewPager viewPager = findViewById(R.id.vp_banner_cellPager);
    viewPager.setAdapter(pagerAdapter);
    // Four pages per side stay attached, and the negative 70 pixel margin overlaps pages so
    // neighbours peek in.
    viewPager.setOffscreenPageLimit(4);
    viewPager.setPageMargin(-70);
    viewPager.addOnPageChangeListener(new PagerListener(viewList));
  }

  class PagerAdapter extends android.support.v4.view.PagerAdapter {
    private ArrayList<View> viewList;

    PagerAdapter(ArrayList<View> viewList) {
      this.viewList = viewList;
    }

    @Override
    public int getCount() {
      return viewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      container.addView(viewList.get(position));
      // The card itself is the key, so isViewFromObject can compare by identity.
      return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView(viewList.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  public class PagerListener implements ViewPager.OnPageChangeListener {
    private ArrayList<View> viewList;
    int last = 0;

    PagerListener(ArrayList<View> viewList) {
      this.viewList = viewList;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      View v = viewList.get(position);
      // The current page shrinks from 1.0 to 0.7 as the offset grows, and the next page mirrors
      // it; at offset 0.5 both are 0.7 + 0.5 / 10 * 3 = 0.85.
      float scale = 0.7f + (1f - positionOffset) / 10f * 3f;
      v.setScaleX(scale);
      v.setScaleY(scale);

      if (position + 1 < viewList.size()) {
        v = viewList.get(position + 1);
        scale = 0.7f + positionOffset / 10f * 3f;
        v.setScaleX(scale);
        v.setScaleY(scale);
      }
    }

    @Override
    public void onPageSelected(int position) {
      ((Cell) viewList.get(last)).setTitleVisibility(false);
      ((Cell) viewList.get(position)).setTitleVisibility(true);
      last = position;
    }
  }

}
