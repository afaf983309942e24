package com.eldanex.core.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Endless-looking stream of pseudo-random bytes, capped at 1 GiB in total.
 */
final class RandomInputStream extends InputStream{
	
	private int position = 0;
	private byte[] singleByte = new byte[1];
	private Random random = new Random();
	/**
	 * 1024 * 1024 * 1024 = 1073741824 bytes.
	 */
	private int limit  = 1024 * 1024 *1024;
	
	public RandomInputStream(){
	}
	
	@Override
	public final int read() throws IOException {
		if (this.read(singleByte, 0, 1) < 0)
			return -1;
		// The byte is returned as an unsigned value from 0 to 255, so -1 only marks end of stream.
		return singleByte[0] & 0xFF;
	}

	@Override
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		int remain = limit - position;
		
		if(remain > len){
			 
			if(position < limit){
				// position advances by len and only b[off .. off + len) is filled.
				position = position + len;
				byte[] chunk = new byte[len];
				random.nextBytes(chunk);
				System.arraycopy(chunk, 0, b, off, len);
				return len;
			}
			else return -1;
		}
		
		if(remain <= 0)
			return -1;
		try {
			// On the final chunk, bytes are written starting at off.
			for (int i = 0; i < remain; i++) {
				b[off + i] = (byte) random.nextInt();

			}
		} catch (Exception ex) {
		}

		position = limit;
		return remain;
	}

	@Override
	public final int available() throws IOException {
		return (limit - position);
	}
}
