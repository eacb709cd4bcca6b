/*
 * Mutable holder for one long, starting at 0, shared by reference.
 */
package cn.alvarex.util;

public class LongObj
{
    public long l = 0;
}
