/*
 * Fallback page container that shows a file's name and human-readable size. Each constructor runs
 * init after the superclass constructor to look up the two text views, and onAttachedToWindow
 * fills them from the view's tag, which PageFragment sets to the page entity.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderResource;

public class UnknownPageContainer extends PageContainer {
    private TextView fileNameView;

    private TextView fileSizeView;

    public UnknownPageContainer(Context context) {
        super(context);
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnknownPageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Read at attach time, so the text reflects whichever entity was tagged before attaching;
        // tags other than BinderFile leave both views untouched.
        Object pageEntry = getTag();
        if (pageEntry instanceof BinderFile) {
            if (fileNameView != null) {
                fileNameView.setText(((BinderFile) pageEntry).getName());
            }

            if (fileSizeView != null) {
                BinderResource resource = ((BinderFile) pageEntry).getOriginalResource();
                // Without an original resource the size view is left unchanged.
                if (resource != null) {
                    long fileSize = resource.getContentLength();
                    // Turns the byte count into a short localized string with a unit.
                    String formattedFileSize = Formatter.formatFileSize(getContext(), fileSize);
                    fileSizeView.setText(formattedFileSize);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    protected int getLayoutRes() {
        return R.layout.layout_unknown_page;
    }

    protected void init() {
        // Either field stays null if its id is not found, which the attach handler checks before
        // use.
        fileNameView = (TextView) findViewById(R.id.tv_file_name);
        fileSizeView = (TextView) findViewById(R.id.tv_file_size);
    }
}
