/*
 * Shows the pages of one binder file as previews and lets the user jump to one of them. onCreate
 * unwraps the "vo" argument and builds a SignatureFile or a BinderFile with its ids. It hands that
 * file to a PageGroupPresenterImpl. onViewCreated wires the pages container and close button, then
 * calls the presenter, which calls back setListItems with the file's pages. A preview click posts
 * a jump-to-page ActionEvent on the bus and closes the UI, as the close button does.
 */
package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MultiPagesContainer;
import com.belrazo.common.framework.R;

import java.util.List;

import org.parceler.Parcels;

public class PageGroupFragment extends MXFragment implements SimpleBarConfigurationFactory,
        PageGroupView, MultiPagesAdapter.OnPreviewClickListener, View.OnClickListener {

    private PageGroupPresenter presenter;
    private BinderFile        file;

    private MultiPagesContainer pagesContainer;

    private BinderFileVO getFileVO() {
        // Returns null without arguments, and onCreate would then fail on the cast result, so the
        // fragment must be created with a "vo" argument.
        if (getArguments() == null) {
            return null;
        }
        Parcelable parcelable = getArguments().getParcelable("vo");
        // The argument must have been wrapped with Parcels; unwrap returns the wrapped value.
        return Parcels.unwrap(parcelable);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new PageGroupPresenterImpl();

        // pass shown file to presenter
        EntityVO vo = getFileVO();
        BinderFileVO binderFileVO = (BinderFileVO)vo;
        // The sign flag picks the SignatureFile type, which lets the presenter and bar treat it as
        // a signature file.
        if (binderFileVO.isSignFile()) {
            file = new SignatureFile();
        } else {
            file = new BinderFile();
        }

        // Only the item id and object id are copied from the VO onto the new entity.
        file.setId(vo.getItemId());
        file.setObjectId(vo.getObjectId());

        presenter.initialize(file);
    }

    @Override
    public @Nullable View onCreateView(
        LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState
    ) {
        mRootView = inflater.inflate(R.layout.fragment_page_group, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);

        // Must be assigned before presenter.onViewCreate, because that call reaches setListItems,
        // which writes into this container.
        pagesContainer = (MultiPagesContainer) contentView.findViewById(R.id.multi_pages_container);
        pagesContainer.setOnPreviewClickListener(this);

        presenter.onViewCreate(this);

        contentView.findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public SimpleBarConfiguration getBarConfiguration(final boolean isRoot) {
        return new SimpleBarConfiguration() {
            @Override
            public void configure(ActionBarView actionBarView) {
                // Uses the file built in onCreate, so the title is whatever name that entity
                // reports.
                actionBarView.setTitle(file.getName());
                actionBarView.showLeftButton();
                actionBarView.showRightButtonAsNormal(R.string.Close);
            }
        };
    }

    @Override
    public void setListItems(List<BinderPage> linkedPageList) {
        pagesContainer.setListItems(linkedPageList);
    }

    @Override
    public void onPreviewClick(BinderPage page) {
        ActionEvent event = new ActionEvent(page, ActionEvent.ACTION_JUMP_TO_PAGE);
        BusProvider.getInstance().post(event);

        // Posts the event first and closes the adaptive UI after, so the jump request is already
        // on the bus when the fragment goes away.
        UIDevice.destroyAdaptiveUI(getActivity());
    }

    @Override
    public void onPreviewSelected(BinderPage page, boolean selected) {}

    @Override
    public void onClick(View v) {
        // Only btn_close registers this listener, so every call here closes the UI.
        UIDevice.destroyAdaptiveUI(getActivity());
    }
}
