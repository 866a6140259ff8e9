/*
 * Feeds the current-number list with three kinds of rows: the device's own number at position 0,
 * the multi-card entry at 1, and one row per package in the entity's tclist from 2 on. Each row's
 * button shows whether that choice matches the slot MyApplication reports as in use. Taps on any
 * button go to the single OnItemClickListener as adapter positions. setData swaps the entity and
 * redraws every row, and binding reads the own number from the application's SpCache and writes
 * the entity's number back into it.
 */
package com.fentalio.simaid.ui.mine;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fentalio.simaid.MyApplication;
import com.fentalio.simaid.R;
import com.fentalio.simaid.bean.ComBoEntity;
import com.fentalio.simaid.utils.ToastUtils;

public class MinePhoneListAdapter extends RecyclerView.Adapter {

    private final Context mContext;
    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder inflates the
     * matching layout.
     */
    private int SIMNUMBER_TYPE = 0;
    private int DUOSIMNUMBER_TYPE = 1;
    private int COMBOSIMNUMBER_TYPE = 2;
    /**
     * Starts as an empty entity and is replaced through setData, possibly with null.
     */
    private ComBoEntity comBoEntity = new ComBoEntity();
    private OnItemClickListener onItemCilckListener;

    public MinePhoneListAdapter(Context context) {
        this.mContext = context;
    }


    public void setData(ComBoEntity comBoEntity) {
        this.comBoEntity = comBoEntity;
        notifyDataSetChanged();
    }

