/*
 * Writes a file of random text, built from one random string of 1024 * 1024 characters per
 * requested MB, printing each chunk index as progress; main takes the size and the path. The size
 * matches sizeInMB MB only when every character encodes to one byte in the platform's default
 * charset.
 */
package com.eldanex.base.util;

import com.eldanex.base.service.IOService;

import java.io.File;
import java.io.FileOutputStream;

public class GenerateTestFile {
	/**
	 * 
	 * @param sizeInMB
	 * @param destFile
	 * @throws Exception
	 */
	public GenerateTestFile(int sizeInMB, File destFile) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(destFile)) {
			for (int i=0; i < sizeInMB; i++) {
				String s = IOService.getRandomString(1024 * 1024);
				byte[] b = s.getBytes();
				fos.write(b, 0, b.length);
				System.out.print(i+",");
			}
		}
	}

	public static void main(String[] args) throws Exception {
		@SuppressWarnings("unused")
		GenerateTestFile gtf = new GenerateTestFile(Integer.parseInt(args[0]), new File(args[1]));
	}

}
