/*
 * Deletes files from the app's private data root (the parent of getFilesDir) and from the parent
 * of its external files directory, but keeps whitelisted items. cleanAppDirectories walks each
 * root through cleanDirectory. That method recurses into each subdirectory unless
 * isWhitelistDirectory matches it, sends each file to processFile, and afterwards calls
 * checkEmptyDirectory to try to remove the directory it just emptied. Both whitelist checks work
 * on short paths made of a parent name and a child name, for example "files/UserData.json".
 * executeCleanup runs the walk on a background thread and then posts a notification to the UI
 * thread.
 */
package org.cocos2dx.javascript;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 应用目录清理工具类
 * 
 * 遍历应用私有目录和外部目录，跳过白名单中的目录。
 */
public class AppDirectoryCleaner {
    static final String TAG = "AppDirectoryCleaner";


    
    /**
     * Entries ending in "/" act as directory prefixes in isWhitelistDirectory; every entry,
     * including those, is also matched as a substring of file paths in shouldKeepFile.
     */
    private static final List<String> WHITELIST_PATHS = Arrays.asList(
        "jsb.sqlite",
        "remote-asset/",        // 远程资源目录
        "SV/",
        "games/",               // 游戏数据
        "files/Privacy.txt",    // 隐私协议文件
        "files/UserData.json"   // 用户数据文件
    );
    

    /**
     * 判断路径是否为白名单目录
     */
    private boolean isWhitelistDirectory(String relativePath) {
        for (String whitelistPath : WHITELIST_PATHS) {
            // Only slash-terminated entries are tested here, so "jsb.sqlite" and the two files/
            // entries never exempt a directory; paths carry no trailing slash, e.g. "files/games",
            // so the entry must be a prefix of the whole string.
            if (whitelistPath.endsWith("/") && relativePath.startsWith(whitelistPath)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 递归清理目录
     */
    private void cleanDirectory(File directory) {
        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            return;
        }
        
        File[] files = directory.listFiles();

        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // The base is the parent of the directory being scanned, so the path is "<this
                // dir>/<child>": scanning /data/data/pkg/files with child cache gives
                // "files/cache".
                String relativePath = getRelativePath(directory.getParentFile(), file);
                if (isWhitelistDirectory(relativePath)) {
                    continue;
                }
                
                cleanDirectory(file);
            } else {
                processFile(directory, file);
            }
        }
        
        // Runs after the loop so it sees the directory after all its files and subdirectories were
        // handled.
        checkEmptyDirectory(directory);
    }
    
    /**
     * 处理单个文件
     */
    private void processFile(File parentDir, File file) {
        // The key is only the immediate parent name plus the file name, e.g. "files/Privacy.txt";
        // a failed delete is ignored.
        if (!shouldKeepFile(parentDir.getName() + "/" + file.getName())) {
            file.delete();
        }
    }
    
    /**
     * 检查空目录并处理
     */
    private void checkEmptyDirectory(File directory) {
        File externalDir = AppActivity.getInstance().getExternalFilesDir(null);
        // The two roots passed in by cleanAppDirectories are never removed themselves.
        if (directory.equals(AppActivity.getInstance().getFilesDir().getParentFile()) || 
            (externalDir != null && directory.equals(externalDir.getParentFile()))) {
            return;
        }
        
        File parent = directory.getParentFile();
        String relativePath = getRelativePath(parent, directory);
        
        // A whitelisted directory is kept even when it is empty.
        if (isWhitelistDirectory(relativePath)) {
            return;
        }
        directory.delete(); // File.delete() 只删除空目录
    }
    
    /**
     * 获取相对路径
     */
    private String getRelativePath(File base, File file) {
        String basePath = base.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        
        // Strips the base prefix and one leading separator: base /a/b and file /a/b/c/d give
        // "c/d"; a file not under base gets its absolute path back unchanged.
        if (filePath.startsWith(basePath)) {
            String relativePath = filePath.substring(basePath.length());

            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }

            return relativePath;
        }

        return filePath;
    }
    
    /**
     * 判断文件是否应该保留
     */
    private boolean shouldKeepFile(String relativePath) {
        for (String whitelistPath : WHITELIST_PATHS) {
            // Substring match anywhere in the path, so "files/jsb.sqlite-journal" is kept because
            // it contains "jsb.sqlite".
            if (relativePath.indexOf(whitelistPath) != -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Cleans the private root first, then the external one; any exception stops the remaining work
     * and is only printed, so the caller never learns of it.
     */
    public void cleanAppDirectories() {
        try {
            File privateDir = AppActivity.getInstance().getFilesDir().getParentFile();
            if (privateDir != null && privateDir.exists()) {
                cleanDirectory(privateDir);
            }
            
            File externalDir = AppActivity.getInstance().getExternalFilesDir(null);
            if (externalDir != null) {
                File externalParent = externalDir.getParentFile();
                if (externalParent != null && externalParent.exists()) {
                    cleanDirectory(externalParent);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 执行应用目录清理功能
     * 在后台线程中异步执行，完成后在UI线程通过AppActivity.dispatchKeyEvent发出通知
     */
    public void executeCleanup() {
        new Thread(() -> {
            cleanAppDirectories();

            // Posted however much was deleted, because cleanAppDirectories swallows its
            // exceptions.
            AppActivity.getInstance().runOnUiThread(() -> {
                AppActivity.dispatchKeyEvent("clear", 0, '0');
            });
        }).start();
    }
}
