/*
 * Backs a filterable list of users, split into followed rows and not-followed rows that use
 * separate layouts. Two lists are kept: followingUsers is what the list shows, and
 * followingUsersForFilter is the source the filter copies from. The add methods append to both
 * lists, while a filter pass replaces only the shown list. The add and clear methods and the
 * filter's copy step share the adapter's lock. Row taps and the swipe-revealed unfollow button
 * report back through Listener, with a flag telling which path raised the call.
 */
package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.quadazo.brambleton.R;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class FollowingUsersAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Rows currently shown. getCount, getItem and getView read it, and each filter pass swaps in
     * its result list.
     */
    private ArrayList<FollowingUser> followingUsers;
    /**
     * Full set the filter searches. Only the add and clear methods change it, so filtering never
     * shrinks it.
     */
    private ArrayList<FollowingUser> followingUsersForFilter;
    private Listener listener;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private FilterUnfollowData unFollowFilter;

    public FollowingUsersAdapter(Context context, Listener listener) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.followingUsers = new ArrayList<>();
        this.followingUsersForFilter = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Keeps only users whose getFollowed is true and appends them to both lists. When the source
     * list is empty, the shown list is reset first so no leftover rows remain. Example: adding [A
     * followed, B not, C followed] to an empty adapter leaves [A, C] in both lists.
     */
    public synchronized void addUsers(ArrayList<FollowingUser> followingUsers) {
        if (followingUsersForFilter.isEmpty()) {
            this.followingUsers.clear();
            followingUsersForFilter.clear();
        }
        for (FollowingUser followingUser : followingUsers) {
            // A user whose getFollowed call throws is printed and skipped, and the loop goes on
            // with the rest.
            try {
                if (followingUser.getFollowed()) {
                    this.followingUsers.add(followingUser);
                    followingUsersForFilter.add(followingUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Shrinks both lists' capacity to their size before the refresh.
        this.followingUsers.trimToSize();
        followingUsersForFilter.trimToSize();
        notifyDataSetChanged();
    }

    /**
     * Mirror of addUsers for users whose getFollowed is false. It has no try block, so an
     * exception from getFollowed reaches the caller after the users before it have been added.
     */
    public synchronized void addUnFollowUsers(ArrayList<FollowingUser> followingUsers) {
        if (followingUsersForFilter.isEmpty()) {
            this.followingUsers.clear();
            followingUsersForFilter.clear();
        }
        for (FollowingUser followingUser : followingUsers) {
            if (!followingUser.getFollowed()) {
                this.followingUsers.add(followingUser);
                followingUsersForFilter.add(followingUser);
            }
        }
        this.followingUsers.trimToSize();
        followingUsersForFilter.trimToSize();
        notifyDataSetChanged();
    }

    /**
     * Takes the user out of the shown list only, without the adapter lock. followingUsersForFilter
     * still holds the user, so a later filter pass includes it again if it matches.
     */
    public void removeUser(FollowingUser followingUser) {
        this.followingUsers.remove(followingUser);
        notifyDataSetChanged();
    }

    public synchronized void clearUsers() {
        this.followingUsers.clear();
        this.followingUsersForFilter.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return followingUsers.size();
    }

    @Override
    public FollowingUser getItem(int position) {
        return followingUsers.get(position);
    }

    /**
     * The position serves as the id, so ids follow positions and change when rows are removed or
     * filtered.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Two view types make the list recycle followed rows only into followed rows and the others
     * only into the others, since each type inflates its own layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Returns 0 for a followed user and 1 otherwise. getView relies on this to reuse a convertView
     * whose layout and holder match the row.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getFollowed() ? 0 : 1;
    }

    @Override
    public Filter getFilter() {
        if (unFollowFilter == null) {
            unFollowFilter = new FilterUnfollowData();
        }
        return unFollowFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        final FollowingUser followingUser = getItem(position);
        View rowView = convertView;

        // A new row inflates the layout for its follow state and caches its child views in a
        // Holder stored as the tag. A recycled row reads that Holder back.
        if (convertView == null) {
            holder = new Holder();
            if (followingUser.getFollowed()) {
                rowView = inflater.inflate(R.layout.row_following_user_adapter, parent, false);
            } else {
                rowView = inflater.inflate(R.layout.row_unfollowing_user_adapter, parent, false);
            }
            holder.nameTextView = (TextView) rowView.findViewById(R.id.row_following_user_tv_name);
            holder.followerTextView = (TextView) rowView.findViewById(R.id.row_following_user_tv_followers);
            holder.iconImageView = (ImageView) rowView.findViewById(R.id.row_following_user_iv_icon);
            holder.unFollowTextView = (TextView) rowView.findViewById(R.id.row_following_user_tv_unfollow);
            holder.swipeRevealLayout = (SwipeRevealLayout) rowView.findViewById(R.id.row_following_user_parent);
            holder.listItem = (LinearLayout) rowView.findViewById(R.id.list_item);

            rowView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.nameTextView.setText(String.format(Locale.getDefault(), "%s %s", followingUser.firstName, followingUser.lastName));

        // Example: 0 gives "0 Followers", 1 gives "1 Follower" and 5 gives "5 Followers". Any
        // other value, a negative one too, takes the plural branch.
        if (followingUser.followers == 0) {
            holder.followerTextView.setText(String.format(Locale.getDefault(), "%s", "0 Followers"));
        } else if (followingUser.followers == 1) {
            holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", followingUser.followers, "Follower"));
        } else {
            holder.followerTextView.setText(String.format(Locale.getDefault(), "%d %s", followingUser.followers, "Followers"));
        }

        // With a picture URL, the image is fetched, scaled down to at most 512 by 512 without
        // upscaling and cropped to a circle. The account icon shows until it arrives, and both
        // follow states load it the same way.
        if (!TextUtils.isEmpty(followingUser.picture) && followingUser.getFollowed() == true) {
            Picasso.with(context)
                    .load(String.format("%s", followingUser.picture))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(holder.iconImageView);
        } else if (!TextUtils.isEmpty(followingUser.picture) && followingUser.getFollowed() == false) {
            Picasso.with(context)
                    .load(String.format("%s", followingUser.picture))
                    .resize(512, 512)
                    .onlyScaleDown()
                    .transform(new CircleTransform())
                    .config(Bitmap.Config.ARGB_8888)
                    .placeholder(R.drawable.ic_account_circle_black)
                    .into(holder.iconImageView);

        } else if (TextUtils.isEmpty(followingUser.picture) && followingUser.getFollowed() == false) {
            // With no picture, the pending request for this recycled ImageView is cancelled so an
            // earlier row's image cannot land here. The account icon is then set.
            Picasso.with(context).cancelRequest(holder.iconImageView);
            holder.iconImageView.setImageResource(R.drawable.ic_account_circle_black);
        } else {
            Picasso.with(context).cancelRequest(holder.iconImageView);
            holder.iconImageView.setImageResource(R.drawable.ic_account_circle_black);
        }
        // The unfollow button reads its user from this tag at click time, so it reports the user
        // last bound to the row.
        holder.unFollowTextView.setTag(followingUser);
        // Not-followed rows lock the swipe so the unfollow button cannot be revealed. A tap on the
        // row reports the user with false.
        if (!followingUser.getFollowed()) {
            holder.swipeRevealLayout.setLockDrag(true);
            holder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    listener.onBtnEditClicked(followingUser, false);
                }
            });

        } else {
            // Followed rows can swipe open, and a tap on the row reports true. The revealed
            // unfollow button closes the swipe with animation and reports the tagged user with
            // false.
            holder.swipeRevealLayout.setLockDrag(false);
            holder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBtnEditClicked(followingUser, true);
                }
            });
            holder.unFollowTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FollowingUser taggedUser = (FollowingUser) v.getTag();
                    holder.swipeRevealLayout.close(true);

                    listener.onBtnEditClicked(taggedUser, false);
                }
            });
        }

        return rowView;

    }

    /**
     * Case-insensitive substring match on first name over a copy of the full list, taken under the
     * adapter's lock that the adding and clearing methods hold. Users with a null first name never
     * match. A null or empty constraint returns that copy.
     */
    private class FilterUnfollowData extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults oReturn = new FilterResults();
            ArrayList<FollowingUser> results = new ArrayList<FollowingUser>();
            ArrayList<FollowingUser> users;
            synchronized (FollowingUsersAdapter.this) {
                users = new ArrayList<>(followingUsersForFilter);
            }
            if (constraint != null && constraint.length() != 0) {
                for (FollowingUser model : users) {
                    if (model.firstName != null) {
                        // Example: the constraint "an" matches first names "Anna" and "Dan" but
                        // not "Bob". Both sides are upper-cased in the default locale before the
                        // contains check.
                        if (model.firstName.toUpperCase().contains(constraint.toString().toUpperCase())) {
                            results.add(model);
                        }
                    }
                }
                oReturn.values = results;
                // count mirrors the size of the list in values, which publishResults takes as the
                // new shown list.
                oReturn.count = results.size();
            } else {
                oReturn.values = users;
                oReturn.count = users.size();
            }
            return oReturn;

        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. A null result becomes an empty list, so getCount and getItem
            // never see null.
            followingUsers = (ArrayList<FollowingUser>) results.values;
            if (followingUsers != null && followingUsers.size() > 0) {
                notifyDataSetChanged();
            } else {
                followingUsers = new ArrayList<>();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Child views of one row, cached in its tag so getView looks them up only when a row is
     * inflated.
     */
    private class Holder {
        private TextView nameTextView, followerTextView, unFollowTextView;
        private ImageView iconImageView;
        private SwipeRevealLayout swipeRevealLayout;
        private LinearLayout listItem;
    }

    public interface Listener {
        /**
         * isFromUnFollYes is true only for a tap on the body of a followed row. Taps on
         * not-followed rows and on the unfollow button pass false.
         */
        void onBtnEditClicked(FollowingUser followingUser, boolean isFromUnFollYes);
    }
}
