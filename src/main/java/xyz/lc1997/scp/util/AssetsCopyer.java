/*
 * Copies a folder tree from the app's assets onto the file system, keeping each asset's relative
 * path under a release folder. releaseAssets lists an asset path and recurses into every entry
 * that lists children of its own. Each entry that lists none is streamed out through writeFile,
 * and checkFolderExists makes the matching folders first. An asset path that lists nothing is
 * copied as a single file.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsCopyer {

    /**
     * 从assets释放所有文件夹到指定空间
     *
     * @param context     上下文
     * @param assetsPath  assets路径
     * @param releasePath 释放路径
     */
    public static void releaseAssets(Context context, String assetsPath, String releasePath) {
        if (TextUtils.isEmpty(releasePath)) {
            return;
        }
        //去除末尾的/
        if (releasePath.endsWith("/")) {
            // Example: "/data/out/" becomes "/data/out", so each joined path gets a single
            // separator.
            releasePath = releasePath.substring(0, releasePath.length() - 1);
        }
        //如果传入assets路径不为空且不为/，去除末尾的/
        if (!TextUtils.isEmpty(assetsPath) && !assetsPath.equals("/")) {
            // Example: "web/" becomes "web"; an empty path or "/" becomes "", the assets root,
            // which is then never put in front of entry names.
            if (assetsPath.endsWith("/"))
                assetsPath = assetsPath.substring(0, assetsPath.length() - 1);
        } else {
            //否则认为从assets根目录开始释放
            assetsPath = "";
        }
        AssetManager assetManager = context.getAssets();

        String[] files;
        // Any failure is printed and swallowed, and it ends the rest of this call's loop; an outer
        // recursive call goes on with its next entry.
        try {
            //获取所有文件
            files = assetManager.list(assetsPath);
            //文件夹为空，则释放自己
            if (files != null && files.length > 0) {
                for (String file : files) {
                    // list returns bare names, so the parent path is put in front: "web" and
                    // "a.js" give "web/a.js", used both to open the asset and as the relative
                    // output path.
                    if (!TextUtils.isEmpty(assetsPath)) //拼接当前文件依赖asserts路径，用于递归
                        file = assetsPath + File.separator + file;
                    String[] dirFiles = assetManager.list(file);
                    if (!TextUtils.isEmpty(file) && dirFiles.length > 0) {
                        //创建文件夹
                        checkFolderExists(releasePath + File.separator + file);
                        //此时file是一个目录
                        releaseAssets(context, file, releasePath);
                    } else {
                        //此时file是一个文件
                        InputStream in = assetManager.open(file);
                        writeFile(releasePath + File.separator + file, in);
                    }
                }
            } else {
                // Reached when the given path lists nothing, so it is opened as one asset file and
                // written under the same relative name.
                InputStream in = assetManager.open(assetsPath);
                writeFile(releasePath + File.separator + assetsPath, in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Consumes and closes the input stream, whether or not the write succeeds; the buffer is
     * 4 * 1028 = 4112 bytes.
     */
    private static void writeFile(String filename, InputStream in) throws IOException {
        // AssetManager.list may name nested files directly (the Robolectric host does), so the
        // folders are made here too.
        new File(filename).getParentFile().mkdirs();
        // A FileNotFoundException, such as an output path that can't be opened, is printed and
        // swallowed; other read or write errors reach the caller.
        try (InputStream input = in; OutputStream out = new FileOutputStream(filename)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[4 * 1028];
            int len;
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls mkdirs unless the path is already a directory; the result of mkdirs is not checked.
     */
    private static void checkFolderExists(String path) {
        File dir = new File(path);
        //判断文件是否存在，不存在则创建文件夹
        if ((dir.exists() && !dir.isDirectory()) || !dir.exists()) {
            dir.mkdirs();
        }
    }

}
