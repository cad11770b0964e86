/*
 * Lists subscription plans, binding each plan's title, description, prices and duration into a
 * row. Every row also gets a buy button that opens an external payment page in a browser.
 */
package com.quatator.app.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.R;
import com.quatator.app.model.Subscription;

import java.util.List;

public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.MyViewHolder> {

    private Context context;
    private List<Subscription>subscriptionList;

    public SubscriptionsAdapter(Context context, List<Subscription> subscriptionList) {
        this.context = context;
        this.subscriptionList = subscriptionList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The item is read once by bind position; the buy listener below uses no item data, so
        // later list moves cannot affect it.
        Subscription subscription = subscriptionList.get(position);
        holder.title.setText(subscription.getTitle());
        holder.description.setText(subscription.getDescription());
        // Price and discount get the same fixed currency sign prepended, and the values are shown
        // as the model returns them.
        holder.price.setText("\u20b9" + subscription.getPrice());
        holder.discount.setText("\u20b9" + subscription.getDiscount());
        // Duration is shown as a day count, e.g. 30 becomes "30 Days".
        holder.days.setText(subscription.getDuration() + " Days");

        // The page address is fixed, so every plan's button opens the same page, and no plan
        // detail travels with the intent.
        holder.buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with a web URI lets the system pick an app that can show the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://payment.example/"));
                intent.setPackage("com.android.chrome"); // Launch only in Chrome, not other browsers

                try {
                    // Launch Chrome
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Chrome not installed -> open in any browser
                    intent.setPackage(null); // Defaults to any available browser
                    // The retry reuses the same intent with only the package cleared, and a
                    // failure here is not caught inside this listener.
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return subscriptionList.size();
    }

    /**
     * Looks up all six row views once, when the row is inflated.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, description, price, discount,days;
        public RelativeLayout buyNow;

        public MyViewHolder(View view) {
            super(view);
            buyNow = view.findViewById(R.id.buynowlayout);
            title = view.findViewById(R.id.text_view_plan_title);
            description = view.findViewById(R.id.text_view_plan_description);
            price = view.findViewById(R.id.text_view_plan_price);
            discount = view.findViewById(R.id.text_view_plan_discount);
            days = view.findViewById(R.id.text_view_plan_days);

        }
    }
}
