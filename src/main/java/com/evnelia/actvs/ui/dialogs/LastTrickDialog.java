/*
 * Plain dialog that shows the four cards of one trick at the right, top, left and bottom
 * positions. It draws a red background behind the starting seat's card and a green one behind the
 * winner's. The constructor only stores the cards and seats; all views are looked up and filled in
 * onCreate.
 */
package com.evnelia.actvs.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;
import com.evnelia.actvs.classes.Card;
import com.evnelia.actvs.util.FontLoader;

public class LastTrickDialog extends Dialog {

    ImageView cardRight;
    ImageView cardLeft;
    ImageView cardTop;
    ImageView cardBottom;
    Context context;
    int winner;
    Card[] cards;
    TextView lastTrickText;
    TextView trickStarter;
    TextView trickWinner;
    int starter;

    /**
     * cards must hold at least four entries indexed by seat; starter and winner are seat numbers
     * from 0 to 3.
     */
    public LastTrickDialog( Context context, Card[] cards, int winner, int starter ) {
        super(context);
        this.context = context;
        this.cards = cards;
        this.winner = winner;
        this.starter = starter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features have to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_last_trick);

        cardTop = (ImageView) findViewById(R.id.card_top);
        cardRight = (ImageView) findViewById(R.id.card_right);
        cardLeft = (ImageView) findViewById(R.id.card_left);
        cardBottom = (ImageView) findViewById(R.id.card_bottom);
        lastTrickText = (TextView) findViewById(R.id.last_trick_text);
        trickStarter = (TextView) findViewById(R.id.trick_starter);
        trickWinner = (TextView) findViewById(R.id.trick_winner);

        lastTrickText.setTypeface(FontLoader.getInstance(context).getRegular());
        trickStarter.setTypeface(FontLoader.getInstance(context).getRegular());
        trickWinner.setTypeface(FontLoader.getInstance(context).getRegular());

        // Seat index maps to position as 0 right, 1 top, 2 left, 3 bottom, matching the two
        // switches below.
        Glide.with(context).load(cards[1].getImageResource()).into(cardTop);
        Glide.with(context).load(cards[3].getImageResource()).into(cardBottom);
        Glide.with(context).load(cards[0].getImageResource()).into(cardRight);
        Glide.with(context).load(cards[2].getImageResource()).into(cardLeft);

        switch ( starter ) {
            case 0: cardRight.setBackgroundColor(Color.RED); break;
            case 1: cardTop.setBackgroundColor(Color.RED); break;
            case 2: cardLeft.setBackgroundColor(Color.RED); break;
            case 3: cardBottom.setBackgroundColor(Color.RED); break;
        }
        // Runs after the starter switch, so a seat that both starts and wins ends up green. A seat
        // outside 0 to 3 gets no highlight.
        switch ( winner ) {
            case 0: cardRight.setBackgroundColor(Color.GREEN); break;
            case 1: cardTop.setBackgroundColor(Color.GREEN); break;
            case 2: cardLeft.setBackgroundColor(Color.GREEN); break;
            case 3: cardBottom.setBackgroundColor(Color.GREEN); break;
        }
    }
}
