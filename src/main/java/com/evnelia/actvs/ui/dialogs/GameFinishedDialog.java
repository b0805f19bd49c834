/*
 * Builds an end-of-game dialog showing a title, an icon, up to two name-and-score rows and one or
 * two buttons, then shows it on request. The constructor does all the setup, including window
 * size, dimming and non-cancelable behavior. show() therefore only displays the prepared dialog
 * and returns it. Each button press dismisses the dialog first and then runs the matching
 * ActionCallback, so callbacks run after the dialog has closed.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;
import com.evnelia.actvs.util.FontLoader;

public class GameFinishedDialog {

    private Dialog dialog;
    /**
     * Action run after a button has dismissed the dialog.
     */
    public interface ActionCallback{
        void onAction();
    }

    /**
     * names and scores must hold at least two entries; a null name hides that row, and its score
     * is then never read. next is required, while leave is used only when button2 is non-null.
     */
    public GameFinishedDialog(Context context , int width , int height , String dialogTitle , int icon , String[] names , int[] scores , String button1 , String button2 , final ActionCallback next , final ActionCallback leave) {
        dialog = new Dialog(context);
        // Window setup runs before setContentView because requestFeature must come before content
        // is added.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Copies the current attributes so that only width, height and the dim flag change;
            // the dim flag is OR-ed in so existing flags are kept.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.flags = layoutParams.flags | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setAttributes(layoutParams);
        }
        dialog.setContentView(R.layout.dialog_game_finished);

        ImageView dialog_icon = dialog.findViewById(R.id.dialog_icon);
        TextView dialog_title = dialog.findViewById(R.id.dialog_title);
        // Only indices 0 and 1 are bound, and the loop below reads no others.
        TextView[] dialogNames = new TextView[4];
        dialogNames[0] = dialog.findViewById(R.id.name0);
        dialogNames[1] = dialog.findViewById(R.id.name1);

        TextView[] dialogScores = new TextView[4];
        dialogScores[0] = dialog.findViewById(R.id.score0);
        dialogScores[1] = dialog.findViewById(R.id.score1);

        TextView[] dotsViews = new TextView[4];
        dotsViews[0] = dialog.findViewById(R.id.dots0);
        dotsViews[1] = dialog.findViewById(R.id.dots1);

        Button dialog_button1 = dialog.findViewById(R.id.button_1);
        Button dialog_button2 = dialog.findViewById(R.id.button_2);

        dialog_title.setTypeface(FontLoader.getInstance(context).getBold());
        dialog_button1.setTypeface(FontLoader.getInstance(context).getRegular());

        for (int i = 0; i < 2; ++i) {
            // Example: names {"A", null} shows only the first row, and scores[1] is ignored.
            if (names[i] == null) {
                dialogScores[i].setVisibility(View.GONE);
                dialogNames[i].setVisibility(View.GONE);
                dotsViews[i].setVisibility(View.GONE);
            }else{
                dialogScores[i].setTypeface(FontLoader.getInstance(context).getRegular());
                dialogNames[i].setTypeface(FontLoader.getInstance(context).getRegular());
                dotsViews[i].setTypeface(FontLoader.getInstance(context).getRegular());
                dialogNames[i].setText(names[i]);
                // Scores are formatted as decimal integers with the default locale.
                dialogScores[i].setText(String.format("%d" , scores[i]));
            }
        }

        dialog_title.setText(dialogTitle);
        Glide.with(context).load(icon).into(dialog_icon);
        dialog_button1.setText(button1);
        dialog_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                next.onAction();
            }
        });

        // A second button switches the first to a red background and wires leave; without one,
        // button 2 keeps whatever visibility the layout gives it.
        if (button2 != null) {
            dialog_button1.setBackgroundResource(R.drawable.dialog_button_red);
            dialog_button2.setVisibility(View.VISIBLE);
            dialog_button2.setTypeface(FontLoader.getInstance(context).getRegular());
            dialog_button2.setText(button2);
            dialog_button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    leave.onAction();
                }
            });
        }

        // Not cancelable, so back presses and outside taps cannot close it without a callback
        // running.
        dialog.setCancelable(false);
    }

    /**
     * Returns the underlying Dialog so callers can dismiss it or attach listeners.
     */
    public Dialog show(){
        dialog.show();
        return dialog;
    }
}
