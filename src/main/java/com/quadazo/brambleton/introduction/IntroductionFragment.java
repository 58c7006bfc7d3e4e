package com.quadazo.brambleton.introduction;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.ui.CustomFonts.TextViewBold;
import com.quadazo.brambleton.ui.CustomFonts.TextViewRegular;

/**
 * This class originally created for the introduction fragment (specified for the intro screen).
 */
public class IntroductionFragment extends Fragment {

    /*int count contain the tab position; it is passed in each fragment from the activity */
    private int count = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_introduction_new, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The casts assume the layout holds these exact view types; a mismatch throws
        // ClassCastException.
        ImageView imageView = (ImageView) view.findViewById(R.id.fragment_introduction_iv);
        TextViewBold titleTextView = (TextViewBold) view.findViewById(R.id.fragment_introduction_tv_title);
        TextViewRegular descTextView = (TextViewRegular) view.findViewById(R.id.fragment_introduction_tv_desc);
        LinearLayout llBottom = (LinearLayout) view.findViewById(R.id.fragment_introduction_ll_bottom);
        LinearLayout llTop = (LinearLayout) view.findViewById(R.id.fragment_introduction_ll_top);


        //Start: if bundle is not null get the count value passed from the IntroductionActivity
        if (getArguments() != null) {
            // The key must match the one the adapter in IntroductionActivity writes. With no
            // arguments or no key, page 0 content is shown.
            count = getArguments().getInt("count", 0);
        }
        //End: if bundle is not null get the count value passed from the IntroductionActivity

        switch (count) {
            // Only positions 0 to 3 are handled. Any other count leaves the views as the layout
            // defines them.
            case 0:
                // Every page uses the same white top background; only the image and texts differ.
                imageView.setImageResource(R.drawable.mb1);
                llTop.setBackgroundResource(R.drawable.background_white);
                titleTextView.setText("Welcome to Discover Brambleton");
                descTextView.setText("Browse upcoming events across all locations and amenities.  A single touch opens the event details.\n \n Scroll through the event listings or tap the search icon to find events within a particular date range or using keywords.");
                break;

            case 1:
                //show an image 2
                imageView.setImageResource(R.drawable.mb2);
                //set the top layout background white
                llTop.setBackgroundResource(R.drawable.background_white);
                //set the title  of the screen
                titleTextView.setText("Find community places, hours and reservable spaces.");
                //set the description of the screen
                descTextView.setText("Find out what's open now or browse upcoming events at each location. Start the process to reserve a space with a single click. Not sure exactly what you're looking for? Tap the search icon to find a location using keywords.");
                break;

            case 2:
                //show an image 3
                imageView.setImageResource(R.drawable.mb3);
                //set the top layout background white
                llTop.setBackgroundResource(R.drawable.background_white);
                //set the title  of the screen
                titleTextView.setText("Follow your neighbors to stay up to date.");
                //set description view
                descTextView.setText("Following neighbors allows you to share events of interest with them. Those that follow you can do the same.");
                break;

            case 3:
                //show an image 4
                imageView.setImageResource(R.drawable.mb4);
                //set the top layout background white
                llTop.setBackgroundResource(R.drawable.background_white);
                //set the title  of the screen
                titleTextView.setText("Discover Brambleton is personalized \njust for you!");
                //set the description of the screen
                descTextView.setText("Smart Request Buttons allow seamless access to many of your most common requests.\n\nThe Discover Brambleton App learns about your likes and dislikes. Events, reservations, offers, notifications and more are thoughtfully curated just for you on the Discover Brambleton feed.");
                break;
        }
    }


}
