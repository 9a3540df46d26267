/*
 * Base activity that subclasses extend to get lifecycle tracing: each overridden lifecycle, key,
 * menu, window and title callback first passes the tag "Moga activity" and a message naming the
 * callback and the runtime subclass to ZaitunUtils.LogE, then hands the same arguments to the
 * AppCompatActivity implementation, returning its result where there is one. Both onCreateView
 * overloads only delegate and add no trace. The protected LogD, LogE, LogV and LogI helpers let
 * subclasses write to android.util.Log at a chosen level, tagged with the subclass's own simple
 * name.
 */
package com.syberen.moga.mogasdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.syberen.moga.mogasdk.utils.ZaitunUtils;

public class MogaBaseActivity extends AppCompatActivity {

    /**
     * The tag comes from getClass() at run time, so a subclass such as LoginActivity logs under
     * "LoginActivity" rather than "MogaBaseActivity"; the sibling helpers differ only in the Log
     * level they use.
     */
    protected void LogD(String _message)
    {
        Log.d(this.getClass().getSimpleName(), _message);
    }
    protected void LogE(String _message)
    {
        Log.e(this.getClass().getSimpleName(), _message);
    }
    protected void LogV(String _message)
    {
        Log.v(this.getClass().getSimpleName(), _message);
    }
    protected void LogI(String _message)
    {
        Log.i(this.getClass().getSimpleName(), _message);
    }

    /**
     * The trace is written before super.onCreate runs, so it appears even when framework setup
     * fails; a subclass overriding this must still call super.onCreate, which Android requires and
     * which is also the only way its trace is written.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ZaitunUtils.LogE("Moga activity", "onCreate : " +
                this.getClass().getSimpleName());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZaitunUtils.LogE("Moga activity", "onActivityResult : " +
                this.getClass().getSimpleName());
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        ZaitunUtils.LogE("Moga activity", "onNewIntent : " +
                this.getClass().getSimpleName());
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        ZaitunUtils.LogE("Moga activity", "onDestroy : " +
                this.getClass().getSimpleName());
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        ZaitunUtils.LogE("Moga activity", "onPause : " +
                this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onRestart() {
        ZaitunUtils.LogE("Moga activity", "onRestart : " +
                this.getClass().getSimpleName());
        super.onRestart();
    }

    @Override
    protected void onResume() {
        ZaitunUtils.LogE("Moga activity", "onResume : " +
                this.getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        ZaitunUtils.LogE("Moga activity", "onStart : " +
                this.getClass().getSimpleName());
        super.onStart();
    }

    @Override
    protected void onStop() {
        ZaitunUtils.LogE("Moga activity", "onStop : " +
                this.getClass().getSimpleName());
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        ZaitunUtils.LogE("Moga activity", "onUserLeaveHint : " +
                this.getClass().getSimpleName());
        super.onUserLeaveHint();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ZaitunUtils.LogE("Moga activity", "onCreateOptionsMenu : " +
                this.getClass().getSimpleName());
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The boolean from super is returned unchanged, so default key handling such as the back key
     * still decides whether the event is consumed; the trace is written for every key-down
     * delivered here, including repeats.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ZaitunUtils.LogE("Moga activity", "onKeyDown : " +
                this.getClass().getSimpleName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ZaitunUtils.LogE("Moga activity", "onKeyUp : " +
                this.getClass().getSimpleName());
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns whatever super yields, so a null result still means the inflater builds the view
     * itself; there is no trace here, unlike the other callbacks.
     */
    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        ZaitunUtils.LogE("Moga activity", "onAttachedToWindow : " +
                this.getClass().getSimpleName());
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ZaitunUtils.LogE("Moga activity", "onDetachedFromWindow : " +
                this.getClass().getSimpleName());
        super.onDetachedFromWindow();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        ZaitunUtils.LogE("Moga activity", "onTitleChanged : " +
                this.getClass().getSimpleName());
        super.onTitleChanged(title, color);
    }
}
