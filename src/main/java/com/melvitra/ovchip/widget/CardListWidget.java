/*
 * Home-screen widget provider that shows the stored cards as a list. onUpdate builds a RemoteViews
 * for each widget id, wiring the list to CardWidgetService through an adapter intent and routing
 * taps to MainActivity. onReceive turns two refresh broadcasts into a data-changed notice, so the
 * service's factory reloads its rows.
 */
package com.melvitra.ovchip.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.melvitra.ovchip.MainActivity;
import com.melvitra.ovchip.R;
import com.melvitra.ovchip.Statics;

/**
 * Implementation of App Widget functionality.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CardListWidget extends AppWidgetProvider {
	/**
	 * Extra that each row's fill-in intent adds to the list's click template, carrying the tapped
	 * row's position to MainActivity.
	 */
	public static final String EXTRA_LISTVIEW_ITEM_POSITION = "extra_cardposition";
	/**
	 * Broadcast action that, like the DATA_UPDATED action, makes onReceive reload the list of
	 * every instance of this widget.
	 */
	public static final String INTENT_CARDS_CHANGED = "com.melvitra.ovchip.CARDS_CHANGED";

	@Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // For either refresh action, all widget ids of this provider are looked up and their
            // list views told their data changed, which drives onDataSetChanged in the factory.
            if (mgr != null &&
                    ("com.melvitra.ovchip.DATA_UPDATED".equals(intent.getAction()) ||
                            INTENT_CARDS_CHANGED.equals(intent.getAction()))) {

                ComponentName cn = new ComponentName(context.getPackageName(), CardListWidget.class.getName());
                int[] appWidgetIds = mgr.getAppWidgetIds(cn);
                mgr.notifyAppWidgetViewDataChanged(appWidgetIds, android.R.id.list);
            }
            // Base-class dispatch to onUpdate and the other callbacks happens only on HONEYCOMB or
            // later, because it sits inside the version check.
            super.onReceive(context, intent);
        }
    }


    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
	    // Each widget id gets its own freshly built view tree.
	    for (int i = 0; i < appWidgetIds.length; i++) {
		    int appWidgetId = appWidgetIds[i];
		    updateWidget(context, appWidgetManager, appWidgetId, i);
	    }
    }

	@SuppressLint("NewApi")
	private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
	                                 int appWidgetId, int index) {
		// Construct the RemoteViews object
		RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_cardlist);

		// Without premium the factory reports zero rows, so the empty view is shown, and here it
		// is given the widget_list_onlyplus text.
		if (!Statics.hasPremium(context)) {
			remoteView.setTextViewText(android.R.id.empty, context.getResources().getString(R.string.widget_list_onlyplus));
		}
		Intent openActivity = new Intent(context, MainActivity.class);
		PendingIntent openActivityPending = PendingIntent.getActivity(context, 0, openActivity, 0);
		// Taps on the header text and on the empty view both open MainActivity.
		remoteView.setOnClickPendingIntent(R.id.text, openActivityPending);
		remoteView.setOnClickPendingIntent(android.R.id.empty, openActivityPending);

		Intent intent = new Intent(context, CardWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent equality ignores extras, so the intent, widget id included, is encoded into its
		// own data URI. That makes each widget's adapter intent distinct; without it, widgets
		// could share one factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// setRemoteAdapter introduced in API 14. Deprecates setRemoteAdapter(int, int, intent)
			remoteView.setRemoteAdapter(android.R.id.list, intent);
		} else {
			remoteView.setRemoteAdapter(appWidgetId, android.R.id.list, intent);
		}
		// The empty view appears whenever the adapter reports zero items.
		remoteView.setEmptyView(android.R.id.list, android.R.id.empty);

		// Set the pending intent template
		Intent startActivity = new Intent(context, MainActivity.class);
		// Template that each row's fill-in intent completes with its position extra.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteView.setPendingIntentTemplate(android.R.id.list, pIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, remoteView);

	}
}
