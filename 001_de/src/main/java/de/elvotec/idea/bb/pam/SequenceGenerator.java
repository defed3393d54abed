package de.elvotec.idea.bb.pam;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.log.Console;

import java.math.BigInteger;

/**
 *   Generiert Zahlenfolgen für PamObjects.
 *
 *   Jede Zahl entsteht aus den oberen Bits der Server-IP, verknüpft mit einem
 *   Zähler, der mit der aktuellen Zeit in ms beginnt und pro Wert um 1 weiterläuft.
 */
@RevisionInfo(revision = "$Revision: 65570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SequenceGenerator
{
    /**
     * Masking with ~0L keeps every bit, so the counter simply starts at the current time in ms.
     */
    private long currentNumber = System.currentTimeMillis() & ~0L;
    /**
     * Only bits 32 to 62 of the IP value are kept; these are ORed with the counter, so once the
     * counter passes 32 bits the two overlap.
     */
    private long topBytes = getRawIp();     // 'wertvolle' bits sind oben

    private static SequenceGenerator instance = new SequenceGenerator();

    public static SequenceGenerator getInstance()
    {
        return instance;
    }

    public long getNextInSequence()
    {
        long nextNumber;
        synchronized (this)
        {
            // The read and increment must stay inside the lock, or two threads could get the same
            // number.
            nextNumber = topBytes | currentNumber++;
        }
        return nextNumber;
    }
    
    private SequenceGenerator()
    {
    	
        // empty on purpose
    }
    
    private long getRawIp()
    {
        long ip = 0;

        try
        {
	        ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
	        // The address bytes are read as a signed big-endian number; a 4-byte IPv4 address fits
	        // in the low 32 bits and is shifted into the upper half.
	        BigInteger host = new BigInteger(serverInfo.getServerIpAddress().getAddress());
	        ip = (host.longValue() << 32) & 0x7fff_ffff_0000_0000L;
        }
        catch(NullPointerException npe)
        {
        	npe.printStackTrace(Console.ignore);
        }

        return ip;
    }
}
