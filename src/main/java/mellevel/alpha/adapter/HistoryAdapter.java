/*
 * The adapter binds the JSONArray of transactions that HistoryAPI returns, one object per row, and
 * reads title, amount and created_at from each object. The array is held as given and there is no
 * swap method, so a new list needs a new adapter.
 */
package mellevel.alpha.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mellevel.alpha.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One row per wallet transaction: what it was, its amount and when.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {
    private final Context context;
    private final JSONArray transactions;

    public HistoryAdapter(Context context, JSONArray transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // optString gives an empty string for a missing key, so a row without amount shows "₹ ",
        // while {"amount": "50"} shows "₹ 50".
        JSONObject transaction = transactions.optJSONObject(position);
        holder.title.setText(transaction.optString("title"));
        holder.amount.setText("\u20b9 " + transaction.optString("amount"));
        holder.date.setText(transaction.optString("created_at"));
    }

    @Override
    public int getItemCount() {
        return transactions.length();
    }

    /**
     * The holder keeps the three text views so that binding does not search the layout again.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title, amount, date;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.transaction_title);
            amount = view.findViewById(R.id.transaction_amount);
            date = view.findViewById(R.id.transaction_date);
        }
    }
}
