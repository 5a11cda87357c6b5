/*
 * Binds a list of order records to rows that show the package name, the price with a currency
 * unit, the payment date, the order number and an invoice button whose state follows the invoice
 * status. Each row holder keeps the bound order's id and record. The button's click listener is
 * set once, when the holder is created, and reads those fields at click time, so a recycled row
 * reports whichever order it was last bound to. The listener also receives the adapter's current
 * type string, which starts as "month".
 */
package com.obtenor.paint.adpater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.paint.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdpater extends RecyclerView.Adapter<OrderAdpater.OrderViewHolder> {

    private Context mContext;
    private PanelManager mPanelmanager;
    private String type = "month";
    private OnItemClickListener  mOnItemClickListener = null;
    private List<GetOrderListResult.ResultBean.ListBean> packages = new ArrayList<>();


    public interface OnItemClickListener{
        void onItemClick(String type, int id, GetOrderListResult.ResultBean.ListBean listBean);
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list are what getItemCount
     * and onBindViewHolder read.
     */
    public OrderAdpater(Context context, PanelManager pm, List<GetOrderListResult.ResultBean.ListBean> packages){
        mPanelmanager = pm;
        mContext = context;
        this.packages = packages;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get order item count = " + packages.size());
        return packages.size();
    }

    public String getType(){
        return type;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    /**
     * Takes effect on the next click of any row, because holders call getType() when clicked
     * rather than when bound.
     */
    public void setType(String type){
        this.type = type;
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {

        if(position >= getItemCount()){
            return;
        }

        GetOrderListResult.ResultBean.ListBean item = packages.get(position);
        if(item == null){
            return;
        }

        holder.packageNameView.setText(item.getPackageName());

        holder.priceView.setText(item.getPayableAmount() +  mContext.getResources().getString(R.string.yuan));

        holder.orderId = item.getId();

        // The pay time is treated as a string of epoch milliseconds and formatted as a date in the
        // default time zone; for example "0" gives 1970-01-01 in UTC. A null or non-numeric value
        // throws NumberFormatException, which leaves the date text empty.
        String paidDateText = "";
        try {
            Date date = new Date(Long.parseLong(item.getPayTime()));
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd");
            paidDateText = formatter.format(date);
        } catch (NumberFormatException e) {
            XLog.dbg("order pay time not parsable: " + item.getPayTime());
        }
        holder.paidDateView.setText(paidDateText);

        holder.orderSnView.setText(item.getOrderSn());

        holder.listBean = item;

        // Only "unapplied" enables the button. "applying" and every other value, null included,
        // disable it with their own labels, so the listener can only be reached for an order whose
        // invoice is unapplied.
        String status = item.getInvoiceStatus();
        if("applying".equals(status)){
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applying_invoice);
        }else if ("unapplied".equals(status)){
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(R.string.apply_invoice);
        }else {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applied_invoice);
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.order_info_item, parent, false);
        OrderViewHolder holder = new OrderViewHolder(view);
        return holder;
    }

    class OrderViewHolder extends RecyclerView.ViewHolder{
        TextView packageNameView;
        TextView priceView;
        TextView paidDateView;
        TextView orderSnView;

        Button invoiceButton;
        /**
         * These hold the last bound order for the click listener; orderId stays 0 until the holder
         * is first bound.
         */
        int orderId = 0;
        GetOrderListResult.ResultBean.ListBean listBean;


        public OrderViewHolder(View view) {
            super(view);
            orderSnView = view.findViewById(R.id.order_sn);
            packageNameView = view.findViewById(R.id.package_name);
            priceView = view.findViewById(R.id.price);
            paidDateView = view.findViewById(R.id.paid_date);
            invoiceButton = view.findViewById(R.id.invoice_status);

            invoiceButton.setOnClickListener(v -> {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(getType(), orderId, listBean);
                }
                // Runs after the listener whether or not one is set, so every click is recorded
                // for analytics.
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }
    }
}
