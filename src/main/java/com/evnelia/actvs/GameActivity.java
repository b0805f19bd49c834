/*
 * Runs one match between the user and three computer players as a series of hands, keeping each
 * team's match score and starting a fresh HokmGame for every hand. Each HokmGame reports back
 * through roundListener when its hand ends. That callback scores the hand, passes the hakem seat
 * on, and then either starts the next hand or ends the match once a team reaches 7. Leaving
 * mid-match needs two back presses within two seconds.
 */
package com.evnelia.actvs;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnelia.actvs.ai.agent.impl.PlayerStrategy;
import com.evnelia.actvs.classes.HokmGame;
import com.evnelia.actvs.classes.Player;
import com.evnelia.actvs.preferences.SettingsPrefs;
import com.evnelia.actvs.ui.dialogs.GameBackgroundDialog;
import com.evnelia.actvs.ui.dialogs.GameFinishedDialog;
import com.evnelia.actvs.util.AdHelper;
import com.evnelia.actvs.util.DataFiles;
import com.evnelia.actvs.util.FontLoader;
import com.evnelia.actvs.util.SoundEffects;

import java.util.List;

public class GameActivity extends AppCompatActivity
{
    //region View
    public ImageView crownEast, crownWest, crownNorth, hokmImage;
    public TextView pointsUs, pointsThem, hokmTitle, pointsUsTitle, pointsThemTitle;
    public Handler handler;
    public RelativeLayout mainLayout;
    public LinearLayout hokmLayout, northLayout, eastLayout, westLayout, pointsUsLayout, pointsThemLayout;
    public TextView nameNorth;
    public TextView nameEast;
    public TextView nameWest;
    public TextView nameSouth;
    public ImageView avatarNorth;
    public ImageView avatarEast;
    public ImageView avatarWest;
    //endregion

    //region Variables
    public boolean running = true;
    /**
     * Seats 0 to 3, where index 3 is the user and index 1 the user's partner, so seats 1 and 3
     * count as "us" and seats 0 and 2 as "them". On the continue path it stays null until the
     * first hand finishes and roundListener copies round.players.
     */
    List<Player> players;
    /**
     * The hand in progress, which is null only before the first hand of a new match exists.
     */
    HokmGame round;

    public int pointsUsCount = 0;//امتیاز تیم شما
    public int pointsThemCount = 0;//امتیاز تیم آنها

