/*
 * Binds friend rows for a RecyclerView. Each row's name, avatar and checkbox come from static
 * arrays and maps in UnityHelperActivity, indexed by adapter position, not from the Friend objects
 * in the list. Each bind records the row's checkbox in the static mapSelect, which MyActivity
 * later walks to tick or clear every visible box. It also sets the checked state from
 * UnityHelperActivity.map, so a recycled row shows the current selection. Avatars load through
 * ImageLoader, and the URL is also stored as the image view's tag.
 */
package com.garlelio.yoyo.fbinvite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlelio.yoyo.UnityHelperActivity;
import com.garlelio.yoyo.imgload.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import yoyo.Easy2play.now.R;

public class FriendAdapter extends BaseRecycleViewAdapter<Friend, FriendAdapter.FriendViewHolder> {
    private LayoutInflater mInflater;
    FriendViewHolder viewHolder;
    Friend friend;
    HashMap<String, ImageView> imageRequestList = new HashMap<String,ImageView>();
    ImageLoader imageLoader;
    /**
     * Static and replaced on every construction; it holds the last checkbox bound at each
     * position, so one recycled holder's box can sit under several positions.
     */
    static Map<Integer,CheckBox>mapSelect;
    public static String[] pictureUrls;
    public FriendAdapter(Context context) {
        super(context);
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        imageLoader=new ImageLoader(mContext,false);
        mapSelect=new HashMap<>();
        // Sized from fbNameList, so every bound position must be below that length as well as
        // within urlPicture.
        pictureUrls=new String[UnityHelperActivity.fbNameList.length];
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {
        private TextView mTextName;
        private ImageView headImag;
        private CheckBox cb;

        public FriendViewHolder(View itemView) {
            super(itemView);
            mTextName = (TextView) itemView
                    .findViewById(R.id.text_name);
            headImag=(ImageView)itemView.findViewById(R.id.head);
            cb=(CheckBox) itemView.findViewById(R.id.image_select);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.friend_item, null);
        return new FriendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        viewHolder = (FriendViewHolder) holder;
        friend = mList.get(position);

        mapSelect.put(position, viewHolder.cb);
        // The checked state is derived from the selection map on every bind, so a recycled row
        // never keeps the previous row's tick.
        viewHolder.cb.setChecked(UnityHelperActivity.map.containsKey(position));

        pictureUrls[position]=UnityHelperActivity.urlPicture[position];
        viewHolder.mTextName.setText(UnityHelperActivity.fbNameList[position]);
        viewHolder.headImag.setTag(UnityHelperActivity.urlPicture[position]);
        imageLoader.DisplayImage(UnityHelperActivity.urlPicture[position], viewHolder.headImag,position);
        Log.e("fbName---->",pictureUrls[position]+"------>"+position);
    }
}
