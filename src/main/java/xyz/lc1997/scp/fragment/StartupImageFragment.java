/*
 * Edits the list of startup images kept in startupImg.json. show reads the file's root directory
 * and content entries into Bundles, displays them as grid thumbnails and loads the first entry
 * into the form. Tapping a thumbnail loads that entry's name, mode, display flag and note into the
 * form. The save button writes the form back to the selected Bundle and to the matching JSON
 * entry, then rewrites the file. The resolved root is kept in the path field, which getView puts
 * in front of names that begin with a slash.
 */
package xyz.lc1997.scp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.Util;

public class StartupImageFragment extends BaseFragment {
    View view;
    TextView tvRoot;
    EditText edtName;
    EditText edtNote;
    CheckBox cbDisplay;
    Spinner spMode;
    GridView gridView;
    Button btnSave;

    public StartupImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_startup_image, container, false);
        tvRoot = view.findViewById(R.id.tv_fragment_startup_image_root);
        edtName = view.findViewById(R.id.edt_fragment_startup_image_name);
        edtNote = view.findViewById(R.id.edt_fragment_startup_image_note);
        cbDisplay = view.findViewById(R.id.cb_fragment_startup_image_display);
        spMode = view.findViewById(R.id.spinner_fragment_startup_image_mode);
        gridView = view.findViewById(R.id.gridView_fragment_startup_image_imgs);
        btnSave = view.findViewById(R.id.btn_fragment_startup_image_save);

        setTitle("同人图设置");
        // show ignores its argument and reloads everything from the file, so calling it again
        // rebuilds the grid and the form.
        show(null);
        return view;
    }

    @Override
    public void show(String info) {
        try {
            List<Bundle> list = new ArrayList<>();
            // Malformed JSON or a missing content array ends in the JSONException branch, which
            // only reports a failure.
            JSONObject jsonObject = new JSONObject(IOUtil.readFile("startupImg.json"));
            path = jsonObject.optString("root");
            // The label shows the root as written in the file, before the substitution below.
            tvRoot.setText("根目录：" + path);
            // The regex matches the literal text [root]; e.g. root "[root]/img" with assets
            // directory D becomes "D/img".
            path = path.replaceAll("\\[root]", Util.getAssetsDir());
            JSONArray jsonArray = jsonObject.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                Bundle bundle = new Bundle();
                // Missing fields come back from opt* as empty strings or false, so every Bundle
                // has all four keys.
                bundle.putString("note", object.optString("note"));
                bundle.putString("name", object.optString("name"));
                bundle.putString("mode", object.optString("mode"));
                bundle.putBoolean("display", object.optBoolean("display"));
                list.add(bundle);
            }
            // A new adapter on each call, so currentPosition starts at 0 and the grid and save
            // listeners are bound to this adapter.
            GrideAdapter adapter = new GrideAdapter(list);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parent, view, position, id) -> {
                adapter.onViewClick(position);
            });

            // The spinner lists modes_chinese, so a spinner index is also an index into modes.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), android.R.layout.simple_spinner_item, adapter.modes_chinese);
            spMode.setAdapter(arrayAdapter);
            btnSave.setOnClickListener(v -> {
                adapter.save();
            });
            // With an empty content array nothing is selected, and save then reports that no
            // entry was found.
            if (jsonArray.length() != 0) adapter.onViewClick(0);
        } catch (JSONException e) {
            e.printStackTrace();
            sendMsg("同人图加载失败", "error");
        }
    }

    String path;

    class GrideAdapter extends BaseAdapter {
        /**
         * Parallel arrays: modes[i] is shown as modes_chinese[i], and save reads modes at the
         * spinner's position.
         */
        String[] modes = {"stretch", "fill", "fit", "center",};
        String[] modes_chinese = {"拉伸", "填充", "适应", "居中",};
        List<Bundle> list;

        GrideAdapter(List<Bundle> list) {
            this.list = list;
        }

        void refresh() {
            notifyDataSetChanged();
        }

        /**
         * Index of the entry last loaded into the form; save updates the Bundle at this index.
         */
        int currentPosition;

        /**
         * The Bundle at currentPosition is updated even when no file entry matches; the file
         * changes only for the first JSON entry whose name equals the name field, and the name
         * itself is never rewritten.
         */
        void save() {
            String name = edtName.getText().toString();
            String mode = modes[spMode.getSelectedItemPosition()];
            String note = edtNote.getText().toString();
            boolean display = cbDisplay.isChecked();

            if (list.isEmpty()) {
                sendMsg("保存失败(not found)", "error");
                return;
            }
            Bundle bundle = list.get(currentPosition);
            bundle.putString("mode", mode);
            bundle.putString("note", note);
            bundle.putBoolean("display", display);

            try {
                // The file is read again instead of being rebuilt from list, so fields that the
                // Bundles do not hold are kept.
                JSONObject jsonObject = new JSONObject(IOUtil.readFile("startupImg.json"));
                JSONArray jsonArray = jsonObject.getJSONArray("content");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    if (object.getString("name").equals(name)) {
                        object.put("mode", mode);
                        object.put("note", note);
                        object.put("display", display);
                        if (IOUtil.saveFile("startupImg.json", jsonObject.toString())) {
                            sendMsg("保存成功", "normal");
                        } else {
                            sendMsg("保存失败(file)", "error");
                        }
                        // Redraws the grid so thumbnails use the new scale mode, whether or not
                        // the file write succeeded.
                        refresh();
                        return;
                    }
                }
                sendMsg("保存失败(not found)", "error");
            } catch (JSONException e) {
                sendMsg("保存失败(json)", "error");
                e.printStackTrace();
            }
        }

        void onViewClick(int position) {
            // Remembered so that a later save updates this entry's Bundle.
            currentPosition = position;
            String note = list.get(position).getString("note");
            String name = list.get(position).getString("name");
            String mode = list.get(position).getString("mode");
            boolean display = list.get(position).getBoolean("display");
            // An entry with no mode (stored as "") is treated as fit; a mode not in modes leaves
            // the spinner on its previous selection.
            if (mode == null || mode.equals("")) mode = "fit";

            edtName.setText(name);
            for (int i = 0; i < modes.length; i++) {
                if (mode.equals(modes[i])) {
                    spMode.setSelection(i);
                    break;
                }
            }
            cbDisplay.setSelected(display);
            cbDisplay.setChecked(display);
            edtNote.setText(note);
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
            // Names starting with / are relative to the resolved root: with path D/img, "/a.jpg"
            // loads D/img/a.jpg; other names go to Glide unchanged.
            String name = list.get(position).getString("name");
            String mode = list.get(position).getString("mode");
            if (name != null && name.startsWith("/")) {
                name = path + name;
            }

            ImageView iv;
            if (convertView == null) {
                iv = new ImageView(getContext());
                // Cells are sized only when created, to a sixth of the screen in each direction;
                // recycled cells keep that size.
                iv.setLayoutParams(new AbsListView.LayoutParams(Util.getScreenWidth() / 6, Util.getScreenHeight() / 6));
            } else {
                iv = (ImageView) convertView;
            }
            if (mode == null) mode = "";
            // An empty or unknown mode falls to FIT_CENTER, the same as fit, which matches the
            // default used in onViewClick.
            switch (mode) {
                case "stretch":
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    break;
                case "fill":
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    break;
                case "fit":
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    break;
                case "center":
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    break;
                default:
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // Loads into the view whether it is new or recycled; requireNonNull throws if the
            // fragment has lost its context.
            Glide.with(Objects.requireNonNull(getContext())).load(name).into(iv);
            return iv;
        }
    }
}
