/*
 * Declares an empty package-private class with no members or behavior.
 */
package cn.alvarex.otherModem.bigdipper;

class BDDeviceInfoGetter$1
{
}
