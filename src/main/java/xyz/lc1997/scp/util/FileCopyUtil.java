/*
 * Copies a folder, or extracts a zip from storage or from the app's assets, on a worker thread
 * while a modal dialog shows progress. copyRun resets the dialog, and the worker first counts the
 * files to be written and sends that total. It then copies or extracts, sending one message per
 * written file and one per error, and at the end a message that dismisses the dialog and runs the
 * callback. The handler turns these messages into view updates on the thread that built the
 * object.
 */
package xyz.lc1997.scp.util;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import xyz.lc1997.scp.MainActivity;
import xyz.lc1997.scp.R;
import xyz.lc1997.scp.myInterface.CopyFileCallback;

public class FileCopyUtil {
    private ProgressBar progressBar;
    private TextView tvCurrent;
    private TextView tvTotal;
    private AlertDialog progressDialog;
    private CopyFileCallback callback;
    private int fileCount;
    private int currentFileCount;
    private AssetManager assetManager;
    /**
     * Built without a looper, so it runs on the thread that constructs this object, which must
     * have one. Codes: 0 means one more file is done, 1 finished, 2 an error toast, 3 the total is
     * known.
     */
    private Handler handler = new Handler(msg -> {
        switch (msg.what) {
            case 0:
                // The count starts at 0 in copyRun, so after three copied files the bar shows 3 of
                // fileCount.
                currentFileCount++;
                progressBar.setProgress(currentFileCount);
                tvCurrent.setText(String.valueOf(currentFileCount));
                break;
            case 1:
                progressDialog.dismiss();
                if (callback != null) callback.callback();
                break;
            case 2:
                Toast.makeText(progressDialog.getContext(), "文件传输错误", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // The worker writes fileCount before sending this message, so it holds the new
                // total here.
                tvTotal.setText(String.valueOf(fileCount));
                progressBar.setMax(fileCount);
        }
        return false;
    });

    public FileCopyUtil(MainActivity mainActivity) {
        View view = LayoutInflater.from(mainActivity)
                .inflate(R.layout.item_local_dialog, null, false);
        progressBar = view.findViewById(R.id.pb_item_local_dialog_progress);
        tvCurrent = view.findViewById(R.id.tv_item_local_dialog_current);
        tvTotal = view.findViewById(R.id.tv_item_local_dialog_total);
        progressDialog = new AlertDialog.Builder(mainActivity)
                .setTitle("请等待~很快就好啦~")
                .setView(view)
                .setCancelable(false)
                .create();

        assetManager = mainActivity.getAssets();
    }

    /**
     * Each call reuses the same dialog and counters, so they are reset first, and the total shows
     * "~" until the worker has counted. A path ending in ".zip" is extracted; anything else is
     * copied as a file or folder tree.
     */
    public void copyRun(CopyFileCallback callback, String fromFolder, String toFolder) {
        this.callback = callback;

        progressBar.setProgress(0);
        currentFileCount = 0;
        tvTotal.setText("~");
        tvCurrent.setText("0");
        progressDialog.show();

        new Thread(() -> {
            if (fromFolder.endsWith(".zip")) {
                fileCount = getZipCount(fromFolder);
                handler.sendEmptyMessage(3);
                unZip(fromFolder, toFolder);
            } else {
                File source = new File(fromFolder);
                File target = new File(toFolder);
                fileCount = getFileCount(source);
                handler.sendEmptyMessage(3);
                dfsCopy(source, target);
            }
            // Sent even after errors or an early return in dfsCopy, so the dialog closes and the
            // callback runs.
            handler.sendEmptyMessage(1);
        }).start();
    }

    /**
     * Counts regular files only, matching the one progress message sent per copied file; a plain
     * file counts as 1.
     */
    private int getFileCount(File dirFile) {
        if (dirFile.isFile()) {
            return 1;
        } else {
            File[] files = dirFile.listFiles();
            int count = 0;
            // A folder that is missing or cannot be listed counts as empty; dfsCopy reports it.
            if (files == null) return count;
            for (File file : files) {
                if (file.isDirectory()) count += getFileCount(file);
                else count++;
            }
            return count;
        }
    }

    private void dfsCopy(File from, File to) {
        // Only one folder level is made here; if that fails, the call returns without sending an
        // error message.
        if (!to.exists()) {
            if (!to.mkdir()) {
                return;
            }
        }
        if (from.isFile()) {
            try {
                IOUtil.copyFileUsingFileChannels(from, new File(to + File.separator + from.getName()));
                handler.sendEmptyMessage(0);
            } catch (IOException e) {
                handler.sendEmptyMessage(2);
                e.printStackTrace();
            }
        } else if (from.isDirectory()) {
            // A folder is copied as a child of the target: from /a/b and to /c give /c/b, and a
            // subfolder /a/b/d is then copied with to = /c/b, giving /c/b/d.
            String newPath = to.getPath() + File.separator + from.getName();
            File newDir = new File(newPath);
            //创建文件夹
            newDir.mkdirs();
            File[] files = from.listFiles();
            // A folder that can't be listed sends an error and its contents are skipped.
            if (files == null) {
                handler.sendEmptyMessage(2);
                return;
            }
            for (File sonFile : files) {
                //目录
                if (sonFile.isDirectory()) {
                    dfsCopy(sonFile, newDir);
                }
                //文件
                else {
                    try {
                        IOUtil.copyFileUsingFileChannels(sonFile, new File(newDir.getPath() + File.separator + sonFile.getName()));
                        handler.sendEmptyMessage(0);
                    } catch (IOException e) {
                        handler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // 统计ZIP中的文件数（不含文件夹）
    private int getZipCount(String zipFileName) {
        // Counts the non-folder entries, the same ones unZip reports progress for; on a read
        // error, the count so far is returned.
        int count = 0;
        ZipInputStream inZip = null;
        try {
            // A name holding the marker "[asset]" is read from the assets with the marker removed:
            // "[asset]data.zip" opens the asset "data.zip".
            if (zipFileName.contains("[asset]")) {
                //Open the zip from the app's assets.
                String assetName = zipFileName.replace("[asset]","");
                inZip =  new ZipInputStream(assetManager.open(assetName));
            } else {
                inZip =  new ZipInputStream(new FileInputStream(zipFileName));
            }
            ZipEntry zipEntry;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                if (!zipEntry.isDirectory()) {
                    count++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(inZip);
        }
        return count;
    }

    private void unZip(String zipFileName, String outputDirectory) {
        ZipInputStream inZip = null;
        try {
            if (zipFileName.contains("[asset]")) {
                //Open the zip from the app's assets.
                String assetName = zipFileName.replace("[asset]","");
                inZip =  new ZipInputStream(assetManager.open(assetName));
            } else {
                inZip =  new ZipInputStream(new FileInputStream(zipFileName));
            }

            // The canonical root ends with a separator, so a sibling such as /sd/out2 does not
            // pass as inside /sd/out.
            String outputRoot = new File(outputDirectory).getCanonicalPath() + File.separator;
            ZipEntry zipEntry = null;
            String szName;

            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();

                // 跳过解压后会落到目标目录之外的条目
                if (!new File(outputDirectory + File.separator + szName).getCanonicalPath().startsWith(outputRoot)) {
                    // An entry "../x" with output /sd/out resolves to /sd/x and is skipped, but it
                    // still advances the progress.
                    handler.sendEmptyMessage(0);
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    //获取部件的文件夹名
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(outputDirectory + File.separator + szName);
                    folder.mkdirs();
                } else {
                    File file = new File(outputDirectory + File.separator + szName);
                    // Parent folders are made here too, since a zip may hold a file with no
                    // separate entry for its folder.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    // 获取文件的输出流
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Reads until ZipInputStream returns -1 at the end of the current entry;
                        // the outer loop then moves to the next entry.
                        int len;
                        byte[] buffer = new byte[1024];
                        // 读取（字节）字节到缓冲区
                        while ((len = inZip.read(buffer)) != -1) {
                            // 从缓冲区（0）位置写入（字节）字节
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    }
                    // Only files advance the progress, as only files are counted in the total.
                    handler.sendEmptyMessage(0);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or write error stops the whole extraction; copyRun still sends the finish
            // message afterwards.
            handler.sendEmptyMessage(2);
        } finally {
            close(inZip);
        }
    }

    /**
     * Ignores null, since opening the zip can fail before inZip is set.
     */
    private static void close(ZipInputStream inZip) {
        if (inZip == null) return;
        try {
            inZip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
