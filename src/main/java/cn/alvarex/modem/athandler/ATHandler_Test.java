/*
 * Test handler that switches inherited terminator slot 9 between a placeholder pattern and one
 * that matches a whole +CCID reply.
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.modem.ModemGateway;

public class ATHandler_Test extends ATHandler
{

	// 仅用于测试
	public ATHandler_Test(ModemGateway gateway)
	{
		super(gateway);
		
		terminators[9] = "fge";
	}
	
	public void settest(boolean _use)
	{
		if (_use)
		{
			terminators[9] = "\\+CCID:\\s*[\\p{ASCII}]*\\s*";
		}
		else
		{
			terminators[9] = "fge";
		}
	}
	
}
