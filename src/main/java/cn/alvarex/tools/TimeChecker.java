/*
 * Measures elapsed wall-clock milliseconds via Date and polls in 1 ms sleeps until a timeout
 * passes or a shared IntStater reaches JDApp.TYPE_BREAK. The wait methods call the stater-aware
 * check, which falls back to the plain timeout check.
 */
package cn.alvarex.tools;

import java.util.Date;

/**
 * # TimeChecker.java
 * <p>
 * <p>判断超时的工具类</p>
 */
public class TimeChecker
{
    public static long currentMilliSeconds()
    {
        return new Date().getTime();
    }

    public static boolean checkTimeoutMillSeconds(long initTime, long timeout)
    {
        // A timeout below 1 counts as already expired, so a wait with 0 or a negative timeout
        // returns at once.
        if (timeout < 1)
        {
            return true;
        }

        return (currentMilliSeconds() - initTime) > timeout;
    }

    public static boolean checkTimeoutMillSeconds(long initTime, long timeout, IntStater stater)
    {
        if (stater != null)
        {
            // A break state ends the wait whatever the clock says; a null stater leaves only the
            // timeout.
            if (stater.getVal() >= JDApp.TYPE_BREAK)
            {
                return true;
            }
        }

        return checkTimeoutMillSeconds(initTime, timeout);
    }

    public static boolean ThreadWait1(long timeout, IntStater stater1)
    {
        long init_time = TimeChecker.currentMilliSeconds();
        boolean sc = true;
        while (!TimeChecker.checkTimeoutMillSeconds(init_time, timeout, stater1))
        {
            try
            {
                Thread.sleep(1);
            } catch (InterruptedException e)
            {
                // An interrupt marks the result as failed but does not end the loop, which keeps
                // polling until timeout or break.
                sc = false;
            }
        }

        // A break returns false; otherwise the result is true unless a sleep was interrupted.
        if (stater1 != null && stater1.getVal() >= JDApp.TYPE_BREAK)
        {
            return false;
        }

        return sc;
    }

    public static boolean ThreadWait2(long timeout, IntStater stater1, IntStater stater2)
    {
        long init_time = TimeChecker.currentMilliSeconds();
        boolean sc = true;
        // Exits as soon as either stater breaks or the shared timeout passes.
        while (!TimeChecker.checkTimeoutMillSeconds(init_time, timeout, stater1)
                && !TimeChecker.checkTimeoutMillSeconds(init_time, timeout, stater2))
        {
            try
            {
                Thread.sleep(1);
            } catch (InterruptedException e)
            {
                sc = false;
            }
        }

        if (stater1 != null)
        {
            if (stater1.getVal() >= JDApp.TYPE_BREAK)
            {
                return false;
            }
        }

        if (stater2 != null)
        {
            if (stater2.getVal() >= JDApp.TYPE_BREAK)
            {
                return false;
            }
        }

        return sc;
    }
}
