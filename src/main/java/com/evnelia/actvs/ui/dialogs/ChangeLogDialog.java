/*
 * Shows a short change-log message in a dialog that only its dismiss button can close, with custom
 * fonts applied to the title, text and button.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.evnelia.actvs.R;
import com.evnelia.actvs.util.FontLoader;

public class ChangeLogDialog extends Dialog {

    TextView titleView;
    TextView textView;
    Button dismissButton;
    Context context;

    public ChangeLogDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clears dimming so the screen behind the dialog keeps its normal brightness.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(R.layout.dialog_change_log);
        // Back presses and outside taps are ignored; the dismiss button is the only way out.
        setCancelable(false);

        titleView = findViewById(R.id.title);
        textView = findViewById(R.id.text);
        dismissButton = findViewById(R.id.dismiss);

        titleView.setTypeface(FontLoader.getInstance(context).getBold());
        textView.setTypeface(FontLoader.getInstance(context).getRegular());
        dismissButton.setTypeface(FontLoader.getInstance(context).getRegular());

        // Entries are appended to this string, each starting with " - ".
        String log_text = "";

        log_text += " - رفع ایرادات گزارش شده";

        textView.setText(log_text);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

}
