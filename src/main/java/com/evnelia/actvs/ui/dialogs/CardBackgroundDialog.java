/*
 * Lets the user pick a card-back image from a grid. Tapping a cell immediately sets the shared
 * Card.backgroundRes to that drawable, stores the cell's position under "card_background" and
 * closes the dialog. SettingsDialog later turns that stored position back into a drawable through
 * the same backgrounds array.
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
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.adapters.ImageGridAdapter;

public class CardBackgroundDialog extends Dialog {

    /**
     * Order matters: the saved preference is an index into this array, so reordering or removing
     * entries changes or invalidates what earlier saved positions refer to.
     */
    public static int[] backgrounds = {
            R.drawable.x_1,
            R.drawable.x_2,
            R.drawable.x_3,
            R.drawable.x_4,
            R.drawable.x_5,
            R.drawable.x_6,
            R.drawable.x_7,
            R.drawable.x_8,
            R.drawable.x_9,
            R.drawable.x_10,
            R.drawable.x_11,
            R.drawable.x_12,
            R.drawable.x_13,
            R.drawable.x_14,
            R.drawable.x_15,
            R.drawable.x_16,
            R.drawable.x_17,
            R.drawable.x_18,
            R.drawable.x_19,
            R.drawable.x_20,
            R.drawable.x_21,
            R.drawable.x_22,
            R.drawable.x_23,
            R.drawable.x_24,
            R.drawable.x_25,
            R.drawable.x_26,
            R.drawable.x_27,
            R.drawable.x_28,
            R.drawable.x_29,
            R.drawable.x_30,
            R.drawable.x_31,
            R.drawable.x_32,
            R.drawable.x_33
    };

    Context context;
    GridView gridView;
    ImageGridAdapter adapter;

    public CardBackgroundDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, since window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_cards_dialog);
        setCancelable(true);

        gridView = findViewById(R.id.rv_images);
        adapter = new ImageGridAdapter(context , backgrounds);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position, not the resource id, is persisted, so the saved value stays usable
                // only while it lies within this array's bounds.
                Card.backgroundRes = backgrounds[position];
                SettingsPrefs.getInstance(context).putInt("card_background" , position).commit();
                CardBackgroundDialog.this.dismiss();
            }
        });
    }
}
