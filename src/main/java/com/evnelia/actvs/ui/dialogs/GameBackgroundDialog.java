/*
 * Presents the table-background images in a grid, using the same layout as the card picker;
 * tapping one saves its position under "game_background" and closes the dialog. Unlike the card
 * picker, it sets no shared field, so readers such as SettingsDialog must re-read the preference
 * to see the change.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evnelia.actvs.R;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.adapters.ImageGridAdapter;

public class GameBackgroundDialog extends Dialog {

    /**
     * Saved preferences are indices into this array, so the order of entries must stay stable.
     */
    public static int[] backgrounds = {
            R.drawable.t_4,
            R.drawable.t_19,
            R.drawable.t_50,
            R.drawable.t_51,
            R.drawable.t_56,
            R.drawable.t_52
    };

    private Context context;

    /**
     * Package-private constructor, so only classes in this package can create it.
     */
    GameBackgroundDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_cards_dialog);
        setCancelable(true);

        GridView gridView = findViewById(R.id.rv_images);
        ImageGridAdapter adapter = new ImageGridAdapter(context , backgrounds);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingsPrefs.getInstance(context).putInt("game_background" , position).commit();
                GameBackgroundDialog.this.dismiss();
            }
        });
    }

}
