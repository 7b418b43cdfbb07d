/*
 * Shows the app's settings as one list in which each row is named by a fixed string key, and lets
 * the user change each setting from its row. ListAdapter builds the key list and draws each row's
 * title and current value from SettingUtil. It handles taps by flipping a flag, opening a dialog
 * or handing off to another screen. After each change it rebuilds its rows with refresh, so the
 * subtitles show the new values. The background row can start the system image picker, whose
 * result returns through onActivityResult, which decodes, saves and applies the picked image.
 */
package xyz.lc1997.scp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.SettingUtil;
import xyz.lc1997.scp.util.Util;
import xyz.lc1997.scp.view.ImageGridView;

/*
设置：
  load background
  show msg
  night mode
  font
  startup image
  tag colorful
  filter
  decorator
  image block
  zoom
  baseURL
 */
public class SettingFragment extends BaseFragment {
    /**
     * Values of SettingUtil.getOfflineMode().
     */
    public static final int ONLINE = 0;
    public static final int OFFLINE_ALL = 1;
    public static final int OFFLINE_NOT_HTML = 2;
    public static final int OFFLINE = 3;
    View view;
    ListView listView;
    ListAdapter listAdapter;

    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        listView = view.findViewById(R.id.lv_fragment_list_list);
        // Built on every onCreateView; its constructor already reads SettingUtil, so this must run
        // while the fragment has a context.
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        setTitle("软件设置");

