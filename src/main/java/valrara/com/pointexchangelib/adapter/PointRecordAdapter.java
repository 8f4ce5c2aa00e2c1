/*
 * Binds point record items to rows of R.layout.item_home, showing each item's points with a points
 * suffix and its creation time as "yyyy.MM.dd HH:mm:ss". Items come from the CopyOnWriteArrayList
 * handed to the RecyclerListAdapter parent, and each row's views are looked up once in
 * RecordViewHolder.
 */
package valrara.com.pointexchangelib.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.support.libs.adapter.RecyclerListAdapter;
import com.support.libs.util.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.concurrent.CopyOnWriteArrayList;

import valrara.com.pointexchangelib.R;
import valrara.com.pointexchangelib.model.RecordItem;

public class PointRecordAdapter extends RecyclerListAdapter<RecordItem, RecyclerView.ViewHolder> {

    private SimpleDateFormat dateFormat;
    public PointRecordAdapter(Context context, CopyOnWriteArrayList items) {
        super(context, items);
        this.context = context;
        // One formatter is shared by every bind. This is fine as long as binding stays on the UI
        // thread, since SimpleDateFormat keeps mutable state.
        this.dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    }

    @Override
    public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home,parent,false);
        return new RecordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecordViewHolder) holder,position);
    }

    public void bindItem(RecordViewHolder holder, int position) {
        // Skips binding for position -1 (RecyclerView.NO_POSITION) and for a missing or empty
        // list.
        if (position == -1 || items == null || items.size() <= 0) return;
        String date= items.get(position).getCreatedAt();
        String price= items.get(position).getPoints();
        holder.priceText.setText(price+"积分");
        // getCreatedAt is turned into a long by CommonUtils.toLong. DateFormat.format reads a
        // Number as milliseconds since the epoch, so the string must hold a millisecond timestamp.
        holder.timeText.setText(dateFormat.format(CommonUtils.toLong(date)));
    }

    public Context context;

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView priceText,timeText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            timeText= (TextView) itemView.findViewById(R.id.tv_time);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
