package cn.alvarex.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.CharacterCodingException;

import org.junit.Test;

public class GSM0338Test
{
	@Test
	public void encodesEachCharToItsGsmCode() throws Exception
	{
		assertEquals("aa\u0002\u0000", GSM0338.encode("aa$@"));
	}

	@Test(expected = CharacterCodingException.class)
	public void refusesCharOutsideTheTable() throws Exception
	{
		GSM0338.encode("a\u4e2d");
	}
}
