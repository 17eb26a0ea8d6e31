package com.obdaro.android.common.views;

import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableSetMultimap;

public enum ViewUtils {
	;

	/**
	 * Walks a view tree and indexes every view by the canonical names of its class and of each of
	 * its super classes (down to {@link View}), so callers can find views of a given type.
	 */
	public static ImmutableSetMultimap<String, View> getViewHeirarchySnapshot(ViewGroup root) {
		final ImmutableSetMultimap.Builder<String, View> builder = ImmutableSetMultimap.builder();
		addView(builder, root);
		return builder.build();
	}

	private static void addView(ImmutableSetMultimap.Builder<String, View> builder, View view) {
		if (view == null) {
			return;
		}
		for (Class<?> type = view.getClass(); type != null && View.class.isAssignableFrom(type); type = type.getSuperclass()) {
			final String name = type.getCanonicalName();
			if (name != null) {
				builder.put(name, view);
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				addView(builder, group.getChildAt(i));
			}
		}
	}
}
