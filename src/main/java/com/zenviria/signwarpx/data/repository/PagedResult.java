/*
 * Holds one page of results plus filtered and unfiltered totals; paging uses only the filtered
 * total, with zero-based page indexes.
 */
package com.zenviria.signwarpx.data.repository;

import java.util.List;

/**
 * Encapsulates paged query result with total counts for dual-field pagination.
 */
public record PagedResult<T>(List<T> items, int filteredTotal, int unfilteredTotal) {
    public int getTotalPages(int pageSize) {
        // Rounds up, so 45 items at 10 per page gives 5 pages, and 0 items gives 0.
        return (int) Math.ceil((double) filteredTotal / pageSize);
    }

    public boolean hasNext(int currentPage, int pageSize) {
        // With 5 pages the last index is 4, so page 4 has no next page.
        return currentPage < getTotalPages(pageSize) - 1;
    }

    public boolean hasPrevious(int currentPage) {
        return currentPage > 0;
    }
}
