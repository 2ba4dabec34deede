/*
 * Slows writes by sleeping for a time proportional to each chunk's length before passing it on. It
 * then flushes, so the paced bytes leave at once instead of collecting in a downstream buffer.
 * write(byte[]) inherited from FilterOutputStream goes through the three-argument write and is
 * paced as well.
 */
package components.common.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ThrottledOutputStream extends FilterOutputStream {
	private final StreamPauser pauser;
	
	public ThrottledOutputStream(final OutputStream out, int cps) {
		super(out);
		pauser = new StreamPauser(cps);
	}	
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// At 1000 cps, a 500-byte write sleeps 500 ms first.
		pauser.pause(len);
		out.write(b, off, len);
		out.flush();
	}
	
	@Override
	public void write(int b) throws IOException {
		pauser.pause(1);
		out.write(b);
		out.flush();
	}
		
	private class StreamPauser {
		private final int CPS;
		private static final int MS_PER_SEC = 1000;
		private static final int NS_PER_SEC = 1000000000;
		private static final int NS_PER_MS = 1000000;
		
		public StreamPauser(int cps) {
			if (cps < 0)
                throw new IllegalArgumentException("Speed (cps) < 0");
			// The rate is used as given; zero disables pausing.
			CPS = cps;
			
		}
		
		public void pause(int bytes) {
			if (CPS <= 0)
				return;

	        long sleepMS = (((long) bytes * MS_PER_SEC) / CPS);
	        // Keeps the sub-millisecond part: one byte at 3 cps sleeps 333 ms plus 333333 ns.
	        int sleepNS = (int) ((((long) bytes * MS_PER_SEC * NS_PER_MS) / CPS) % NS_PER_MS);

	        try {
	            Thread.sleep(sleepMS, sleepNS);
	        } 
	        catch (InterruptedException e) {   			
	            // An interrupt cuts the pause short and restores the flag, so the write still goes
	            // ahead.
	            Thread.currentThread().interrupt();
	        }
		}
	}
}
