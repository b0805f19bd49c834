package com.evnelia.actvs.util;

/**
 * Persian names of the suits and of the tricks and hands by number.
 */
public class CardLabels {

    private static final String[] SUITS = {"", "دل", "پیک", "خشت", "گشنیز"};

    private static final String[] ORDINALS = {"", "اول", "دوم", "سوم", "چهارم", "پنجم", "ششم", "هفتم",
            "هشتم", "نهم", "دهم", "یازدهم", "دوازدهم", "سیزدهم"};

    public static String getSuitSymbol(int suit) {
        return suit >= 1 && suit <= 4 ? SUITS[suit] : "";
    }

    /**
     * The label of a trick, e.g. "دست سوم" for the third.
     */
    public static String getScoreLabel(int trick) {
        return "دست " + getOrdinalName(trick);
    }

    public static String getOrdinalName(int number) {
        return number >= 1 && number < ORDINALS.length ? ORDINALS[number] : number + "ام";
    }
}
