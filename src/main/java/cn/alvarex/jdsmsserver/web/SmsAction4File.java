/*
 * Declares an empty public class in the web package.
 */
package cn.alvarex.jdsmsserver.web;

public class SmsAction4File
{
}
