package com.quadazo.brambleton.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quadazo.brambleton.R;

/**
 * Base of every screen: a progress overlay that blocks touches while a request runs, a plain alert
 * dialog, and the id of the container that fragments fill.
 */
public class FragmentActivity extends AppCompatActivity {

    private FrameLayout indicatorView;

    /**
     * Shows the progress overlay above the whole content. It consumes every touch, so the controls
     * underneath can't be used until stopIndicator.
     */
    public void startIndicator() {
        if (indicatorView == null) {
            ViewGroup content = findViewById(android.R.id.content);
            if (content == null)
                return;
            indicatorView = new FrameLayout(this);
            indicatorView.setId(R.id.fragment_activity_indicator);
            indicatorView.setBackgroundColor(0x66000000);
            indicatorView.setClickable(true);
            indicatorView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            ProgressBar progressBar = new ProgressBar(this);
            indicatorView.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            content.addView(indicatorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        indicatorView.bringToFront();
        indicatorView.setVisibility(View.VISIBLE);
    }

    public void stopIndicator() {
        if (indicatorView != null)
            indicatorView.setVisibility(View.GONE);
    }

    public void showAlertDialog(Context context, String title, String message) {
        if (isFinishing())
            return;
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The container that the fragment stack fills (in activity_main).
     */
    public int getFullContainerId() {
        return R.id.activity_main_container;
    }
}
