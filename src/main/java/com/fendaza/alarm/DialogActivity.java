/*
 * Base for activities shown as centered dialog content. onCreate removes the title bar, lets the
 * subclass adjust the window background, builds a full-size LinearLayout that centers its
 * children, calls setupDialogView so the subclass can fill root(), and only then sets that layout
 * as the content view. root() returns null until onCreate has run.
 */
package com.fendaza.alarm;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public abstract class DialogActivity extends Activity {

    private LinearLayout _viewRoot = null;

    protected void setWindowBackground(Window w) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // requestFeature must run before setContentView, or the platform throws.
        w.requestFeature(Window.FEATURE_NO_TITLE);
        setWindowBackground(w);
        w.setFormat(PixelFormat.RGBA_8888);

        _viewRoot = new LinearLayout(this);
        _viewRoot.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        _viewRoot.setGravity(Gravity.CENTER);
        // Subclasses add their views here, before the root becomes the content view.
        setupDialogView();
        setContentView(_viewRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    protected LinearLayout root() {
        return _viewRoot;
    }

    protected abstract void setupDialogView();
}
