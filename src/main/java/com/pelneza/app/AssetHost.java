package com.pelneza.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves the bundled H5 page out of {@code assets/} via
 * {@link WebViewClient#shouldInterceptRequest}, so the WebView
 * gets an HTTPS origin (https://localhost:8443) instead of
 * {@code file:///android_asset/}.
 */
public class AssetHost extends WebViewClient {
  private static final String SCHEME = "https";
  private static final String HOST = "localhost";
  private static final int PORT = 8443;
  public static final String ORIGIN = SCHEME + "://" + HOST + ":" + PORT;
  public static final String START_URL = ORIGIN + "/index.html";

  /** Asset root inside the APK (leading slash stripped when used). */
  private static final String ASSET_ROOT = "";

  private final Context ctx;
  /**
   * Lazily-built index of every asset file path (no leading slash).
   * It is built on the first lookup; concurrent first lookups may each
   * walk the tree.
   */
  private volatile Set<String> index;

  public AssetHost(Context ctx) { this.ctx = ctx.getApplicationContext(); }

  @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
    if (req == null) return null;
    return serve(req.getUrl());
  }

  // ---------------------------------------------------------------
  // Asset serving
  // ---------------------------------------------------------------

  private WebResourceResponse serve(Uri url) {
    if (url == null) return null;
    if (!SCHEME.equals(url.getScheme()) || !HOST.equals(url.getHost()) || url.getPort() != PORT) {
      // Not our origin: let the WebView load it normally.
      return null;
    }
    String path = url.getPath();
    if (path == null || path.length() == 0 || "/".equals(path)) path = "/index.html";
    // Leading slashes confuse assets.open(); strip them.
    while (path.startsWith("/")) path = path.substring(1);
    // Reject anything that looks like a path-traversal attempt.
    if (path.length() == 0 || path.contains("..") || path.contains("\\")) {
      return status(404, "Not Found");
    }
    if (!exists(path)) return status(404, "Not Found");
    try {
      InputStream in = ctx.getAssets().open(ASSET_ROOT + path);
      String mime = mimeOf(path);
      String charset = charsetOf(path);
      return new WebResourceResponse(mime, charset, 200, "OK", null, in);
    } catch (IOException e) {
      return status(404, "Not Found");
    }
  }

  /**
   * Existence check against the asset file index. The set is populated
   * once on first call and then used for every subsequent request.
   */
  private boolean exists(String path) {
    Set<String> s = index;
    if (s == null) {
      s = new HashSet<>();
      collect("", s);
      index = s;
    }
    return s.contains(path);
  }

  /**
   * Recurse the asset tree via {@code AssetManager.list()}, adding
   * every file path (no leading slash). Entries that list children are
   * treated as directories and recursed into; entries that fail to list
   * are skipped.
   */
  private void collect(String dir, Set<String> out) {
    String[] children;
    try {
      children = ctx.getAssets().list(ASSET_ROOT + dir);
    } catch (IOException e) {
      return;
    }
    if (children == null) return;
    for (String child : children) {
      String full = dir.length() == 0 ? child : (dir + "/" + child);
      String[] grand;
      try { grand = ctx.getAssets().list(ASSET_ROOT + full); }
      catch (IOException e) { continue; }
      if (grand == null || grand.length == 0) {
        out.add(full);
      } else {
        collect(full, out);
      }
    }
  }

  private static WebResourceResponse status(int code, String msg) {
    return new WebResourceResponse("text/plain", "utf-8", code, msg, null,
        new ByteArrayInputStream(new byte[0]));
  }

  private static String mimeOf(String path) {
    String p = path.toLowerCase();
    if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
    if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
    if (p.endsWith(".css")) return "text/css";
    if (p.endsWith(".json")) return "application/json";
    if (p.endsWith(".svg")) return "image/svg+xml";
    if (p.endsWith(".png")) return "image/png";
    if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if (p.endsWith(".ico")) return "image/x-icon";
    if (p.endsWith(".woff2")) return "font/woff2";
    if (p.endsWith(".woff")) return "font/woff";
    return "text/plain";
  }

  private static String charsetOf(String path) {
    String mime = mimeOf(path);
    if (mime.startsWith("text/")
        || mime.equals("application/javascript")
        || mime.equals("application/json")
        || mime.equals("image/svg+xml")) return "utf-8";
    return null;
  }

}
