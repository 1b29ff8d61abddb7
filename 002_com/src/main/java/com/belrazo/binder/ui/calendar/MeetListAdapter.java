package com.belrazo.binder.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.ui.vo.MeetListChildItem;

import java.util.ArrayList;
import java.util.List;

import tellh.com.stickyheaderview_rv.a.e;
import tellh.com.stickyheaderview_rv.a.f;

/**
 * The meets of the calendar, one row a meet (or a day without meets), each drawn by
 * MeetListChildViewBinder; its action button and play views report to the click listener.
 */
public class MeetListAdapter extends e {

    private final MeetListChildViewBinder childViewBinder;
    private List<MeetListChildItem> datas = new ArrayList<>();

    public MeetListAdapter(Context context, View.OnClickListener actionClickListener) {
        childViewBinder = new MeetListChildViewBinder(context, actionClickListener);
    }

    public void setDatas(List<MeetListChildItem> datas) {
        this.datas = datas != null ? datas : new ArrayList<MeetListChildItem>();
    }

    public boolean showEmpty() {
        return datas.isEmpty();
    }

    @Override
    public f.a onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(childViewBinder.getItemLayoutId(this), parent, false);
        return childViewBinder.provideViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(f.a holder, int position) {
        childViewBinder.bindView(this, (MeetListChildViewBinder.MeetListChildViewHolder) holder, position, datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
