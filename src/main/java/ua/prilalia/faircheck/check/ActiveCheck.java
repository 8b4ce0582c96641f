/*
 * Holds one check's timing and outcome. The constructor fixes the start time and initial span,
 * while the deadline, moderator, status, given Discord name and pause snapshot can change later.
 * getSecondsLeft reads the frozen snapshot while paused and the distance to the deadline
 * otherwise, so code that pauses a check must store the remaining millis before setting paused.
 */
package ua.prilalia.faircheck.check;

import java.util.UUID;

/**
 * Представляет один активный чек (в памяти плагина).
 * Мы храним:
 * - кто (UUID) проверяется
 * - кто модератор (UUID)
 * - когда начался (millis)
 * - дедлайн (millis)
 * - текущий статус
 */
public class ActiveCheck {

    private final UUID target;
    private UUID moderator;
    private final long startMillis;
    private long deadlineMillis;
    private final long initialDurationMillis;
    private final String reason;

    /**
     * Volatile makes writes visible to reads on other threads; deadline and moderator are not
     * volatile and get no such guarantee.
     */
    private volatile Status status;
    private volatile String providedDiscord;
    private volatile boolean paused; // is timer paused
    private volatile long pausedRemainingMillis; // snapshot of remaining ms when paused

    public enum Status {
        PENDING,
        RELEASED,
        BANNED,
        CONFESSED,
        EXPIRED
    }

    public ActiveCheck(UUID target, UUID moderator, long startMillis, long deadlineMillis, String reason) {
        this.target = target;
        this.moderator = moderator;
        this.startMillis = startMillis;
        this.deadlineMillis = deadlineMillis;
        // Clamped to at least 1 ms, e.g. a deadline equal to or before the start gives 1, so the
        // span is never zero or negative.
        this.initialDurationMillis = Math.max(1L, deadlineMillis - startMillis);
        this.reason = reason;
        this.status = Status.PENDING;
        // The dash marks that no Discord name has been given yet.
        this.providedDiscord = "-";
        this.paused = false;
        this.pausedRemainingMillis = 0;
    }

    public UUID getTarget() { return target; }
    public UUID getModerator() { return moderator; }
    public void setModerator(UUID moderator) { this.moderator = moderator; }
    public long getStartMillis() { return startMillis; }
    public long getDeadlineMillis() { return deadlineMillis; }
    public void setDeadlineMillis(long deadlineMillis) { this.deadlineMillis = deadlineMillis; }
    public long getInitialDurationMillis() { return initialDurationMillis; }
    public String getReason() { return reason; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getProvidedDiscord() { return providedDiscord; }
    public void setProvidedDiscord(String providedDiscord) { this.providedDiscord = providedDiscord; }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    public long getPausedRemainingMillis() { return pausedRemainingMillis; }
    public void setPausedRemainingMillis(long pausedRemainingMillis) { this.pausedRemainingMillis = pausedRemainingMillis; }

    public long getSecondsLeft() {
        long left;
        if (paused) {
            // Integer division truncates, e.g. 2500 ms remaining shows as 2 seconds.
            left = pausedRemainingMillis / 1000L;
        } else {
            left = (deadlineMillis - System.currentTimeMillis()) / 1000L;
        }
        // Past the deadline the raw value is negative, e.g. -3, and is clamped to 0.
        return Math.max(0L, left);
    }
}
