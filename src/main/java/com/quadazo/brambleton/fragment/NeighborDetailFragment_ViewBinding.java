/*
 * Connects NeighborDetailFragment's annotated fields to views in the inflated layout. Each view is
 * looked up by id and cast to its field type. The phone, email and address views get click
 * listeners that forward to onViewClicked, and those three views are kept so unbind can detach the
 * listeners. unbind may run only once per instance: it nulls the target's fields and the
 * listeners, and a second call throws.
 */
package com.quadazo.brambleton.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quadazo.brambleton.R;

public class NeighborDetailFragment_ViewBinding implements Unbinder {
  private NeighborDetailFragment target;

  /**
   * The phone, email and address views are kept only so unbind can remove their listeners.
   */
  private View view2131231299;

  private View view2131231292;

  private View view2131231286;

  @UiThread
  public NeighborDetailFragment_ViewBinding(final NeighborDetailFragment target, View source) {
    this.target = target;

    View view;
    // A view that is missing or of the wrong type throws. The quoted description names the field
    // in that error.
    target.imageView3 = Utils.findRequiredViewAsType(source, R.id.imageView3, "field 'imageView3'", ImageView.class);
    target.txtFirstName = Utils.findRequiredViewAsType(source, R.id.txtFirstName, "field 'txtFirstName'", TextView.class);
    target.txtLastName = Utils.findRequiredViewAsType(source, R.id.txtLastName, "field 'txtLastName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.txtPhone, "field 'txtPhone' and method 'onViewClicked'");
    target.txtPhone = Utils.castView(view, R.id.txtPhone, "field 'txtPhone'", TextView.class);
    view2131231299 = view;
    // The debouncing listener drops clicks that arrive in quick succession, so a double tap
    // reaches onViewClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtEmail, "field 'txtEmail' and method 'onViewClicked'");
    target.txtEmail = Utils.castView(view, R.id.txtEmail, "field 'txtEmail'", TextView.class);
    view2131231292 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.txtAddress, "field 'txtAddress' and method 'onViewClicked'");
    target.txtAddress = Utils.castView(view, R.id.txtAddress, "field 'txtAddress'", TextView.class);
    view2131231286 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    target.txtPhoneLable = Utils.findRequiredViewAsType(source, R.id.txtPhoneLable, "field 'txtPhoneLable'", TextView.class);
    target.txtEmailLable = Utils.findRequiredViewAsType(source, R.id.txtEmailLable, "field 'txtEmailLable'", TextView.class);
    target.txtAddressLable = Utils.findRequiredViewAsType(source, R.id.txtAddressLable, "field 'txtAddressLable'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NeighborDetailFragment target = this.target;
    // A null target means this binding was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView3 = null;
    target.txtFirstName = null;
    target.txtLastName = null;
    target.txtPhone = null;
    target.txtEmail = null;
    target.txtAddress = null;
    target.txtPhoneLable = null;
    target.txtEmailLable = null;
    target.txtAddressLable = null;

    // Removing the listeners matters because each anonymous listener holds the fragment through
    // the captured target parameter, which would keep it reachable from the views.
    view2131231299.setOnClickListener(null);
    view2131231299 = null;
    view2131231292.setOnClickListener(null);
    view2131231292 = null;
    view2131231286.setOnClickListener(null);
    view2131231286 = null;
  }
}
