/*
 * Keeps home-screen widgets showing a card balance. A broadcast with the app's own data-updated
 * action makes onReceive look up every placed widget of this provider and run onUpdate, which
 * renders each id in turn through updateWidget. Each render builds a fresh RemoteViews whose tap
 * opens MainActivity. With premium it reads the lowest-weight card from the database; without
 * premium, with no card, or on a query error, it shows fixed resource strings instead.
 */
package com.melvitra.ovchip;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.List;

public class Widget extends AppWidgetProvider {
	
	// Triggered when a certain broadcast is sent
	@Override
	public void onReceive (Context context, Intent intent) {

		// Calling super first keeps the standard widget broadcasts dispatched to onUpdate and the
		// other callbacks; only the custom action is handled here.
		super.onReceive(context, intent);

		if ("com.melvitra.ovchip.DATA_UPDATED".equals(intent.getAction())) {

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget.class.getName());
			// Ids of all placed instances of this provider; an empty array leaves onUpdate with
			// nothing to do.
			int[] appWidgetIds = manager.getAppWidgetIds(thisAppWidget);
			this.onUpdate(context, manager, appWidgetIds);

		}

	}

	// Triggered when user sees widget for the first time
	@Override 
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateWidget(context, manager, appWidgetId, i);
		}
	} 

	/** 
	 * Update the widget, add some information and make sure to mark intent
	 */
	private static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId, int i) {
		// Get the latest saved information and put that in the presented TextView
		// Use intent to perform link
		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 and no flags; the whole widget layout opens MainActivity on tap.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		RemoteViews view = new RemoteViews(context.getPackageName(),R.layout.widget_2x1);
		view.setOnClickPendingIntent(R.id.widget_wrapper, pendingIntent);
		
		// We show current amount when available
		if (Statics.hasPremium(context) ) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM, HH:mm");
			DatabaseHelper dbh = OpenHelperManager.getHelper(context, DatabaseHelper.class);
			try {	
				Dao<Card,String> cd = dbh.getCardDao();				
				// Ascending weight order, so the card rendered below is the one with the smallest
				// weight.
				List<Card> cards = cd.queryBuilder().orderBy("weight", true).query();
				
				int cardsShown=0; 
				for (Card card: cards) {
					// Only the first card is rendered; cardsShown counts how many were shown.
					if(cardsShown > 0) break;
					
					// The decimal point becomes a comma after the currency sign: a balance
					// printing as 12.50 shows as 12,50.
					view.setTextViewText(R.id.widget_saldo, "\u20ac " + card.getBalance().toString().replace(".", ","));

					// Day and month without a year, for example 03/07, 14:05.
					view.setTextViewText(R.id.widget_lastupdate, sdf.format(card.getLastUpdate()));     
					cardsShown++;
				}
				// No cards stored yet, so the user is asked to update first.
				if(cardsShown==0) {
					view.setTextViewText(R.id.widget_saldo, context.getResources().getString(R.string.widget_notavailable));
					view.setTextViewText(R.id.widget_lastupdate, context.getResources().getString(R.string.widget_updatefirst));
				}
			} catch (SQLException e) {
				view.setTextViewText(R.id.widget_saldo, context.getResources().getString(R.string.widget_notavailable));
				view.setTextViewText(R.id.widget_lastupdate, context.getResources().getString(R.string.widget_errorfound));
			}
			
			// Pairs with getHelper above and runs after the catch, so the helper is released after
			// both a successful query and an SQL error.
			OpenHelperManager.releaseHelper();
		} else {
			view.setTextViewText(R.id.widget_saldo, context.getResources().getString(R.string.widget_notavailable));
			view.setTextViewText(R.id.widget_lastupdate, context.getResources().getString(R.string.widget_onlyforplus));
		}

		// Pushing the view replaces whatever that widget instance showed before.
		manager.updateAppWidget(appWidgetId, view);
		
	}
		
}
