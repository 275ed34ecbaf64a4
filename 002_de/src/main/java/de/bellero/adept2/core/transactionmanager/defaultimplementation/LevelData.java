/*
 * Holds the state of one transaction level: its level number, whether it is top level, whether it
 * needs a commit, an optional savepoint, and whether it has finished. The constructor chosen
 * decides whether the instance is a real transaction level or a reservation, and a reservation
 * carries no savepoint and needs no commit.
 */
package de.bellero.adept2.core.transactionmanager.defaultimplementation;

import java.sql.Savepoint;

public class LevelData {

    private final int level;
    private final boolean topLevel;

    protected final boolean requiresCommit;
    private Savepoint savepoint;
    private boolean finished;
    private final boolean reservation;

    protected LevelData(int level, boolean topLevel, boolean requiresCommit, Savepoint savepoint) {
        this.level = level;
        this.topLevel = topLevel;
        this.requiresCommit = requiresCommit;
        this.savepoint = savepoint;
        this.finished = false;
        this.reservation = false;
    }

    protected LevelData(int level) {
        this.level = level;
        this.topLevel = false;
        this.requiresCommit = false;
        this.savepoint = null;
        this.finished = false;
        this.reservation = true;
    }

    public int getLevel() {
        return this.level;
    }

    public boolean isTopLevel() {
        return this.topLevel;
    }

    public boolean requiresCommit() {
        return this.requiresCommit;
    }

    public Savepoint getSavepoint() {
        return this.savepoint;
    }

    protected void setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    public boolean isReservation() {
        return this.reservation;
    }

    public boolean hasFinished() {
        return this.finished;
    }

    /**
     * This is one-way: nothing in the class resets finished, so a finished level stays finished.
     */
    public void finish() {
        this.finished = true;
    }
}
