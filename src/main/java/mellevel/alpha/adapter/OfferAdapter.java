/*
 * The adapter shows the offer cursor a loader delivers. As each card binds, it builds an Offer
 * from that row and loads the thumbnail through the app's shared image loader. The cursor may be
 * null until the first load; swapCursor replaces it and redraws every card.
 */
package mellevel.alpha.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import mellevel.alpha.R;
import mellevel.alpha.app.MyApplication;
import mellevel.alpha.data.model.Offer;

/**
 * The offer cards over the offer table's cursor: each card's name and thumbnail.
 */
public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.CardHolder> {
    private final Context context;
    private Cursor cursor;

    public OfferAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    @Override
    public CardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardHolder(LayoutInflater.from(context).inflate(R.layout.item_offer, parent, false));
    }

    @Override
    public void onBindViewHolder(CardHolder holder, int position) {
        // Offer(cursor) reads whatever row the cursor is on, so the move to this position must
        // come first.
        cursor.moveToPosition(position);
        Offer offer = new Offer(cursor);
        holder.name.setText(offer.getName());
        holder.thumbnail.setImageUrl(offer.getThumbnail(), MyApplication.getInstance().getImageLoader());
    }

    @Override
    public int getItemCount() {
        // The count is zero before the loader has delivered, while the cursor is still null.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * The loader owns its cursors and closes the old one itself.
     */
    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        // Both the row count and the row contents may change, so every card is rebound.
        notifyDataSetChanged();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final NetworkImageView thumbnail;

        CardHolder(View view) {
            super(view);
            name = view.findViewById(R.id.offer_name);
            thumbnail = view.findViewById(R.id.offer_thumbnail);
        }
    }
}
