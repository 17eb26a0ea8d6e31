package com.obdaro.android.mln.app.ui.stream.adapter;

import android.view.ViewGroup;

import com.obdaro.android.mln.app.ui.stream.adapter.hookable.HookableAdapter;
import com.obdaro.android.mln.app.ui.stream.util.StreamDataUtils;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A base RecyclerView.Adapter to handle binding viewHolder to data items.
 */
public abstract class StreamAdapter extends HookableAdapter<PresentableViewHolder> {
    private Function<StreamData, Cell> STREAM_DATA_CELL_FUNCTION = new Function<StreamData, Cell>() {
        @Override
        public Cell apply(final StreamData input) {
            return createCell(input);
        }
    };
    private final ImmutableList<Extension> extensions;

    public StreamAdapter(final List<Extension> extensions) {
        this.extensions = ImmutableList.copyOf(extensions);
        setHasStableIds(true);
    }

    /**
     * Creates a cell for the given data using the single extension that supports it
     *
     * @param data the data to wrap
     * @return the created cell
     */
    public Cell createCell(final StreamData data) {
        Extension extension = null;
        int extensionIndex = -1;
        for (int i = 0, max = extensions.size(); i < max; i++) {
            if (extensions.get(i).shouldExtend(data)) {
                Preconditions.checkArgument(extension == null, "Found multiple extensions for StreamData " + data);

                extension = extensions.get(i);
                extensionIndex = i;
            }
        }

        Preconditions.checkArgument(extension != null, "Unable to find an extension for StreamData " + data);

        return extension.createCell(data, extensionIndex);
    }

    /**
     * Creates a list of cells from a list of Stream data
     *
     * @param dataList the data to wrap
     * @return the created cells
     */
    public List<Cell> createCellsFromList(final List<StreamData> dataList) {
        return FluentIterable.from(dataList)
                .transform(STREAM_DATA_CELL_FUNCTION)
                .toList();
    }

    @Override
    public PresentableViewHolder onHookedCreateViewHolder(final ViewGroup parent, final int viewType) {
        return extensions.get(viewType).createViewHolder(parent);
    }

    @Override
    public void onHookedBindViewHolder(final PresentableViewHolder holder, final int position) {
        getCell(position).bind(holder);
    }

    public abstract Cell getCell(int position);

    @Override
    public long getItemId(final int position) {
        return getCell(position).id;
    }

    @Override
    public int getItemViewType(final int position) {
        return getCell(position).viewType;
    }

    @Override
    public void onViewRecycled(final PresentableViewHolder holder) {
        holder.unsetPresenter();
    }

    @Override
    public boolean onFailedToRecycleView(final PresentableViewHolder holder) {
        holder.unsetPresenter();
        return true;
    }

    @Override
    public void onViewAttachedToWindow(final PresentableViewHolder holder) {
        holder.onVisibilityChange(true);
    }

    @Override
    public void onViewDetachedFromWindow(final PresentableViewHolder holder) {
        holder.onVisibilityChange(false);
    }

    /**
     * An abstraction to define a Presenter/ViewHolder relationhsip for a StreamData object
     *
     * @param <D>  The Type of StreamData
     * @param <V>  The Type of View
     * @param <P>  The Type of Presenter
     * @param <VH> The Type of ViewHolder
     */
    public static class Extension<
            D extends StreamData,
            V,
            P extends ListPresenter<V>,
            VH extends PresentableViewHolder<V, P>,
            PF extends PresenterFactory<D, V, P>,
            VHF extends ViewHolderFactory<VH>> {

        final Class<D> dataType;
        final PF presenterFactory;
        final VHF viewHolderFactory;

        public Extension(final Class<D> dataType, final PF presenterFactory, final VHF viewHolderFactory) {
            this.dataType = dataType;
            this.presenterFactory = presenterFactory;
            this.viewHolderFactory = viewHolderFactory;
        }

        public boolean shouldExtend(final StreamData data) {
            return dataType.isInstance(data) && presenterFactory.canCreate(dataType.cast(data));
        }

        public Cell<V, P, VH> createCell(final StreamData data, final int viewType) {
            final P presenter = presenterFactory.createPresenter(dataType.cast(data));
            final long id = (viewType + data.getId()).hashCode();
            final boolean wide = StreamDataUtils.isWide(data);

            return new Cell<>(id, presenter, viewHolderFactory.getViewHolderType(), viewType, wide);
        }

        public VH createViewHolder(final ViewGroup parent) {
            return viewHolderFactory.createViewHolder(parent);
        }

    }

    /**
     * A factory used by an extension to create a Presenter tied to a ViewHolder. This abstraction is how a binding is established.
     *
     * @param <D> The Type of StreamData
     * @param <V> The Type of View
     * @param <P> The Type of Presenter
     */
    public interface PresenterFactory<D extends StreamData, V, P extends ListPresenter<V>> {
        public boolean canCreate(D data);

        public P createPresenter(D data);
    }

    /**
     * An abstraction that is basically a ViewHolder generator
     *
     * @param <V>  The Type of View
     * @param <P>  The Type of Presenter
     * @param <VH> The Type of ViewHolder
     */
    public static class Cell<V, P extends ListPresenter<V>, VH extends PresentableViewHolder<V, P>> {
        final long id;
        final Class<VH> viewHolderType;
        final P presenter;
        final int viewType;
        final boolean wide;

        public Cell(final long id, final P presenter, final Class<VH> viewHolderType, final int viewType, final boolean wide) {
            this.id = id;
            this.viewHolderType = viewHolderType;
            this.presenter = presenter;
            this.viewType = viewType;
            this.wide = wide;
        }

        public void bind(PresentableViewHolder holder) {
            Preconditions.checkArgument(viewHolderType.isInstance(holder));

            final VH viewHolder = viewHolderType.cast(holder);

            viewHolder.setPresenter(presenter);
        }

        public P getPresenter() {
            return presenter;
        }

        public boolean isWide() {
            return wide;
        }
    }
}
