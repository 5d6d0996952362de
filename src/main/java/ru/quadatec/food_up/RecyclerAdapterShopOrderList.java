/*
 * Shows shop orders as cards with status, time, address, phone, sums and two buttons.
 * onBindViewHolder reads the ShopOrder at the bound position from shopOrders, and swap refills
 * that same list before asking the RecyclerView to redraw every row. The cancel button hands the
 * order to the host activity, which must be an ActivityShopOrderList because ctx is cast to it.
 * The composition button opens ActivityShopOrderComposition with the order id.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerAdapterShopOrderList extends RecyclerView.Adapter<RecyclerAdapterShopOrderList.ViewHolder> {

    /**
     * Public and refilled in place by swap, so code holding this same reference sees the new
     * contents after a swap.
     */
    public ArrayList<ShopOrder> shopOrders;

    Context ctx;

    /**
     * STATUS_DELIVERING is the boundary checked in onBindViewHolder: codes above it (cancelled 5,
     * completed 6) count as finished orders.
     */
    private int STATUS_PROCESSING = 0;
    private int STATUS_ACCEPTED = 1;
    private int STATUS_PACKING = 2;
    private int STATUS_CONFIRMATION = 3;
    private int STATUS_DELIVERING = 4;
    private int STATUS_CANCELED = 5;
    private int STATUS_READY = 6;
    /**
     * Labels for status codes 0 to 6, in the same order as the constants above. A status outside
     * that range makes the title lookup throw ArrayIndexOutOfBoundsException.
     */
    private String[] STATUS = {"Обрабатывается","Принят","Формируется","Ожидает Подтверждения","Доставка","Отменён","Выполнен"};
    private String[] MOUNTHS = {"января","февраля","марта","апреля","мая","июня","июля","августа","сентября","октября","ноября","декабря"};
    private String FASTER = "Как можно скорее";

    public RecyclerAdapterShopOrderList(ArrayList<ShopOrder> shopOrders) {
        this.shopOrders = shopOrders;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_shop_order, viewGroup, false);
        ctx = v.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // For id 17 with status 1, the title reads "Заказ № 17 - Принят".
        viewHolder.title.setText("Заказ № " + shopOrders.get(i).id + " - " + STATUS[shopOrders.get(i).status]);
        viewHolder.time.setText(shopOrders.get(i).time_mark);
        viewHolder.address.setText(shopOrders.get(i).address);
        viewHolder.phone.setText(shopOrders.get(i).phone);

        viewHolder.order_sum.setText(Funcs.SumFormat(shopOrders.get(i).order_sum,true));
        viewHolder.order_sum.setTypeface(Funcs.FontBold(ctx));

        viewHolder.delivery_sum.setText(Funcs.SumFormat(shopOrders.get(i).delivery_sum,true));
        viewHolder.delivery_sum.setTypeface(Funcs.FontBold(ctx));

        viewHolder.weight_sum.setText(Funcs.WeightFormat(shopOrders.get(i).weight_sum));
        viewHolder.weight_sum.setTypeface(Funcs.FontBold(ctx));

        viewHolder.total_sum.setText(Funcs.SumFormat(shopOrders.get(i).total_sum,true));
        viewHolder.total_sum.setTypeface(Funcs.FontBold(ctx));

        // Only a positive saving is formatted; zero or a negative value shows a dash.
        if (shopOrders.get(i).saving>0) {
            viewHolder.saving.setText(Funcs.SumFormat(shopOrders.get(i).saving,true));
        } else {
            viewHolder.saving.setText("-");
        }

        viewHolder.total_sum.setTypeface(Funcs.FontBold(ctx));
        // Statuses 5 and 6 hide cancel and give the composition button the full width. Statuses 0
        // to 4 show cancel and give composition zero width with a 0.5 weight, so its width comes
        // from the weight.
        if (shopOrders.get(i).status > STATUS_DELIVERING) { //Отменён выполнен
            viewHolder.cancel.setVisibility(View.GONE);
            LinearLayout.LayoutParams order_composition_param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            viewHolder.order_composition.setLayoutParams(order_composition_param);

        } else {
            viewHolder.cancel.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams order_composition_param = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT,0.5f);
            viewHolder.order_composition.setLayoutParams(order_composition_param);
        }

        // Passes the order id, its list position and the card view to cancel_order. The cast
        // throws ClassCastException if the adapter is hosted by any other activity.
        viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityShopOrderList)ctx).cancel_order(shopOrders.get(i).id,i,viewHolder.card_view);
            }
        });

        viewHolder.order_composition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx,ActivityShopOrderComposition.class);
                // The id is sent as a string under "order_id".
                intent.putExtra("order_id",""+shopOrders.get(i).id);
                ctx.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shopOrders.size();
    }

    /**
     * Copies the new items into the existing list rather than replacing the reference. It adopts
     * datas directly only when the list is null, then redraws every row.
     */
    public void swap(ArrayList<ShopOrder> datas){
        Funcs.print("swap " + shopOrders.size() + " " + datas.size());
        if (shopOrders!=null) {
            Funcs.print("not null");
            shopOrders.clear();
            shopOrders.addAll(datas);
        }
        else{
            shopOrders=datas;
        }
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CardView card_view;
        private TextView title;
        private TextView time;
        private TextView address;
        private TextView phone;

        private TextView order_sum;
        private TextView delivery_sum;
        private TextView weight_sum;
        private TextView total_sum;
        private TextView saving;

        private Button order_composition;
        private Button cancel;

        public ViewHolder(View itemView) {
            super(itemView);
            card_view = (CardView)itemView.findViewById(R.id.card_view);
            title = (TextView)itemView.findViewById(R.id.title);
            time = (TextView)itemView.findViewById(R.id.time);
            address = (TextView)itemView.findViewById(R.id.address);
            phone = (TextView)itemView.findViewById(R.id.phone);

            order_sum = (TextView)itemView.findViewById(R.id.order_sum);
            delivery_sum = (TextView)itemView.findViewById(R.id.delivery_sum);
            weight_sum = (TextView)itemView.findViewById(R.id.weight_sum);
            total_sum = (TextView)itemView.findViewById(R.id.total_sum);
            saving = (TextView)itemView.findViewById(R.id.saving);

            order_composition = (Button)itemView.findViewById(R.id.order_composition);
            cancel = (Button)itemView.findViewById(R.id.cancel);
        }
    }
}
