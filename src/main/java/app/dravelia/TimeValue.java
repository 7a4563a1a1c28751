/*
 * Holds a minutes-and-seconds pair and formats it as a zero-padded mm:ss clock string, with
 * synchronized getters.
 */
package app.dravelia;

public final class TimeValue {
	
	final GameTimer owner;
	long seconds;
	long minutes;
	
	public TimeValue(GameTimer owner, long min, long sec)
	{
		this.owner = owner;
		minutes = min;
		seconds = sec;
	}
	
	public synchronized final long getMinutes()
	{
		return minutes;
	}

	public synchronized final long getSeconds()
	{
		return seconds;
	}

	public synchronized final String format()
	{
		String result = "";
		// Both fields zero or negative, such as the -1/-1 placeholder or the final 0/0 of a
		// countdown, format as an empty string.
		if (minutes <= 0 && seconds <= 0)
		{
			result = "";
		}
		else if (minutes < 10 && seconds < 10)
		{
			result = "0" + String.valueOf(minutes) + ":" + "0" + String.valueOf(seconds);
		}
		else if (minutes < 10)
		{
			// For example, 5 minutes and 42 seconds gives 05:42.
			result = "0" + String.valueOf(minutes) + ":" + String.valueOf(seconds);
		}
		else if (seconds < 10)
		{
			result = String.valueOf(minutes) + ":" + "0" + String.valueOf(seconds);
		}
		else
		{
			result = String.valueOf(minutes) + ":" + String.valueOf(seconds);
		}
			
		return result; 
	}

}
