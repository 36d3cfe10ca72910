/*
 * Hosts the bulb store. It builds three inventory items with their cap and colour codes and gives
 * them to the list and detail fragments through their callback interfaces. Across recreation it
 * keeps them in the saved state. Until one check succeeds in the process, it fetches an inventory
 * description on a background task and closes the store with a message if the fetch fails or
 * isValid() returns false. The back stack depth decides the title and what the up button does.
 */
package com.qualeno.app.store;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.qualeno.app.util.ViewUtil;
import com.qualeno.lifx.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class StoreActivity extends Activity implements FragmentManager.OnBackStackChangedListener, InventoryListFragment.Callback, ViewItemFragment$Callback
{
  public static final String EXTRA_SIMPLE_BACK = StoreActivity.class.getName() + ".simple_back";
  private static final String className = StoreActivity.class.getName();
  private static final String ITEMS_KEY = className + ".items";
  public static final Gson gson = new Gson();
  /**
   * Static, so once one check succeeds, later store openings in the same process skip the fetch;
   * nothing in this class sets it back to false.
   */
  static boolean inventoryValid = false;
  private ArrayList<InventoryItem> items;

  private AsyncTask verifyTask;

  /** Setting (default preferences) with the address of the store backend; missing means the hosted one. */
  public static final String BACKEND_URL_KEY = "store_backend_url";
  /** Setting with the address of Stripe's API; missing means Stripe's own. */
  public static final String STRIPE_API_BASE_KEY = "stripe_api_base";

  static String backendUrl(Context context)
  {
    // Reads the backend address from the default preferences, falling back to the built-in address
    // when the setting is unset.
    return PreferenceManager.getDefaultSharedPreferences(context).getString(BACKEND_URL_KEY, "https://store-backend.example");
  }

  public static boolean isInventoryValid()
  {
    return inventoryValid;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    ViewUtil.setupActivity(this);

    if (savedInstanceState == null)
    {
      // A fresh start builds three items, each with four images and six SKUs: white and gray for
      // each of the Bayonet, Edison and EdisonOther caps.
      items = new ArrayList<InventoryItem>(3);
      items.add(new InventoryItem(R.string.store_item_single, R.string.store_item_single_desc, R.color.store_item_single, R.plurals.store_qty_bulb, R.string.store_qty_single, "Single", 9900,
          new int[]{R.drawable.store_single_screw_white, R.drawable.store_single_screw_grey, R.drawable.store_single_bayonet_white, R.drawable.store_single_bayonet_grey})
                 .addSku(CapType.Bayonet, BodyColor.White, "BUL-11-A21B22WR")
                 .addSku(CapType.Bayonet, BodyColor.Gray, "BUL-11-A21B22GR")
                 .addSku(CapType.Edison, BodyColor.White, "BUL-11-A21E26WR")
                 .addSku(CapType.Edison, BodyColor.Gray, "BUL-11-A21E26GR")
                 .addSku(CapType.EdisonOther, BodyColor.White, "BUL-11-A21E27WR")
                 .addSku(CapType.EdisonOther, BodyColor.Gray, "BUL-11-A21E27GR"));
      items.add(new InventoryItem(R.string.store_item_four, R.string.store_item_four_desc, R.color.store_item_four, R.plurals.store_qty_packs, R.string.store_qty_four, "Multipack4", 38000,
          new int[]{R.drawable.store_four_screw_white, R.drawable.store_four_screw_grey, R.drawable.store_four_bayonet_white, R.drawable.store_four_bayonet_grey})
                 .addSku(CapType.Bayonet, BodyColor.White, "A21B22WR-MC")
                 .addSku(CapType.Bayonet, BodyColor.Gray, "A21B22GR-MC")
                 .addSku(CapType.Edison, BodyColor.White, "A21E26WR-MC")
                 .addSku(CapType.Edison, BodyColor.Gray, "A21E26GR-MC")
                 .addSku(CapType.EdisonOther, BodyColor.White, "A21E27WR-MC")
                 .addSku(CapType.EdisonOther, BodyColor.Gray, "A21E27GR-MC"));
      items.add(new InventoryItem(R.string.store_item_ten, R.string.store_item_ten_desc, R.color.store_item_ten, R.plurals.store_qty_packs, R.string.store_qty_ten, "Multipack10", 91000,
          new int[]{R.drawable.store_ten_screw_white, R.drawable.store_ten_screw_grey, R.drawable.store_ten_bayonet_white, R.drawable.store_ten_bayonet_grey})
                 .addSku(CapType.Bayonet, BodyColor.White, "A21B22WR-10PK")
                 .addSku(CapType.Bayonet, BodyColor.Gray, "A21B22GR-10PK")
                 .addSku(CapType.Edison, BodyColor.White, "A21E26WR-10PK")
                 .addSku(CapType.Edison, BodyColor.Gray, "A21E26GR-10PK")
                 .addSku(CapType.EdisonOther, BodyColor.White, "A21E27WR-10PK")
                 .addSku(CapType.EdisonOther, BodyColor.Gray, "A21E27GR-10PK"));
      // The list fragment is added only on a fresh start, because after recreation the fragment
      // manager restores it.
      getFragmentManager().beginTransaction().add(android.R.id.content, new InventoryListFragment()).commit();
    }
    else
      items = savedInstanceState.getParcelableArrayList(ITEMS_KEY);

    // If the activity is recreated before the task finishes, onDestroy cancels the running task
    // and this starts a new one, since the flag is still false.
    if (!inventoryValid)
      verifyTask = new VerifyTask(this).execute(backendUrl(this) + "/store.json");

    getFragmentManager().addOnBackStackChangedListener(this);
    // Called once directly so the title matches the restored back stack before any change is
    // reported.
    onBackStackChanged();
  }

  @Override
  protected void onDestroy()
  {
    if (verifyTask != null && verifyTask.getStatus() != AsyncTask.Status.FINISHED)
      verifyTask.cancel(true);
    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    outState.putParcelableArrayList(ITEMS_KEY, items);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        final FragmentManager fragmentManager = getFragmentManager();
        // Up first pops a detail screen. At the root it acts as back when the starting intent set
        // EXTRA_SIMPLE_BACK, and otherwise navigates up to the parent activity.
        if (fragmentManager.getBackStackEntryCount() > 0)
          fragmentManager.popBackStack();
        else if (getIntent().getBooleanExtra(EXTRA_SIMPLE_BACK, false))
          onBackPressed();
        else
          NavUtils.navigateUpFromSameTask(this);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public final InventoryItem getItem(int position)
  {
    // Expects an index into items, not a ListView position that counts the header.
    return items.get(position);
  }

  @Override
  public final List<InventoryItem> getItems()
  {
    return items;
  }

  @Override
  public void onBackStackChanged()
  {
    if (getFragmentManager().getBackStackEntryCount() == 0)
      setTitle(R.string.activity_store);
    else
      setTitle(null);
  }

  private static class VerifyTask extends AsyncTask<String, Void, Inventory>
  {
    /**
     * A weak reference lets the activity be collected while the fetch runs, and onPostExecute then
     * does nothing.
     */
    private final WeakReference<StoreActivity> activityRef;

    private VerifyTask(StoreActivity activity)
    {
      activityRef = new WeakReference<StoreActivity>(activity);
    }

    @Override
    protected Inventory doInBackground(String... args)
    {
      Reader reader = null;
      try
      {
        try
        {
          reader = new InputStreamReader(new URL(args[0]).openStream());
          // Gson builds an Inventory from the JSON stream. I/O failures and malformed JSON both
          // return null, which onPostExecute reports as a network error.
          final Inventory inventory = gson.fromJson(reader, Inventory.class);
          reader.close();
          return inventory;
        }
        catch (IOException e)
        {
          e.printStackTrace();
          return null;
        }
        catch (JsonParseException e)
        {
          e.printStackTrace();
          return null;
        }
      }
      finally
      {
        // Closes the reader on every exit path, including when opening the stream or parsing
        // throws.
        if (reader != null)
          try
          {
            reader.close();
          }
          catch (IOException ignored)
          {
          }
      }
    }

    @Override
    protected void onPostExecute(Inventory params)
    {
      super.onPostExecute(params);
      final StoreActivity activity = activityRef.get();
      // A null result shows store_error_network and closes the store. A parsed inventory whose
      // isValid() returns false shows store_error_old and also closes it, and only a valid one
      // sets the static flag.
      if (activity != null)
        if (params == null)
        {
          Toast.makeText(activity, R.string.store_error_network, Toast.LENGTH_LONG).show();
          activity.finish();
        }
        else if (params.isValid())
          inventoryValid = true;
        else
        {
          Toast.makeText(activity, R.string.store_error_old, Toast.LENGTH_LONG).show();
          activity.finish();
        }
    }
  }
}