    /**
     * One row for a null entity, two when it has no package list, and otherwise two plus the
     * package count, so three packages give five rows.
     */
    @Override
    public int getItemCount() {
        if (comBoEntity == null) {
            return 1;
        } else if (comBoEntity.getTclist() != null) {
            return 2 + comBoEntity.getTclist().size();
        }
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return SIMNUMBER_TYPE;
        } else if (position == 1) {
            return DUOSIMNUMBER_TYPE;
        } else if (comBoEntity != null && comBoEntity.getTclist() != null) {
            return COMBOSIMNUMBER_TYPE;
        }
        return SIMNUMBER_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DUOSIMNUMBER_TYPE) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.item_duosim_layout, parent, false);
            return new DuoSimViewHolder(mView);
        } else if (viewType == COMBOSIMNUMBER_TYPE) {
            View mView = LayoutInflater.from(mContext).inflate(R.layout.item_mine_layout, parent, false);
            return new ComBoSimViewHolder(mView);
        }
        // The own-number layout serves SIMNUMBER_TYPE and any other unmatched type.
        View mView = LayoutInflater.from(mContext).inflate(R.layout.mine_head_layout, parent, false);
        return new SimViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            // The number is set only when the cache holds a non-empty value; otherwise the
            // layout's own text stays.
            String number = MyApplication.get().getSpCache().get("SP_SIMNUMBER", null);
            if (!TextUtils.isEmpty(number)) {
                ((SimViewHolder) holder).mine_phone_number.setText(number);
            }
            // Exactly one of these two checks matches: when the current slot is 0xFF the button is
            // greyed, made unclickable and marked in use, and otherwise it is offered for
            // enabling.
            if (MyApplication.get().getCurrentUsedSlot() == 0xFF) {
                ((SimViewHolder) holder).mine_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_unselect));
                ((SimViewHolder) holder).mine_but_start.setClickable(false);
                ((SimViewHolder) holder).mine_but_start.setText("使用中");
            }
            if (MyApplication.get().getCurrentUsedSlot() != 0xFF) {
                ((SimViewHolder) holder).mine_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_select));
                ((SimViewHolder) holder).mine_but_start.setClickable(true);
                ((SimViewHolder) holder).mine_but_start.setText("启用");
            }
        } else {
            // A null entity leaves every row past 0 unbound.
            if (comBoEntity == null) {
                return;
            }
            // Stores the entity's number under SP_DUOSIMNUMBER each time a row past 0 is bound, so
            // the cache follows the entity shown most recently.
            MyApplication.get().getSpCache().put("SP_DUOSIMNUMBER", comBoEntity.getNum());
            if (position == 1) {
                // 0x12 marks the multi-card row as in use; MineFragment switches to 0x12 when this
                // row's button is tapped.
                if (MyApplication.get().getCurrentUsedSlot() == 0x12) {
                    ((DuoSimViewHolder) holder).mine_duo_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_unselect));
                    ((DuoSimViewHolder) holder).mine_duo_start.setClickable(false);
                    ((DuoSimViewHolder) holder).mine_duo_start.setText("使用中");
                } else {
                    ((DuoSimViewHolder) holder).mine_duo_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_select));
                    ((DuoSimViewHolder) holder).mine_duo_start.setClickable(true);
                    ((DuoSimViewHolder) holder).mine_duo_start.setText("启用");
                }
            } else {
                // Package rows map to tclist entries by position - 2, the same mapping
                // MineFragment.onItemClick uses, so row 4 shows entry 2. A ts_stats of "2" or "3"
                // shows the completion date and validity days, and any other state shows the
                // purchase date and a hint. The button then follows the states onItemClick acts
                // on: "0" or "1" offers a download, "2" offers a card write, and "3" offers a
                // switch or shows the slot as in use.
                int index = position - 2;
                // Without an msisdn only the region name is shown; with one, the region and the
                // number are joined by a space.
                if (comBoEntity.getTclist().get(index).getMsisdn() == null) {
                    ((ComBoSimViewHolder) holder).mine_list_number.setText(comBoEntity.getTclist().get(index).getQuyuname());//地区
                } else {
                    ((ComBoSimViewHolder) holder).mine_list_number.setText(comBoEntity.getTclist().get(index).getQuyuname() + " " + comBoEntity.getTclist().get(index).getMsisdn());//号码和地区
                }
                ((ComBoSimViewHolder) holder).mine_list_name.setText(comBoEntity.getTclist().get(index).getName());//套餐名称
                //进度状态
                //套餐
                if (comBoEntity.getTclist().get(index).getTs_stats().equals("2") || comBoEntity.getTclist().get(index).getTs_stats().equals("3")) {
                    ((ComBoSimViewHolder) holder).mine_list_time.setText("下载日期：" + comBoEntity.getTclist().get(index).getWctime());//下载日期
                    ((ComBoSimViewHolder) holder).mine_list_day.setText("有效期：" + comBoEntity.getTclist().get(index).getBuynum() + "天");//有效期
                } else {
                    ((ComBoSimViewHolder) holder).mine_list_time.setText("购买日期：" + comBoEntity.getTclist().get(index).getAddtime());//购买时间
                    ((ComBoSimViewHolder) holder).mine_list_day.setText("建议客户出境前下载");//建议
                }
                //套餐
                if (comBoEntity.getTclist().get(index).getTs_stats().equals("0") || comBoEntity.getTclist().get(index).getTs_stats().equals("1")) {
                    ((ComBoSimViewHolder) holder).item_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_select));
                    ((ComBoSimViewHolder) holder).item_but_start.setClickable(true);
                    ((ComBoSimViewHolder) holder).item_but_start.setText("下载套餐");
                }
                //写卡
                if (comBoEntity.getTclist().get(index).getTs_stats().equals("2")) {
                    ((ComBoSimViewHolder) holder).item_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_select));
                    ((ComBoSimViewHolder) holder).item_but_start.setClickable(true);
                    ((ComBoSimViewHolder) holder).item_but_start.setText("写卡");
                }
                //切换
                if (comBoEntity.getTclist().get(index).getTs_stats().equals("3")) {
                    // When the parsed slot equals the current slot, the button is disabled and
                    // marked in use, so a tap cannot switch to the slot already active. A slot
                    // text that fails to parse shows a toast and leaves the button as it was.
                    try {
                        int slot = Integer.parseInt(comBoEntity.getTclist().get(index).getSlot());//自身的SLOT
                        //同slot
                        if (MyApplication.get().getCurrentUsedSlot() == slot) {
                            ((ComBoSimViewHolder) holder).item_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_unselect));
                            ((ComBoSimViewHolder) holder).item_but_start.setClickable(false);
                            ((ComBoSimViewHolder) holder).item_but_start.setText("使用中");
                        } else {
                            ((ComBoSimViewHolder) holder).item_but_start.setBackground(mContext.getResources().getDrawable(R.drawable.button_corner_select));
                            ((ComBoSimViewHolder) holder).item_but_start.setClickable(true);
                            ((ComBoSimViewHolder) holder).item_but_start.setText("启用");
                        }
                    } catch (Exception e) {
                        ToastUtils.showToast("数据异常！");
                    }
                }
            }


        }

    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnItemClickListener(OnItemClickListener onItemCilckListener) {
        this.onItemCilckListener = onItemCilckListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holder for row 0; its button reports the holder's current adapter position to the listener,
     * and does nothing while no listener is set.
     */
    class SimViewHolder extends RecyclerView.ViewHolder {
        TextView mine_phone_name;
        TextView mine_phone_number;
        Button mine_but_start;

        public SimViewHolder(View itemView) {
            super(itemView);
            mine_phone_name = itemView.findViewById(R.id.mine_phone_name);
            mine_phone_number = itemView.findViewById(R.id.mine_phone_number);
            mine_but_start = itemView.findViewById(R.id.mine_but_start);
            mine_but_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemCilckListener != null) {
                        onItemCilckListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Holder for the multi-card row at position 1, with the same button forwarding as the other
     * holders.
     */
    class DuoSimViewHolder extends RecyclerView.ViewHolder {
        TextView mine_duo_name;
        Button mine_duo_start;

        public DuoSimViewHolder(View itemView) {
            super(itemView);
            mine_duo_name = itemView.findViewById(R.id.mine_duo_name);
            mine_duo_start = itemView.findViewById(R.id.mine_duo_start);
            mine_duo_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemCilckListener != null) {
                        onItemCilckListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Holder for package rows; its four texts carry the region and number, the package name, a
     * date and the validity line.
     */
    class ComBoSimViewHolder extends RecyclerView.ViewHolder {
        TextView mine_list_number;
        TextView mine_list_name;
        TextView mine_list_time;
        TextView mine_list_day;
        Button item_but_start;

        public ComBoSimViewHolder(View itemView) {
            super(itemView);
            mine_list_number = itemView.findViewById(R.id.mine_list_number);
            mine_list_name = itemView.findViewById(R.id.mine_list_name);
            mine_list_time = itemView.findViewById(R.id.mine_list_time);
            mine_list_day = itemView.findViewById(R.id.mine_list_day);
            item_but_start = itemView.findViewById(R.id.item_but_start);
            item_but_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemCilckListener != null) {
                        onItemCilckListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
