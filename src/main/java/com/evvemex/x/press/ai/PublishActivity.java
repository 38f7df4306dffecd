package com.evvemex.x.press.ai;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

/**
 * Shows the saved result named by the extra PATH_KEY: a still or the animated GIF.
 */
public class PublishActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // The caller must put PATH_KEY in the intent; new File(null) throws.
        String path = getIntent().getStringExtra("PATH_KEY");
        // Results are written over the same file each time. A cached copy would show the previous
        // result, so both caches are off.
        Glide.with(this).load(new File(path)).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into((ImageView) findViewById(R.id.publish_img));
    }
}
