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
 * A card of a header and one row per list object. init() builds it: the header from
 * initCardHeader(), the setup in initCard(), then the rows from initChildren(), each inflated from
 * getChildLayoutId() and filled by setupChildView.
 */
public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> objects;
    private boolean clickable = true;

    public CardWithList(Context context) {
        super(context);
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(ListObject object, View view);

    public void init() {
        header = initCardHeader();
        initCard();
        objects = initChildren();
    }

    /** Whether the card as a whole takes taps; its rows take them either way. */
    protected void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public void fill(ViewGroup parent) {
        parent.setClickable(clickable);
        parent.addView(header.inflate(parent));
        for (final ListObject object : objects) {
            View row = setupChildView(object,
                    LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false));
            row.setOnClickListener(view -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().onItemClick(object);
                }
            });
            parent.addView(row);
        }
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The parent card is ignored in this stub, unlike the cards library's DefaultListObject,
         * which keeps it.
         */
        public DefaultListObject(Card parentCard) {
        }

        /** Sets what a tap on the row does. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
