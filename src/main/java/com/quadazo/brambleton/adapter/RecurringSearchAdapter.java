package com.quadazo.brambleton.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadazo.brambleton.R;
import com.quadazo.brambleton.app.UserPreferences;
import com.quadazo.brambleton.model.FollowingUser;
import com.quadazo.brambleton.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * List of RecurringSearchFragment; both lists are the fragment's own, shared, not copied.
 * isConfirmed true is the selection view: users holds search results, and Add moves a user into
 * selected (only while setSelectUserAllowed(true)), then tells the listener. isConfirmed false is
 * the confirmation view: users holds the current user, the selected users, one row per ticket
 * type (no id, followers = count) and "Guest" rows (no id, followers -1), shown without buttons.
 */
public class RecurringSearchAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<FollowingUser> users;
    private ArrayList<FollowingUser> selected;
    private Listener listener;
    private boolean isConfirmed;
    private boolean selectUserAllowed = true;

    public RecurringSearchAdapter(Context context, ArrayList<FollowingUser> users, ArrayList<FollowingUser> selected, Listener listener, boolean isConfirmed) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
        this.selected = selected;
        this.listener = listener;
        this.isConfirmed = isConfirmed;
    }

    public void setIsConfirmed(boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
        notifyDataSetChanged();
    }

    public void setSelectUserAllowed(boolean selectUserAllowed) {
        this.selectUserAllowed = selectUserAllowed;
    }

    /**
     * The people named in the party: the current user plus the selected users. Ticket counts are
     * added on top by the fragment.
     */
    public int getTotalCount() {
        return 1 + selected.size();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public FollowingUser getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.row_recurring_search, parent, false);
        final FollowingUser user = getItem(position);
        ImageView ivIcon = convertView.findViewById(R.id.row_recurring_search_iv_icon);
        TextView tvName = convertView.findViewById(R.id.row_recurring_search_tv_name);
        TextView tvDetail = convertView.findViewById(R.id.row_recurring_search_tv_detail);
        View btnAdd = convertView.findViewById(R.id.row_recurring_search_btn_add);

        boolean isPerson = user.getId() != null;
        String name = (user.firstName != null ? user.firstName : "") + (TextUtils.isEmpty(user.lastName) ? "" : " " + user.lastName);
        tvName.setText(name);
        if (isPerson)
            tvDetail.setText("");
        else if (user.followers < 0)
            tvDetail.setText(R.string.places_guest);
        else
            tvDetail.setText(context.getString(R.string.places_tickets, user.followers));
        tvDetail.setVisibility(TextUtils.isEmpty(tvDetail.getText()) ? View.GONE : View.VISIBLE);

        ivIcon.setVisibility(isPerson || user.followers < 0 ? View.VISIBLE : View.INVISIBLE);
        ivIcon.setImageResource(R.drawable.ic_account_circle_black);
        if (isPerson && !TextUtils.isEmpty(user.picture))
            Picasso.with(context).load(user.picture).transform(new CircleTransform()).into(ivIcon);

        btnAdd.setVisibility(isConfirmed ? View.VISIBLE : View.GONE);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectUser(user);
            }
        });
        return convertView;
    }

    /**
     * The current user is always in the party and nobody can be selected twice; beyond that,
     * selecting is allowed only while the fragment says one more fits.
     */
    private void selectUser(FollowingUser user) {
        if (user.getId() == null || user.getId().equals(UserPreferences.getInstance().getUserId()))
            return;
        for (FollowingUser s : selected) {
            if (user.getId().equals(s.getId()))
                return;
        }
        if (!selectUserAllowed) {
            Toast.makeText(context, R.string.str_max_res_reached, Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(user);
        users.remove(user);
        notifyDataSetChanged();
        if (listener != null)
            listener.onBtnEditClicked(user, true);
    }

    public interface Listener {
        void onBtnEditClicked(FollowingUser user, boolean isFrom);
    }
}
