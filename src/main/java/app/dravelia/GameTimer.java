/*
 * Empty type that countdowns and time values hold only as their owner.
 */
package app.dravelia;

public final class GameTimer {
}
