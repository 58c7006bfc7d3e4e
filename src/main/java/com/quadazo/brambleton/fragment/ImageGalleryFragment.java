/*
 * Shows a list of gallery images as a three-column thumbnail grid and lays a pager of full-size
 * images over it when the grid adapter reports a tap. The image list and title travel in the
 * arguments bundle: newInstance writes them and onCreate reads them back. onViewCreated wires the
 * grid, the overlay and its Close button. onbtnClick fills the pager from the list the adapter
 * passes, jumps to the tapped index and shows the overlay. Close only hides the overlay again.
 */
package com.quadazo.brambleton.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.adapter.ImageGalleryGridAdapter;
import com.quadazo.brambleton.adapter.ImageSliderPagerAdapter;
import com.quadazo.brambleton.model.SmartButtonModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A smart button's image gallery: a grid of thumbnails. Tapping one shows the full images in a
 * pager that starts at the tapped image; Close goes back to the grid.
 */
public class ImageGalleryFragment extends BaseFragment implements ImageGalleryGridAdapter.onBtnClicked {

    private static final String ARG_IMAGES = "images";
    private static final String ARG_TITLE = "title";

    private ArrayList<SmartButtonModel.ImageGallery> images = new ArrayList<>();
    private String title;
    private View llSlider;
    private ViewPager vpSlider;

    public static ImageGalleryFragment newInstance(List<SmartButtonModel.ImageGallery> images, String title) {
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList, which is Serializable, so putSerializable can take
        // it. A null list is stored as an empty one, so the cast in onCreate gets a list rather
        // than null.
        args.putSerializable(ARG_IMAGES, images != null ? new ArrayList<>(images) : new ArrayList<SmartButtonModel.ImageGallery>());
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // This replaces the field's empty default. The unchecked cast is sound because
            // newInstance stores an ArrayList under this key.
            images = (ArrayList<SmartButtonModel.ImageGallery>) getArguments().getSerializable(ARG_IMAGES);
            title = getArguments().getString(ARG_TITLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rvGrid = view.findViewById(R.id.fragment_image_gallery_rv_grid);
        rvGrid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rvGrid.setAdapter(new ImageGalleryGridAdapter(getContext(), images, this));

        llSlider = view.findViewById(R.id.fragment_image_gallery_ll_slider);
        vpSlider = view.findViewById(R.id.fragment_image_gallery_vp_slider);
        view.findViewById(R.id.fragment_image_gallery_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the overlay is hidden. The pager keeps its adapter, and the grid underneath
                // is left as it was, so the next tap rebuilds the pager.
                llSlider.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running in onStart sets the title each time the fragment starts, not only when it is
        // first created.
        if (title != null)
            setTitle(title);
    }

    @Override
    public void onbtnClick(List<SmartButtonModel.ImageGallery> listGallery, int position) {
        // Each tap builds a fresh adapter from the list the grid hands over, not from the field.
        // Passing false jumps without animation, so position 4 opens straight on the fifth image.
        vpSlider.setAdapter(new ImageSliderPagerAdapter(listGallery));
        vpSlider.setCurrentItem(position, false);
        llSlider.setVisibility(View.VISIBLE);
    }
}
