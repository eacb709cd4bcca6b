package cn.alvarex.jdsmsserver;

/**
 * The growable byte array of cn.alvarex.util under the name used in this package.
 */
public class ByteBuffer extends cn.alvarex.util.ByteBuffer {
}
