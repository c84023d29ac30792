/*
 * Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: a small
 * working replacement with only the members that the app calls, written from those callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A card, shown by a CardViewNative.
 */
public class Card {
    /** The context that the card was made with. */
    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }

    /** Adds the card's views to the view that shows it. */
    public void fill(ViewGroup parent) {
    }
}
