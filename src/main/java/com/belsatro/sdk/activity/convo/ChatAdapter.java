/*
 * Binds conversation messages to rows and styles each row by its sender. Messages whose actor type
 * is "user" get a green card aligned right with a 100 left margin. Every other sender gets a white
 * card aligned left with a 100 right margin. The text is stripped and then rendered as HTML.
 */
package com.belsatro.sdk.activity.convo;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convo.ConvoMessageData;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

public class ChatAdapter extends AdvancedAbstractAdapter {

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder abstractVH, int i, Object element) {
        ChatMessageVH messageVH = (ChatMessageVH) abstractVH;
        ConvoMessageData data = (ConvoMessageData) element;
        // A null element leaves the row's views as they were last bound.
        if (data == null) return;
        ViewUtilEngine viewUtilEngine = BelsatroUtil.view(messageVH.messageCard);
        // Both branches set both margins, gravity and color, so a recycled row never keeps the
        // other sender's styling.
        if (data.getActorType().equals("user")) {
            viewUtilEngine.setMarginLeft(100);
            viewUtilEngine.setMarginRight(0);
            messageVH.messageCard.setCardBackgroundColor(Color.GREEN);
            viewUtilEngine.setGravity(Gravity.RIGHT);
        } else {
            viewUtilEngine.setMarginRight(100);
            viewUtilEngine.setMarginLeft(0);
            viewUtilEngine.setGravity(Gravity.LEFT);
            messageVH.messageCard.setCardBackgroundColor(Color.WHITE);
        }
        // Whitespace is stripped before the HTML rendering, so leading or trailing blank lines do
        // not show.
        BelsatroUtil.text(messageVH.text).html(data.getMessage().strip());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ChatMessageVH(inflater.inflate(R.layout.belsatro_convo_message_row, parent, false));
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not have to search
     * the view tree again.
     */
    public class ChatMessageVH extends RecyclerView.ViewHolder {

        CardView messageCard;
        CardView loadingCard;
        TextView text;

        public ChatMessageVH(View row) {
            super(row);
            messageCard = row.findViewById(R.id.convo_message_card);
            loadingCard = row.findViewById(R.id.convo_pending_message_card);
            text = row.findViewById(R.id.convo_message_text);
        }
    }
}
