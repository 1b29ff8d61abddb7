/*
 * Shows MyTodoFragment's content inside an embedded layout that has its own action bar. The action
 * bar's back button pops the fragment back stack instead of finishing an activity. The action bar
 * is inflated and wired before the superclass sets up the rest of the view.
 */
package com.belrazo.binder.ui.search.global;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.belrazo.binder.ui.todo.MyTodoFragment;
import com.belrazo.common.framework.R;

public class EmbedMyTodoFragment extends MyTodoFragment {

    private void goBack() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundResource(R.color.middlegray);
        ViewStub stub = (ViewStub) view.findViewById(R.id.stub_actionbar);
        // A ViewStub replaces itself when inflated, so this inflation can happen only once per
        // created view.
        View actionbar = stub.inflate();
        View vBack = actionbar.findViewById(R.id.btn_left_text);
        // Clicks on the back button are delivered to this fragment's onClick.
        vBack.setOnClickListener(this);
        TextView mTvTitle = (TextView) actionbar.findViewById(R.id.tv_title);
        mTvTitle.setText(R.string.My_To_Dos);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Stores the embedded layout, which contains the action bar stub, in the inherited
        // mRootView field instead of using the superclass layout.
        mRootView = inflater.inflate(R.layout.fragment_embed_task_list, container, false);
        return mRootView;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled. Other clicks are not passed on to the superclass.
        if (v.getId() == R.id.btn_left_text) {
            goBack();
        }
    }
}
