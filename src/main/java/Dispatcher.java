/**
 * A countdown timer: start sets how long it runs, isExpired tells whether that time has passed.
 * A timer never started counts as expired.
 */
public class Dispatcher
{
    private long deadline;

    public final void start(int ms)
    {
	deadline = System.currentTimeMillis() + ms;
    }

    // Brings the deadline ms nearer, so a timer started with ms expires at once.
    public final void rewind(int ms)
    {
	deadline -= ms;
    }

    public final boolean isExpired()
    {
	return System.currentTimeMillis() >= deadline;
    }
}
