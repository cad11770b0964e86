/*
 * Shows a mixed list of section headings and plan records in a RecyclerView, using one of five row
 * layouts for each element. getItemViewType sorts each element by its runtime class and by its
 * type and state strings. onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * runs the same sorting again so it can cast the holder and fill it. Plain strings become heading
 * rows, except the exact text "Subscription Expired", which gets its own row; PlanModel entries
 * become current, upcoming or expired plan rows. The list is held by reference, so a caller that
 * changes it must notify the adapter.
 */
package com.quatator.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.R;
import com.quatator.app.model.PlanModel;

import java.util.List;

public class PlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes that getItemViewType returns and onCreateViewHolder matches. The values only
     * need to be distinct from each other and from -1, which marks elements that fit none of them.
     */
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_CURRENT_PLAN = 1;
    private static final int VIEW_TYPE_UPCOMING_PLAN = 2;
    private static final int VIEW_TYPE_EXPIRED_PLAN = 3;
    private static final int VIEW_TYPE_SUBSCRIPTION_EXPIRED = 4;
    private final Context context;
    /**
     * Holds String headings and PlanModel entries side by side. Any other element class gets view
     * type -1. The constructor stores the caller's list itself, so later changes to it show up
     * here.
     */
    private final List<Object> planList;
    public PlanAdapter(Context context, List<Object> planList) {
        this.context = context;
        this.planList = planList;
    }

    @Override
    public int getItemViewType(int position) {

        // Strings are checked first, and the match is exact and case-sensitive. For example,
        // "Subscription Expired" gives 4, while "Current Plan" given as a plain string gives 0 and
        // becomes a heading.
        if (planList.get(position) instanceof String) {
            if (((String) planList.get(position)).equals("Subscription Expired") ) {
                return VIEW_TYPE_SUBSCRIPTION_EXPIRED;
            }
            return VIEW_TYPE_TITLE;
        } else if (planList.get(position) instanceof PlanModel) {
            PlanModel planItem = (PlanModel) planList.get(position);
            // getType, and getState below, must return non-null values, because equals is called
            // on them.
            if (planItem.getType().equals("Current Plan")) {
                return VIEW_TYPE_CURRENT_PLAN;
            } else if (planItem.getType().equals("Plans History")) {
                if (planItem.getState().equals("Expired")) {
                    return VIEW_TYPE_EXPIRED_PLAN;
                } else {
                    return VIEW_TYPE_UPCOMING_PLAN;
                }
            }
        }
        // Reached for elements of any other class, and for a PlanModel whose type matches neither
        // string.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each layout is inflated with attachToRoot false, because RecyclerView attaches the row
        // itself.
        if (viewType == VIEW_TYPE_TITLE) {
            View view = LayoutInflater.from(context).inflate(R.layout.title_item_layout, parent, false);
            return new TitleViewHolder(view);
        } else if (viewType == VIEW_TYPE_SUBSCRIPTION_EXPIRED) {
            View view = LayoutInflater.from(context).inflate(R.layout.subscription_expired_item_layout, parent, false);
            return new SubscriptionExpiredViewHolder(view);
        } else if (viewType == VIEW_TYPE_CURRENT_PLAN) {
            // All three plan layouts share PlanViewHolder. planStart, planEnd and planExpired are
            // null-checked when binding, so a layout may leave them out; the other plan views are
            // used without a check.
            View view = LayoutInflater.from(context).inflate(R.layout.current_plan_item_plan, parent, false);
            return new PlanViewHolder(view);
        } else if (viewType == VIEW_TYPE_UPCOMING_PLAN) {
            View view = LayoutInflater.from(context).inflate(R.layout.upcoming_plan_item_plan, parent, false);
            return new PlanViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.expired_plan_item_plan, parent, false);
            return new PlanViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled by view type, so running the same classification again keeps this
        // cast in line with the holder class created for that type.
        if (getItemViewType(position) == VIEW_TYPE_TITLE) {
            String title = (String) planList.get(position);
            ((TitleViewHolder) holder).titleTextView.setText(title);
        } else if (getItemViewType(position) == VIEW_TYPE_SUBSCRIPTION_EXPIRED) {
            String title = (String) planList.get(position);
            ((SubscriptionExpiredViewHolder) holder).subscriptionExpiredText.setText(title);
        } else {
            // Every type other than the two heading types lands here, -1 included.
            PlanModel planItem = (PlanModel) planList.get(position);
            PlanViewHolder planViewHolder = (PlanViewHolder) holder;
            planViewHolder.planTitle.setText(planItem.getPack());

            // All four branches below set the start and end texts and hide planExpired in the same
            // way; they differ only in the condition that picks them.
            if (planItem.getType().equals("Current Plan")) {
                if (planItem.getState().equals("Subscription Expired")) {
                    // Set the plan start and end text fields
                    if (planViewHolder.planStart != null) {
                        planViewHolder.planStart.setText("Plan Start On : " + planItem.getPackageStart());
                        planViewHolder.planStart.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planEnd != null) {
                        planViewHolder.planEnd.setText("Plan Expire On : " + planItem.getExpired());
                        planViewHolder.planEnd.setVisibility(View.VISIBLE);
                    }
                    // Hide the planExpired text field
                    if (planViewHolder.planExpired != null) {
                        planViewHolder.planExpired.setVisibility(View.GONE);
                    }
                } else {
                    // Set the plan start and end text fields
                    if (planViewHolder.planStart != null) {
                        planViewHolder.planStart.setText("Plan Start On : " + planItem.getPackageStart());
                        planViewHolder.planStart.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planEnd != null) {
                        planViewHolder.planEnd.setText("Plan Expire On : " + planItem.getExpired());
                        planViewHolder.planEnd.setVisibility(View.VISIBLE);
                    }
                    // Hide the planExpired text field
                    if (planViewHolder.planExpired != null) {
                        planViewHolder.planExpired.setVisibility(View.GONE);
                    }
                }
            } else if (planItem.getType().equals("Plans History")) {
                if (planItem.getState().equals("Active")){
                    // Set the planStart and planEnd text fields
                    if (planViewHolder.planStart != null) {
                        planViewHolder.planStart.setText("Plan Start On : " + planItem.getPackageStart());
                        planViewHolder.planStart.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planEnd != null) {
                        planViewHolder.planEnd.setText("Plan Expire On : " + planItem.getExpired());
                        planViewHolder.planEnd.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planExpired != null) {
                        planViewHolder.planExpired.setVisibility(View.GONE);
                    }
                } else {
                    // Set the planStart and planEnd text fields, hide planExpired
                    if (planViewHolder.planStart != null) {
                        planViewHolder.planStart.setText("Plan Start On : " + planItem.getPackageStart());
                        planViewHolder.planStart.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planEnd != null) {
                        planViewHolder.planEnd.setText("Plan Expire On : " + planItem.getExpired());
                        planViewHolder.planEnd.setVisibility(View.VISIBLE);
                    }
                    if (planViewHolder.planExpired != null) {
                        planViewHolder.planExpired.setVisibility(View.GONE);
                    }

                }
            }
            // The price gets a currency symbol and a space in front. For example, getPrice "199"
            // is shown as that symbol followed by " 199".
            String price = "\u20B9 " + planItem.getPrice();
            planViewHolder.planPrice.setText(price);
            // Visibility is set on every bind, because a recycled holder carries over whatever the
            // last bound row left.
            planViewHolder.planPrice.setVisibility(View.VISIBLE);

            // The days line is hidden when the value is null or empty. It is made VISIBLE again
            // otherwise, because the holder may have been hidden by an earlier row.
            if (planItem.getDaysRemaining() != null && !planItem.getDaysRemaining().isEmpty()) {
                planViewHolder.planDays.setText(planItem.getDaysRemaining());
                planViewHolder.planDays.setVisibility(View.VISIBLE);
            } else {
                planViewHolder.planDays.setVisibility(View.GONE);
            }

            // For current plans the status shows the state text as it is. Only "Subscription
            // Expired" turns it dark red, using the platform's holo colour.
            if (planItem.getType().equals("Current Plan")) {
                planViewHolder.planStatus.setText(planItem.getState());
                if (planItem.getState().equals("Subscription Expired")) {
                    planViewHolder.planStatus.setText("Subscription Expired");
                    planViewHolder.planStatus.setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                }
            } else if (planItem.getType().equals("Plans History")) {
                // For history entries, "Active" or "Future Plan" is labelled "Upcoming" and any
                // other state is labelled "Expired".
                if (planItem.getState().equals("Active") || planItem.getState().equals("Future Plan")) {
                    planViewHolder.planStatus.setText("Upcoming");
                } else {
                    planViewHolder.planStatus.setText("Expired");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Headings count as rows, so the count is the full list size.
        return planList.size();
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.title_text_view);
        }
    }

    public static class SubscriptionExpiredViewHolder extends RecyclerView.ViewHolder {
        TextView subscriptionExpiredText;

        public SubscriptionExpiredViewHolder(View itemView) {
            super(itemView);
            subscriptionExpiredText = itemView.findViewById(R.id.subscription_expired_text);
        }
    }

    /**
     * Looks up all seven views once per inflated row. planPrice is bound to the view whose id is
     * text_view_plan_discount.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView planTitle;
        TextView planPrice;
        TextView planDays;
        TextView planStart;
        TextView planEnd;
        TextView planExpired;
        TextView planStatus;
        public PlanViewHolder(View itemView) {
            super(itemView);
            planTitle = itemView.findViewById(R.id.text_view_plan_title);
            planExpired = itemView.findViewById(R.id.text_view_plan_expired);
            planStart = itemView.findViewById(R.id.text_view_plan_start);
            planEnd = itemView.findViewById(R.id.text_view_plan_end);
            planPrice = itemView.findViewById(R.id.text_view_plan_discount);
            planDays = itemView.findViewById(R.id.text_view_plan_days);
            planStatus = itemView.findViewById(R.id.text_view_plan_status);
        }
    }
}
