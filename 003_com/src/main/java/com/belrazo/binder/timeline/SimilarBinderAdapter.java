/*
 * Lists existing binders (BoardItem3) that the review screen found for the invitees. newView2
 * inflates a row and attaches a ViewHolder as its tag, and bindView2 fetches that holder to show
 * the item at the position. Tapping a row's Open button puts that binder into the MeetSessionState
 * singleton and starts MainActivity with the open action.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.adapter.BaseObjectAdapter;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.MeetSessionState;
import com.belrazo.binder.home.MainActivity;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.ImageLoader;

public class SimilarBinderAdapter extends BaseObjectAdapter<BoardItem3> {

    public SimilarBinderAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView2(View convertView, Context context, int position) {
        final BoardItem3 item = getItem(position);
        // The holder is always present here because newView2 sets it as the tag on every row it
        // creates.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.bind(item);
    }

    @Override
    protected View newView2(Context context, int position, ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View convertView = inflater.inflate(R.layout.item_similar_binder, parent, false);
        ViewHolder holder = new ViewHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    private class ViewHolder implements View.OnClickListener{

        private ImageView coverImage;
        private TextView nameText;
        private Button openButton;

        /**
         * Replaced on every bind, so a reused row opens whichever binder it shows last.
         */
        private BoardItem3 binder;

        public ViewHolder(View convertView) {
            coverImage = (ImageView)convertView.findViewById(R.id.iv_binder_cover);
            nameText = (TextView)convertView.findViewById(R.id.tv_binder_name);
            openButton = (Button)convertView.findViewById(R.id.btn_open);

            openButton.setOnClickListener(this);
        }

        public void bind(BoardItem3 binder) {
            this.binder = binder;
            String iconUrl = binder.getThumbnailUrl();
            ImageLoader.loadTeamThumbnail(coverImage, iconUrl, false);
            nameText.setText(BinderDisplayUtils.getBoardItemName(this.binder));
        }

        @Override
        public void onClick(View view) {
            // open binder
            MeetSessionState.getInstance().setBoard(binder);
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("com.belrazo.action.OPEN_BINDER");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);
        }
    }
 }
