/*
 * Holds one inside poll (its id, question text, answer choices and an integer
 * adLoadbalancingWeight) behind getters only; no setter or constructor here fills the fields, so
 * their values arrive through deserialization.
 */
package com.garrilin.streannott.campaign.inside_poll.model;

import java.io.Serializable;
import java.util.List;

/**
 * An inside poll: a question and its answers to choose from.
 */
public class Poll implements Serializable {

    private String id;
    private String question;
    private List<String> answers;
    private int adLoadbalancingWeight;

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public List<String> getAnswers() {
        return answers;
    }

    public int getAdLoadbalancingWeight() {
        return adLoadbalancingWeight;
    }
}
