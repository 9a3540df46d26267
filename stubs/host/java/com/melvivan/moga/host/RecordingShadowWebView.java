/*
 * Part of the host stand-in: Robolectric's WebView shadow does not keep what a page was told to
 * post, so this one does, for the browser that the host plays.
 */
package com.melvivan.moga.host;

import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingShadowWebView extends ShadowWebView {
    /** Every post, in order: {url, body}. */
    static final List<String[]> POSTS = new ArrayList<>();
    private String[] lastPost;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPost = new String[] {url, new String(postData, StandardCharsets.UTF_8)};
        POSTS.add(lastPost);
    }

    String[] lastPost() {
        return lastPost;
    }
}
