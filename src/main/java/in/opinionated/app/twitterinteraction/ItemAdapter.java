/*
 * Supplies RecyclerView rows from a list of NamedRecordBean, one row per element. getItemViewType
 * reports type 2 for every position, so onCreateViewHolder takes its item_opportunity branch, the
 * ViewHolder looks up that layout's views, and onBindViewHolder writes each bean's name onto the
 * primary button. The constructor keeps a reference to the caller's list rather than a copy.
 */
package in.opinionated.app.twitterinteraction;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.opinionated.app.R;
import in.opinionated.app.pojo.NamedRecordBean;

import java.util.ArrayList;
import java.util.List;

public final class ItemAdapter extends RecyclerView.Adapter {

    List<NamedRecordBean> items = new ArrayList<>();
    android.support.v4.app.FragmentManager fragmentManager;
    Context mContext;

    /**
     * getItemCount treats a null list as empty, but onBindViewHolder and getItemViewType index the
     * list directly.
     */
    public ItemAdapter(Context context, List<NamedRecordBean> items) {
        this.mContext = context;
        this.items = items;
        this.fragmentManager = null;
    }


    /**
     * Keeps the RecyclerView handed to onAttachedToRecyclerView, stored after the base call.
     */
    RecyclerView recyclerView;
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = null;
        // viewType 1 inflates item_simple_row and 2 inflates item_opportunity, and the same number
        // is passed to ViewHolder to pick which views it looks up; any other value returns a null
        // holder.
        switch (viewType){
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_row, parent, false);
                holder = new ViewHolder(view, 1);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_opportunity, parent, false);
                holder = new ViewHolder(view, 2);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        int viewType = holder.getItemViewType();
        // The lookup comes before the type switch, so position must lie in 0..getItemCount()-1.
        NamedRecordBean theItem = items.get(position);
        switch (viewType) {
            case 1:
                if (items != null) {
                    holder.titleText.setText(theItem.name);
                }
                break;
            case 2:
                if (items != null) {
                    // For type 2 rows the bean's name goes on the primary button, not on
                    // titleText.
                    holder.primaryButton.setText(theItem.name);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position maps to type 2, so onCreateViewHolder always inflates item_opportunity;
        // the get call throws for a position outside the list.
        items.get(position);
        return 2;
    }


    /**
     * Caches the child views of one row so binding does not search the layout again.
     */
    public final class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rowLayout;
        Button primaryButton, secondaryButton;
        TextView titleText;
        ImageView icon, arrowIcon;
        LinearLayout actionLayout;

        public ViewHolder(View itemView, int holderType) {
            super(itemView);
            // Only holderType 2 resolves views; for any other value every field stays null.
            switch (holderType) {
                case 2:
                    rowLayout = ((LinearLayout) itemView.findViewById(R.id.root_parent));
                    titleText = ((TextView) itemView.findViewById(R.id.title_text_view));

                    // Builds a Typeface from the arial.ttf asset each time a holder is created,
                    // through the adapter's context, so mContext must be set before the first
                    // holder is made.
                    titleText.setTypeface(Typeface.createFromAsset(ItemAdapter.this.mContext.getAssets(), "arial.ttf"));

                    icon = ((ImageView) itemView.findViewById(R.id.thumbnail_card));
                    arrowIcon = ((ImageView) itemView.findViewById(R.id.action_arrow_icon));
                    actionLayout = ((LinearLayout) itemView.findViewById(R.id.action_button_layout));
                    primaryButton = ((Button) itemView.findViewById(R.id.action_button_primary));
                    secondaryButton = ((Button) itemView.findViewById(R.id.action_button_secondary));
                    break;
                default:
                    break;
            }
        }
    }
}
