/*
 * RecyclerView adapter listing orders from GetOrderListResult. Each row shows the order
 * description without its first two characters, the payable amount with a currency suffix, the pay
 * date and the order number. The invoice button is enabled only when the invoice status is
 * unapplied. A click passes the adapter's type string, the row's order id and its bean to the
 * OnItemClickListener and is reported to SensorsDataAutoTrackHelper.
 */
package com.obtenor.draw.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.paint.core.PanelManager;
import com.obtenor.paint.gson.user.GetOrderListResult;
import com.obtenor.paint.utils.XLog;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdpater  extends RecyclerView.Adapter<OrderAdpater.OrderViewHolder> {
    private PanelManager mPanelmanager;
    /**
     * Passed to the listener on invoice clicks. Defaults to "month" and changes only through
     * setType.
     */
    private String type = "month";
    private OnItemClickListener mOnItemClickListener = null;
    private List<GetOrderListResult.ResultBean.ListBean> packages = new ArrayList<>();
    private Context mContext;

    public OrderAdpater(Context context, PanelManager panelmanager, List<GetOrderListResult.ResultBean.ListBean> pkgs) {
        mPanelmanager = panelmanager;
        mContext = context;
        packages = pkgs;
    }

    @Override
    public int getItemCount() {
        XLog.dbg("get order item count = " + packages.size());
        return packages.size();
    }

    public String getType() {
        return type;
    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setType(String type) {
        this.type = type;

    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int i) {
        int count = getItemCount();
        if (i >= count) {
            return;
        }
        GetOrderListResult.ResultBean.ListBean listBean = packages.get(i);
        if (listBean == null) {
            return;
        }
        String name = null;
        if (listBean.getOrderDesc() != null) {
            // substring(2) drops the first two characters. A description shorter than two
            // characters throws StringIndexOutOfBoundsException.
            name = listBean.getOrderDesc().substring(2);
        }

        holder.packageName.setText(name == null ? "" : name);
        holder.price.setText(listBean.getPayableAmount() + mContext.getResources().getString(R.string.yuan));
        // Holder fields are rewritten on every bind because the invoice click handler is attached
        // once per holder and reads them at click time.
        holder.orderId = listBean.getId();
        String paidDateText = "";
        try {
            // The pay time is parsed as epoch milliseconds. A non-numeric value, or null
            // (Long.parseLong throws NumberFormatException for it too), leaves the date blank and
            // is logged.
            Date date = new Date(Long.parseLong(listBean.getPayTime()));
            // A new formatter is created per bind, so no SimpleDateFormat instance is shared. It
            // formats in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            paidDateText = format.format(date);
        } catch (NumberFormatException e) {
            XLog.dbg("order pay time not parsable: " + listBean.getPayTime());
        }
        holder.paidDate.setText(paidDateText);
        holder.orderSn.setText(listBean.getOrderSn());
        holder.bean = listBean;

        // This local shadows the type field. Any status other than unapplied or applying,
        // including null, shows the applied label with the button disabled.
        String type = listBean.getInvoiceStatus();
        if ("unapplied".equals(type)) {
            holder.invoiceButton.setEnabled(true);
            holder.invoiceButton.setText(R.string.apply_invoice);
        } else if ("applying".equals(type)) {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applying_invoice);
        } else {
            holder.invoiceButton.setEnabled(false);
            holder.invoiceButton.setText(R.string.applied_invoice);
        }
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new OrderViewHolder(LayoutInflater.from(mContext).inflate(R.layout.user_order_item, viewGroup, false));
    }


    class OrderViewHolder extends RecyclerView.ViewHolder {

        TextView packageName;

        TextView price;

        TextView paidDate;

        Button invoiceButton;

        TextView orderSn;

        int orderId = 0;

        GetOrderListResult.ResultBean.ListBean bean;

        public OrderViewHolder(View itemView) {
            super(itemView);
            orderSn = itemView.findViewById(R.id.order_sn);
            packageName = itemView.findViewById(R.id.package_name);
            price = itemView.findViewById(R.id.price);
            paidDate = itemView.findViewById(R.id.paid_date);
            invoiceButton = itemView.findViewById(R.id.invoice_status);
            invoiceButton.setOnClickListener(v -> onInvoiceClick(v));
        }

        @SensorsDataInstrumented
        private void onInvoiceClick(View view) {
            if (mOnItemClickListener != null) {
                // getType() here returns the adapter's type field, not the order's invoice status.
                mOnItemClickListener.onItemClick(getType(), orderId, bean);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String type, int buyId, GetOrderListResult.ResultBean.ListBean bean);
    }
}
