/*
 * Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: a small
 * working replacement with only the members that the app calls, written from those callers.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card's header: its layout is inflated and handed to setupInnerViewElements, which fills it.
 */
public class CardHeader {
    /** The title. */
    public String mTitle;
    private final int innerLayout;

    /**
     * The context is ignored in this stub, unlike the cards library, whose header keeps it.
     */
    public CardHeader(Context context, int innerLayout) {
        this.innerLayout = innerLayout;
    }

    /** Fills the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }

    public View inflate(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(innerLayout, parent, false);
        setupInnerViewElements(view);
        return view;
    }
}
