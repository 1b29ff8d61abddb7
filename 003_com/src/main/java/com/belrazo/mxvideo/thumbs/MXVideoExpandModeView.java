/*
 * Frame that stretches a thumbnails list over its whole area and overlays two corner icons: a
 * minimize bitmap at the top left and a collapse bitmap at the top right. Clicks on the icons go
 * to the item listener set through setOnItemListener, as onMinmizeClicked and onCollapseClicked.
 * The frame registers itself as the list's scroll listener, so both icons disappear while the list
 * scrolls and return when scrolling ends. onLayout positions every child directly, and the size of
 * both icon squares comes from the minimize icon's width.
 */
package com.belrazo.mxvideo.thumbs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.mxvideo.main.MXVideoThumbItem;
import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXVideoExpandModeView extends FrameLayout implements MXVideoThumbsListView.OnVideoThumbsListListener
{
	private MXVideoThumbsListView mThumbsList;
	private ImageView mIvLeft, mIvRight;
	/**
	 * Stays null until setOnItemListener is called; icon clicks are ignored until then.
	 */
	private MXVideoThumbItem.OnVideoThumbItemListener mOnListener;
	public MXVideoExpandModeView(Context context)
	{
		super(context);
		initSubViews();
	}
	private void initSubViews(){
		mThumbsList = new MXVideoThumbsListView(getContext());
		LayoutParams listViewLayoutParm = 
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listViewLayoutParm.gravity = Gravity.CENTER;
		listViewLayoutParm.bottomMargin = 2;
		listViewLayoutParm.topMargin = 2;
		addView(mThumbsList);
		mThumbsList.setLayoutParams(listViewLayoutParm);
		mThumbsList.setOnVideoListViewListener(this);
		
		// The icons are added after the list, and FrameLayout draws children in the order they
		// were added, so the icons appear above the thumbnails.
		initLeftAsCollapseIcon();
		initRightIcon();
	}
	
	/**
	 * Despite its name, this builds the top-left icon with the minimize bitmap and reports its
	 * clicks as onMinmizeClicked.
	 */
	private void initLeftAsCollapseIcon(){
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		mIvLeft = new ImageView(getContext());
		mIvLeft.setImageBitmap(MXVideoResMgr.getMinimizeIcon());
		addView(mIvLeft);
		mIvLeft.setLayoutParams(lp);
		mIvLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnListener != null){
					mOnListener.onMinmizeClicked();
				}
			}
		});
	}
	private void initRightIcon(){
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mIvRight = new ImageView(getContext());
		mIvRight.setImageBitmap(MXVideoResMgr.getCollapseIcon());
		addView(mIvRight);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		mIvRight.setLayoutParams(lp);
		mIvRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnListener != null){
					mOnListener.onCollapseClicked();
				}
			}
		});
	}
	public MXVideoThumbsListView getThumbsListView(){
		return mThumbsList;
	}
	
	public void setOnItemListener(MXVideoThumbItem.OnVideoThumbItemListener l){
		mOnListener = l;
	}
	/**
	 * mThumbsList is created in the constructor, so the null guard only matters if this runs
	 * before initSubViews completes.
	 */
	public void setOnItemChangedListener(MXVideoThumbsListView.OnItemChangedListener l){
		if(mThumbsList == null){
			return;
		}
		mThumbsList.setOnItemChangedListener(l);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l){
		mThumbsList.setOnItemClickListener(l);
	}
	
	public void showLeftRightIcons(){
		mIvLeft.setVisibility(View.VISIBLE);
		mIvRight.setVisibility(View.VISIBLE);
	}
	
	public void hideLeftRightIcons(){
		mIvLeft.setVisibility(View.GONE);
		mIvRight.setVisibility(View.GONE);
	}
	
	/**
	 * GONE removes the icons while a scroll is in progress; onScrollEnded makes them VISIBLE
	 * again.
	 */
	@Override
	public void onScrollStarted() {
		hideLeftRightIcons();
	}
	@Override
	public void onScrollEnded() {
		showLeftRightIcons();
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		mThumbsList.layout(0, 0, width, height);
		
		int iconWidth = MXVideoResMgr.getMinimizeIcon().getWidth();
		int iconTop = 0;
		
		mIvLeft.layout(0, iconTop, iconWidth, iconTop + iconWidth);
		mIvRight.layout(width - iconWidth, iconTop, width, iconTop + iconWidth);
	}
}
