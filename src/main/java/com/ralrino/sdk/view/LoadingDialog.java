/*
 * Builds a non-cancelable, centered loading dialog whose theme, layout and image view are looked
 * up by name at runtime, and starts a frame animation on that image once the window gains focus.
 * show stores the resources, package name and new dialog in static fields, and
 * onWindowFocusChanged reads them back, so the dialog must be created through show.
 */
package com.ralrino.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;

/**
 * 加载界面
 */
public class LoadingDialog extends Dialog {

     public static Resources resources;
     public static LoadingDialog instance = null;
     public static String packageName;
    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    public static LoadingDialog show(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
        // show only builds the dialog; the caller still has to call show() on the returned
        // instance to put it on screen.
        instance = new LoadingDialog(context,resources.getIdentifier("CustomProgressDialog","style",packageName));
        instance.setContentView(resources.getIdentifier("webprogressdialog","layout",packageName));
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        return instance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (instance == null) {
            return;
        }
        ImageView imageView = (ImageView) findViewById(resources.getIdentifier("loadingImageView", "id", packageName));
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
        animationDrawable.start();
    }
}