        // Taps are passed on by position only; the adapter maps the position to its key, so row
        // order is set only by ListAdapter.refresh.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            listAdapter.onItemClick(position);
        });
        return view;
    }

    @Override
    public void show(String res) {
    }

    @Override
    public void refresh() {
        // Re-reads SettingUtil and redraws all rows, so values changed from other screens show up.
        listAdapter.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every RESULT_OK result, whatever its requestCode, is read as a picked image; the album
        // button starts the pick with request code 369.
        if (resultCode == Activity.RESULT_OK) {
            //获得图片的uri
            Uri imageUri = data.getData();
            //使用 ContentProvider 通过URI获取原始图片
            ContentResolver resolver = Objects.requireNonNull(getActivity()).getContentResolver();
            Bitmap img;
            // try-with-resources closes the stream; an IOException ends in a failure message and
            // skips the path update below.
            try (InputStream input = resolver.openInputStream(Objects.requireNonNull(imageUri))) {
                img = BitmapFactory.decodeStream(input);
                IOUtil.saveBackground(getContext(), img);

                // The stored path and the applied background both name a fixed file under the
                // assets directory, not the picked URI.
                SettingUtil.setBackgroundPath(Util.getAssetsDir() + "/Art/background.jpg");
                setBackground(Util.getAssetsDir() + "/Art/background.jpg");

            } catch (IOException e) {
                sendMsg("设置失败", "normal");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the rows as string keys; onItemClick and getView both switch on these keys, so a new
     * row needs a case in each switch or it gets no title and no action.
     */
    class ListAdapter extends BaseAdapter {
        List<String> list;

        ListAdapter() {
            // Fills the list at once, which needs getContext to be non-null, so the adapter can
            // only be built while the fragment is attached.
            refresh();
        }

        void refresh() {
            // Initialises SettingUtil before getView reads from it; requireNonNull throws if the
            // fragment is detached.
            SettingUtil.init(Objects.requireNonNull(getContext()));
            // The same list object is kept once it exists, because getCount and getItem read it
            // through this adapter.
            if (list != null) list.clear();
            else list = new ArrayList<>();
            // Insertion order is display order, and the positions passed to onItemClick index into
            // this order.
            list.add("baseURL");
            list.add("zoom");
            list.add("night");

            list.add("decorator");
            list.add("filter");

            list.add("tagColorful");
            list.add("imageBlock");

            list.add("startupImage");
            list.add("offlineMode");

            list.add("fontSize");
            list.add("msgShow");

            list.add("background");
            // Redraws every row; this is how a toggled value reaches its subtitle.
            notifyDataSetChanged();
        }

        void onItemClick(int position) {
            // The position from the ListView indexes the current key list.
            switch (list.get(position)) {
                case "baseURL":
                    EditText edittext = new EditText(getContext());
                    edittext.setText(SettingUtil.getBaseURL());
                    new AlertDialog.Builder(getContext())
                            .setTitle("输入新的基地址")
                            .setView(edittext)
                            .setPositiveButton("更改", (dialog, which) -> {
                                // Saved trimmed, with no other check, then refresh shows the new
                                // value as the subtitle.
                                SettingUtil.setBaseURL(edittext.getText().toString().trim());
                                refresh();
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                case "zoom":
                    // Boolean rows flip the stored value and refresh, so repeated taps alternate
                    // between on and off.
                    SettingUtil.setZoom(!SettingUtil.getZoom());
                    refresh();
                    break;
                case "decorator":
                    SettingUtil.setDecorator(!SettingUtil.checkDecorator());
                    refresh();
                    break;
                case "filter":
                    SettingUtil.setFilter(!SettingUtil.checkFilter());
                    refresh();
                    break;
                case "tagColorful":
                    SettingUtil.setTagColorType(!SettingUtil.checkTagColorful());
                    refresh();
                    break;
                case "imageBlock":
                    SettingUtil.setImageBlock(!SettingUtil.checkImageBlock());
                    refresh();
                    break;
                case "startupImage":
                    // 同人图设置页面
                    startFragment(FRAGMENT_STARTUPIMAGE, null);
                    break;
                case "offlineMode":
                    // launch gets only the key; getView reads the current mode back from
                    // SettingUtil.getOfflineMode.
                    launch("offlineMode", null);
                    refresh();
                    break;
                case "fontSize":
                    // Preview dialog: a WebView with sample HTML whose text zoom follows the
                    // slider, while the setting is saved only by the positive button.
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.item_setting_font, null);
                    WebView wv = view.findViewById(R.id.wv_item_setting_font_test);
                    wv.loadDataWithBaseURL(null, "<h1>字体测试</h1><p>拖动下方滑块来改变字体大小</p>", "text/html", "utf-8", null);
                    // Stored size s maps to text zoom s*10+100 percent; e.g. size 2 gives 120.
                    wv.getSettings().setTextZoom((SettingUtil.getFontSize()) * 10 + 100);
                    SeekBar sb = view.findViewById(R.id.sb_item_setting_font_size);
                    // Slider range 0..5 maps to sizes -1..4 through progress-1; e.g. stored size 2
                    // sets progress 3.
                    sb.setMax(5);
                    sb.setProgress(SettingUtil.getFontSize() + 1);
                    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only the preview changes while dragging, so cancelling keeps the
                            // stored size.
                            wv.getSettings().setTextZoom((progress - 1) * 10 + 100);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    new AlertDialog.Builder(getContext())
                            .setTitle("(,,・ω・,,)")
                            .setView(view)
                            .setPositiveButton("更改", (dialog, which) -> {
                                // Progress 0 saves -1, which previews at 90% zoom; progress 5
                                // saves 4, which previews at 140%.
                                SettingUtil.setFontSize(sb.getProgress() - 1);
                                refresh();
                            })
                            .setNegativeButton("取消", null)
                            .show();
                    break;
                case "msgShow":
                    SettingUtil.setMsgShow(!SettingUtil.checkMsgShow());
                    refresh();
                    break;
                case "night":
                    launch("night", null);
                    refresh();
                    break;
                case "background":
                    // The two check boxes sit in a RadioGroup only for layout; each writes its
                    // flag to SettingUtil on every click, so no dialog button undoes them.
                    RadioGroup radioGroup = new RadioGroup(getContext());
                    radioGroup.setGravity(Gravity.CENTER);
                    CheckBox background_title = new CheckBox(getContext());
                    background_title.setText("包含标题栏与导航栏");
                    background_title.setChecked(SettingUtil.checkBackgroundTitle());
                    background_title.setOnClickListener((v) -> {
                        // Flips the stored flag rather than reading the box's checked state; the
                        // two stay in step because the box starts from the stored value.
                        SettingUtil.setBackgroundTitle(!SettingUtil.checkBackgroundTitle());
                    });
                    CheckBox background_main = new CheckBox(getContext());
                    background_main.setText("包括主显示页面");
                    background_main.setChecked(SettingUtil.checkBackgroundMain());
                    background_main.setOnClickListener((v) -> {
                        SettingUtil.setBackgroundMain(!SettingUtil.checkBackgroundMain());
                    });
                    radioGroup.addView(background_title);
                    radioGroup.addView(background_main);
                    new AlertDialog.Builder(getContext())
                            .setTitle("选择图片来源")
                            .setView(radioGroup)
                            .setPositiveButton("相册", (dialog, which) -> {
                                //使用intent调用系统提供的相册功能，使用startActivityForResult是为了获取用户选择的图片
                                Intent getAlbum = new Intent();
                                getAlbum.setType("image/*");
                                getAlbum.setAction(Intent.ACTION_GET_CONTENT);
                                // The picked image comes back in onActivityResult above.
                                startActivityForResult(getAlbum, 369);
                            })
                            .setNegativeButton("本地", (dialog, which) -> {
                                // Opens a second dialog with an image grid; tapping an image
                                // stores and applies its path, then closes that second dialog.
                                ImageGridView igv = new ImageGridView(getContext());
                                AlertDialog dialog1 = new AlertDialog.Builder(getContext()).setView(igv).show();
                                igv.setOnItemClickListener((parent, view1, position1, id) -> {
                                    String imgPath = igv.getPath(position1);
                                    SettingUtil.setBackgroundPath(imgPath);
                                    setBackground(imgPath);
                                    dialog1.dismiss();
                                });
                            })
                            .setNeutralButton("取消", (dialog, which) -> {
                                // Stores an empty path and applies that same empty path.
                                SettingUtil.setBackgroundPath("");
                                setBackground("");
                            })
                            .show();
                    break;
                default:
            }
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The icon is hidden when a row view is created; recycled views come from this list,
            // so they already have it hidden.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_list_item, parent, false);
                ImageView icon = convertView.findViewById(R.id.img_item_list_list_item_icon);
                icon.setVisibility(View.GONE);
            }
            TextView title = convertView.findViewById(R.id.tv_item_list_list_item_title);
            // Title style is set on every bind, for new and recycled views alike; the later
            // textBlack colour is the one that stays.
            title.setTextColor(getResources().getColor(R.color.black));
            title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            title.setTextColor(getResources().getColor(R.color.textBlack));
            TextView subtitle = convertView.findViewById(R.id.tv_item_list_list_item_subtitle);
            subtitle.setTextColor(Color.GRAY);
            String open = "打开";
            String close = "关闭";
            switch (list.get(position)) {
                case "baseURL":
                    title.setText("基地址");
                    subtitle.setText(SettingUtil.getBaseURL());
                    break;
                case "zoom":
                    title.setText("网页缩放");
                    subtitle.setText(SettingUtil.getZoom() ? open : close);
                    break;
                case "filter":
                    title.setText("过滤器");
                    subtitle.setText(SettingUtil.checkFilter() ? open : close);
                    break;
                case "tagColorful":
                    title.setText("标签样式");
                    subtitle.setText(SettingUtil.checkTagColorful() ? "彩色" : "黑白");
                    break;
                case "decorator":
                    title.setText("修饰器");
                    subtitle.setText(SettingUtil.checkDecorator() ? open : close);
                    break;
                case "imageBlock":
                    title.setText("图片屏蔽");
                    subtitle.setText(SettingUtil.checkImageBlock() ? "屏蔽" : "显示");
                    break;
                case "startupImage":
                    title.setText("同人图设定");
                    subtitle.setText("->");
                    break;
                case "offlineMode":
                    title.setText("在线/离线模式");
                    // Other modes leave the subtitle with whatever text the recycled row
                    // had before.
                    switch (SettingUtil.getOfflineMode()) {
                        case ONLINE:
                            subtitle.setText("在线模式");
                            break;
                        case OFFLINE_ALL:
                            subtitle.setText("离线优先");
                            break;
                        case OFFLINE_NOT_HTML:
                            subtitle.setText("离线优先：非HTML");
                            break;
                        case OFFLINE:
                            subtitle.setText("离线模式");
                            break;
                        default:
                    }
                    break;
                case "fontSize":
                    title.setText("字体大小");
                    // Shows the raw stored number, -1 to 4 when set through the font slider.
                    subtitle.setText(String.valueOf(SettingUtil.getFontSize()));
                    break;
                case "msgShow":
                    title.setText("消息显示");
                    subtitle.setText(SettingUtil.checkMsgShow() ? "全部" : "仅警告与错误");
                    break;
                case "night":
                    title.setText("夜间模式");
                    subtitle.setText(SettingUtil.isNight() ? "开启" : close);
                    break;
                case "background":
                    title.setText("设置背景图");
                    // Cleared, so a recycled view does not keep an earlier row's text.
                    subtitle.setText("");
                    break;
                default:
            }
            return convertView;
        }
    }
}
