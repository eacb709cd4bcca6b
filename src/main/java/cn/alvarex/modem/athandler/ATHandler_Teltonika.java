/*
 * Uses the base handler unchanged except that the storage locations are set to "SMME".
 */
package cn.alvarex.modem.athandler;

import cn.alvarex.modem.ModemGateway;

public class ATHandler_Teltonika extends ATHandler
{
    public ATHandler_Teltonika(ModemGateway gateway)
    {
        super(gateway);
        setStorageLocations("SMME");
    }
}
