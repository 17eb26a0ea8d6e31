package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.hash.Hashing;

import java.io.Serializable;
import java.util.Set;

/**
 * A fixed set of feed urls. Its hash identifies the set regardless of the order of the paths,
 * so that the same feeds share one cache entry.
 */
public class FeedPathContainer implements FeedPathProvider, Serializable {
    private static final long serialVersionUID = 1L;

    private final ImmutableSet<String> paths;
    private final String hash;

    public FeedPathContainer(Iterable<String> paths) {
        this.paths = ImmutableSet.copyOf(paths);
        this.hash = Hashing.sha1()
                .hashString(Joiner.on('\n').join(Ordering.natural().sortedCopy(this.paths)), Charsets.UTF_8)
                .toString();
    }

    @Override
    public Set<String> get() {
        return paths;
    }

    @Override
    public String getHashCodeForSet() {
        return hash;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("paths", paths)
                .add("hash", hash)
                .toString();
    }
}
