/*
 * Holds one process-wide IntStater behind the static app() instance, so any thread can set a break
 * code and cut short other threads' threadWait calls.
 */
package cn.alvarex.tools;

/**
 * # JDApp.java <br>
 *
 * <p>全局的线程状态控制</p>
 *
 */
public class JDApp
{
    public final static int TYPE_BREAK = 99900;
    /**
     * Both derived codes are above TYPE_BREAK, so either one ends a wait.
     */
    public final static int TYPE_BREAK_APP = TYPE_BREAK + 1;
    public final static int TYPE_BREAK_THREAD = TYPE_BREAK + 2;

    private final static JDApp instance = new JDApp();

    private IntStater stater = new IntStater(0);

    public static JDApp app()
    {
        return instance;
    }

    public IntStater stater()
    {
        return stater;
    }

    public boolean threadWait(long mSeconds)
    {
        return TimeChecker.ThreadWait1(mSeconds, stater());
    }

}
