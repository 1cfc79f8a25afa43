package com.belsatro.sdk.service.vote;

/**
 * Told when a vote is refused on the device because the user must log in first: nobody is
 * logged in, or the user is anonymous and the contest does not allow anonymous voting. The app
 * sets one on {@link BelsatroVoteService#setUnAuthorizedVoteListener(UnAuthorizedVoteListener)}.
 */
public interface UnAuthorizedVoteListener {

    /**
     * @param argument key of the contest voted in
     */
    void onUnAuthorizedVote(String argument);
}
