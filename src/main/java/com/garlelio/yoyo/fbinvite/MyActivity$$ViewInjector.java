/*
 * Wires MyActivity's mRecyclerView: inject looks up the recycler_view view through the ButterKnife
 * finder and assigns it, and reset clears the field again.
 */
package com.garlelio.yoyo.fbinvite;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import yoyo.Easy2play.now.R;

public class MyActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.garlelio.yoyo.fbinvite.MyActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) view;
  }

  /**
   * Drops the view reference so the activity no longer holds the recycler.
   */
  public static void reset(com.garlelio.yoyo.fbinvite.MyActivity target) {
    target.mRecyclerView = null;
  }
}
