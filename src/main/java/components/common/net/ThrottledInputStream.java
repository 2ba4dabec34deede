/*
 * Slows reads by sleeping before each delegated read, for a time proportional to the bytes
 * requested. read(byte[]) inherited from FilterInputStream goes through the three-argument read
 * and is paced too.
 */
package components.common.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThrottledInputStream extends FilterInputStream {
	private final StreamPauser pauser;
	
	@Override
	public int read() throws IOException {
		pauser.pause(1);
		return in.read();
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The pause uses len, the requested size, even when the read returns fewer bytes.
		pauser.pause(len);
		return in.read(b, off, len);
	}
		
	
	public ThrottledInputStream(final InputStream in, int cps) {
		super(in);
		pauser = new StreamPauser(cps);
	}
	
	private class StreamPauser {
		private final int CPS;
		private static final int MS_PER_SEC = 1000;
		private static final int NS_PER_SEC = 1000000000;
		private static final int NS_PER_MS = 1000000;
		
		public StreamPauser(int cps) {
			if (cps < 0)
                throw new IllegalArgumentException("Speed (cps) < 0");
			// The pause rate is four times the cps given: with cps 1000, a 4000-byte request
			// sleeps one second.
			CPS = cps*4;
			
		}
		
		public void pause(int bytes) {
			// A rate of zero turns pausing off.
			if (CPS <= 0)
				return;

	        long sleepMS = (((long) bytes * MS_PER_SEC) / CPS);
	        // The sub-millisecond remainder in nanoseconds: one byte at CPS 3 sleeps 333 ms plus
	        // 333333 ns.
	        int sleepNS = (int) ((((long) bytes * MS_PER_SEC * NS_PER_MS) / CPS) % NS_PER_MS);

	        try {
	            Thread.sleep(sleepMS, sleepNS);
	        } 
	        catch (InterruptedException e) {   			
	            // An interrupt ends the pause early and restores the flag so callers can still see
	            // it.
	            Thread.currentThread().interrupt();
	        }
		}
	}
}
