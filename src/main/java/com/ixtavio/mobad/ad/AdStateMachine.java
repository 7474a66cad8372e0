package com.ixtavio.mobad.ad;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The states of an ad and the moves allowed between them; it starts in state 0. A move that is
 * allowed runs its action and takes place only when the action returns true.
 */
public final class AdStateMachine {
    private final Map<Integer, Set<Integer>> transitions;
    private int state = 0;
    private int targetState = 0;

    private AdStateMachine(Map<Integer, Set<Integer>> transitions) {
        this.transitions = transitions;
    }

    /** @return the state after the attempt */
    public synchronized int changeState(int to) {
        return changeState(to, null);
    }

    /** @return the state after the attempt */
    public synchronized int changeState(int to, Callable<Boolean> action) {
        Set<Integer> allowed = transitions.get(state);
        // A move not listed for the current state changes nothing, targetState included.
        if (allowed == null || !allowed.contains(to)) {
            return state;
        }
        // Set before the action runs, so the action can read it; it stays set when the move fails.
        targetState = to;
        boolean done = true;
        if (action != null) {
            try {
                // A null result or a thrown exception counts as failure, and the state stays.
                done = Boolean.TRUE.equals(action.call());
            } catch (Exception e) {
                done = false;
            }
        }
        if (done) {
            state = to;
        }
        return state;
    }

    public synchronized int getState() {
        return state;
    }

    /** The state that the last allowed move heads for, whether or not it took place. */
    public synchronized int getTargetState() {
        return targetState;
    }

    public static final class AdStateMachineBuilder {
        private final Map<Integer, Set<Integer>> transitions = new HashMap<>();

        public AdStateMachineBuilder addTransitions(int from, int... to) {
            Set<Integer> targets = new HashSet<>();
            for (int state : to) {
                targets.add(state);
            }
            // A second call for the same from state replaces its targets instead of adding to
            // them.
            transitions.put(from, targets);
            return this;
        }

        public AdStateMachine build() {
            // The machine shares the builder's map, so later addTransitions calls change it too.
            return new AdStateMachine(transitions);
        }
    }
}
