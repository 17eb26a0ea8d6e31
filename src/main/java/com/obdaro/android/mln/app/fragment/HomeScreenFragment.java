/*
 * Shows the home-screen stream as a grid of cells in a RecyclerView, driven by a presenter that
 * the host activity supplies. onCreateView builds the grid, the margin decoration and two data
 * observers. onStart creates the adapter and tint hook once, reapplies any restored style, wires
 * the span lookup, hooks and observers, then attaches to the presenter; onStop undoes those steps.
 * The presenter pushes column counts, data edits, style names and the active style back through
 * the View methods. onActivityCreated must run before onStart, since onStart uses the presenter it
 * stores.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.app.presenter.HomeScreenPresenter;
import com.obdaro.android.mln.app.ui.homescreen.SelectorStyleType;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamAdapter;
import com.obdaro.android.mln.app.ui.stream.adapter.StreamData;
import com.obdaro.android.mln.app.ui.stream.adapter.hookable.StreamTintHook;
import com.obdaro.android.mln.app.ui.stream.adapter.preparable.PreparingStreamDataAdapter;
import com.obdaro.android.mln.app.ui.stream.util.CellAdapterSpanLookup;
import com.obdaro.android.mln.app.ui.stream.util.StreamExtensionBuilder;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.views.MarginItemDecoration;
import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.android.tools.rx.RxBus;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("Guava")
public class HomeScreenFragment extends Fragment implements HomeScreenPresenter.View {
    public static final String TAG = HomeScreenFragment.class.getSimpleName();
    /**
     * Bundle key for activeStyleName, prefixed with TAG so it stays distinct from other keys in
     * the same instance state.
     */
    private static final String SS_ACTIVE_STYLE = TAG + ".SS_ACTIVE_STYLE";

    /**
     * The host activity must implement this; onActivityCreated checks it and takes the presenter
     * from it.
     */
    public interface HomeScreenHost {
        HomeScreenPresenter getPresenter();
    }

    /**
     * Starts empty, so the style submenu is removed until setStyles supplies names; positions in
     * this list double as the item ids of that submenu.
     */
    private List<String> styleList = Collections.emptyList();
    private HomeScreenPresenter presenter;
    private PreparingStreamDataAdapter adapter;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private CellAdapterSpanLookup lookup;
    private StreamTintHook tinter;
    private String activeStyleName;
    /**
     * Assigned in createAdapter, so it exists only once onStart has created the adapter.
     */
    private RxBus<String> refreshAlertsBus;
    /**
     * Both observers are built in onCreateView, registered on the adapter in each onStart and
     * unregistered in each onStop.
     */
    private RecyclerView.AdapterDataObserver decorationObserver;
    private RecyclerView.AdapterDataObserver scrollObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_homescreen, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler);

        // Starts at two spans; setColumns changes the count once the presenter calls it.
        layoutManager = new GridLayoutManager(inflater.getContext(), 2, GridLayoutManager.VERTICAL, false);
        Resources res = getResources();
        float gutterSize = res.getDimension(R.dimen.stream_inner_padding);
        float outdentSize = res.getDimension(R.dimen.stream_outer_padding);
        // Outer padding and the inner gutter come from dimension resources and feed the
        // decoration's spacing specs.
        MarginItemDecoration itemDecoration = new MarginItemDecoration(
                MarginItemDecoration.Spec.newSpec(outdentSize).withMid(gutterSize),
                MarginItemDecoration.Spec.newSpec(outdentSize).withMid(gutterSize)
        );

        decorationObserver = itemDecoration.createOffsetInvalidator(recyclerView);
        scrollObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // Items inserted at the first visible position: scroll so they are shown.
                int startPosition = layoutManager.findFirstVisibleItemPosition();
                // Example: if the first visible position is 0 and items are inserted at 0, the
                // grid scrolls to 0 so the new items show rather than staying scrolled to the
                // previous first item.
                if (startPosition == positionStart) {
                    recyclerView.scrollToPosition(positionStart);
                }
            }
        };

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        Preconditions.checkState(activity != null && activity instanceof HomeScreenHost,
                "Activity must implement HomePageHost");
        // Only a restored state carries a style; it is applied to the presenter later, in onStart.
        if (savedInstanceState != null) {
            activeStyleName = savedInstanceState.getString(SS_ACTIVE_STYLE, null);
        }

        presenter = ((HomeScreenHost) activity).getPresenter();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter and tint hook outlive stop and start, so they are built only on the first
        // start of this fragment instance.
        if (adapter == null) {
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
        }
        if (tinter == null) {
            tinter = new StreamTintHook(AppColorUtils.getDefaultTint().color);
        }

        // Reapplies a saved or earlier selected style before the presenter is attached.
        if (!Strings.isNullOrEmpty(activeStyleName)) {
            presenter.setStyle(activeStyleName);
        }
        // On later starts the existing lookup gets the adapter back, since onStop cleared it.
        if (lookup == null) {
            lookup = new CellAdapterSpanLookup(1, adapter);
            layoutManager.setSpanSizeLookup(lookup);
        } else {
            lookup.setAdapter(adapter);
        }
        // Hooks and observers are added here and removed in onStop, so each start registers them
        // afresh without piling up duplicates.
        adapter.addHook(tinter);
        adapter.registerAdapterDataObserver(decorationObserver);
        adapter.registerAdapterDataObserver(scrollObserver);
        // Attached last so data the presenter pushes finds the adapter, lookup, hooks and
        // observers in place.
        presenter.attach(this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenter != null) {
            presenter.detach();
        }

        // Each step is null-guarded because onStop may run without onStart having set these
        // fields.
        if (lookup != null) {
            lookup.clear();
        }
        if (adapter != null) {
            if (decorationObserver != null) {
                adapter.unregisterAdapterDataObserver(decorationObserver);
            }
            if (scrollObserver != null) {
                adapter.unregisterAdapterDataObserver(scrollObserver);
            }
            adapter.clearHooks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SS_ACTIVE_STYLE, activeStyleName);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.homepage_debug, menu);
        // The hacks item is always removed; only the style group may stay.
        menu.removeItem(R.id.menu_hacks);

        // The style submenu is built only in TEST_MODE builds with at least one style name;
        // otherwise the whole group is dropped.
        if (BuildConfig.TEST_MODE && !styleList.isEmpty()) {
            MenuItem menuItem = menu.findItem(R.id.style_group);
            // i serves as both item id and order, so the third style gets id 2 and
            // onOptionsItemSelected maps it back to styleList.get(2).
            int i = 0;
            SubMenu styleMenu = menuItem.getSubMenu();
            for (String styleName : styleList) {
                String title;
                int icon;
                SelectorStyleType style = SelectorStyleType.parseStyle(styleName);
                boolean active = styleName.equals(activeStyleName);
                // Any style that is not one of the three named cases falls to the Featured Stories
                // title and icon.
                switch (style) {
                    case POWER_STRIP:
                        title = "Power Strip";
                        icon = R.drawable.power_strip_icn;
                        break;
                    case TILES:
                        title = "Tiles";
                        icon = R.drawable.tiles_icn;
                        break;
                    case THE_HIGHLIGHTER:
                        title = "The Highlighter";
                        icon = R.drawable.the_highlighter_icn;
                        break;
                    default:
                        title = "Featured Stories";
                        icon = R.drawable.featured_stories_icn;
                }
                MenuItem item = styleMenu.add(R.id.style_group, i, i, title);
                // The active style gets a tinted drawable and a check mark; the others get the
                // plain icon resource.
                if (active) {
                    Drawable icn = getResources().getDrawable(icon);
                    ColorFilter tintFilter = AppColorUtils.createTintFilter();
                    icn.setColorFilter(tintFilter);
                    item.setIcon(icn);
                    item.setChecked(true);
                } else {
                    Drawable icn = getResources().getDrawable(icon);
                    icn.clearColorFilter();
                    item.setIcon(icon);
                }
                i++;
            }

        } else {
            menu.removeItem(R.id.style_group);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Resetting to the default leaves handled false, so the superclass also sees this item.
        if (item.getItemId() == R.id.layout_menu_use_default) {
            if (presenter != null) {
                presenter.setStyle(null);
            }
        } else if (item.getGroupId() == R.id.style_group) {
            // The item id is the index into styleList assigned when the submenu was built.
            String s = styleList.get(item.getItemId());
            if (presenter != null) {
                presenter.setStyle(s);
            }
            handled = true;
        } else if (item.getItemId() == R.id.toggle_wx_visible) {
            if (presenter != null) {
                presenter.toggleWeatherVisibility();
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void setColumns(int columns) {
        // The layout manager and the lookup must get the same count so span sizes match the grid.
        layoutManager.setSpanCount(columns);
        lookup.setColumns(columns);
    }

    @Override
    public void setData(List<StreamData> data) {
        adapter.setData(data);
    }

    @Override
    public void insertData(int position, StreamData data) {
        adapter.addData(position, data);
    }

    @Override
    public void removeData(int position) {
        adapter.removeData(position);
    }

    @Override
    public void refreshAlerts() {
        // Both the content alert and live-tile alert extensions subscribe to this bus, so one
        // message makes both refresh.
        refreshAlertsBus.send("refresh");
    }

    @Override
    public void setStyles(List<String> styleNames) {
        // Copied into an immutable list, so later changes to the caller's list do not reach the
        // menu; ImmutableList.copyOf throws on null elements.
        styleList = ImmutableList.copyOf(styleNames);
    }

    @Override
    public void setActiveStyle(String styleName) {
        activeStyleName = styleName;
        FragmentActivity a = getActivity();
        if (a != null) {
            // Invalidating makes onCreateOptionsMenu run again so the check mark and tinted icon
            // move to the new style.
            ActivityCompat.invalidateOptionsMenu(a);
        }
    }

    /**
     * Builds the stream adapter from the application's content, settings, weather and network
     * services, each stream extension getting the service it needs.
     */
    private PreparingStreamDataAdapter createAdapter() {
        ContentRetriever cr = MobileLocalNews.getContentRetriever();
        SettingRetriever sr = MobileLocalNews.getSettingRetriever();
        WeatherModule wm = MobileLocalNews.getWeatherModule();
        ContentAlertService cas = new ContentAlertService.Builder(cr)
                .addManager(wm.getManager())
                .build();
        // A missing LIVE_TILE_URL setting yields a null URL for the live-tile alert service.
        String liveTileUrl = (String) sr.getSettingForKey("LIVE_TILE_URL").orNull();

        AppAlertService aas = new AppAlertService(
                MobileLocalNews.getNetworkService(),
                liveTileUrl
        );
        // A new bus is made with each adapter; refreshAlerts sends to it.
        refreshAlertsBus = RxBus.publishBus("Alert refresh bus");
        // Throws NullPointerException with this message if the fragment has no activity.
        Context context = Preconditions.checkNotNull(getActivity(),
                "Unable to create adapter for home screen if not already attached to activity");
        SharedPreferences sp = MobileLocalNews.getSharedPreferences(context);
        List<StreamAdapter.Extension> extensions;
        StreamExtensionBuilder secb = new StreamExtensionBuilder();
        // The content alert and live-tile alert extensions each take an observable from the same
        // bus.
        extensions = secb.categoryTile()
                .contentAlert(cas, refreshAlertsBus.asObservable(), sp)
                .liveTileAlert(aas, refreshAlertsBus.asObservable())
                .weatherTile(wm)
                .featured(cr)
                .boxAd()
                .createExtensions();
        PreparingStreamDataAdapter adapter = new PreparingStreamDataAdapter(extensions);
        return adapter;
    }
}
