/*
 * Wraps one volatile int that threads share; TimeChecker treats values at or above
 * JDApp.TYPE_BREAK as a signal to stop waiting.
 */
package cn.alvarex.tools;

/**
 * # IntStater.java <br>
 *
 * <p>线程共享的状态值，其他线程根据这个状态判断是否退出</p>
 *
 */
public class IntStater
{
    private volatile int value;

    public IntStater()
    {
        value = 0;
    }

    public IntStater(int _value)
    {
        value = _value;
    }

    public void setVal(int _value)
    {
        value = _value;
    }

    public int getVal()
    {
        return value;
    }
}
