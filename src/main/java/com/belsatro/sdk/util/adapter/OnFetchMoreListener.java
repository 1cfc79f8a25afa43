package com.belsatro.sdk.util.adapter;

/**
 * Asked for the next page when a paged list has shown its last row.
 */
public interface OnFetchMoreListener {

    /**
     * @param nextToken the token the adapter was given with setNextToken
     */
    void onFetchMore(String nextToken);
}
