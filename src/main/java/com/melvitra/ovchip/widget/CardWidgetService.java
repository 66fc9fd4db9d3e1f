/*
 * Supplies the rows of the card list widget from the ORMLite card table. The factory loads all
 * cards in onCreate and reconciles its list with the database in onDataSetChanged. getViewAt then
 * renders each card's name, last-update time and balance. The premium flag is read once at
 * construction, so getCount stays at zero for non-premium users for that factory's lifetime. Each
 * database access borrows the helper from OpenHelperManager and releases it afterwards.
 */
package com.melvitra.ovchip.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;
import com.melvitra.ovchip.database.Card;
import com.melvitra.ovchip.database.DatabaseHelper;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CardWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new CardListItemFactory(getApplicationContext(), intent);
	}

	private class CardListItemFactory implements RemoteViewsService.RemoteViewsFactory {
		private Context context;
		private boolean hasPremium;
		private List<Card> cards = new ArrayList<>();
		private int mAppWidgetId;
		/**
		 * Day/month/year plus 24-hour time, with a fixed English locale so the output does not
		 * vary by device.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.ENGLISH);
		private Comparator<Card> cardWeightComparator = new Comparator<Card>() {
			@Override
			public int compare(Card lhs, Card rhs) {
				// Orders by ascending weight. Equal weights return 0, and Collections.sort is
				// stable, so such cards keep their current relative order.
				return (lhs.getWeight() == rhs.getWeight() ? 0 : (lhs.getWeight() < rhs.getWeight() ? -1 : 1));
			}
		};

		public CardListItemFactory(Context context, Intent intent) {
			this.context = context;
			this.hasPremium = Statics.hasPremium(context);

			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		@Override
		public int getCount() {
			// Rows exist only for premium users; otherwise the list is empty and the widget's
			// empty view shows.
			return hasPremium ? cards.size() : 0;
		}

		@Override
		public long getItemId(int position) {
			// The card number with spaces removed becomes the numeric id, e.g. "1234 5678" gives
			// 12345678. Any other non-digit character, or a value too large for a long, makes
			// Long.valueOf throw NumberFormatException.
			return Long.valueOf(this.cards.get(position).getCardnumber().replace(" ", ""));
		}

		@Override
		public RemoteViews getLoadingView() {
			// Null lets the host show its default loading view.
			return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			final Card card = this.cards.get(position);

			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_cardlist_item);

			// Pass the card position to the click template
			final Intent fillInIntent = new Intent();
			// Merged into the list's click template, so tapping this row opens MainActivity with
			// its position.
			fillInIntent.putExtra(CardListWidget.EXTRA_LISTVIEW_ITEM_POSITION, position);
			rv.setOnClickFillInIntent(R.id.list_item, fillInIntent);

			/* Set the data for the widget (texts) */
			String lastUpdate = sdf.format(card.getLastUpdate());
			rv.setTextViewText(R.id.card_lastupdate, lastUpdate);
			rv.setTextViewText(R.id.card_number, card.getName());

			// The decimal point in the balance's string form becomes a comma, e.g. 12.5 becomes
			// 12,5, before it fills the widget_balance format string.
			String balance = card.getBalance().toString().replace(".", ",");
			rv.setTextViewText(R.id.card_balance, String.format(getResources().getString(R.string.widget_balance), balance));

			return rv;
		}

		@Override
		public int getViewTypeCount() {
			// Every row uses the single widget_cardlist_item layout.
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(CardWidgetService.this.getApplicationContext(), DatabaseHelper.class);

			try {
				Dao<Card, String> cardDao = databaseHelper.getCardDao();
				// Initial load keeps storage order; sorting only happens in onDataSetChanged.
				List<Card> cards = cardDao.queryForAll();
				this.cards.addAll(cards);
			} catch (SQLException e) {
				// A failed query leaves the list empty and only logs the error.
				Crashlytics.logException(e);
			}

			// Each getHelper is paired with a release to keep the helper's reference count
			// balanced.
			OpenHelperManager.releaseHelper();
		}

		@Override
		public void onDataSetChanged() {
			DatabaseHelper databaseHelper = OpenHelperManager.getHelper(CardWidgetService.this.getApplicationContext(), DatabaseHelper.class);

			try {
				Dao<Card, String> cardDao = databaseHelper.getCardDao();
				// The query asks for weight order, but the final order comes from the sort after
				// the merge.
				List<Card> dbCards = cardDao.queryBuilder().orderBy("weight", true).query();

				// Remove cards that are no longer in dbCards
				Iterator<Card> iter = this.cards.iterator();
				// Matching relies on Card's equals through contains and indexOf. Cards no longer
				// in the database are dropped first.
				while (iter.hasNext()) {
					Card card = iter.next();
					if (!dbCards.contains(card)) {
						iter.remove();
					}
				}

				// Merge the 2 lists
				for (Card dbCard : dbCards) {
					// Known cards keep their object and are refreshed in place from the database;
					// new rows are appended. Each contains and indexOf is a linear scan, so the
					// merge grows quadratically with the card count.
					if (this.cards.contains(dbCard)) {
						Card card = this.cards.get(this.cards.indexOf(dbCard));
						cardDao.refresh(card);
					} else {
						this.cards.add(dbCard);
					}
				}

			} catch (SQLException e) {
				Crashlytics.logException(e);
			} finally {
				// The helper is released even when the query throws.
				OpenHelperManager.releaseHelper();
			}

			// Sorting after the merge moves appended cards into weight order. If the query failed,
			// the unchanged list is still sorted.
			Collections.sort(this.cards, cardWeightComparator);
		}

		@Override
		public void onDestroy() {

		}
	}
}
