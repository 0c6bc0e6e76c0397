/*
 * Binds a list of SimpleItemBean entries to RecyclerView rows, each showing the item's name and,
 * when the item has a url, a link area. getItemViewType returns 2 for every position, so
 * onCreateViewHolder inflates response_list_item and the holder finds its views for that type. The
 * header branch for type 1 is never reached through this adapter.
 */
package in.opinionated.app.ux;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.pojo.SimpleItemBean;

import java.util.ArrayList;
import java.util.List;

public final class ResponseAdapter extends RecyclerView.Adapter {

    /**
     * Replaced by the constructor's list, which rows read directly, so later changes to that list
     * show after a notify call.
     */
    List<SimpleItemBean> items = new ArrayList<>();

    FragmentManager fragmentManager;

    Context mContext;

    /**
     * An inner class, so it can use the adapter's mContext to load the font.
     */
    public final class ResponseViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        ImageView iconView;
        LinearLayout linkLayout;
        LinearLayout headerLayout;

        public ResponseViewHolder(View itemView, int viewType){
            super(itemView);
            // Only type 2 looks up its views; for type 1, every field stays null.
            switch (viewType){
                case 2:
                    headerLayout = (LinearLayout)itemView.findViewById(R.id.header_layout);
                    nameText = (TextView)itemView.findViewById(R.id.name_text);
                    // The font is loaded from assets again for every holder created.
                    nameText.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"arial.ttf"));
                    iconView = (ImageView)itemView.findViewById(R.id.icon_image);
                    linkLayout = (LinearLayout)itemView.findViewById(R.id.link_layout);
                    break;
            }
        }
    }

    public ResponseAdapter(Context context,List<SimpleItemBean> items,FragmentManager fragmentManager){
        mContext = context;
        this.items = items;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        RecyclerView.ViewHolder simpleViewHolder = null;
        // Any type other than 1 or 2 leaves the holder null.
        switch (viewType){
            case 1:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.response_list_header,parent,false);
                simpleViewHolder = new ResponseViewHolder(headerView,1);
                break;
            case 2:
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.response_list_item,parent,false);
                simpleViewHolder = new ResponseViewHolder(itemView,2);
                break;
        }
        return simpleViewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder,int position) {
        ResponseViewHolder holder = (ResponseViewHolder)viewHolder;
        int viewType = holder.getItemViewType();
        final SimpleItemBean itemBean = items.get(position);
        switch (viewType){
            case 1:
                if (items != null){
                    holder.nameText.setText(itemBean.mName);
                }
                break;
            case 2:
                if (items != null){
                    holder.nameText.setText(itemBean.mName);
                    // The link area shows only for items with a non-null url.
                    if (itemBean.url != null){
                        holder.linkLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.linkLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public final int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Looks up the item, which throws for an out-of-range position, but the returned type is
        // always 2.
        items.get(position);
        return 2;
    }
}
