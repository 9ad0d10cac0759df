/*
 * Sends blocking GET requests through one OkHttp client shared by every call; execute runs on the
 * calling thread and throws IOException on failure.
 */
package com.milera.iasnative.util;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * HTTP请求
 */
public class HttpUtil {
  private static final OkHttpClient client = new OkHttpClient();

  public static Response get(String url) throws IOException {
    Request request = new Request.Builder().url(url).build();
    return client.newCall(request).execute();
  }
}
