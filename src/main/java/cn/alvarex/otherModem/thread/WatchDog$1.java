/*
 * Declares an empty package-private class with no fields or methods.
 */
package cn.alvarex.otherModem.thread;

class WatchDog$1 {}
