/*
 * Headless fragment that adds a notifications action to the host's options menu and shows the
 * pending alert count as a badge on its icon. In onActivityCreated it wires an AlertIconPresenter
 * to a content alert service, which includes the weather manager, and to the push notification
 * stream, for the URI passed to newInstance. The presenter is refreshed and attached in onStart
 * and detached in onStop. While attached, it calls back setAlertCount to redraw the badge or
 * openCategory to navigate. Tapping the menu item is forwarded to presenter.launchAlert.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.AlertIconPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.NotificationCountDrawable;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AlertIconOptionsFragment extends Fragment implements AlertIconPresenter.View {
    public static final String TAG = AlertIconOptionsFragment.class.getSimpleName();

    private AlertIconPresenter presenter;

    private MlnUri contentUri;
    private static final String ARG_NOTIFICATION_URI = TAG + ".ARG_NOTIFICATION_URI";
    /**
     * Created once in onCreateView and reused as the menu icon; setAlertCount changes it in place.
     */
    private NotificationCountDrawable badgeDrawable;
    @DrawableRes
    private final int EMPTY_ICON =  R.drawable.push_btn_empty;
    @DrawableRes
    private final int NOTIFICATION_ICON = R.drawable.push_btn;

    public static AlertIconOptionsFragment newInstance(MlnUri notificationUri) {
        Bundle args = new Bundle();
        // The URI is stored as a Serializable so it comes back when the framework recreates the
        // fragment from its arguments.
        args.putSerializable(ARG_NOTIFICATION_URI, notificationUri);

        AlertIconOptionsFragment fragment = new AlertIconOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        contentUri = (MlnUri) args.getSerializable(ARG_NOTIFICATION_URI);
        // Fails fast with a NullPointerException when the fragment was built without a URI.
        Preconditions.checkNotNull(contentUri, "Unable to create fragment without specifying notification uri");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The null check keeps the same drawable, and its current count, when the view is
        // recreated. No view is returned, so the fragment only contributes a menu item.
        if (badgeDrawable == null) {
            badgeDrawable = new NotificationCountDrawable(context, Optional.<String>absent(), EMPTY_ICON, false);
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity();
        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        ContentAlertService alertService = new ContentAlertService.Builder(MobileLocalNews.getContentRetriever())
                .addManager(MobileLocalNews
                        .getWeatherModule()
                        .getManager())
                .build();
        ContentAlertInteractor interactor = new ContentAlertInteractor.Impl(alertService, prefs);
        PushNotificationInteractor pushInteractor = new PushNotificationInteractor.Impl(
                MobileLocalNews.getPushModule().getNotificationObservable()
        );
        // The presenter exists only from this point on, so onStart and the menu callbacks rely on
        // onActivityCreated having run first.
        presenter = new AlertIconPresenter(contentUri, interactor, pushInteractor);
        // Without this call the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Attaching here and detaching in onStop limits view callbacks to the started period,
        // which the activity check in setAlertCount relies on.
        presenter.refreshAlerts();
        presenter.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item is added only when an activity is attached, because getString needs one.
        if (getActivity() != null) {
            menu.add(0, R.id.menu_notification_id, Menu.CATEGORY_SECONDARY, getString(R.string.notifications))
                .setTitle(getString(R.string.notifications))
                .setIcon(badgeDrawable)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        // Only the notification item is consumed here; other ids go to the default handling.
        if (item.getItemId() == R.id.menu_notification_id) {
            presenter.launchAlert();
            retVal = true;
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    private void invalidateOptionsMenu() {
        FragmentManager fragmentManager = getFragmentManager();

        // getFragmentManager can be null once the fragment is detached, so the menu is rebuilt
        // only while the fragment is attached.
        if (fragmentManager != null) {
            fragmentManager.invalidateOptionsMenu();
        }
    }

    @Override
    public void setAlertCount(int numberOfAlerts) {
        String countText = null;
        // Examples: 0 gives no text and the empty icon, 3 gives "3" and 12 gives "9+", both with
        // the filled icon.
        if (numberOfAlerts == 0) {
            countText = null;
        } else if (numberOfAlerts <= 9) {
            countText = Integer.toString(numberOfAlerts);
        } else {
            countText = "9+";
        }
        int icon;
        if (countText != null) {
            icon = NOTIFICATION_ICON;
        } else {
            icon = EMPTY_ICON;
        }

        // Throws NullPointerException if called while detached; the presenter is detached in
        // onStop to avoid that.
        Context context = Preconditions.checkNotNull(getActivity(),
                "setAlertCount shouldn't be called if we are detached from the activity");
        badgeDrawable.setText(Optional.fromNullable(countText));
        badgeDrawable.setIcon(context, icon);
        // Rebuilding the menu re-adds the item with the updated drawable.
        invalidateOptionsMenu();

    }

    @Override
    public void openCategory(MlnUri category) {
        Context context = getActivity();
        // Navigation is skipped when no activity is attached.
        if (context != null) {
            Intent intent = MlnUriIntents.forCategory(context, category);
            context.startActivity(intent);
        }
    }
}
