/*
 * Shows the store inventory as a list with an entrance animation, taking the items from the
 * hosting activity through Callback. On first creation, handler message 1 slides the header in at
 * 500 ms. Message 2 then moves queued items into the adapter one per message, starting at 900 ms
 * and repeating every 300 ms; later view creations show the whole list at once. Scrolling fades
 * the header title and swaps in a fake action bar, and tapping a row opens a ViewItemFragment.
 */
package com.qualeno.app.store;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.qualeno.app.LifxApplication;
import com.qualeno.lifx.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class InventoryListFragment extends ListFragment implements Handler.Callback, AbsListView.OnScrollListener
{
  /**
   * Used whenever no activity is attached, so callback is never null and getItems yields an empty
   * list.
   */
  private static final Callback EMPTY_CALLBACK = new Callback()
  {
    @Override
    public List<InventoryItem> getItems()
    {
      return Collections.emptyList();
    }
  };
  @InjectView(R.id.title)
  TextView title;
  @InjectView(R.id.subtitle)
  TextView subtitle;
  @InjectView(R.id.action_bar)
  View fakeActionBar;
  private Callback callback = EMPTY_CALLBACK;
  private View headerView;
  private final Handler handler = new Handler(this);
  private Queue<InventoryItem> pendingItems;
  private boolean initialized = false;
  /**
   * Holds back the scroll-driven fading until every queued item is in the list, so onScroll does
   * not overwrite the alphas set by the entrance animation.
   */
  private boolean listReady = false;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    if (activity instanceof Callback)
      callback = (Callback) activity;
    else
      throw new RuntimeException(String.format("%s must be attached to an activity that implements its callbacks, %s does not", InventoryListFragment.class.getSimpleName(), activity.getClass().getName()));
  }

  @Override
  public void onDetach()
  {
    callback = EMPTY_CALLBACK;
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_store_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final ListView listView = getListView();
    headerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.list_header_store, listView, false);
    // The header and the empty footer are added as non-selectable rows. They still take list
    // positions, which is why onListItemClick subtracts the header count.
    listView.addHeaderView(headerView, null, false);
    listView.addFooterView(new View(listView.getContext()), null, false);

    ButterKnife.inject(this, view);

    final List<InventoryItem> items = callback.getItems();
    // A saved state or an earlier creation skips the animation, and all items go straight into the
    // adapter.
    if (savedInstanceState == null && !initialized)
    {
      initialized = true;
      setListAdapter(new InventoryListAdapter(view.getContext(), new ArrayList<InventoryItem>()));
      pendingItems = new ArrayDeque<InventoryItem>(items);

      // initial animation
      fakeActionBar.setAlpha(1);
      headerView.setVisibility(View.GONE);
      handler.sendEmptyMessageDelayed(1, 500);
      handler.sendEmptyMessageDelayed(2, 900);
    }
    else
    {
      initialized = true;
      listReady = true;
      setListAdapter(new InventoryListAdapter(view.getContext(), items));
    }

    listView.setOnScrollListener(this);
  }

  @Override
  public void onDestroyView()
  {
    handler.removeMessages(2);
    handler.removeMessages(1);

    ButterKnife.reset(this);
    headerView = null;
    setListAdapter(null);

    super.onDestroyView();
  }

  @Override
  public boolean handleMessage(Message msg)
  {
    if (getView() == null)
      return false;

    switch (msg.what)
    {
      case 1: // initial animation
      {
        headerView.setVisibility(View.VISIBLE);
        if (headerView.getHeight() == 0)
          return true;

        // The header starts shifted up by its height minus the action bar height. For a 300 px
        // header under a 56 px bar, it starts 244 px up and slides down to 0.
        headerView.setTranslationY(-headerView.getHeight() + fakeActionBar.getHeight());

        fakeActionBar.setAlpha(0);
        title.setAlpha(0);
        subtitle.setAlpha(0);

        final AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(headerView, View.TRANSLATION_Y, 0)).with(
                   ObjectAnimator.ofFloat(title, View.ALPHA, 1)).with(
                   ObjectAnimator.ofFloat(subtitle, View.ALPHA, .6f));
        set.setDuration(400);
        set.setInterpolator(new DecelerateInterpolator());
        set.start();
        return true;
      }

      case 2:
      {
        final InventoryItem item = pendingItems.poll();
        if (item != null)
        {
          final ListView listView = getListView();
          // The appearing transition is built when the first item arrives. Each new row fades from
          // 0 to 1 while sliding down from store_item_appear above its place, over 300 ms with no
          // start delay.
          if (listView.getLayoutTransition() == null)
          {
            final LayoutTransition transition = new LayoutTransition();
            final AnimatorSet set = new AnimatorSet();
            final ObjectAnimator animator = ObjectAnimator.ofFloat(null, View.ALPHA, 0, 1);
            animator.setInterpolator(new AccelerateInterpolator());
            set.play(animator).with(ObjectAnimator.ofFloat(null, View.TRANSLATION_Y, -getResources().getDimension(R.dimen.store_item_appear), 0));
            set.setDuration(300);
            transition.setAnimator(LayoutTransition.APPEARING, set);
            transition.setStartDelay(LayoutTransition.APPEARING, 0);
            listView.setLayoutTransition(transition);
          }

          ((InventoryListAdapter) super.getListAdapter()).add(item);
        }

        // With three items, rows are added at 900, 1200 and 1500 ms. After the third poll the
        // queue is empty, so the list is marked ready and the transition is removed so later
        // changes are not animated.
        if (pendingItems.size() > 0)
          handler.sendEmptyMessageDelayed(2, 300);
        else
        {
          listReady = true;
          getListView().setLayoutTransition(null);
        }

        return true;
      }
    }

    return false;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);
    final Object o = l.getItemAtPosition(position);
    if (o instanceof InventoryItem)
      LifxApplication.getAnalytics(getActivity()).track("Chose Bulb Pack", null, new Object[]{"type", "a21", "amount", ((InventoryItem) o).amount});

    final FragmentManager fm = getFragmentManager();
    // Positions include the header, so with one header the row at position 1 becomes index 0. The
    // detail replaces the whole content and goes on the back stack, so back returns to the list.
    fm.beginTransaction().replace(android.R.id.content, ViewItemFragment.newInstance(position - l.getHeaderViewsCount())).addToBackStack("view item").commit();
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {
    // we don't care
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    if (!listReady)
      return;

    // The title's top within the header is the fade distance. While it is 0 (not yet laid out), no
    // fading is done.
    final int height = title.getTop();
    if (totalItemCount == 0 || height == 0)
      return;

    final View first = view.getChildAt(0);
    // While the header is the first visible row, the offset is how far it has scrolled up; after
    // that it is the full height. With height 200 and 50 px scrolled, alpha is sqrt(1 - 50/200),
    // about 0.87.
    final int offset = firstVisibleItem == 0 && first != null ? -first.getTop() : height;
    final float alpha = (float) Math.sqrt(1 - (float) Math.min(offset, height) / height);
    title.setAlpha(alpha);
    subtitle.setAlpha(.6f * alpha);
    // The fake action bar shows only once the title has almost fully faded, below 0.01.
    fakeActionBar.setAlpha(alpha < .01 ? 1 : 0);
  }

  interface Callback
  {
    List<InventoryItem> getItems();
  }
}
