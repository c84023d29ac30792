/*
 * Stand-in for the cards library (it.gmariotti.cardslib), which no registry here serves: a small
 * working replacement with only the members that the app calls, written from those callers.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card of a header and one row per list object. w() builds it: the header from a(), the setup
 * in b(), then the rows from c(), each inflated from d() and filled by a(ListObject, View).
 */
public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> objects;
    private boolean clickable = true;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader a();

    protected abstract void b();

    protected abstract List<ListObject> c();

    public abstract int d();

    public abstract View a(ListObject object, View view);

    public void w() {
        header = a();
        b();
        objects = c();
    }

    /** Whether the card as a whole takes taps; its rows take them either way. */
    protected void a(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public void fill(ViewGroup parent) {
        parent.setClickable(clickable);
        parent.addView(header.inflate(parent));
        for (final ListObject object : objects) {
            View row = a(object, LayoutInflater.from(parent.getContext()).inflate(d(), parent, false));
            row.setOnClickListener(view -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().a(object);
                }
            });
            parent.addView(row);
        }
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void a(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
        }

        /** Sets what a tap on the row does. */
        public void a(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
