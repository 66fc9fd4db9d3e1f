package com.melvitra.ovchip.accounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;
import com.melvitra.ovchip.database.DbItem;
import com.melvitra.ovchip.database.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the account list, opens the add and edit dialogs, and deletes checked accounts through a
 * contextual action bar.
 */
public class AccountManagerFragment extends SherlockFragment implements OnAccountListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = "AccountFragment";

	private DatabaseHelper databaseHelper;
	private Dao<User, Integer> userDao;
	private AccountListAdapter adapter;
	private ListView listView;
	
	// ActionMode for contextual actions
	private Object mActionMode;
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_account_contextual, menu);
			// Rows become checkable only once the contextual action bar is active.
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean returnValue = false;

			switch (item.getItemId()) {
			case R.id.account_delete:
				SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
				List<User> removeUsers = new ArrayList<User>();

				// Collect all items to remove - Necessary because Entities will
				// be removed
				for (int i = 0; i < adapter.getCount(); i++) {
					if (checkedPositions.get(i)) {
						removeUsers.add(adapter.getItem(i));
					}
				}
				// Checks are cleared first so they do not carry over to rows that move up after
				// removal.
				listView.clearChoices();

				for (User user : removeUsers) {
					removeAccount(user);
				}
				removeUsers.clear();

				// Action picked, so close the CAB
				mode.finish();
				returnValue = true;
			default:
				break;
			}

			return returnValue;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			listView.requestLayout();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		getSherlockActivity().setTitle(R.string.account_activity_title);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		// Create Userlist
		List<User> accounts = new ArrayList<User>();
		try {
			userDao = getHelper().getUserDao();
			// If the query fails, the list starts empty and the error is logged.
			accounts = userDao.queryForAll();
		} catch (SQLException e) {
			Crashlytics.logException(e);
		}
		adapter = new AccountListAdapter(getActivity(), accounts);
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.account_fragment, null);
		
		// The ad bar is searched inside this layout, which is not attached to the activity yet.
		Statics.showAd(getActivity(), layout);
		
		View emptyView = layout.findViewById(android.R.id.empty);
		listView = (ListView) layout.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		// With no accounts, tapping the empty view opens the create dialog.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateAccountDialog();
			}
		});
		
		return layout;
	}
	
	// Actions when clicked item or already in CAB
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActionMode == null) {
			// Not in CAB
			((ListView)parent).setItemChecked(position, false);
			User user = adapter.getItem(position);
			showEditAccountDialog(user);
		} 
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (mActionMode == null) {
			// Start the CAB using the ActionMode.Callback defined above
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);	
		}
		// Toggles the pressed row, including the row that started the action bar. Returning true
		// stops onItemClick from also firing.
		listView.setItemChecked(position, !listView.isItemChecked(position));
		
		return true;
	}
	
	// DB Actions
	
	private void showCreateAccountDialog() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AccountCredentialsFragment accountDialog = new AccountCredentialsFragment();
		accountDialog.setOnAccountListener(this);
		accountDialog.show(fm, "account_dialog_add");
	}

	private void showEditAccountDialog(User user) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AccountCredentialsFragment.newInstance(user, this).show(fm, "account_dialog_edit");
	}
	
	@Override
	public void onAccountAdded(User user) {
		// Only additions need adapter work. An edit changes the same User object the adapter
		// already holds.
		adapter.add(user);
		adapter.notifyDataSetChanged();
		Toast.makeText(getActivity(), R.string.settings_account_saved, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAccountEdited(User user) {
	}

	@Override
	public void onAccountRemoved(User user) {
		// Called once the account has been removed from the database
		adapter.remove(user);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Remove an account from the DB
	 * @param user Account to be removed
	 * @return True on success 
	 */
	private boolean removeAccount(final User user) {
		// Called on the UI thread from the action bar. runOnUiThread therefore runs
		// onAccountRemoved immediately, before this method returns.
		boolean success;
		try {
			Dao<Card, String> cardDao = getHelper().getCardDao();
			Dao<DbItem,Integer> itemDao = getHelper().getItemDao();
			
			DeleteBuilder<DbItem, Integer> delItem = itemDao.deleteBuilder();
			int cardsRemoved = 0;
			
			// Dependencies of Users in DB: Card -> Item.
			ForeignCollection<Card> cards = user.getCards();
			// Close the iterator immediately with try/finally, see user.getCards() doc
			if(cards != null && cards.size() > 0) {
				CloseableWrappedIterable<Card> cardList = user.getCards().getWrappedIterable();
				// First get query to delete all allowed items
				Where<DbItem, Integer> delItemWhere = delItem.where();
				try {
					// Delete the linked cards and collect their items
					for(Card card : cardList) {
						// The first condition stands alone; each later one is joined with or().
						if (cardsRemoved == 0) {
							delItemWhere.eq("card_id", card);
						} else {
							delItemWhere.or().eq("card_id", card);
						}
						cardDao.delete(card);
						cardsRemoved++;
					}
				} finally {
					// The iterator is closed even if a card delete throws.
					cardList.close();
				}
				// Now actually delete the items at once
				if(cardsRemoved > 0) {
					delItem.setWhere(delItemWhere);
					itemDao.delete(delItem.prepare());
				}
			}
			
			// The user row is removed only after its cards and items.
			userDao.delete(user);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onAccountRemoved(user);
				}
			});
			success = true;
		} catch (SQLException e) {
			Crashlytics.logException(e);
			// Failures are logged, and the account stays in the list.
			success = false;
		}
		
		return success;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_account, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnvalue = true;

		switch (item.getItemId()) {

		case android.R.id.home: // Go back to home
			Intent i = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity and drops the activities above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case R.id.menu_account_remove:
			// If already in CAB mode, do nothing
			if(mActionMode != null) {
				// Returns false when the action bar is already open, since nothing was done.
				returnvalue = false;
			} else {
				// Start the CAB using the ActionMode.Callback defined above
				mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			}
			break;
		case R.id.menu_account_add:
			showCreateAccountDialog();
			break;
		default:
			returnvalue = super.onOptionsItemSelected(item);
		}

		return returnvalue;
	}
	
	/**
	 * Open database to read user info
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return databaseHelper;
	}
	
	/**
	 * Close database
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

}
