package com.garrilin.streannott.util;

import com.garrilin.streannott.application.AppController;
import com.garrilin.streannott.model.user.AccountProfile;

import io.reactivex.schedulers.Schedulers;

/**
 * Sends the user's vote on a VOD to the backend in the background. The vote is set, not added:
 * "like", "dislike" or "none".
 */
public class LikesManager {

    public static void toggleLike(String vodId, boolean liked) {
        sendVote(vodId, liked ? "like" : "none");
    }

    public static void toggleDislike(String vodId, boolean disliked) {
        sendVote(vodId, disliked ? "dislike" : "none");
    }

    private static void sendVote(String vodId, String vote) {
        AccountProfile profile = SharedPreferencesHelper.getLastLoggedInAccountProfile();
        AppController.getInstance().getApiInterface()
                .voteVod(SharedPreferencesHelper.getFullAccessToken(), vodId, vote,
                        profile != null && profile.getId() != null ? profile.getId() : "")
                .subscribeOn(Schedulers.io())
                .subscribe(() -> Logger.log("vote " + vote + " sent for " + vodId),
                        e -> Logger.logError("LikesManager", e));
    }
}
