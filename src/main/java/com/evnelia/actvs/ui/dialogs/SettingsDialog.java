/*
 * Settings screen that shows and edits sound-effect muting, animation speed, and the card and
 * table backgrounds. onCreate first resolves the saved background indices into drawables,
 * repairing out-of-range values, then binds views, applies fonts and wires listeners. Background
 * choices are handed to CardBackgroundDialog and GameBackgroundDialog, whose dismissal refreshes
 * the previews here. Speed changes are snapped to four steps and saved under "game_speed" as 0,
 * 33, 66 or 100.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.util.FontLoader;
import com.evnelia.actvs.util.SoundEffects;

public class SettingsDialog extends Dialog {

    TextView soundTitle;
    TextView graphicTitle;
    TextView gameTitle;
    TextView sfxTitle;
    TextView animationTitle;
    TextView animationSpeedText;
    SeekBar speedSeekBar;
    TextView cardsTitle;
    TextView gameBackgroundTitle;
    SwitchCompat sfxSwitch;
    ImageView cardsBackground;
    ImageView gameBackground;
    RelativeLayout cardsBackgroundLayout;
    RelativeLayout gameBackgroundLayout;
    Context context;
    /**
     * Drawable id for the table-background preview, derived from the saved "game_background"
     * index.
     */
    int gameBackgroundRes;

    public SettingsDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Labels follow the snapped speeds: 100 falls in the first branch, 66 in the second (66 is not
     * above 66), 33 in the third and 0 in the last. Any other stored value still maps to one of
     * the four labels by the same thresholds.
     */
    private void updateSpeedLabel(int progress) {
        if (progress > 66) {
            animationSpeedText.setText("سریع");
        } else if (progress > 33) {
            animationSpeedText.setText("معمولی");
        } else if (progress > 0) {
            animationSpeedText.setText("آهسته");
        } else {
            animationSpeedText.setText("خیلی آهسته");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        // An index outside the array throws, and the catch resets the preference to 0 and uses the
        // first drawable. Example: a stored 6 with six entries fails, is rewritten as 0 and shows
        // the first background.
        try {
            gameBackgroundRes = GameBackgroundDialog.backgrounds[SettingsPrefs.getInstance(getContext()).getInt("game_background", 0)];
        } catch (Exception ex) {
            SettingsPrefs.getInstance(getContext()).putInt("game_background", 0).commit();
            gameBackgroundRes = GameBackgroundDialog.backgrounds[SettingsPrefs.getInstance(getContext()).getInt("game_background", 0)];
        }

        try {
            // Also refreshes the shared Card.backgroundRes, so opening settings re-applies the
            // saved card back everywhere it is read, with the same reset to 0 on a bad index.
            Card.backgroundRes = CardBackgroundDialog.backgrounds[SettingsPrefs.getInstance(getContext()).getInt("card_background", 0)];
        } catch (Exception ex) {
            SettingsPrefs.getInstance(getContext()).putInt("card_background", 0).commit();
            Card.backgroundRes = CardBackgroundDialog.backgrounds[SettingsPrefs.getInstance(getContext()).getInt("card_background" , 0)];
        }

        soundTitle = findViewById(R.id.sound_title);
        graphicTitle = findViewById(R.id.graphic_title);
        gameTitle = findViewById(R.id.game_title);
        sfxTitle = findViewById(R.id.sfx_enabled_title);
        animationTitle = findViewById(R.id.animation_speed_title);
        animationSpeedText = findViewById(R.id.animation_speed);
        cardsTitle = findViewById(R.id.cards_background_title);
        gameBackgroundTitle = findViewById(R.id.game_background_title);
        sfxSwitch = findViewById(R.id.sfx_enabled);
        cardsBackground = findViewById(R.id.cards_background);
        gameBackground = findViewById(R.id.game_background);
        cardsBackgroundLayout = findViewById(R.id.cards_background_layout);
        gameBackgroundLayout = findViewById(R.id.game_background_layout);
        speedSeekBar = findViewById(R.id.game_speed_seekbar);

        soundTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        gameTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        graphicTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        sfxTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        animationTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        animationSpeedText.setTypeface(FontLoader.getInstance(context).getRegular());
        cardsTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        gameBackgroundTitle.setTypeface(FontLoader.getInstance(context).getRegular());
        // The initial state is set before the listener is attached, so showing the dialog does not
        // call setMuted.
        sfxSwitch.setChecked(!SoundEffects.muted);

        sfxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switch on means sound enabled, so setMuted receives the inverse of the checked
                // state.
                SoundEffects.getInstance(context).setMuted(context, !isChecked);
            }
        });

        Glide.with(context).load(Card.backgroundRes).into(cardsBackground);
        Glide.with(context).load(gameBackgroundRes).into(gameBackground);

        cardsBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker sets Card.backgroundRes itself, so on dismissal the preview only
                // needs reloading from that field.
                CardBackgroundDialog dialog = new CardBackgroundDialog(context);
                dialog.show();
                // Dismissal also happens on cancel, in which case the preview simply reloads the
                // unchanged value.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        Glide.with(context).load(Card.backgroundRes).into(cardsBackground);
                    }
                });
            }
        });

        gameBackgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBackgroundDialog dialog = new GameBackgroundDialog(context);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The game-background picker stores only an index, so it is read back here
                        // and mapped through the same array.
                        gameBackgroundRes = GameBackgroundDialog.backgrounds[SettingsPrefs.getInstance(getContext()).getInt("game_background", 0)];
                        Glide.with(context).load(gameBackgroundRes).into(gameBackground);
                    }
                });
            }
        });

        // Defaults to 66, the second-fastest step, when nothing is saved.
        int speedConfig = SettingsPrefs.getInstance(getContext()).getInt("game_speed", 66);

        speedSeekBar.setProgress(speedConfig);
        updateSpeedLabel(speedConfig);

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser filters out the setProgress call below, which reports fromUser as false, so
            // snapping does not recurse.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Snap the bar to one of four speed steps
                    int speed;
                    // Thresholds sit halfway between steps, so the bar jumps to the nearest one:
                    // 90 becomes 100, 60 becomes 66, 20 becomes 33 and 10 becomes 0.
                    if (progress > 83) {
                        speed = 100;
                    } else if (progress > 50) {
                        speed = 66;
                    } else if (progress > 17) {
                        speed = 33;
                    } else {
                        speed = 0;
                    }
                    // Each snapped change is committed at once, so there is no separate save step.
                    SettingsPrefs.getInstance(context).putInt("game_speed", speed).commit();
                    speedSeekBar.setProgress(speed);
                    updateSpeedLabel(speed);
                }
            }

            // Touch start and stop need no handling because every progress change is processed
            // above.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

}
