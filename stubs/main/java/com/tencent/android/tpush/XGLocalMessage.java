/*
 * Stand-in for Tencent push's local notification (the push SDK is not served anywhere).
 */
package com.tencent.android.tpush;

public class XGLocalMessage {
    private String title = "";
    private String content = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    String describe() {
        return title + " - " + content;
    }
}
