/*
 * Opens the photo gallery from Alice's main screen and checks its grid of three thumbnails.
 * Tapping the third thumbnail must open the slider pager at index 2 with a ZoomageView page, and
 * the close button must hide the slider again.
 */
package com.quadazo.brambleton.fragment;

import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.shown;
import static com.quadazo.brambleton.fragment.PADetailsFragmentTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quadazo.brambleton.AppTestSupport;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.activity.MainActivity;
import com.quadazo.brambleton.ui.ZoomageView;

import org.junit.Test;

public class ImageGalleryFragmentTest extends AppTestSupport {

    @Test
    public void tappedThumbnailOpensTheSliderThere() {
        signInAlice();
        MainActivity main = startMain();
        click(shown(main, "Photo Gallery"));
        // top fails unless a visible ImageGalleryFragment is registered under its class name.
        View gallery = top(main, ImageGalleryFragment.class).getView();
        RecyclerView grid = gallery.findViewById(R.id.fragment_image_gallery_rv_grid);
        assertEquals(3, grid.getChildCount());
        View slider = gallery.findViewById(R.id.fragment_image_gallery_ll_slider);
        assertEquals(View.GONE, slider.getVisibility());

        // Child 2 is the third thumbnail, so the pager must open on item 2.
        click(grid.getChildAt(2).findViewById(R.id.cv_image));
        assertEquals(View.VISIBLE, slider.getVisibility());
        ViewPager pager = gallery.findViewById(R.id.fragment_image_gallery_vp_slider);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The pager's children are only the pages it has created, in no fixed page order, so the
        // loop passes if any one of them holds a ZoomageView.
        boolean zoomable = false;
        for (int i = 0; i < pager.getChildCount(); i++)
            zoomable |= pager.getChildAt(i).findViewById(R.id.imageZomable) instanceof ZoomageView;
        assertTrue(zoomable);

        click(gallery.findViewById(R.id.fragment_image_gallery_btn_close));
        assertEquals(View.GONE, slider.getVisibility());
    }
}
