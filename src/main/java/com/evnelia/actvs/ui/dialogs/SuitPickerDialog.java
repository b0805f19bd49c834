/*
 * Asks the player to choose a suit from four icons and reports it as an integer code through
 * SuitListener. Each tap and the optional timed auto-pick go through selectSuit, which closes the
 * dialog before notifying the listener. The dialog cannot be cancelled, so it stays open until a
 * tap or the auto-pick calls selectSuit.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;
import com.evnelia.actvs.util.FontLoader;

import java.util.Random;

public class SuitPickerDialog extends Dialog {

    TextView hokmText;
    ImageView diamondsIcon;
    ImageView heartsIcon;
    ImageView spadesIcon;
    ImageView clubsIcon;
    Context context;
    SuitListener listener;

    public SuitPickerDialog(Context context , SuitListener listener , boolean autoSelect) {
        super(context);
        this.context = context;
        this.listener = listener;
        // With autoSelect, a random suit is chosen 15 seconds after construction if the dialog is
        // still showing. The Handler posts to the constructing thread's looper, so the dialog must
        // be built on a thread that has one, normally the UI thread.
        if(autoSelect) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the delayed pick is swallowed, so a failure there neither
                    // crashes nor reports a suit.
                    try {
                        if (isShowing()) {
                            Log.d("SetHokmDialog", "auto select");
                            // nextInt(4) gives 0 to 3, so adding 1 yields the same 1-to-4 range
                            // that the icons use.
                            selectSuit(new Random().nextInt(4) + 1);
                       }
                    }catch (Exception ignored){
                    }
                }
            }, 15000);
        }
    }

    /**
     * Dismisses first, so the listener runs with the dialog already closed.
     */
    public void selectSuit(int suit){
        dismiss();
        listener.onSuitSelected(suit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.dialog_hokm);
        setCancelable(false);

        hokmText = findViewById(R.id.hokm_kon);
        hokmText.setTypeface(FontLoader.getInstance(context).getRegular());

        diamondsIcon = findViewById(R.id.diamonds);
        heartsIcon = findViewById(R.id.hearts);
        spadesIcon = findViewById(R.id.spades);
        clubsIcon = findViewById(R.id.clubs);

        Glide.with(context).load(R.drawable.diamonds).into(diamondsIcon);
        Glide.with(context).load(R.drawable.hearts).into(heartsIcon);
        Glide.with(context).load(R.drawable.spades).into(spadesIcon);
        Glide.with(context).load(R.drawable.clubs).into(clubsIcon);

        // Codes: hearts 1, spades 2, diamonds 3, clubs 4; the auto-pick draws from the same four
        // codes.
        diamondsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSuit(3);
            }
        });

        heartsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSuit(1);
            }
        });

        spadesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSuit(2);
            }
        });

        clubsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSuit(4);
            }
        });
    }

    public interface SuitListener {
        void onSuitSelected(int suit);
    }
}
