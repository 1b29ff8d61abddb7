/*
 * Shows the pages of one binder file as previews and closes itself when a preview or the close
 * button is tapped. onCreate rebuilds a file entity from the "vo" argument and hands it to
 * PageGroupPresenterImpl. onViewCreated binds the MultiPagesContainer and then asks the presenter
 * to push the file's pages back through setListItems. A preview tap is sent to other screens as a
 * jump-to-page event on the bus before the adaptive UI is torn down.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.SimpleBarConfiguration;
import com.belrazo.binder.ui.base.SimpleBarConfigurationFactory;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.MultiPagesAdapter;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;

import java.util.List;

import org.parceler.Parcels;

public class PageGroupFragment extends MXFragment implements View.OnClickListener, SimpleBarConfigurationFactory, MultiPagesAdapter.OnPreviewClickListener, PageGroupView {
    private PageGroupPresenter presenter;
    private MultiPagesContainer pagesContainer;
    private BinderFile binderFile;

    //region ---------Override methods---------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PageGroupPresenterImpl();
        BinderFileVO vo = getFileVOFromArguments();
        // The VO's sign flag picks the subtype, so a signature document is handed on as a
        // SignatureFile rather than a plain BinderFile.
        if (vo.isSignFile()) {
            binderFile = new SignatureFile();
        } else {
            binderFile = new BinderFile();
        }
        // Only the two ids from the VO are copied onto the new entity; no other VO field is
        // carried over.
        binderFile.setId(vo.getItemId());
        binderFile.setObjectId(vo.getObjectId());
        // initialize must run here, before onViewCreated calls presenter.onViewCreate, because the
        // presenter only pushes pages when a file has already been set.
        presenter.initialize(binderFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pagesContainer = (MultiPagesContainer) view.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);
        // Called after pagesContainer is assigned, because the presenter calls back into
        // setListItems right away and that method uses pagesContainer.
        presenter.onViewCreate(this);
        View btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(boolean isRootView) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionbar) {
                // The title is read from binderFile each time the bar is configured, using the
                // entity built in onCreate.
                actionbar.setTitle(binderFile.getName());
                actionbar.showLeftButton();
                actionbar.showRightButtonAsNormal(R.string.Close);
            }
        };
    }
    //endregion

    //region ---------Implement PageGroupView and OnPreviewClickListener---------
    @Override
    public void setListItems(List<BinderPage> pages) {
        pagesContainer.setListItems(pages);
    }

    @Override
    public void onPreviewClick(BinderPage preview) {
        // The tapped page is posted on the bus as ACTION_JUMP_TO_PAGE. The UI is destroyed only
        // after the post, so subscribers get the event first.
        ActionEvent event = new ActionEvent(preview, ActionEvent.ACTION_JUMP_TO_PAGE);
        BusProvider.getInstance().post(event);
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onPreviewSelected(BinderPage preview, boolean selected) {
    }
    //endregion

    @Override
    public void onClick(View v) {
        // Only the close button registers this listener, so any click here just dismisses the
        // adaptive UI.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    private BinderFileVO getFileVOFromArguments() {
        if (getArguments() == null) {
            // Without arguments this returns null, and onCreate calls isSignFile on the result, so
            // the fragment must be created with a "vo" parcel in its arguments.
            return null;
        }
        return Parcels.unwrap(getArguments().getParcelable("vo"));
    }
}
