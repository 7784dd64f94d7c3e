/*
 * Issues numeric string ids from the current millisecond times 1000 plus a per-millisecond
 * counter, under one lock.
 */
package app.translation.channel;

public final class UniqueIdGenerator {

    public final Object lock = new Object();
    public long lastTimeMillis;
    public int sequence = -1;

    public final String nextId() {
        String strValue;
        long uniqueNumber;
        // The lock makes reading the clock and updating lastTimeMillis and sequence one step, so
        // two threads never get the same pair.
        synchronized (lock) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis == lastTimeMillis) {
                sequence += 1;
            } else {
                lastTimeMillis = currentTimeMillis;
                sequence = 0;
            }
            // Example: two calls in millisecond 5 give "5000" then "5001"; the next millisecond
            // restarts at "6000".
            uniqueNumber = (currentTimeMillis * 1000) + sequence;
            strValue = String.valueOf(uniqueNumber);
        }
        return strValue;
    }
}
