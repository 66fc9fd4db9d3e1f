/*
 * Renders accounts as rows with a single CheckedTextView holding the username and a left icon that
 * marks whether the account has a usable password. Rows are recycled through a holder kept in the
 * view tag, and the two icons are loaded once and shared by all rows.
 */
package com.melvitra.ovchip.accounts;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.melvitra.ovchip.R;
import com.melvitra.ovchip.database.User;

import java.util.List;

class AccountListAdapter extends ArrayAdapter<User> {

	private Context context;
	private LayoutInflater inflater;
	
	private Drawable userAuthenticated, userUnauthenticated;
	
	public AccountListAdapter(Context context, List<User> accounts) {
		super(context, R.layout.account_listitem, accounts);

		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		userAuthenticated = context.getResources().getDrawable(R.drawable.ic_user_authenticated);
		userUnauthenticated = context.getResources().getDrawable(R.drawable.ic_user_unauthenticated);
	}

	public View getView(int position, View v, ViewGroup parent) {
		// Rows of accounts
		UserViewHolder holder;

		if (v == null) { // Recycles xml views
			v = inflater.inflate(R.layout.account_listitem, null);

			holder = new UserViewHolder();
			holder.username = (CheckedTextView) v.findViewById(android.R.id.text1);
			
			// set proper drawable bounds
            Rect bounds = holder.username.getCompoundDrawables()[0].getBounds();
            userAuthenticated.setBounds(bounds);
            userUnauthenticated.setBounds(bounds);
            
			v.setTag(holder);
		} else {
			holder = (UserViewHolder) v.getTag();
		}

		holder.username.setText(getItem(position).getUsername());
		// A null password, or one shorter than two characters, counts as unauthenticated: "" and
		// "a" get that icon, while "ab" gets the authenticated one.
		Drawable dLeft = (getItem(position).getPassword() == null || getItem(position).getPassword().length() < 2 ? userUnauthenticated : userAuthenticated);
		holder.username.setCompoundDrawables(dLeft, null, null, null);

		return v;
	}

	private class UserViewHolder {
		public CheckedTextView username;
	}
	
	
}
