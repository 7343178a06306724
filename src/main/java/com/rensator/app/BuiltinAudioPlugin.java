package com.rensator.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从 APK assets/builtin/ 加载内置音频、视频和字幕。
 * 首次运行时复制到 app 内部存储，后续直接使用 file:// 路径。
 * APK 更新时通过版本号比对自动清理旧文件、重新释放。
 */
@CapacitorPlugin(name = "BuiltinAudio")
public class BuiltinAudioPlugin extends Plugin {
    private static final String BUILTIN_DIR = "builtin";
    /**
     * Read straight from the APK assets on every call, independent of whether extraction ran.
     */
    private static final String MANIFEST = BUILTIN_DIR + "/manifest.json";

    @PluginMethod
    public void getBuiltinAudio(PluginCall call) {
        try {
            Context ctx = getContext();
            File builtinDir = new File(ctx.getFilesDir(), BUILTIN_DIR);
            // Returns "" when the version name is unavailable; that empty value is then stored and
            // compared like any other version.
            String appVersion = getVersionName(ctx);
            File versionFile = new File(builtinDir, ".ver");
            AssetManager am = ctx.getAssets();

            // 判断是否需要重新释放：目录不存在 or 版本号变了
            boolean needsCopy = !builtinDir.exists()
                || !versionFile.exists()
                || !appVersion.equals(readFileText(versionFile).trim());

            if (needsCopy) {
                if (builtinDir.exists()) {
                    // Clearing the whole tree first removes files that the new asset set no longer
                    // contains.
                    deleteRecursively(builtinDir);
                }
                builtinDir.mkdirs();
                copyAssetDir(am, BUILTIN_DIR, builtinDir);
                // Written only after copying succeeds, so if the copy throws, no .ver exists and
                // the next call extracts again.
                writeFileText(versionFile, appVersion);
            }

            JSONArray manifest = readManifest(am);
            JSArray list = new JSArray();
            for (int i = 0; i < manifest.length(); i++) {
                JSONObject item = manifest.getJSONObject(i);
                // id is required, and a missing id throws and rejects the whole call; name
                // defaults to id, and the three file fields default to "".
                String id = item.getString("id");
                String name = item.optString("name", id);
                String audioFile = item.optString("audio", "");
                String videoFile = item.optString("video", "");
                String srtFile = item.optString("srt", "");

                // 构建 file:// URI
                String audioUri = audioFile.isEmpty() ? "" : "file://" + new File(builtinDir, audioFile).getAbsolutePath();
                String videoUri = videoFile.isEmpty() ? "" : "file://" + new File(builtinDir, videoFile).getAbsolutePath();

                String srtContent = "";
                if (!srtFile.isEmpty()) {
                    File srt = new File(builtinDir, srtFile);
                    // A listed but missing subtitle file yields empty text instead of an error.
                    if (srt.exists()) {
                        srtContent = readFileText(srt);
                    }
                }

                JSObject obj = new JSObject();
                obj.put("id", id);
                obj.put("name", name);
                obj.put("audioUri", audioUri);
                obj.put("videoUri", videoUri);
                // An entry with a video file is typed "video" even if it also lists audio.
                obj.put("mediaType", videoFile.isEmpty() ? "audio" : "video");
                obj.put("srtContent", srtContent);
                list.put(obj);
            }

            JSObject ret = new JSObject();
            ret.put("list", list);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("builtin audio error: " + e.getMessage(), e);
        }
    }

    /** 递归复制 assets 目录到目标路径 */
    private void copyAssetDir(AssetManager am, String assetPath, File destDir) throws IOException {
        // Asset listings give child names only, so full child paths are built by joining with "/".
        String[] items = am.list(assetPath);
        if (items == null) return;
        for (String item : items) {
            String childAsset = assetPath + "/" + item;
            File childDest = new File(destDir, item);
            // Files are copied; anything that cannot be opened is treated as a directory, created
            // and recursed into.
            if (isAssetFile(am, childAsset)) {
                // 是文件则覆盖旧文件
                if (childDest.exists()) {
                    if (childDest.isDirectory()) {
                        deleteRecursively(childDest);
                    } else {
                        childDest.delete();
                    }
                }
                copyAssetFile(am, childAsset, childDest);
            } else {
                // 递归复制子目录
                childDest.mkdirs();
                copyAssetDir(am, childAsset, childDest);
            }
        }
    }

    /** 判断 asset 路径是文件还是目录：能打开的是文件 */
    private boolean isAssetFile(AssetManager am, String path) {
        InputStream is;
        try {
            is = am.open(path);
        } catch (IOException e) {
            return false;
        }
        try {
            is.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /** 递归删除目录 */
    private void deleteRecursively(File file) {
        // Children are removed first because File.delete fails on a non-empty directory; delete
        // results are not checked.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /** 复制单个 asset 文件到指定路径 */
    private void copyAssetFile(AssetManager am, String assetPath, File destFile) throws IOException {
        try (InputStream is = am.open(assetPath); OutputStream os = new FileOutputStream(destFile)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
    }

    private JSONArray readManifest(AssetManager am) throws Exception {
        InputStream is = am.open(MANIFEST);
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        // readLine drops line breaks, and joining the lines without separators still leaves valid
        // JSON text for the parser.
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        is.close();
        return new JSONArray(sb.toString());
    }

    private String readFileText(File file) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) {
            // A "\n" is added after every line, including the last, so CRLF files come back with
            // "\n" endings and callers such as the version check must trim.
            sb.append(line).append("\n");
        }
        br.close();
        return sb.toString();
    }

    private void writeFileText(File file, String text) throws IOException {
        FileWriter fw = new FileWriter(file);
        fw.write(text);
        fw.close();
    }

    /** 获取 APK 版本名 */
    private String getVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "";
        } catch (Exception e) {
            return "";
        }
    }
}
