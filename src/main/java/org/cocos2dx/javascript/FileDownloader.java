/*
 * Fetches the body of a URL as a string over HTTP(S) and returns null instead of throwing on any
 * failure. downloadFile first passes the input through normalizeUrl, which parses it with OkHttp's
 * HttpUrl and converts the host to ASCII. It then sends a GET with browser-like headers through
 * the one shared client from getHttpClient. Only a successful status with a body yields text;
 * error statuses, I/O errors and any other exception all end in null, with response and body
 * closed and close errors suppressed.
 */
package org.cocos2dx.javascript;

import java.io.IOException;
import java.net.IDN;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.okhttp3.HttpUrl;
import org.cocos2dx.okhttp3.OkHttpClient;
import org.cocos2dx.okhttp3.Request;
import org.cocos2dx.okhttp3.Response;
import org.cocos2dx.okhttp3.ResponseBody;

public class FileDownloader {
    /**
     * All three timeouts are in seconds and are applied when getHttpClient builds the client.
     */
    private static final int CONNECT_TIMEOUT = 10;
    private static final int WRITE_TIMEOUT = 15;
    private static final int READ_TIMEOUT = 15;

    /**
     * Lazily built shared client; volatile so a thread reading it outside the lock in
     * getHttpClient sees a fully built instance.
     */
    private static volatile OkHttpClient httpClient = null;

    public static String downloadFile(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            return null;
        }


        // 规范化 URL
        String validatedUrl = normalizeUrl(urlStr);
        // Null here means the input could not be parsed as an http or https URL or its host could
        // not be converted.
        if (validatedUrl == null) {
            return null;
        }

        Response response = null;
        ResponseBody responseBody = null;
        String resultHtml = null;

        try {
            OkHttpClient client = getHttpClient();

            // 构建请求
            Request request = new Request.Builder()
                    .url(validatedUrl)
                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                    .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .addHeader("Accept-Charset", "UTF-8")
                    .build();

            // 执行请求
            response = client.newCall(request).execute();


            // isSuccessful means a 2xx status; the client has already followed any redirects
            // before this point.
            if (response.isSuccessful()) {
                responseBody = response.body();
                if (responseBody != null) {
                    // 读取响应内容
                    resultHtml = responseBody.string();

                    // 显式关闭 ResponseBody 释放底层资源
                    try {
                        responseBody.close();
                    } catch (Exception e) {
                        // 忽略
                    }

                    // 显式关闭 Response 释放底层资源
                    try {
                        response.close();
                    } catch (Exception e) {
                        // 忽略
                    }

                    // The finally block still runs after this return and closes both objects
                    // again, swallowing any exception.
                    return resultHtml;
                }
            } else {
                try {
                    if (responseBody != null) {
                        responseBody.close();
                    }
                } catch (Exception e) {
                    // 忽略
                }
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (Exception e) {
                    // 忽略
                }
                // A non-2xx status returns null; responseBody was never assigned on this branch,
                // so only the response needs closing.
                return null;
            }

        } catch (IOException e) {
            // 清理资源
            try {
                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ex) {
            }
            return null;
        } catch (Exception e) {
            // 清理资源
            try {
                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (Exception ex) {
            }
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception ex) {
            }
            return null;
        } finally {
            // 确保所有资源都被关闭
            try {
                if (responseBody != null) {
                    responseBody.close();
                }
            } catch (Exception e) {
            }
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
            }
        }

        // Reached only when the status was successful but body() returned null, so the result is
        // null.
        return resultHtml;
    }

    /**
     * 获取 HttpClient 单例实例
     */
    private static OkHttpClient getHttpClient() {
        // Double-checked locking: the outer check skips the lock once the client exists, and the
        // inner check stops two threads that both saw null from each building a client.
        if (httpClient == null) {
            synchronized (FileDownloader.class) {
                if (httpClient == null) {
                    // Redirects are followed automatically, including those that switch between
                    // http and https.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true);

                    httpClient = builder.build();
                }
            }
        }
        return httpClient;
    }

    /**
     * 规范化 URL，支持国际化域名
     */
    private static String normalizeUrl(String urlStr) {
        if (urlStr == null || urlStr.isEmpty()) {
            return null;
        }

        try {
            // 使用 OkHttp 的 HttpUrl 解析
            HttpUrl httpUrl = HttpUrl.parse(urlStr);
            // HttpUrl.parse returns null for malformed input or schemes other than http and https;
            // otherwise IDN.toASCII turns a Unicode host into Punycode, e.g. bücher.example
            // becomes xn--bcher-kva.example, and an invalid label throws into the catch, which
            // also ends in null.
            if (httpUrl != null) {
                // 处理国际化域名
                return httpUrl.newBuilder()
                        .host(IDN.toASCII(httpUrl.host()))
                        .build()
                        .toString();
            }
        } catch (Exception e) {
        }

        return null;
    }

}
