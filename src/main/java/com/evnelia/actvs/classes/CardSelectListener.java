/*
 * Single-method callback that reports which Card the user selected.
 */
package com.evnelia.actvs.classes;

public interface CardSelectListener {
    void onCardSelected(Card card);
}
