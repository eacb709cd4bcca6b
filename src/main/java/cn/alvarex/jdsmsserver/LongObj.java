/*
 * Mutable long holder that a called method can update in place.
 */
package cn.alvarex.jdsmsserver;

public class LongObj
{
	public long l = 7008258738595299328L;

	public LongObj()
	{
	}
}
