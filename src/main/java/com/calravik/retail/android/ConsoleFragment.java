/*
 * Shows a diagnostics console page in a WebView, built the same way for a support-library fragment
 * and for a platform fragment through NativeFragment.createView. The view is inflated,
 * pull-to-refresh is wired to reload, and the first load starts at once with the spinner showing.
 * Each load asks the NotificationHandler for a ConsoleState and turns it into HTML, either from
 * its message alone or through ConsoleHtmlRenderer. Then, on the UI thread, it puts that HTML into
 * the WebView and stops the spinner.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calravik.retail.android.internal.model.ConsoleState;
import com.calravik.retail.android.internal.notifications.CallbackTask;
import com.calravik.retail.android.internal.notifications.NotificationHandler;
import com.calravik.retail.android.internal.render.ConsoleHtmlRenderer;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ConsoleFragment extends Fragment {

	/**
	 * Shared by every load: a 24-hour time, then the US English short month name, the day of the
	 * month and a four-digit year, separated by spaces.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);

	public static ConsoleFragment newInstance() {
		return new ConsoleFragment();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
								   Bundle savedInstanceState) {
		// Builds the view with the platform-fragment helper, so both fragment types show the same
		// layout and behave alike.
		return NativeFragment.createView(inflater, container, getActivity());
	}

	public static final class NativeFragment extends android.app.Fragment {

		public static NativeFragment newInstance() {
			return new NativeFragment();
		}

		private static View createView(LayoutInflater inflater, ViewGroup group, final Activity activity) {
			View view = inflater.inflate(R.layout.plot_console_fragment, group, false);

			final WebView webView = view.findViewById(R.id.plot_console_web_view);
			final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipe_refresh);

			// The listener is wired before the first load, so a pull during or after it starts
			// another load into the same WebView, activity and spinner.
			registerRefreshListener(webView, activity, refreshLayout);
			// The spinner is shown before the first load. It is cleared in the callback's UI-thread
			// runnable, or by loadContent when nothing is loaded.
			refreshLayout.setRefreshing(true);
			loadContent(webView, activity, refreshLayout);

			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new WebViewClient());
			return view;
		}

		@Override
		public final void onResume() {
			super.onResume();
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		    return createView(inflater, container, getActivity());
		}

		public static void registerRefreshListener(final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout) {
			refreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public final void onRefresh() {
							loadContent(webView, activity, refreshLayout);
						}
					}
			);
		}

		/**
		 * If the handler is not active, no task is queued: the callback never runs, and the
		 * spinner is cleared here.
		 */
		private static void loadContent(final WebView webView, final Activity activity, final SwipeRefreshLayout refreshLayout) {
			NotificationHandler notifHandler = NotificationProvider.getInstance(activity)
					.getNotificationHandler();

			NotificationHandler.Callback callback = new NotificationHandler.Callback() {
				@Override
				public final void onNotifications(final ConsoleState state) {
					final String html;

					// With no status, the page is just the state's message text. Otherwise every
					// field below is formatted and passed to the renderer, and each absent value
					// becomes an empty string.
					if (state.status.isEmpty())
					{
					    html = state.message.get();
					}
					else
					{
						String lastTriggerDate = state.lastTriggerDate.isEmpty()
								? ""
								: dateFormat.format(state.lastTriggerDate.get());
						String nextTriggerDate = state.nextTriggerDate.isEmpty()
								? ""
								: dateFormat.format(state.nextTriggerDate.get());
						String lastUpdateCampaignsDate = state.lastUpdateCampaignsDate.isEmpty()
								? ""
								: dateFormat.format(state.lastUpdateCampaignsDate.get());
						String lastUpdateBeaconsDate = state.lastUpdateBeaconsDate.isEmpty()
								? ""
								: dateFormat.format(state.lastUpdateBeaconsDate.get());
						// Location is shown as latitude and longitude joined by a comma, and
						// accuracy as a whole number of metres, so 12.6 becomes "13m". Both are
						// empty when no location is known.
						String lastLocation = state.lastLocation.isEmpty()
								? ""
								: state.lastLocation.get().getLatitude() + "," +  state.lastLocation.get().getLongitude();
						String lastAccuracy = state.lastLocation.isEmpty()
								? ""
								: Math.round(state.lastLocation.get().accuracy) + "m";
						html = ConsoleHtmlRenderer.render(state.status.get(),
								nextTriggerDate, lastTriggerDate, lastLocation, lastAccuracy, lastUpdateCampaignsDate, lastUpdateBeaconsDate);
					}

					// The WebView and the spinner are changed only through runOnUiThread, whatever
					// thread delivers the state. The spinner stops right after the new page is
					// handed to the WebView.
					activity.runOnUiThread(
							new Runnable() {
								@Override
								public final void run() {
									webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
									refreshLayout.setRefreshing(false);
								}
							}
					);
				}
			};
			// only dispatch while the handler is active
			if (notifHandler.enabled) {
				notifHandler.stateSettings.execute(new CallbackTask(notifHandler, callback));
			} else {
				refreshLayout.setRefreshing(false);
			}
		}
	}
}
