/*
 * Shows the lines of a warehouse move order as a RecyclerView list of pick rows, all using a
 * single row layout. The caller hands over the lines through set, and each bind fills a
 * PlukHolderBatch with the location, product, batch and variance details. It also shows the
 * remaining quantity, a background colour comparing picked with ordered, and an edit button once
 * anything is picked. Whether locations appear depends on the hasLocations user preference, which
 * is checked on every bind.
 */
package dorravik.dk.itnvision.dorravik.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import dorravik.dk.itnvision.dorravik.R;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

public class WarehouseMovePickListAdapter extends
    RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until set is called; getItemCount then reports 0.
     */
    private List<WarehouseMoveOrderLine> lines;
    private Context context;
    private SharedPreferences settings;

    /**
     * Only the preferences handle is kept, so hasLocations is read fresh on each bind and a
     * changed setting shows up on the next redraw.
     */
    public WarehouseMovePickListAdapter(final Context context) {

        this.context = context;
        settings = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
        ViewGroup viewGroup, int viewType) {

            // Every position uses this layout, so every holder can be cast to PlukHolderBatch in
            // onBindViewHolder.
            View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.pluk_list_item_batch_new,
                    viewGroup, false);
            return new PlukHolderBatch(v);

    }


    @Override
    public void onBindViewHolder (
        RecyclerView.ViewHolder viewHolder, int i) {

        if (lines != null) {

            WarehouseMoveOrderLine line = lines.get(i);
            if (line != null) {
                PlukHolderBatch holder = (PlukHolderBatch) viewHolder;
                // The location appears only when it is non-blank, is not "Ingen lokation", and
                // hasLocations is true; otherwise its view is hidden.
                if(line.getLocation() != null && line.getLocation().trim().length() != 0 && !line.getLocation().equals("Ingen lokation") && settings.getBoolean("hasLocations", false)) {
                    holder.locationTxt.setVisibility(View.VISIBLE);
                    holder.locationTxt.setText(line.getLocation());
                }
                else holder.locationTxt.setVisibility(View.GONE);

                holder.productNumberTxt.setText(line.getProductNo());
                holder.productNameTxt.setText(line.getProductName());
                if(line.getBatch() != null && line.getBatch().trim().length() != 0) {
                    // Shows batch and expiry as "batch/expiry", using the expiry object's
                    // toString.
                    holder.batchTxt.setText(line.getBatch() + "/" + line.getBatchExpiryDate().toString());
                    holder.batchTxt.setVisibility(View.VISIBLE);
                }
                else holder.batchTxt.setVisibility(View.GONE);
                // var1 is shown unless it is blank or "Ingen varians".
                if(line.getVar1() != null && line.getVar1().trim().length() > 0 && !line.getVar1().equals("Ingen varians")) {
                    holder.varianceInfo.setText(line.getVar1());
                    holder.varianceInfo.setVisibility(View.VISIBLE);
                }
                else holder.varianceInfo.setVisibility(View.GONE);
                // A valid var2 is appended to the text already in the view, giving for example
                // "Red - Large".
                if(line.getVar2() != null && line.getVar2().trim().length() > 0 && !line.getVar2().equals("Ingen varians")) holder.varianceInfo.setText(holder.varianceInfo.getText() + " - " + line.getVar2());
                // The remainder can be negative when more was picked than ordered; ordered 5 and
                // picked 3 shows "2.0".
                double rest = line.getQty() - line.getPicked();
                holder.restTxt.setText(String.valueOf(rest));

                // Colours the row by progress: green when the picked amount equals the ordered
                // amount exactly, yellow when it is above, red when it is below.
                if(line.getPicked() == line.getQty()) holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_green));
                else if(line.getPicked() > line.getQty()) holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_yellow));
                else holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.economic_red));

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                holder.editBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                // The edit button appears only after some amount is recorded, so unpicked lines
                // offer no edit.
                if(line.getPicked() != 0) holder.editBtn.setVisibility(View.VISIBLE);
                else holder.editBtn.setVisibility(View.GONE);

            }

        }

    }

    @Override public int getItemCount() {

        if (lines == null) {
            return 0;
        } else {
            return lines.size();
        }

    }

    /**
     * Replaces the whole list and redraws every row; the list is stored as passed, not copied.
     */
    public void set(List<WarehouseMoveOrderLine> lines) {

        this.lines = lines;
        notifyDataSetChanged();

    }

    /**
     * Holds the views of one pick row; the outer adapter writes to its private fields directly.
     */
    public class PlukHolderBatch extends RecyclerView.ViewHolder{

        private TextView locationTxt, productNumberTxt, productNameTxt, restTxt, varianceInfo, batchTxt;
        private ImageButton editBtn;

        public PlukHolderBatch(View itemView) {
            super(itemView);
            locationTxt = (TextView) itemView.findViewById(R.id.locationTxt);
            productNumberTxt = (TextView) itemView.findViewById(R.id.productNumberTxt);
            productNameTxt = (TextView) itemView.findViewById(R.id.productNameTxt);
            varianceInfo = (TextView) itemView.findViewById(R.id.varianceInfo);
            batchTxt = (TextView) itemView.findViewById(R.id.batchTxt);
            restTxt = (TextView) itemView.findViewById(R.id.restTxt);
            editBtn = (ImageButton) itemView.findViewById(R.id.editLine);
        }

    }
}