    /**
     * Called by each HokmGame when its hand ends, and once directly from onCreate with round null;
     * in that case scoring is skipped and the first hand starts with hakem -1 and hand number 1.
     */
    HokmGame.HandListener roundListener = new HokmGame.HandListener()
    {
        //وقتی که یک دست بازی تموم شد
        @Override
        public void onFinished()
        {
            if (round != null)
            {
                //بروزرسانی لیست بازیکنان
                players = round.players;
                //تغییر امتیازات دو تیم طبق بازی آخر

                //شما برنده شدید
                if (round.pointsUs >= 7)
                {
                    // A win with the other side at zero is worth 2 if our team already held hakem
                    // (seat 1 or 3) and 3 if the other team did; a normal win is worth 1.
                    if (round.pointsThem == 0)//shotvaneh
                    {
                        if (round.hakem == 3 || round.hakem == 1)
                        {
                            pointsUsCount += 2;
                        }
                        else
                        {
                            pointsUsCount += 3;
                        }
                    }
                    else//forsmsh
                    {
                        pointsUsCount += 1;
                    }

                    //کسی که حاکمه عوض میشه
                    if (round.hakem == 0 || round.hakem == 2)
                    {
                        // When the side without hakem wins, hakem moves to the next seat, which is
                        // always on the winning team: 0 becomes 1 and 2 becomes 3.
                        round.hakem = (round.hakem + 1) % 4;
                    }
                }
                //طرف مقابل برنده شد
                else
                {
                    // Any hand where we did not reach 7 is scored for them, mirroring our case: a
                    // shutout gives 3 if our team held hakem and 2 if theirs did, and otherwise
                    // they get 1.
                    if (round.pointsUs == 0)
                    {
                        if (round.hakem == 3 || round.hakem == 1)
                        {
                            pointsThemCount += 3;
                        }
                        else
                        {
                            pointsThemCount += 2;
                        }
                    }
                    else
                    {
                        pointsThemCount += 1;
                    }

                    //کسی که حاکمه عوض میشه
                    if (round.hakem == 1 || round.hakem == 3)
                    {
                        // The modulo wraps seat 3 to 0, so 1 becomes 2 and 3 becomes 0, both on
                        // their team.
                        round.hakem = (round.hakem + 1) % 4;
                    }
                }
                // The hand is destroyed, but its hakem and handNumber fields are still read below
                // to seed the next hand.
                round.destroy();
            }
            pointsUs.setText(String.format("%d", pointsUsCount));
            pointsThem.setText(String.format("%d", pointsThemCount));
            // Example: at 6 to 5, our shutout as the non-hakem side adds 3, making 9 to 5, so the
            // match ends instead of starting another hand.
            if (pointsThemCount < 7 && pointsUsCount < 7)
            {
                // Passing this same listener into the new hand keeps the chain of hands going.
                round = new HokmGame(GameActivity.this, players, this, (round == null ? -1 : round.hakem), (round == null ? 1 : 1 + round.handNumber));
            }
            else//game finished
            {
                showResultDialog();
                // Removing the save file means the menu's continue button finds no saved game
                // after a finished match.
                DataFiles.getSaveFile(GameActivity.this).delete();
            }
        }
    };


    /**
     * Only a strictly higher score for us counts as a win, and the icon and sound choices below
     * use the same test.
     */
    private String getResultText()
    {
        if (pointsUsCount > pointsThemCount)
        {
            return "شما برنده شدید!";
        }
        else
        {
            return "شما باختید :(";
        }
    }

    private int getResultIcon()
    {
        if (pointsUsCount > pointsThemCount)
        {
            return R.drawable.happy_face;
        }
        else
        {
            return R.drawable.sad_face;
        }
    }

    private void playResultSound()
    {
        if (pointsUsCount > pointsThemCount)
        {
            SoundEffects.getInstance(this).playYes();
        }
        else
        {
            SoundEffects.getInstance(this).playNo();
        }
    }

    private void showResultDialog()
    {
        playResultSound();

        // The first entry pairs the user with partner seat 1 and the second pairs seats 0 and 2,
        // in the same order as the scores passed beside them.
        String[] teamNames = new String[]{"شما و " + players.get(1).name, players.get(0).name + " و " + players.get(2).name};
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts pixels to density-independent units, e.g. 1080 px at density 3.0 gives 360.
        float w = displayMetrics.widthPixels / displayMetrics.density;
        new GameFinishedDialog(this, (int) w, -1, getResultText(), getResultIcon(), teamNames, new int[]{pointsUsCount, pointsThemCount}, "بازگشت به منوی اصلی", null, new GameFinishedDialog.ActionCallback()
        {
            @Override
            public void onAction()
            {
                // Calls the base handler directly, so leaving from the result dialog skips this
                // class's two-press check.
                GameActivity.super.onBackPressed();
            }
        }, null).show();
    }
    //endregion

    //region Events
    private static long lastBackPress = 0;

