/*
 * Builds the launcher's choices. The spinner holds Trending first, then the part before the comma
 * of each AppConst.IMG_MENUS entry. There is also a camera checkbox and four buttons. Each button
 * goes through start, which writes the selection into static fields just before the screen opens:
 * Session.CATEGORY_ID, and the INPUT_SOURCE of all three screens. The two editor buttons also set
 * Session.EDIT_TYPE before calling start. The opened screen takes its settings from these statics,
 * and the intent carries no extras.
 */
package com.evvemex.x.press.ai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.evvemex.x.press.ai.consts.AppConst;
import com.evvemex.x.press.ai.consts.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the category (Trending or one of AppConst.IMG_MENUS), the input source (gallery,
 * or camera when checked) and a button for each screen.
 */
public class MainActivity extends Activity {

    private Spinner category;
    private CheckBox camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        category = findViewById(R.id.category);
        camera = findViewById(R.id.camera);

        List<String> categories = new ArrayList<>();
        categories.add(getString(R.string.trending));
        for (String menu : AppConst.IMG_MENUS) {
            // Keeps only the folder name, so "faces,3" shows as faces. The order must stay that of
            // IMG_MENUS, because start turns the spinner position back into an index into that
            // array.
            categories.add(menu.split(",")[0]);
        }
        category.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categories));

        findViewById(R.id.photo).setOnClickListener(v -> start(DeepPhotoActivity.class));
        findViewById(R.id.gif).setOnClickListener(v -> start(DeepGifActivity.class));
        findViewById(R.id.editor_still).setOnClickListener(v -> {
            // Set before start so the editor reads it when it is created: 0 for a still, 1 for a
            // GIF.
            Session.EDIT_TYPE = 0;
            start(DeepEditorActivity.class);
        });
        findViewById(R.id.editor_gif).setOnClickListener(v -> {
            Session.EDIT_TYPE = 1;
            start(DeepEditorActivity.class);
        });
    }

    private void start(Class<? extends Activity> screen) {
        // Position 0 is Trending (-1); position i is IMG_MENUS[i - 1].
        Session.CATEGORY_ID = category.getSelectedItemPosition() - 1;
        // Gives 258 when the camera box is checked and 256 otherwise. All three screens get the
        // same value whichever one opens, so none keeps a choice from an earlier click.
        int inputSource = camera.isChecked() ? 258 : 256;
        DeepPhotoActivity.INPUT_SOURCE = inputSource;
        DeepGifActivity.INPUT_SOURCE = inputSource;
        DeepEditorActivity.INPUT_SOURCE = inputSource;
        startActivity(new Intent(this, screen));
    }
}
