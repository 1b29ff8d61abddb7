/*
 * Holds one of three thumbnail presentations at a time: an expanded list, a single collapsed item,
 * or a minimized restore icon. It switches between them by removing the current child and building
 * a new one. It owns the roster list, the local user's roster and the video window mode, and each
 * roster add, update or remove is passed on to whichever child currently exists. Mode changes come
 * from the children's icon callbacks, the restore icon's click, setVisibility and
 * setVideoWindowMode. Item display, hide and tap events are forwarded to an OnThumbsListener.
 * Measurement and layout depend on which child is currently attached.
 */
package com.belrazo.mxvideo.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.main.MXVideoCollapsedView;
import com.belrazo.mxvideo.main.MXVideoThumbItem;
import com.belrazo.mxvideo.res.MXVideoResMgr;

import java.util.ArrayList;
import java.util.List;

public class MXVideoThumbsContainerView extends FrameLayout 
implements AdapterView.OnItemClickListener, MXVideoCollapsedView.OnCollapsedViewListener, MXVideoThumbsListView.OnItemChangedListener
{
	/**
	 * Adds a single-tap callback carrying the tapped roster to the display and hide callbacks it
	 * inherits.
	 */
	public interface OnThumbsListener extends MXVideoThumbsListView.OnItemChangedListener{
		void onItemSingleTap(MXVideoRoster v);
	}
	
	private static final String TAG = MXVideoThumbsContainerView.class.getSimpleName();
	public static enum E_ThumbsViewMode{
		EXPAND_MODE(0),COLLAPSED_MODE(1), MINIMIZED_MODE(2);
		private E_ThumbsViewMode(int v){
			this.mValue = v;
		}
		public int getValue(){
			return this.mValue;
		}
		private int mValue;
	}
	
	/**
	 * Only the init*View methods assign this field; the hide methods leave it alone, so it reports
	 * the mode that was built most recently.
	 */
	private E_ThumbsViewMode m_viewMode = E_ThumbsViewMode.COLLAPSED_MODE;

	private MXVideoExpandModeView mExpandModeView;

	private MXVideoCollapsedView mCollapseModeView;

	private ImageView mMinmizeModeView;

	/**
	 * Kept in insertion order; the lookup methods scan it from first to last and return the first
	 * match. The expanded list receives this same list object.
	 */
	private List<MXVideoRoster> mRostersList = new ArrayList<MXVideoRoster>();

	/**
	 * Null until setVideoWindowMode is called. While it is null, presenting mode is off and the
	 * comparisons with Normal are false, so the rule that hides the view when only the local user
	 * is present does not apply.
	 */
	private IAVProvider.E_AVVideoWindowMode m_videoWindowMode;

	private MXVideoRoster mMyRoster;

	private OnThumbsListener mOnThumbsListener;

	public void setOnItemChangedListener(OnThumbsListener l){
		mOnThumbsListener = l;
	}
	/**
	 * With an empty roster list isOnlyMyself is false, so switchToCollapseMode always builds the
	 * collapsed view here, and the next line can safely hide it.
	 */
	public MXVideoThumbsContainerView(Context context)
	{
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		this.switchToCollapseMode();
		mCollapseModeView.setVisibility(View.GONE);
	}

	private boolean isPresentingMode(){
		if(this.m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting){
			return true;
		}
		return false;
	}
	
	/**
	 * Registers this container for icon clicks, item clicks and display changes, then gives the
	 * list the shared mRostersList.
	 */
	private void initExpandView(){
		m_viewMode = E_ThumbsViewMode.EXPAND_MODE;
		mExpandModeView = new MXVideoExpandModeView(getContext());
		mExpandModeView.setOnItemListener(this);
		mExpandModeView.setOnItemClickListener(this);
		mExpandModeView.setOnItemChangedListener(this);
		addView(mExpandModeView);
		mExpandModeView.layout(0, 0, getWidth(), getHeight());
		mExpandModeView.getThumbsListView().setRosters(mRostersList);
	}
	
	private void initCollapseView(){
		m_viewMode = E_ThumbsViewMode.COLLAPSED_MODE;
		mCollapseModeView = new MXVideoCollapsedView(getContext());
		mCollapseModeView.setOnVideoThumbItemListener(this);
		mCollapseModeView.showRightIconAsExpand();
		mCollapseModeView.showLeftIcon(true);
		// In presenting mode the first presenter (or the local roster) is shown; in any other mode
		// getCollapsedRoster chooses the roster. onItemDisplay is reported at once, and the check
		// on whether video has started happens later in updateCollapseView.
		if(this.isPresentingMode()){
			MXVideoRoster host = getPresenterModeItem();
			mCollapseModeView.setRoster(host);
			Log.w(TAG, "is presenter Mode presenter="+host);
		}else{
			mCollapseModeView.setRoster(getCollapsedRoster());
		}
		mCollapseModeView.layout(0, 0, this.getWidth(), this.getHeight());
		addView(mCollapseModeView);
		if(mOnThumbsListener != null){
			mOnThumbsListener.onItemDisplay(mCollapseModeView);
		}
	}
	
	private void initMinimizedView(){
		m_viewMode = E_ThumbsViewMode.MINIMIZED_MODE;
		mMinmizeModeView = new ImageView(getContext());
		mMinmizeModeView.setImageBitmap(MXVideoResMgr.getRestoreIcon());
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		addView(mMinmizeModeView);
		mMinmizeModeView.setLayoutParams(lp);
		mMinmizeModeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToCollapseMode();
			}
		});
	}
	
	/**
	 * Only presenting mode forces the collapsed view to be rebuilt; other modes are just stored
	 * and take effect at the next roster update.
	 */
	public void setVideoWindowMode(IAVProvider.E_AVVideoWindowMode mode){
		Log.w(TAG, "setVideoWindowMode mode="+mode);
		m_videoWindowMode = mode;
		if(this.isPresentingMode()){
			switchToCollapseMode();
		}
	}
	
	public MXVideoRoster getMyRoster(){
		return mMyRoster;
	}
	
	public E_ThumbsViewMode getViewMode(){
		return m_viewMode;
	}

	/**
	 * The listener receives onItemHidden before the reference is dropped. Nulling the field makes
	 * the roster update methods skip this view from then on.
	 */
	private void hideCollapseView(){
		if(mCollapseModeView == null){
			return;
		}
		this.removeView(mCollapseModeView);
		if(mOnThumbsListener != null){
			mOnThumbsListener.onItemHidden(mCollapseModeView);
		}
		mCollapseModeView.setVisibility(View.GONE);
		mCollapseModeView = null;
	}
	
	private void hideMinimizeView(){
		if(mMinmizeModeView == null){
			return;
		}
		this.removeView(mMinmizeModeView);
		mMinmizeModeView.setImageBitmap(null);
		mMinmizeModeView = null;
	}
	
	/**
	 * If the expanded view is no longer a child, the field is left set, and roster changes are
	 * still forwarded to it.
	 */
	private void hideExpandView(){
		if(mExpandModeView == null){
			return;
		}
		if(this.indexOfChild(mExpandModeView) != -1){
			mExpandModeView.getThumbsListView().setRosters(null);
			this.removeView(mExpandModeView);
			mExpandModeView = null;
		}
	}
	
	/**
	 * When the local roster is the only one, this returns before removing anything, so whatever is
	 * currently displayed stays. Otherwise all three children are removed and a new collapsed view
	 * is built.
	 */
	private void switchToCollapseMode(){
		Log.w(TAG, "switchToCollapseMode");
		if(this.isOnlyMyself()){
			// not show self video by default
			return;
		}
		
		hideCollapseView();
		hideExpandView();
		hideMinimizeView();
		
		initCollapseView();
		requestLayout();
	}
	
	/**
	 * updateMinimizeView runs right after the icon is built so the visibility rule for the
	 * local-user-only case applies immediately.
	 */
	private void switchToMinimizedMode(){
		hideCollapseView();
		hideExpandView();
		
		initMinimizedView();
		updateMinimizeView(mMyRoster);
		requestLayout();
	}
	
	private void switchToExpandMode(){
		hideCollapseView();
		hideMinimizeView();
		initExpandView();
		requestLayout();
	}
	
	/**
	 * With exactly two rosters this returns the first roster that is not the local one; otherwise
	 * it returns the first host. For example, [me, B] gives B, and [me, B, C] with C as host gives
	 * C. If nothing matches, it falls back to mMyRoster, which is null if the local roster was
	 * never added.
	 */
	public MXVideoRoster getActiveRoster(){
		for(int i = 0; i < mRostersList.size(); i++){
			MXVideoRoster roster = mRostersList.get(i);
			if(this.is1On1Mode()){
				if(!roster.isMyRoster()){
					return roster;
				}
			}else{
				if(roster.isHost()){
					return roster;
				}
			}
		}
		return mMyRoster;
	}
	
	public MXVideoRoster getPresenterModeItem(){
		for(int i = 0; i < mRostersList.size(); i++){
			if(mRostersList.get(i).isPresenter()){
				return mRostersList.get(i);
			}
		}
		return this.getMyRoster();
	}
	
	/**
	 * isOnlyMyself is checked before r is added. Example: the list is [me] and B is added. The
	 * check is true, so the expanded list receives me; after B is added the list is [me, B], so B
	 * is sent as well. While the local user is alone, the local roster is not sent to the expanded
	 * list.
	 */
	public void addVideoRoster(MXVideoRoster r){
		if(r.isMyRoster()){
			mMyRoster = r;
		}
		if(this.isOnlyMyself() && mExpandModeView != null){
			Log.d(TAG, "addVideoRoster only myself, need add");
			mExpandModeView.getThumbsListView().onRosterAdded(this.mMyRoster);
		}
		mRostersList.add(r);
		updateMinimizeView(r);
		updateCollapseView(r);
		
		if(mExpandModeView != null){
			if(!this.isOnlyMyself()){
				mExpandModeView.getThumbsListView().onRosterAdded(r);
			}
		}
		
	}

	/**
	 * A null roster is ignored. The first stored roster equal to r is merged in place with
	 * updateWith. If none matches, toUpdate stays null and null is what the expanded list
	 * receives. The minimize and collapse updates receive the incoming r, not the stored object.
	 */
	public void updateVideoRoster(MXVideoRoster r){
		if(r == null){
			return;
		}
		MXVideoRoster toUpdate = null;
		if(r.isMyRoster()){
			mMyRoster = r;
		}
		//toUpdate can be null
		for(int i=0; i < mRostersList.size(); i++){
			if(mRostersList.get(i).equals(r)){
				toUpdate = mRostersList.get(i);
				 //means find it.
				toUpdate.updateWith(r);
				break;
			}
		}
		if(mExpandModeView != null){
			if(!this.isOnlyMyself()){
				mExpandModeView.getThumbsListView().onRosterUpdated(toUpdate);
			}
		}
		updateMinimizeView(r);
		updateCollapseView(r);
	}
	
	/**
	 * Only the first equal roster is removed; the break right after the removal keeps the loop
	 * from running on with shifted indices. If nothing matches, null is passed to every update.
	 * mMyRoster keeps its value even when the local roster is removed.
	 */
	public void removeVideoRoster(MXVideoRoster r){
		MXVideoRoster toRemoved = null;
		for(int i=0; i < mRostersList.size(); i++){
			if(mRostersList.get(i).equals(r)){
				toRemoved = mRostersList.get(i);
				 //means find it.
				mRostersList.remove(toRemoved);
				break;
			}
		}
		if(mExpandModeView != null){
			 mExpandModeView.getThumbsListView().onRosterRemoved(toRemoved);
		}
		
		updateCollapseView(toRemoved);
		updateMinimizeView(toRemoved);
	}
	
	/**
	 * The restore icon is reset when the local roster changes. The view is GONE only when the
	 * local roster is alone and the mode is Normal; in every other case, including a null mode, it
	 * is VISIBLE.
	 */
	private void updateMinimizeView(MXVideoRoster r){
		if(mMinmizeModeView == null){
			return;
		}
		if( r != null && r.isMyRoster() ){
			mMinmizeModeView.setImageBitmap(MXVideoResMgr.getRestoreIcon());
		}
		if(this.isOnlyMyself() && m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal){
			mMinmizeModeView.setVisibility(View.GONE);
		}else{
			mMinmizeModeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * When the view is hidden, only updateRoster for the local roster is applied. When it is
	 * visible, the roster is chosen again from the presenter or collapsed rule. The listener is
	 * then told onItemDisplay if that roster's video has started and onItemHidden if not. This
	 * last step is skipped when there is no roster, the view is not VISIBLE, or no listener is
	 * set.
	 */
	private void updateCollapseView(MXVideoRoster r){
		Log.d(TAG, "updateCollapseView roster="+r);
		if(mCollapseModeView != null){
			if(r != null && r.isMyRoster()){
				mCollapseModeView.updateRoster(r);
			}
			
			if(this.isOnlyMyself() && m_videoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal){
				mCollapseModeView.setVisibility(View.GONE);
			}else{
				mCollapseModeView.set1On1Mode(this.is1On1Mode());
				mCollapseModeView.setVisibility(View.VISIBLE);

				if(!this.isPresentingMode()){
					MXVideoRoster cur = mCollapseModeView.getRoster();
					Log.d(TAG, "updateCollapseView set to roster="+this.getCollapsedRoster());
					Log.d(TAG, "updateCollapseView current Collapsed roster="+cur);
					mCollapseModeView.setRoster(this.getCollapsedRoster());
				}else{
					mCollapseModeView.setRoster(this.getPresenterModeItem());
				}
			}

			if(mCollapseModeView.getRoster() == null 
					|| mCollapseModeView.getVisibility() != View.VISIBLE
					|| mOnThumbsListener == null) {
				return;
			}
			if(mCollapseModeView.getRoster().isVideoStarted()){
				mOnThumbsListener.onItemDisplay(mCollapseModeView);
			}else{
				mOnThumbsListener.onItemHidden(mCollapseModeView);
			}
		}
	}
	
	// in 1-on-1 mode shows the first roster that is not the active user
	private MXVideoRoster getCollapsedRoster(){
		// When the list holds any count other than two, or neither of the two is a non-active
		// user, the result is mMyRoster. For example, a group of three always shows the local
		// roster.
		if(this.is1On1Mode() && !this.isOnlyMyself()){
			for(MXVideoRoster r : mRostersList){
				if(!r.isActiveUser()){
					return r;
				}
			}
		}
		return mMyRoster;
	}
	/**
	 * True only for exactly one roster that is the local one; an empty list gives false.
	 */
	public boolean isOnlyMyself(){
		if(mRostersList.size() == 1){
			return mRostersList.get(0).isMyRoster();
		}
		return false;
	}

	/**
	 * Only the size is checked, so any two rosters count, whether or not one of them is the local
	 * roster.
	 */
	public boolean is1On1Mode(){
		if(mRostersList.size() == 2){
			return true;
		}
		return false;
	}
	
	/**
	 * Expanded mode: with maxWidth 500 and an item width of 120, up to 4 items fit, so 3 rosters
	 * give 360 and 5 rosters give 500. Returning early for zero skips the division. Collapsed mode
	 * syncs the 1-on-1 flag before asking for its width. Otherwise the result is the restore
	 * icon's width plus a 30 px gap, the same as onMeasure.
	 */
	public int getExpectedWidth(int maxWidth){
		
		if(maxWidth == 0){
			return 0;
		}
		
		if(mExpandModeView != null){
			int oneWidth = MXVideoThumbItem.getItemViewWidth();
			int maxAllowed = maxWidth / oneWidth;
			if(maxAllowed >= mRostersList.size()){
				return mRostersList.size() * oneWidth;
			}else{
				return maxWidth;
			}
		}
		
		if(mCollapseModeView != null){
			mCollapseModeView.set1On1Mode(this.is1On1Mode());
			return mCollapseModeView.getExpectedWidth();
		}
		return MXVideoResMgr.getRestoreIcon().getWidth() + 30;
	}
	/**
	 * Checks which child is attached, not which field is set. Minimized takes priority, then
	 * collapsed; the expanded case and the case with no child both use the item height.
	 */
	public int getExpectedHeight(){
		
		if(this.indexOfChild(mMinmizeModeView) != -1 ){
			return MXVideoResMgr.getRestoreIcon().getHeight();
		}
		if(this.indexOfChild(mCollapseModeView) != -1){
			mCollapseModeView.set1On1Mode(this.is1On1Mode());
			return mCollapseModeView.getExpectedHeight();
		}
		
		return MXVideoThumbItem.getItemViewHeight();
	}
	
	@Override
	public void onItemHidden(MXVideoThumbItem item)
	{
		if( mOnThumbsListener != null ){
			mOnThumbsListener.onItemHidden(item);
		}
	}
	@Override
	public void onItemDisplay(MXVideoThumbItem item)
	{
		if( mOnThumbsListener != null ){
			mOnThumbsListener.onItemDisplay(item);
		}
	}
	
	/**
	 * Minimized: width is the icon width plus 30 and height is the icon width, so a 48 px icon
	 * measures 78x48. Collapsed: the container takes the collapsed view's expected size whatever
	 * the specs say, then measures that child with the parent's specs. Expanded: default
	 * FrameLayout measurement.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{

		if(this.indexOfChild(mMinmizeModeView) != -1){
			int w = MXVideoResMgr.getRestoreIcon().getWidth();
			int gap = 30;
			int width = w + gap;
			int height = w;
			setMeasuredDimension(width, height);
		}else if(this.indexOfChild(mCollapseModeView) != -1){
			mCollapseModeView.set1On1Mode(this.is1On1Mode());
			setMeasuredDimension(mCollapseModeView.getExpectedWidth(), mCollapseModeView.getExpectedHeight());
			mCollapseModeView.measure(widthMeasureSpec, heightMeasureSpec);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * The collapsed view is aligned to the right: for width 400 and an expected width of 150, it
	 * spans 250..400. The restore icon's top is centred, so with height 80 and a 48 px tall icon t
	 * is 16, and its bottom reaches the full height.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int width = right- left;
		int height = bottom - top;

		if(this.indexOfChild(mExpandModeView) != -1){
			mExpandModeView.layout(0, 0, width, height);
		}
		if(this.indexOfChild(mCollapseModeView) != -1){
			int l = width - mCollapseModeView.getExpectedWidth();
			mCollapseModeView.layout(l, 0, 
					width , height);
		}
		if(this.indexOfChild(mMinmizeModeView) != -1){
			int ll = width - MXVideoResMgr.getRestoreIcon().getWidth();
			int t = (height - MXVideoResMgr.getRestoreIcon().getHeight())/2;
			mMinmizeModeView.layout(ll, t, width, height);
		}
	}
	
	/**
	 * Any value other than VISIBLE removes all three children. VISIBLE rebuilds collapsed mode.
	 */
	@Override
	public void setVisibility(int visibility)
	{
		if(visibility != View.VISIBLE){
			hideCollapseView();
			hideExpandView();
			hideMinimizeView();
		}else{
			if(mCollapseModeView != null){
				
				//should call hide first since in init we will assume we are hide before.
				hideCollapseView();
			}
			this.switchToCollapseMode();
		}
		super.setVisibility(visibility);
	}
	
	/**
	 * Taps are forwarded only when a listener is set; the tapped row view is treated as an
	 * MXVideoThumbItem.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.d(TAG, "position="+position+" view="+view);
		if(mOnThumbsListener != null){
			MXVideoThumbItem item = (MXVideoThumbItem)view;
			if(item != null){
				mOnThumbsListener.onItemSingleTap(item.getRoster());
			}
		}
	}
	@Override
	public void onCollapseClicked()
	{
		switchToCollapseMode();
	}
	@Override
	public void onMinmizeClicked()
	{
		switchToMinimizedMode();
	}
	@Override
	public void onExpandClicked()
	{
		switchToExpandMode();
	}
	/**
	 * After the tap is forwarded, the collapsed view is rebuilt so its roster is chosen again from
	 * the current state. This happens only when a listener is set.
	 */
	@Override
	public void onVideoClicked(MXVideoThumbItem videoItem)
	{
		// only available for 1on1 mode
		Log.d(TAG, "onVideoClicked videoItem="+videoItem.getRoster()+" is1On1="+is1On1Mode());
		if(!is1On1Mode()){
			return;
		}
		if(videoItem != null){
			
			if(mOnThumbsListener != null){
				mOnThumbsListener.onItemSingleTap(videoItem.getRoster());
				
				hideCollapseView();
				switchToCollapseMode();
			}
		}
	}
	
}
