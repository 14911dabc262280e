/*
 * Queries another installed app's content provider for one string and wraps the outcome in a map
 * with a numeric status code. readStringFromApp checks installation through isAppInstalled first,
 * then reads the "val" column of the first row. Callers read "code" and, when present, "data".
 */
package org.cocos2dx.javascript.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class CrossAppSyncHelper {

    /**
     * Always puts "code": 0 means success with "data" set, 1 means a null context or package, 2
     * means not installed, 3 means the query threw and "data" holds the exception message, and 4
     * means no cursor, no row or no "val" column.
     */
    public static HashMap<String, Object> readStringFromApp(Context context, String targetPackageName) {
        HashMap<String, Object> result = new HashMap<>();

        int code = 0;

        if (context != null && targetPackageName != null) {
            if (!isAppInstalled(context, targetPackageName)) {
                // 未安装
                code = 2;
            } else {
                // 已安装，进行跨APP访问
                try {
                    // 构造目标 APP 的 ContentProvider URI
                    // 格式：content://目标APP包名.syncprovider/
                    String authority = targetPackageName + ".syncprovider";
                    Uri contentUri = Uri.parse("content://" + authority + "/");
                    
                    // 执行查询
                    Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
                    // 无数据
                    code = 4;
                    
                    // Code 4 is set before the cursor is inspected, so every empty path ends as 4;
                    // only a readable "val" value resets it to 0.
                    if (cursor != null) {
                        // Only the first row is read, and any further rows are ignored.
                        if (cursor.moveToFirst()) {
                            // 获取列名为 "val" 的值
                            int columnIndex = cursor.getColumnIndex("val");
                            if (columnIndex >= 0) {
                                result.put("data", cursor.getString(columnIndex));
                                code = 0;
                            }
                        }
                        cursor.close();
                    }
                } catch (Exception e) {
                    code = 3;
                    result.put("data", e.getMessage());
                }
            }
        } else {
            // 非法调用
            code = 1;
        }

        result.put("code", code);

        return result;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // An empty name returns false without a lookup; context is not checked here, because
        // readStringFromApp has already rejected null.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        try {
            // The lookup succeeds only for packages visible to this app, and NameNotFoundException
            // maps to false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
