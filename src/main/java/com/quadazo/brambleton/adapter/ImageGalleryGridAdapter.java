/*
 * Shows a grid of gallery thumbnails, loading each one with Glide into a card. A tap passes the
 * whole list plus the tapped position to the callback given at construction, so the receiver can
 * open the full set starting from that item.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryGridAdapter extends RecyclerView.Adapter<ImageGalleryGridAdapter.Viewholder> {

   Context mContext;
   /**
    * The constructor replaces this initial empty list with the one passed in, which the adapter
    * then holds and reads directly.
    */
   List<SmartButtonModel.ImageGallery> listGallery = new ArrayList<>();
   private final onBtnClicked onBtnClick;

   public ImageGalleryGridAdapter(Context mContext, List<SmartButtonModel.ImageGallery> listModel,onBtnClicked onBtnClick) {
       this.mContext = mContext;
       this.listGallery = listModel;
       this.onBtnClick = onBtnClick;
   }

    public class Viewholder extends RecyclerView.ViewHolder {
        ImageView view_item_iv;
        CardView cv_image;
        public Viewholder(View itemView) {
            super(itemView);
            view_item_iv  = itemView.findViewById(R.id.view_item_iv);
            cv_image = itemView.findViewById(R.id.cv_image);
        }
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_image_grid, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder holder, final int position) {
        // The position is captured when the row is bound, so the click reports that value rather
        // than the holder's current position.
        SmartButtonModel.ImageGallery mModel = listGallery.get(position);
        Glide.with(mContext).load(mModel.getThumbnail_url()).into(holder.view_item_iv);
        holder.cv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnClick.onbtnClick(listGallery,position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return listGallery.size();
    }

    /**
     * Receives the adapter's list as held, together with the tapped position.
     */
    public interface onBtnClicked{
        void onbtnClick(List<SmartButtonModel.ImageGallery> listGallery,int position);
    }
}
