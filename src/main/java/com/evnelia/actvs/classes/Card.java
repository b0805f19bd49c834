/*
 * Keeps one shared Card per suit and value in a static map and ties each card to a view. Glide
 * draws the face or the back into that view, and ViewPropertyAnimator moves it. Card does not
 * override equals, so list lookups such as contains and remove match only the very same instance,
 * and the cache in of() is what keeps them working.
 */
package com.evnelia.actvs.classes;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.evnelia.actvs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * One playing card. type is the suit (1 hearts, 2 spades, 3 diamonds, 4 clubs) and value runs
 * from 2 to 14, the ace. Cards are made only through of(), so each card has one instance, with its
 * view, until reset().
 */
public class Card {

    public static int backgroundRes = R.drawable.x_1;

    /**
     * Keyed by type * 100 + value. The queen of diamonds, for example, is 3 * 100 + 12 = 312, and
     * values below 100 keep the keys from colliding.
     */
    private static HashMap<Integer, Card> cards = new HashMap<>();

    public int type;
    public int value;
    public View view;

    private Card(int type, int value) {
        this.type = type;
        this.value = value;
    }

    public static synchronized Card of(int type, int value) {
        // Being synchronized stops two threads from each creating an instance for the same key.
        Card card = cards.get(type * 100 + value);
        if (card == null) {
            card = new Card(type, value);
            cards.put(type * 100 + value, card);
        }
        return card;
    }

    /**
     * The 52 cards, shuffled.
     */
    public static List<Card> newDeck() {
        List<Card> deck = new ArrayList<>();
        for (int type = 1; type <= 4; type++)
            for (int value = 2; value <= 14; value++)
                deck.add(of(type, value));
        // Uses Collections' default random source, so the order differs on every call.
        Collections.shuffle(deck);
        return deck;
    }

    public static synchronized void reset() {
        // Later of() calls build new instances that are not equal to cards held from before. Views
        // set on the old instances are not carried over.
        cards.clear();
    }

    public static int getTypeIcon(int type) {
        switch (type) {
            case 1: return R.drawable.hearts;
            case 2: return R.drawable.spades;
            case 3: return R.drawable.diamonds;
            default: return R.drawable.clubs;
        }
    }

    /**
     * The face drawable, named card_<type>_<value>.
     */
    public int getImageResource() {
        try {
            // Looks the field up by name through reflection, for example card_3_12, and returns 0
            // when no such drawable exists.
            return R.drawable.class.getField("card_" + type + "_" + value).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    public void showFront(Activity activity) {
        // Requires view to be set beforehand; a null view throws NullPointerException here and in
        // showBack.
        Glide.with(activity).load(getImageResource()).into((ImageView) view.findViewById(R.id.image));
    }

    public void showBack(Activity activity) {
        Glide.with(activity).load(backgroundRes).into((ImageView) view.findViewById(R.id.image));
    }

    /**
     * Animates the view to target after startDelay ms, then runs onEnd once.
     */
    public void moveTo(Activity activity, PointF target, int startDelay, float rotation, int duration, Runnable onEnd) {
        // animate() starts by itself, and withEndAction runs onEnd only when the animation
        // completes.
        view.animate().x(target.x).y(target.y).rotation(rotation)
                .setStartDelay(startDelay).setDuration(duration).withEndAction(onEnd);
    }

    public JSONObject toJson() {
        try {
            // put can throw the checked JSONException, in which case null is returned instead of
            // an object.
            return new JSONObject().put("type", type).put("value", value);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "Card(" + type + ", " + value + ")";
    }
}
