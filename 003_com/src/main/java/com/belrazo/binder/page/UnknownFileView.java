/*
 * Shows the name and formatted size of a file page using an inflated layout. Only PageGroupItem
 * pages are bound; any other page leaves both texts as they were. The size comes from the
 * BoardResource that the page's createContentView returns, and the text is not updated when that
 * resource is null.
 */
package com.belrazo.binder.page;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.board.BinderStore2;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderDisplayUtils;

public class UnknownFileView extends GestureFrameLayout {

    private final TextView fileNameView;
    private final TextView fileSizeView;
    private BinderStore2 pageViewModel;

    public UnknownFileView(Context context) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.unknown_file_view, this, true);
        fileNameView = (TextView) super.findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) super.findViewById(R.id.tv_file_size);
    }

    public void setPageViewModel(BinderStore2 viewModel) {
        pageViewModel = viewModel;
    }

    public void bindFile(PageItem page) {
        // Pages of any other type return before either text view is touched.
        if(!(page instanceof PageGroupItem)){
            return;
        }
        if (fileNameView != null) {
            String name = BinderDisplayUtils.getPageSourceName(page);
            fileNameView.setText(name);
        }
        if (fileSizeView != null) {
            BoardResource resource = ((PageGroupItem) page).createContentView();
            if (resource != null) {
                long size = resource.getSize();
                // Formats the byte count as a short localized string in kB, MB or similar units.
                String fileSize = Formatter.formatFileSize(getContext(), size);
                fileSizeView.setText(fileSize);
            }
        }
    }
}