    /**
     * A press at 10000 ms stores the time and shows a hint, and a second press at 11500 ms leaves
     * because 12000 exceeds it. The timestamp is static, so it carries across GameActivity
     * instances. Any exception here is swallowed.
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            if (lastBackPress + 2000 > System.currentTimeMillis())
            {
                Log.d("GameActivity", "onBackPressed()");
                running = false;

                if (round != null)
                {
                    round.destroy();
                }

                super.onBackPressed();
            }
            else
            {
                Toast.makeText(getBaseContext(), R.string.press_agin_to_exit, Toast.LENGTH_SHORT).show();
                lastBackPress = System.currentTimeMillis();
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Log.d("GameActivity", "onCreate()");

        AdHelper.markShown();

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        nameNorth = (TextView) findViewById(R.id.name_north);
        nameEast = (TextView) findViewById(R.id.name_east);
        nameWest = (TextView) findViewById(R.id.name_west);
        nameSouth = (TextView) findViewById(R.id.name_south);
        avatarNorth = (ImageView) findViewById(R.id.avatar_north);
        avatarEast = (ImageView) findViewById(R.id.avatar_east);
        avatarWest = (ImageView) findViewById(R.id.avatar_west);
        hokmLayout = (LinearLayout) findViewById(R.id.hokm_layout);
        crownEast = (ImageView) findViewById(R.id.crown_east);
        crownWest = (ImageView) findViewById(R.id.crown_west);
        crownNorth = (ImageView) findViewById(R.id.crown_north);
        pointsUs = (TextView) findViewById(R.id.points_us);
        pointsThem = (TextView) findViewById(R.id.points_them);
        hokmImage = (ImageView) findViewById(R.id.hokm);
        hokmTitle = (TextView) findViewById(R.id.hokm_title);
        pointsUsTitle = (TextView) findViewById(R.id.points_us_title);
        pointsThemTitle = (TextView) findViewById(R.id.points_them_title);
        northLayout = (LinearLayout) findViewById(R.id.north_layout);
        eastLayout = (LinearLayout) findViewById(R.id.east_layout);
        westLayout = (LinearLayout) findViewById(R.id.west_layout);
        pointsUsLayout = (LinearLayout) findViewById(R.id.points_us_layout);
        pointsThemLayout = (LinearLayout) findViewById(R.id.points_them_layout);

        handler = new Handler();

        //set fonts
        nameNorth.setTypeface(FontLoader.getInstance(this).getRegular());
        nameSouth.setTypeface(FontLoader.getInstance(this).getRegular());
        nameEast.setTypeface(FontLoader.getInstance(this).getRegular());
        nameWest.setTypeface(FontLoader.getInstance(this).getRegular());
        pointsUs.setTypeface(FontLoader.getInstance(this).getRegular());
        pointsThem.setTypeface(FontLoader.getInstance(this).getRegular());
        hokmTitle.setTypeface(FontLoader.getInstance(this).getRegular());
        pointsUsTitle.setTypeface(FontLoader.getInstance(this).getRegular());
        pointsThemTitle.setTypeface(FontLoader.getInstance(this).getRegular());

        // The stored index, 0 by default, is used directly as an index into
        // GameBackgroundDialog.backgrounds.
        int bg = SettingsPrefs.getInstance(this).getInt("game_background", 0);
        mainLayout.setBackgroundResource(GameBackgroundDialog.backgrounds[bg]);

        northLayout.setVisibility(View.VISIBLE);
        eastLayout.setVisibility(View.VISIBLE);
        westLayout.setVisibility(View.VISIBLE);
        pointsUsLayout.setVisibility(View.VISIBLE);
        pointsThemLayout.setVisibility(View.VISIBLE);

        // A resumed match is built and loaded from storage, and players stays null until its hand
        // finishes.
        if (getIntent().getBooleanExtra("continue", false))
        {
            round = new HokmGame(this, roundListener);
            round.loadGame();
        }
        else
        {
            // Three random players fill seats 0 to 2, and the user is appended as seat 3, the seat
            // scoring treats as "us".
            players = Player.randomPlayers(this, 3);


            Player you = new Player();
            you.name = getString(R.string.you);
            you.avatar = 0;
            players.add(you);

            players.get(0).seat = new PlayerStrategy();
            players.get(2).seat = new PlayerStrategy();
            players.get(1).seat = new PlayerStrategy();
            players.get(3).seat = new PlayerStrategy();

            // With round still null, this call skips scoring, shows 0 to 0 and creates the first
            // hand.
            roundListener.onFinished();
        }
    }
    //endregion
}
