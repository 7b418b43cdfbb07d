/*
 * Browses files in two areas and moves them between the two: the app's assets directory (internal)
 * and the "scplf" directory under external storage. The inner Adapter keeps the current directory
 * and the area flag, and lists the directory as Bundles, with a "back" row first. Taps and long
 * taps either navigate through refresh(boolean, String) or open dialogs that copy or delete an
 * entry and then re-list the directory. Storage permission is requested with code 999 when the
 * view is created. hasPermission enables the external button and creates the scplf directory,
 * either right away or from onRequestPermissionsResult.
 */
package xyz.lc1997.scp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import xyz.lc1997.scp.R;
import xyz.lc1997.scp.util.IOUtil;
import xyz.lc1997.scp.util.Util;

public class LocalFragment extends BaseFragment {

    View view;
    Adapter apList;
    Button btnOpenInternal;
    Button btnOpenExternal;
    Button btnPermission;
    ListView listView;
    /**
     * Absolute path of the external storage root, set in onCreateView; the external area is its
     * "scplf" subdirectory.
     */
    String strExternal;


    @Override
    public void show(String message) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_local, container, false);

        btnOpenInternal = view.findViewById(R.id.btn_fragment_local_open_internal);
        btnOpenExternal = view.findViewById(R.id.btn_fragment_local_open_external);
        btnPermission = view.findViewById(R.id.btn_fragment_local_permission);
        listView = view.findViewById(R.id.lv_fragment_local_files);
        apList = new Adapter();
        listView.setAdapter(apList);
        // Both kinds of tap go to the adapter by position. Returning true marks the long tap as
        // handled, so no short click follows it.
        listView.setOnItemClickListener((parent, view, position, id) -> apList.onItemClick(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            apList.onLongClick(position);
            return true;
        });

        setTitle("离线/配置");
        // This is assigned before hasPermission can run, because that method builds the scplf path
        // from it.
        strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
        IOUtil.requestPermission(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
        // The request is asynchronous. This immediate check covers a permission that was already
        // granted, and onRequestPermissionsResult with the same code 999 covers one granted later.
        if (IOUtil.isOwnPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            hasPermission();
        }


        // An empty path makes refresh pick the root of the chosen area.
        btnOpenInternal.setOnClickListener(v -> apList.refresh(true, ""));
        btnOpenExternal.setOnClickListener(v -> apList.refresh(false, ""));

        btnPermission.setOnClickListener(v ->
                IOUtil.requestPermission(LocalFragment.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 999));

        return view;
    }

    /**
     * Rows are Bundles. Index 0 is always the "back" entry, and every later row is one child of
     * currentFile with its "name" and "isDir". list starts empty, so nothing shows until a first
     * successful refresh.
     */
    class Adapter extends BaseAdapter {

        List<Bundle> list = new ArrayList<>();
        boolean isInternal;
        File currentFile;

        /**
         * A missing path, or one whose listFiles is null (not a directory, or unreadable), gets a
         * warning and an early return before currentFile changes, so the old listing stays.
         * isInternal is assigned first, though, and keeps the new value even then.
         */
        public void refresh(boolean isInternal, String path) {
            this.isInternal = isInternal;
            if (path.equals("")) {
                if (isInternal) {
                    path = Util.getAssetsDir();
                } else {
                    // With an external root of /sd, the default path is /sd/scplf.
                    path = strExternal + "/scplf";
                }
            }
            File file = new File(path);

            if (!file.exists()) {
                sendMsg("文件不存在", "warning");
                return;
            }

            if (file.listFiles() == null) {
                sendMsg("文件读取错误", "warning");
                return;
            }

            this.currentFile = file;
            refresh();
        }

        /**
         * Lists currentFile again and replaces list as a whole, so it needs currentFile set by a
         * successful refresh(boolean, String). The dialogs call it after a delete so the removed
         * entry disappears.
         */
        void refresh() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("back", true);
            list = new ArrayList<>();
            list.add(bundle);

            // Entries keep the order that listFiles returns; nothing sorts them.
            for (File file : currentFile.listFiles()) {
                Bundle b = new Bundle();
                b.putString("name", file.getName());
                b.putBoolean("isDir", file.isDirectory());
                b.putBoolean("back", false);
                list.add(b);
            }
            notifyDataSetChanged();

        }

        void onItemClick(int pos) {
            Bundle bundle = list.get(pos);
            if (bundle.getBoolean("back")) {
                // Going up stops only when there is no existing parent, so it can climb above the
                // area's root, for example from /sd/scplf to /sd. The area flag is kept.
                if (currentFile.getParentFile() == null || !currentFile.getParentFile().exists()) {
                    sendMsg("已经处于顶部了", "warning");
                    return;
                }
                refresh(isInternal, currentFile.getParent());
            } else {
                if (bundle.getBoolean("isDir")) {
                    // Child paths are built by appending "/" and the name, so /sd/scplf plus "a"
                    // gives /sd/scplf/a.
                    refresh(isInternal, currentFile.getPath() + "/" + bundle.getString("name"));
                } else {
                    String fn = bundle.getString("name");
                    // The zip dialog is chosen by a case-sensitive ".zip" name suffix, so "A.ZIP"
                    // gets the plain file dialog.
                    if (Objects.requireNonNull(fn).endsWith(".zip")) {
                        new AlertDialog
                                .Builder(getContext())
                                .setTitle("选择操作")
                                .setMessage("压缩文件：" + fn)
                                .setPositiveButton(isInternal ? "无效操作" : "解压并导入", (dialog, which) -> {
                                    // In the internal area the positive button only warns. From
                                    // external storage, the zip path and the assets directory,
                                    // with a trailing slash, go to copyFile, whose callback
                                    // reports completion.
                                    if (isInternal) {
                                        sendMsg("无效操作", "warning");
                                    } else {
                                        copyFile(() -> sendMsg("解压并导入完毕", "normal"),
                                                currentFile.getPath() + "/" + fn, Util.getAssetsDir() + "/");
                                    }
                                })
                                .setNeutralButton("删除文件", (dialog, which) -> {
                                    if (IOUtil.deleteFile(currentFile.getAbsolutePath() + "/" + fn)) {
                                        sendMsg("删除完毕", "normal");
                                    } else {
                                        sendMsg("删除失败", "warning");
                                    }
                                    // The directory is listed again after the delete, whether the
                                    // delete succeeded or not.
                                    refresh();
                                })
                                .show();
                    } else {

                        new AlertDialog
                                .Builder(getContext())
                                .setTitle("选择操作")
                                .setMessage("文件：" + fn)
                                .setPositiveButton(isInternal ? "导出" : "导入", (dialog, which) -> {
                                    // The copy direction follows the area: internal files go to
                                    // the external scplf directory, and external files go into the
                                    // assets directory.
                                    if (isInternal) {
                                        copyFile(() -> sendMsg("导出完毕", "normal"),
                                                currentFile.getPath() + "/" + fn, strExternal + "/scplf/");
                                    } else {
                                        copyFile(() -> sendMsg("导入完毕", "normal"),
                                                currentFile.getPath() + "/" + fn, Util.getAssetsDir() + "/");
                                    }
                                })
                                .setNeutralButton("删除文件", (dialog, which) -> {
                                    if (IOUtil.deleteFile(currentFile.getAbsolutePath() + "/" + fn)) {
                                        sendMsg("删除完毕", "normal");
                                    } else {
                                        sendMsg("删除失败", "warning");
                                    }
                                    refresh();
                                })
                                .show();
                    }
                }
            }
        }

        /**
         * Long taps ignore the back row, give directories their own copy and delete dialog, and
         * treat files exactly like a short tap.
         */
        void onLongClick(int pos) {
            Bundle bundle = list.get(pos);
            if (bundle.getBoolean("back")) {
                return;
            } else {
                if (bundle.getBoolean("isDir")) {
                    String dn = bundle.getString("name");
                    new AlertDialog
                            .Builder(getContext())
                            .setTitle("选择操作")
                            .setMessage("目录：" + dn)
                            .setPositiveButton(isInternal ? "导出" : "导入", (dialog, which) -> {
                                if (isInternal) {
                                    copyFile(() -> sendMsg("导出完毕", "normal"),
                                            currentFile.getPath() + "/" + dn, strExternal + "/scplf/");
                                } else {
                                    copyFile(() -> sendMsg("导入完毕", "normal"),
                                            currentFile.getPath() + "/" + dn, Util.getAssetsDir() + "/");
                                }
                            })
                            .setNeutralButton("删除目录", (dialog, which) -> {
                                if (IOUtil.deleteFile(currentFile.getPath() + "/" + dn)) {
                                    sendMsg("删除完毕", "normal");
                                } else {
                                    sendMsg("删除失败", "warning");
                                }
                                refresh();
                            })
                            .show();
                } else {
                    onItemClick(pos);
                }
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
            if (convertView == null) {
                // Padding is set only when a row view is created; recycled views already have it
                // and only get new text.
                convertView = new TextView(getContext());
                convertView.setPadding(Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5), Util.dpToPx(5));
            }
            TextView tv = (TextView) convertView;
            Bundle b = list.get(position);
            if (b.getBoolean("back")) {
                tv.setText("[返回上一级]..");
                return convertView;
            }
            boolean isDir = b.getBoolean("isDir");
            String fn = b.getString("name");
            // The extension is the text after the last dot, or the whole name when there is no
            // dot. A file named "zip" is therefore labelled [ZIP] here, while onItemClick, which
            // tests for ".zip", gives it the plain file dialog.
            String ex = Objects.requireNonNull(fn).substring(fn.lastIndexOf(".") + 1);
            tv.setText((isDir ? "[目录]" : (ex.equals("zip") ? "[ZIP]" : "[文件]")) + " " + fn);
            return convertView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 999) {
            // Only grantResults[0] is checked, and it belongs to WRITE_EXTERNAL_STORAGE, the first
            // permission in the request array.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                hasPermission();
            }
        }
    }

    /**
     * Marks the permission button as done, enables the external button and makes sure
     * strExternal/scplf exists. mkdir creates only that last level, and a failure just sends a
     * warning.
     */
    void hasPermission() {
        btnPermission.setText("已获取权限");
        btnPermission.setEnabled(false);
        btnOpenExternal.setEnabled(true);
        File file = new File(strExternal + "/scplf");
        if (!file.exists()) {
            if (!file.mkdir()) {
                sendMsg("文件创建失败", "warning");
            }
        }
    }
}
