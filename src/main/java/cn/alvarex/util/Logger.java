package cn.alvarex.util;

/**
 * Same logger as cn.alvarex.helper.Logger, under the name the AT handlers use.
 */
public class Logger extends cn.alvarex.helper.Logger {
}
