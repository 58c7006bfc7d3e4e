/*
 * Pages through gallery images at full size, each in a zoomable view loaded with Glide from the
 * image URL rather than the thumbnail. Each page's inflated root view serves as its own key:
 * instantiateItem returns it, and destroyItem and isViewFromObject cast it to LinearLayout. The
 * slider layout's root must therefore be a LinearLayout, or those casts throw.
 */
package com.quadazo.brambleton.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.SmartButtonModel;
import com.quadazo.brambleton.ui.ZoomageView;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderPagerAdapter extends PagerAdapter {

    List<SmartButtonModel.ImageGallery> listImageGallery = new ArrayList<>();

    public ImageSliderPagerAdapter(List<SmartButtonModel.ImageGallery> listImageGallery) {
        this.listImageGallery = listImageGallery;
    }

    @Override
    public int getCount() {
        return listImageGallery.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching, then added to the container by hand before returning, as
        // PagerAdapter requires.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.raw_image_slider, container, false);
        ZoomageView imageZomable = view.findViewById(R.id.imageZomable);
        Glide.with(container.getContext()).load(listImageGallery.get(position).getImageUrl()).into(imageZomable);
        container.addView(view);
        return view ;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        LinearLayout layout = (LinearLayout) object;
        container.removeView(layout);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == ((LinearLayout)object);
    }
}
