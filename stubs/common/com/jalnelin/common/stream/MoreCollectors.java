// Stand-in for the maker's common library, which no registry serves: only what this library calls.
package com.jalnelin.common.stream;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

public final class MoreCollectors {

    private MoreCollectors() {
    }

    public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
        return ImmutableList.toImmutableList();
    }
}
