/*
 * Binds the views of the nm_tos_cpp_email layout to typed fields so callers can reach them without
 * repeated lookups. Both inflate overloads create the layout and pass its root to bind. bind finds
 * each required child by id in a fixed order, throws naming the first one that is absent, and
 * otherwise builds the binding through the private constructor. The fields are final, so one
 * instance stays tied to the single view tree it was bound from.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.tos.RoundRelativeLayout;

public final class NmTosCppEmailBinding implements ViewBinding {
  /**
   * The root of the bound tree, returned by getRoot; bind casts the incoming root to LinearLayout
   * to fill it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nmTosAgeLinearLayout;

  @NonNull
  public final View nmTosCppEmailBottom;

  @NonNull
  public final LinearLayout nmTosCppEmailTop;

  @NonNull
  public final View nmTosCppErrorLayout;

  /**
   * This RoundRelativeLayout is the class from the uiview.tos package, so the view at this id must
   * be that class or a subclass.
   */
  @NonNull
  public final RoundRelativeLayout nmTosCppMain;

  @NonNull
  public final TextView nmTosCppTitle;

  @NonNull
  public final Button nmTosFloatingBack;

  /**
   * Only bind calls this, after every lookup has returned non-null, which the NonNull marks on the
   * parameters rely on.
   */
  private NmTosCppEmailBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nmTosAgeLinearLayout, @NonNull View nmTosCppEmailBottom,
      @NonNull LinearLayout nmTosCppEmailTop, @NonNull View nmTosCppErrorLayout,
      @NonNull RoundRelativeLayout nmTosCppMain, @NonNull TextView nmTosCppTitle,
      @NonNull Button nmTosFloatingBack) {
    this.rootView = rootView;
    this.nmTosAgeLinearLayout = nmTosAgeLinearLayout;
    this.nmTosCppEmailBottom = nmTosCppEmailBottom;
    this.nmTosCppEmailTop = nmTosCppEmailTop;
    this.nmTosCppErrorLayout = nmTosCppErrorLayout;
    this.nmTosCppMain = nmTosCppMain;
    this.nmTosCppTitle = nmTosCppTitle;
    this.nmTosFloatingBack = nmTosFloatingBack;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosCppEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no container to build layout params for,
    // and the caller must add the root to a view tree itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosCppEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here: the parent is still passed so the root's layout params are
    // built for it, and inflate then returns the layout root rather than the parent, which bind
    // needs.
    View root = inflater.inflate(R.layout.nm_tos_cpp_email, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosCppEmailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.nm_tos_age_linearLayout;
      // findViewById searches the whole tree under rootView, including the root itself; a view of
      // another type at this id fails with ClassCastException instead of reaching the missing-view
      // report.
      LinearLayout nmTosAgeLinearLayout = rootView.findViewById(id);
      if (nmTosAgeLinearLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_email_bottom;
      View nmTosCppEmailBottom = rootView.findViewById(id);
      if (nmTosCppEmailBottom == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_email_top;
      LinearLayout nmTosCppEmailTop = rootView.findViewById(id);
      if (nmTosCppEmailTop == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_error_layout;
      View nmTosCppErrorLayout = rootView.findViewById(id);
      if (nmTosCppErrorLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_main;
      RoundRelativeLayout nmTosCppMain = rootView.findViewById(id);
      if (nmTosCppMain == null) {
        break missingId;
      }

      id = R.id.nm_tos_cpp_title;
      TextView nmTosCppTitle = rootView.findViewById(id);
      if (nmTosCppTitle == null) {
        break missingId;
      }

      id = R.id.nm_tos_floating_back;
      Button nmTosFloatingBack = rootView.findViewById(id);
      if (nmTosFloatingBack == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a LinearLayout.
      return new NmTosCppEmailBinding((LinearLayout) rootView, nmTosAgeLinearLayout,
          nmTosCppEmailBottom, nmTosCppEmailTop, nmTosCppErrorLayout, nmTosCppMain, nmTosCppTitle,
          nmTosFloatingBack);
    }
    // Reached only by a break, so id holds the lookup that failed. For example, if only
    // nm_tos_cpp_email_top is absent, the first two lookups pass and the message names that id in
    // the package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
