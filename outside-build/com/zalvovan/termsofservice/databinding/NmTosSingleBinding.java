/*
 * Binds the nm_tos_single layout to typed fields covering agree and cancel controls, a progress
 * bar, an error view, a rounded container and a title. Both inflate overloads create the layout
 * and hand its root to bind. bind looks up twelve children by id in a fixed order and throws for
 * the first one absent. nmTosMainFrame is not looked up: it is the root view itself, so it and
 * getRoot return the same FrameLayout. All fields are final and are set only by the private
 * constructor.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;
import com.zalvovan.uiview.internal.view.RoundRelativeLayout;

public final class NmTosSingleBinding implements ViewBinding {
  /**
   * The same object as nmTosMainFrame; bind casts the incoming root to FrameLayout for both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout nmTosAgreeButtonLayout;

  @NonNull
  public final ImageView nmTosAgreeImageview;

  @NonNull
  public final TextView nmTosAgreeTextview;

  @NonNull
  public final LinearLayout nmTosButtonLayout;

  @NonNull
  public final LinearLayout nmTosCancelButtonLayout;

  @NonNull
  public final ImageView nmTosCancelImageview;

  @NonNull
  public final TextView nmTosCancelTextview;

  @NonNull
  public final View nmTosErrorLayout;

  @NonNull
  public final FrameLayout nmTosMainFrame;

  @NonNull
  public final ProgressBar nmTosProgressbar;

  /**
   * Typed as the RoundRelativeLayout from the uiview.internal.view package, not the uiview.tos
   * one, so the view at this id must be of that class or a subclass.
   */
  @NonNull
  public final RoundRelativeLayout nmTosRoundLayout;

  @NonNull
  public final LinearLayout nmTosSafeArea;

  @NonNull
  public final TextView nmTosTitle;

  /**
   * Only bind calls this, once every lookup has succeeded, so none of the NonNull parameters can
   * receive null from it.
   */
  private NmTosSingleBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout nmTosAgreeButtonLayout, @NonNull ImageView nmTosAgreeImageview,
      @NonNull TextView nmTosAgreeTextview, @NonNull LinearLayout nmTosButtonLayout,
      @NonNull LinearLayout nmTosCancelButtonLayout, @NonNull ImageView nmTosCancelImageview,
      @NonNull TextView nmTosCancelTextview, @NonNull View nmTosErrorLayout,
      @NonNull FrameLayout nmTosMainFrame, @NonNull ProgressBar nmTosProgressbar,
      @NonNull RoundRelativeLayout nmTosRoundLayout, @NonNull LinearLayout nmTosSafeArea,
      @NonNull TextView nmTosTitle) {
    this.rootView = rootView;
    this.nmTosAgreeButtonLayout = nmTosAgreeButtonLayout;
    this.nmTosAgreeImageview = nmTosAgreeImageview;
    this.nmTosAgreeTextview = nmTosAgreeTextview;
    this.nmTosButtonLayout = nmTosButtonLayout;
    this.nmTosCancelButtonLayout = nmTosCancelButtonLayout;
    this.nmTosCancelImageview = nmTosCancelImageview;
    this.nmTosCancelTextview = nmTosCancelTextview;
    this.nmTosErrorLayout = nmTosErrorLayout;
    this.nmTosMainFrame = nmTosMainFrame;
    this.nmTosProgressbar = nmTosProgressbar;
    this.nmTosRoundLayout = nmTosRoundLayout;
    this.nmTosSafeArea = nmTosSafeArea;
    this.nmTosTitle = nmTosTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosSingleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no container to build layout params for,
    // and the caller must attach the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosSingleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false even when attachToParent is true: passing the parent still shapes the
    // root's layout params, and inflate returns the layout root instead of the parent.
    View root = inflater.inflate(R.layout.nm_tos_single, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosSingleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.nm_tos_agree_button_layout;
      // A view of a different type at this id throws ClassCastException at assignment instead of
      // taking the missing-view path.
      LinearLayout nmTosAgreeButtonLayout = rootView.findViewById(id);
      if (nmTosAgreeButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_agree_imageview;
      ImageView nmTosAgreeImageview = rootView.findViewById(id);
      if (nmTosAgreeImageview == null) {
        break missingId;
      }

      id = R.id.nm_tos_agree_textview;
      TextView nmTosAgreeTextview = rootView.findViewById(id);
      if (nmTosAgreeTextview == null) {
        break missingId;
      }

      id = R.id.nm_tos_button_layout;
      LinearLayout nmTosButtonLayout = rootView.findViewById(id);
      if (nmTosButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_button_layout;
      LinearLayout nmTosCancelButtonLayout = rootView.findViewById(id);
      if (nmTosCancelButtonLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_imageview;
      ImageView nmTosCancelImageview = rootView.findViewById(id);
      if (nmTosCancelImageview == null) {
        break missingId;
      }

      id = R.id.nm_tos_cancel_textview;
      TextView nmTosCancelTextview = rootView.findViewById(id);
      if (nmTosCancelTextview == null) {
        break missingId;
      }

      id = R.id.nm_tos_error_layout;
      View nmTosErrorLayout = rootView.findViewById(id);
      if (nmTosErrorLayout == null) {
        break missingId;
      }

      // Uses the root itself instead of a search by id, so id is left unchanged here. A root that
      // is not a FrameLayout throws ClassCastException at this cast, before the remaining lookups
      // run.
      FrameLayout nmTosMainFrame = (FrameLayout) rootView;

      id = R.id.nm_tos_progressbar;
      ProgressBar nmTosProgressbar = rootView.findViewById(id);
      if (nmTosProgressbar == null) {
        break missingId;
      }

      id = R.id.nm_tos_round_layout;
      RoundRelativeLayout nmTosRoundLayout = rootView.findViewById(id);
      if (nmTosRoundLayout == null) {
        break missingId;
      }

      id = R.id.nm_tos_safe_area;
      LinearLayout nmTosSafeArea = rootView.findViewById(id);
      if (nmTosSafeArea == null) {
        break missingId;
      }

      id = R.id.nm_tos_title;
      TextView nmTosTitle = rootView.findViewById(id);
      if (nmTosTitle == null) {
        break missingId;
      }

      // Repeats the root cast, which already passed above, so rootView and nmTosMainFrame hold the
      // same view.
      return new NmTosSingleBinding((FrameLayout) rootView, nmTosAgreeButtonLayout,
          nmTosAgreeImageview, nmTosAgreeTextview, nmTosButtonLayout, nmTosCancelButtonLayout,
          nmTosCancelImageview, nmTosCancelTextview, nmTosErrorLayout, nmTosMainFrame,
          nmTosProgressbar, nmTosRoundLayout, nmTosSafeArea, nmTosTitle);
    }
    // Reached only through a break, with id holding the failed lookup. For example, if only
    // nm_tos_progressbar is missing, the first eight lookups and the root cast pass, and the
    // message names nm_tos_progressbar in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
