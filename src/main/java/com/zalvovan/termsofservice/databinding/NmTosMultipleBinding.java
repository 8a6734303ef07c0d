/*
 * Binds the nm_tos_multiple layout to typed fields for an agree button, a background container, a
 * RecyclerView list and a title text. Both inflate overloads create the layout and pass its root
 * to bind. bind finds the four children by id in order and throws naming the first one missing;
 * otherwise the private constructor stores them with the root. The binding holds only references
 * and sets up no adapter or listener of its own.
 */
package com.zalvovan.termsofservice.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.zalvovan.termsofservice.R;

public final class NmTosMultipleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button nmTosAgreeButton;

  @NonNull
  public final LinearLayout nmTosBackground;

  @NonNull
  public final RecyclerView nmTosList;

  @NonNull
  public final TextView nmTosTitleText;

  private NmTosMultipleBinding(@NonNull FrameLayout rootView, @NonNull Button nmTosAgreeButton,
      @NonNull LinearLayout nmTosBackground, @NonNull RecyclerView nmTosList,
      @NonNull TextView nmTosTitleText) {
    this.rootView = rootView;
    this.nmTosAgreeButton = nmTosAgreeButton;
    this.nmTosBackground = nmTosBackground;
    this.nmTosList = nmTosList;
    this.nmTosTitleText = nmTosTitleText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NmTosMultipleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NmTosMultipleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is kept false so inflate returns the layout root rather than the parent; the parent
    // still supplies layout params for it.
    View root = inflater.inflate(R.layout.nm_tos_multiple, parent, false);
    // A null parent with attachToParent true fails at this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NmTosMultipleBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported.
    int id;
    missingId: {
      id = R.id.nm_tos_agree_button;
      Button nmTosAgreeButton = rootView.findViewById(id);
      if (nmTosAgreeButton == null) {
        break missingId;
      }

      id = R.id.nm_tos_background;
      LinearLayout nmTosBackground = rootView.findViewById(id);
      if (nmTosBackground == null) {
        break missingId;
      }

      id = R.id.nm_tos_list;
      // The view at this id must be a RecyclerView or a subclass; any other type throws
      // ClassCastException here.
      RecyclerView nmTosList = rootView.findViewById(id);
      if (nmTosList == null) {
        break missingId;
      }

      id = R.id.nm_tos_title_text;
      TextView nmTosTitleText = rootView.findViewById(id);
      if (nmTosTitleText == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      return new NmTosMultipleBinding((FrameLayout) rootView, nmTosAgreeButton, nmTosBackground,
          nmTosList, nmTosTitleText);
    }
    // id holds the lookup that broke out. For example, if only nm_tos_list is absent, the button
    // and background lookups pass and the message names nm_tos_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
