/*
 * Loads a text asset bundled with the app into one string decoded as UTF-8. It returns null on bad
 * arguments or on any read failure.
 */
package org.cocos2dx.javascript.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static String readFileFromAssets(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) {
            return null;
        }

        AssetManager assetManager = context.getAssets();
        StringBuilder stringBuilder = new StringBuilder();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            // open throws IOException for a missing asset, which yields null rather than an empty
            // string.
            inputStreamReader = new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips terminators, so '\n' is re-added to every line: "a\r\nb" becomes
                // "a\nb\n", and a final newline is always present.
                stringBuilder.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            // This runs even after the early null return. Closing the BufferedReader also closes
            // the wrapped reader, and close errors are swallowed so they cannot replace the
            // result.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
        }

        return stringBuilder.toString();
    }
}
