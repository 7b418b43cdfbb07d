/*
 * Static file and permission helpers: they read text from the app's packaged assets or from files
 * under Util.getAssetsDir(), copy a packaged asset to a path, write strings and JPEG bitmaps to
 * disk, check or request runtime permissions through a fragment, and delete files or whole
 * directory trees. Relative paths given to readFile and saveFile are resolved against
 * Util.getAssetsDir(), so Util.init must have run first. Read and write failures are printed and
 * reported as an empty string or false rather than thrown.
 */
package xyz.lc1997.scp.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import xyz.lc1997.scp.fragment.BaseFragment;

public class IOUtil {

    /**
     * Lines are appended with no separator, so line breaks are lost: an asset holding "a\nb" comes
     * back as "ab". If an IOException occurs, the text read so far is returned.
     */
    public static String readFileFromAssets(Context context, String name) {
        String line;
        StringBuilder input = new StringBuilder();
        try {
            AssetManager mAssetManager = context.getAssets();
            BufferedReader in = new BufferedReader(new InputStreamReader(mAssetManager.open(name)));
            while ((line = in.readLine()) != null) {
                input.append(line);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return input.toString();
    }

    /**
     * Only names ending in "txt", "json" or "js" are read. Any other name, a directory or a file
     * that cannot be opened gives "". Each line gets "\n" after it, so a file without a final
     * newline gains one.
     */
    public static String readFile(String path) {
        File file = new File(Util.getAssetsDir() + File.separator + path);
        StringBuilder stringBuilder = new StringBuilder();
        if (!file.isDirectory())
            if (file.getName().endsWith("txt")
                    || file.getName().endsWith("json")
                    || file.getName().endsWith("js")) {
                try {
                    InputStream instream = new FileInputStream(file);
                    InputStreamReader inputread = new InputStreamReader(instream, StandardCharsets.UTF_8);
                    BufferedReader buffreader = new BufferedReader(inputread);
                    String line;
                    while ((line = buffreader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    instream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return stringBuilder.toString();
    }

    /**
     * Here path is used as given and is not resolved against the assets directory. The asset is
     * copied in 4112-byte chunks (4 * 1024 + 16), and any existing file at path is overwritten.
     * Returns false on any IOException.
     */
    public static boolean writeFile(Context context, String fileName, String path) {
        try {
            InputStream input = context.getAssets().open(fileName);

            byte[] buf = new byte[4 * 1024 + 16];
            int len;
            OutputStream output = new FileOutputStream(path);
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            input.close();
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean saveFile(String path, String content) {
        File file;
        path = Util.getAssetsDir() + File.separator + path;
        file = new File(path);
        // Missing parent folders are created first so that FileOutputStream does not fail on a
        // nested relative path; any existing file is overwritten.
        file.getParentFile().mkdirs();
        try {
            OutputStream output;
            output = new FileOutputStream(path);
            output.write(content.getBytes());
            output.flush();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The name comes from the current time to the second (yyyyMMddHHmmss.jpg), so two saves within
     * the same second use the same file. The broadcast asks the media scanner to index the new
     * file, and any Exception, including from compress, ends in the failure toast.
     */
    public static void saveImage(Context context, Bitmap bmp) {
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(appDir)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(appDir)));
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static void saveBackground(Context context, Bitmap bmp) {
        // The path is fixed, so each call replaces the previous background. The Art folder is not
        // created here, so opening the stream fails if it is missing.
        File appDir = new File(Util.getAssetsDir() + "/Art/background.jpg");
        try (FileOutputStream fos = new FileOutputStream(appDir)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(appDir)));
            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public static boolean isOwnPermission(BaseFragment fragment, String permission) {
        // requireNonNull throws NullPointerException when the fragment has no context.
        return ContextCompat.checkSelfPermission(Objects.requireNonNull(fragment.getContext()), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only permission[0] is checked. When it is already granted, nothing is requested, even if
     * later entries are not granted. The answer comes back through the fragment's
     * onRequestPermissionsResult with the given code.
     */
    public static void requestPermission(BaseFragment fragment, String[] permission, int code) {
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(fragment.getContext()), permission[0])
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(permission, code);
        }
    }

    static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        // dest is created or truncated, and the source's whole current size is requested starting
        // at position 0. Try-with-resources closes both channels, even when the transfer throws.
        try (FileChannel inputChannel = new FileInputStream(source).getChannel(); FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        }
    }

    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        // 不存在则返回 false；是文件则直接删除，否则按目录删除
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                return deleteSingleFile(fileName);
            } else {
                return deleteDirectory(fileName);
            }
        }
    }

    private static boolean deleteSingleFile(String filePath$Name) {
        File file = new File(filePath$Name);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Depth-first removal that stops at the first child that fails to delete. Anything not yet
     * visited stays in place and false is returned.
     */
    private static boolean deleteDirectory(String filePath) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (File file : files) {
            // 删除子文件
            if (file.isFile()) {
                // flag only holds the last child's result; the break right after it keeps an
                // earlier failure from being overwritten by a later success.
                flag = deleteSingleFile(file.getAbsolutePath());
                if (!flag) break;
            } // 删除子目录
            else if (file.isDirectory()) {
                flag = deleteDirectory(file.getAbsolutePath());
                if (!flag) break;
            }
        }

        // A directory can only be deleted once it is empty, so it is removed after all its
        // children.
        if (!flag) return false;

        // 删除当前目录
        return dirFile.delete();
    }
}
