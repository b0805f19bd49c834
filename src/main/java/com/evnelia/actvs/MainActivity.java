/*
 * Serves as the main menu, whose buttons start GameActivity for a new match or a saved one, open a
 * share chooser, or show settings. Back is intercepted so a rating prompt appears on every third
 * press until the user chooses to rate. Start-up may show a change log, depending on the stored
 * version value. Each return to the foreground calls Card.reset and requests an ad.
 */
package com.evnelia.actvs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.dialogs.ChangeLogDialog;
import com.evnelia.actvs.ui.dialogs.SettingsDialog;
import com.evnelia.actvs.util.AdHelper;
import com.evnelia.actvs.util.DataFiles;
import com.evnelia.actvs.util.FontLoader;
import com.evnelia.actvs.util.SoundEffects;

public class MainActivity extends AppCompatActivity
{
    //region Events
    Button newGameButton, continueButton, shareButton, settingsButton;
    TextView versionText, titleText;
    ImageView crownImage;

    /**
     * Both the data directory and the save file must exist; GameActivity deletes the save file
     * when a match finishes.
     */
    public boolean hasSavedGame()
    {
        return (DataFiles.getDataDirectory(this).exists() && DataFiles.getSaveFile(this).exists());
    }

    /**
     * A stored 0, the default, returns without showing or writing anything, and a stored 37 means
     * the dialog was already seen. Any other value shows the dialog and then records 37.
     */
    void showWhatsNew()
    {
        SettingsPrefs prefs = SettingsPrefs.getInstance(this);
        int version = prefs.getInt("app_version", 0);
        if (version == 0)
        {
            return;
        }
        if (version == 37)
        {
            return;
        }
        new ChangeLogDialog(this).show();
        prefs.putInt("app_version", 37).commit();
    }

    /**
     * Returns true only when the dialog is shown, which stops onBackPressed from leaving. The
     * rate_number counter cycles 0, 1, 2: calls at 0 and 1 only increment it, and the call at 2
     * resets it and shows the dialog. Once the rate flag is set the prompt never appears again.
     */
    public boolean showRateDialog()
    {
        if (SettingsPrefs.getInstance(this).getBoolean("rate", false)) return false;
        int rateNumber = SettingsPrefs.getInstance(this).getInt("rate_number", 0);
        if (rateNumber % 3 == 2)
        {
            SettingsPrefs.getInstance(this).putInt("rate_number", 0).commit();
        }
        else
        {
            SettingsPrefs.getInstance(this).putInt("rate_number", rateNumber + 1).commit();
            return false;
        }
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_rate);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_rate_text);
        Button exitButton = (Button) dialog.findViewById(R.id.dialog_rate_exit_button);
        Button rateButton = (Button) dialog.findViewById(R.id.dialog_rate_rate_button);
        text.setTypeface(FontLoader.getInstance(this).getBold());
        exitButton.setTypeface(FontLoader.getInstance(this).getRegular());
        rateButton.setTypeface(FontLoader.getInstance(this).getRegular());
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Exit from the prompt finishes the menu, completing the back press that opened
                // it.
                dialog.dismiss();
                MainActivity.this.finish();
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                // If no activity can handle the store intent, startActivity throws and a toast is
                // shown instead.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setData(Uri.parse("bazaar://details?id=ir.example.hokm"));
                    intent.setPackage("com.farsitel.bazaar");
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    Toast.makeText(MainActivity.this, "برنامه کافه بازار را نصب ندارید", Toast.LENGTH_SHORT).show();
                }
                // The flag is set whether or not the store opened, so the prompt never returns.
                SettingsPrefs.getInstance(MainActivity.this).putBoolean("rate", true).commit();
            }
        });
        dialog.show();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // When the prompt is shown, this press is consumed and the dialog's buttons decide what
        // happens next.
        if (!showRateDialog())
        {
            super.onBackPressed();
        }
    }
    //endregion

    //region View
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AdHelper.markShown();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The screen size in density-independent units is only logged.
        float h = displayMetrics.heightPixels / displayMetrics.density;
        Log.d("MainActivity", "screen size : " + displayMetrics.widthPixels / displayMetrics.density + "/" + h);

        newGameButton = (Button) findViewById(R.id.new_game);
        continueButton = (Button) findViewById(R.id.continue_game);
        shareButton = (Button) findViewById(R.id.share);
        settingsButton = (Button) findViewById(R.id.settings);
        versionText = (TextView) findViewById(R.id.game_version);
        titleText = (TextView) findViewById(R.id.game_title);
        crownImage = (ImageView) findViewById(R.id.crown);

        newGameButton.setTypeface(FontLoader.getInstance(this).getRegular());
        continueButton.setTypeface(FontLoader.getInstance(this).getRegular());
        shareButton.setTypeface(FontLoader.getInstance(this).getRegular());
        settingsButton.setTypeface(FontLoader.getInstance(this).getRegular());

        Glide.with(this).load(R.drawable.crown).into(crownImage);

        // If the package lookup fails, the version text keeps its layout value.
        try
        {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(String.format("v%s", version));
        }
        catch (Exception e)
        {
        }

        newGameButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // GameActivity's continue path runs only when a save file exists.
                if (!hasSavedGame())
                {
                    Toast.makeText(MainActivity.this, "بازی ذخیره شده وجود ندارد", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, GameActivity.class);
                // This extra makes GameActivity load the saved match instead of seating new
                // players.
                intent.putExtra("continue", true);
                MainActivity.this.startActivity(intent);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ShareCompat.IntentBuilder.from(MainActivity.this)
                .setText("http://cafebazaar.ir/app/ir.example.hokm/?l=fa")
                .setType("text/plain")
                .setChooserTitle(MainActivity.this.getResources().getString(R.string.share_using))
                .startChooser();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new SettingsDialog(MainActivity.this).show();
            }
        });

        //preload sound effects
        SoundEffects.getInstance(this);

        showWhatsNew();
    }

    /**
     * Runs on every return to the menu, including after a match screen closes, so Card.reset and
     * the ad request with argument 1 happen each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Card.reset();
        AdHelper.showAd(this, 1);
    }
    //endregion
}
