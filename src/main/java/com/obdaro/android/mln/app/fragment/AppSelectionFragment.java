/*
 * Lets the user pick an app by typing its name into an autocomplete field, with suggestions drawn
 * from an app list fetched with the given username and password. onStart asks the hosting
 * activity, which must implement Host, for an AppListLoginInteractor and requests the list unless
 * the adapter already holds it. onStop cancels any request still running. A successful result is
 * reordered so the previously saved app comes first, loaded into the adapter, and then the field
 * fades in with its dropdown open. Choosing a row, or pressing done with text entered, reports the
 * app id to the host.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AppSelectionFragment extends Fragment implements AppListLoginInteractor.Receiver {
    public static final String TAG = AppSelectionFragment.class.getSimpleName();

    private static final String ARG_DISMISSIBLE = TAG + ".ARG_DISMISSIBLE";
    private static final String ARG_USERNAME = TAG + ".ARG_USERNAME";
    private static final String ARG_PASSWORD = TAG + ".ARG_PASSWORD";

    /**
     * Backs the dropdown; its item count also shows whether the app list has already been loaded.
     */
    private ArrayAdapter<AppInfoWrapper> appNameAdapter;
    private AutoCompleteTextView entryText;
    private ProgressBar progressBar;

    @Nullable
    private AppListLoginInteractor listLoginInteractor;
    private boolean dismissible;
    private String username;
    private String password;

    public static AppSelectionFragment newFragment(boolean dismissible, String username, String password) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_DISMISSIBLE, dismissible);
        // The credentials travel in the arguments bundle so they are available again if the
        // fragment is recreated.
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        AppSelectionFragment toReturn = new AppSelectionFragment();
        toReturn.setArguments(args);
        return toReturn;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        dismissible = bundle.getBoolean(ARG_DISMISSIBLE);
        username = bundle.getString(ARG_USERNAME);
        password = bundle.getString(ARG_PASSWORD);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        View toReturn = inflater.inflate(R.layout.fragment_app_selection, container, false);
        entryText = (AutoCompleteTextView) toReturn.findViewById(R.id.enter_app_name);
        progressBar = (ProgressBar) toReturn.findViewById(R.id.progress);
        appNameAdapter = createAdapter(context);
        entryText.setAdapter(appNameAdapter);

        // When the layout has the optional popup_space view, it sets where the dropdown sits and
        // how big it is.
        View popupContainer = toReturn.findViewById(R.id.popup_space);
        if(popupContainer != null) {
            popupContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Example: a space 600 px tall with 40 px top padding gives a 40 px offset and
                    // a 560 px dropdown, as wide as the space.
                    int dropHeight = v.getMeasuredHeight();
                    entryText.setDropDownVerticalOffset(v.getPaddingTop());
                    entryText.setDropDownHeight(dropHeight - v.getPaddingTop());
                    entryText.setDropDownWidth(v.getMeasuredWidth());
                    entryText.requestLayout();
                }
            });
        }

        entryText.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter's current items, which may be filtered.
                        AppInfoWrapper selectionFinished = appNameAdapter.getItem(position);
                        completeSelection(selectionFinished);
                    }
                }
        );
        entryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Accepts the IME done action, or a key-down event that arrives with action id
                    // 0 (IME_ACTION_UNSPECIFIED).
                    if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == 0)) {
                        CharSequence text = v.getText();
                        // Empty text dismisses the fragment; otherwise the first remaining
                        // suggestion is chosen. With no suggestions nothing happens, though the
                        // event is still consumed.
                        if (text == null || text.length() == 0) {
                            dismiss();
                        } else if (appNameAdapter.getCount() > 0) {
                            completeSelection(appNameAdapter.getItem(0));
                        }
                        handled = true;
                    }
                    return handled;
                }
            }
        );
        // A clickable root consumes touches, so they do not reach views beneath the fragment.
        toReturn.setClickable(true);
        return toReturn;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the adapter already has items, the list was loaded earlier, so returning to the
        // fragment skips another request.
        if(appNameAdapter.getCount() == 0) {
            showLoading();
            Host activity = getHostingActivity();
            // getHostingActivity throws IllegalStateException when the activity does not implement
            // Host.
            listLoginInteractor = activity.getLoginInteractor();
            listLoginInteractor.requestApps(username, password, this);
        } else {
            showEntryField();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(listLoginInteractor != null) {
            // Cancels a request still in flight; because the adapter stays empty, the next onStart
            // requests the list again.
            listLoginInteractor.cancelRequest();
            listLoginInteractor = null;
        }
    }

    @Override
    public void onLoginSuccess(List<AppDescription> appInfoList) {
        // Clearing the field first marks the request as finished, so onStop will not try to cancel
        // it.
        listLoginInteractor = null;
        setAvailableApps(appInfoList);
        showEntryField();
    }

    @Override
    public void onLoginFailed() {
        listLoginInteractor = null;
        // On failure the progress bar stays visible, and the request is retried only by the next
        // onStart, since the adapter is still empty.
        Toast.makeText(getActivity(), "Failed to get app list", Toast.LENGTH_SHORT).show();
    }

    private void completeSelection(AppInfoWrapper selectionFinished) {
        Activity activity = getActivity();
        // The selection is ignored when detached, because hiding the keyboard and reaching the
        // host both need the activity.
        if (activity != null) {
            hideInputMethod(activity);
            Host hostingContext = getHostingActivity();
            hostingContext.onAppSelected(selectionFinished.id);
        }
    }

    private void setAvailableApps(List<AppDescription> appInformation) {
        Optional<String> savedAppId = Optional.absent();
        Context context = getActivity();
        if (context != null) {
            savedAppId = MobileLocalNews.getInstance(getActivity()).getSavedAppId();
        }
        FluentIterable<AppDescription> adapterBackings = null;
        if (savedAppId.isPresent()) {
            String appId = savedAppId.get();
            int previouslySelectedIndex = -1;
            int numberOfApps = appInformation.size();
            // Linear search that stops at the first app whose id equals the saved id.
            for (int i = 0; i < numberOfApps; ++i) {
                String id = appInformation.get(i).getId();
                if (appId.equals(id)) {
                    previouslySelectedIndex = i;
                    break;
                }
            }

            // A saved id that matches an app moves that app to the front, so [A, B, C, D] with C
            // saved becomes [C, A, B, D]. Only the first match moves, and with no match or no
            // saved id the original order is kept.
            if (previouslySelectedIndex > -1) {
                adapterBackings = FluentIterable.from(ImmutableList.of(appInformation.get(previouslySelectedIndex)))
                        .append(appInformation.subList(0, previouslySelectedIndex))
                        .append(appInformation.subList(previouslySelectedIndex + 1, appInformation.size()));
            }
        }
        if(adapterBackings == null) {
            adapterBackings = FluentIterable.from(appInformation);
        }

        // Each description becomes a wrapper whose toString is the name, and the adapter displays
        // and filters on that name.
        List<AppInfoWrapper> wrappedinfo = adapterBackings.transform(AppInfoWrapper.CONVERTER).toList();
        // Clearing before adding keeps a repeated result from duplicating rows.
        appNameAdapter.clear();
        appNameAdapter.addAll(wrappedinfo);
        appNameAdapter.notifyDataSetChanged();
    }
    private void showLoading() {
        entryText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showEntryField() {
        progressBar.setVisibility(View.GONE);
        entryText.setVisibility(View.VISIBLE);
        entryText.clearAnimation();
        entryText.animate().alpha(1.0f)
                .setDuration(300L)
                .start();
        entryText.showDropDown();
        // The same text is set again so the field processes it against the newly loaded adapter,
        // and the caret is moved back to the end.
        String text = entryText.getText().toString();
        entryText.setText(text);
        entryText.setSelection(text.length());
        entryText.requestFocus();
        Context context = getActivity();
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Shows the keyboard so the user can type at once; the check above skips this when
            // detached.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        }

    }

    private void hideInputMethod(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case hiding the keyboard is skipped.
        if (imm != null) {
            imm.hideSoftInputFromWindow(entryText.getWindowToken(), 0);
        }
    }

    private boolean dismiss() {
        // A non-dismissible fragment ignores the request and returns false. Otherwise the keyboard
        // is hidden and the host, if it implements Host, removes the search.
        if (dismissible) {
            Activity activity = getActivity();
            hideInputMethod(activity);
            if (activity instanceof Host) {
                ((Host) activity).removeSearch();
            }
        }
        return dismissible;
    }

    private Host getHostingActivity() {
        final Activity activity = getActivity();
        // Throws IllegalStateException when detached or when the activity does not implement Host,
        // so callers can rely on getting a non-null Host.
        Preconditions.checkState(activity != null && activity instanceof Host, "Containing activity must implement Host");
        return (Host) activity;
    }

    private ArrayAdapter<AppInfoWrapper> createAdapter(Context context) {
        ArrayAdapter<AppInfoWrapper> appNameAdapter = new ArrayAdapter<AppInfoWrapper>(context,
                R.layout.app_list_cell_layout,
                R.id.text) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View cellView = super.getView(position, convertView, parent);
                // The icon view is cached in the cell's tag under R.id.icon so recycled cells skip
                // findViewById.
                ImageView icon = (ImageView) cellView.getTag(R.id.icon);
                if (icon == null) {
                    icon = (ImageView) cellView.findViewById(R.id.icon);
                    cellView.setTag(R.id.icon, icon);
                }
                AppInfoWrapper appInfo = getItem(position);
                String iconUri = appInfo.iconUri;
                // An empty string becomes null because Picasso accepts a null path, showing the
                // placeholder, but rejects an empty one with an exception.
                if (Strings.isNullOrEmpty(iconUri)) {
                    iconUri = null;
                }
                // fit and centerInside scale the image to the icon view's size without cropping.
                Picasso.with(cellView.getContext())
                        .load(iconUri)
                        .placeholder(R.drawable.image_placeholder)
                        .fit()
                        .centerInside()
                        .into(icon);
                return cellView;
            }
        };
        return appNameAdapter;
    }

    private static class AppInfoWrapper {
        /**
         * Used by setAvailableApps to map each AppDescription to a wrapper.
         */
        public static Function<AppDescription, AppInfoWrapper> CONVERTER = new Function<AppDescription, AppInfoWrapper>() {
            @Override
            public AppInfoWrapper apply(AppDescription input) {
                return new AppInfoWrapper(
                        input.getName(),
                        input.getId(),
                        input.getIconUrl());
            }
        };

        final String name;
        final String id;
        @Nullable
        final String iconUri;

        public AppInfoWrapper(String name, String id, @Nullable String iconUri) {
            this.name = name;
            this.id = id;
            this.iconUri = iconUri;
        }

        @Override
        public String toString() {
            // ArrayAdapter uses toString both for the cell text and for matching typed text, so
            // the name is what users see and search on.
            return name;
        }
    }

    /**
     * Contract the hosting activity must fulfil: supplying the interactor, removing this search
     * view, and receiving the chosen app id.
     */
    public interface Host {
        AppListLoginInteractor getLoginInteractor();
        void removeSearch();
        void onAppSelected(String appId);
    }
}
