/*
 * Converts bytes to and from the standard Base64 alphabet with '=' padding. The constructor fills
 * decodeTable, which decode reads to map each character to its 6-bit value and to skip characters
 * outside the alphabet. decodeToStr wraps decode and turns any failure into an empty string.
 */
package com.eldanex.base.util;

import java.util.Arrays;

public class Base64 
{
	
	 /** 
     * Translation Table as described in RFC1521
     */
    private char[] alphabet = 
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();
    /** 
     * Translation Table to decode 
     */
    private int[] decodeTable = new int[256];
    public Base64() 
    {
        // Entries stay -1 for characters outside the alphabet. '=' maps to 0 so that padding adds
        // zero bits, which means the table alone cannot tell '=' from 'A'.
        Arrays.fill(decodeTable, -1);  
        for (int i = 0, iS = alphabet.length; i < iS; i++) 
        {  
          decodeTable[alphabet[i]] = i;  
        }  
        decodeTable['='] = 0; 
    }
   
 
    public char[] encode(byte[] data) 
    {
    	
    	char[] out;
    	
    	int len;
    	
        len = data != null ? data.length : 0;
        if (len == 0) 
        {
            return new char[0];
        }
        
        


        
        // Output has four characters for each started group of three bytes. For example, 5 bytes
        // give ((5-1)/3+1)<<2 = 8 characters, with tail 2.
        int olen = ((len - 1) / 3 + 1) << 2;
        int tail = len % 3;
        out = new char[olen];
        // Each full group of three bytes becomes a 24-bit value split into four 6-bit indexes, so
        // "Man" encodes to "TWFu".
        for (int i = 0, o = 0, leni = len - tail; i < leni;  
             o += 4) 
        {
            int i0 = data[i++] & 0xff;  
            int i1 = data[i++] & 0xff;  
            int i2 = data[i++] & 0xff;  
            int triple = (i0 << 16) | (i1 << 8) | i2;  
            out[o] = alphabet[(triple >>> 18) & 0x3F];  
            out[o + 1] = alphabet[(triple >>> 12) & 0x3F];  
            out[o + 2] = alphabet[(triple >>> 6) & 0x3F];  
            out[o + 3] = alphabet[triple & 0x3F];  
        }  
        // The last one or two bytes are shifted into an 18-bit value. One byte 'M' gives "TQ==",
        // and two bytes give three characters and one '='.
        if (tail > 0) 
        {
            int i0 = data[len - tail] & 0xff;  
            int i1 = tail == 2 ? (data[len - 1] & 0xff) : 0;  
            int triple = (i0 << 10) | (i1 << 2);  
            out[olen - 4] = alphabet[triple >> 12];  
            out[olen - 3] = alphabet[(triple >>> 6) & 0x3F];  
            out[olen - 2] = tail == 2 ? alphabet[triple & 0x3F] : '=';  
            out[olen - 1] = '=';  
        }  
        return out;
    }
    
    
    
    public String decodeToStr(String in)
    {
       	try
		{
       		// For a bad length decode returns null, and new String then throws, so such input also
       		// yields an empty string.
       		return new String(this.decode(in.toCharArray()));
       	}
    	catch(Exception d)
    	{
    	
    		return("");
    	}
 	 	
       
    }
    
    
    
    public byte[] decode(char[] data) 
    {
    	try
		{
    		byte[] out;
    	
    	
    	
    	
    	int len;

    	

    	
    	
    	
        len = data != null ? data.length : 0;
        if (len == 0) 
        {
            return new byte[0];
        }  
        int tail = 0;
        // Characters with no table entry, such as line breaks, are counted so they can be skipped.
        // A character above 255 indexes past the table and sends control to the catch block.
        for (int i = 0; i < len; i++) 
        {
            if (decodeTable[data[i]] < 0) 
            {
                tail++;
            }      
        }
        // Returns null when the alphabet characters cannot form whole groups of four.
        if (((len - tail) % 4) != 0) 
        {
            return null;
        }
        
        // count trailing '=' padding without changing len
        int pad = 0;
        int end = len;
        // Walks back over trailing characters whose table value is 0 or less, counting only '=' as
        // padding. For "TQ==" this gives pad 2 and oLen = (4*6>>3)-2 = 1.
        while (end > 1 && decodeTable[data[end - 1]] <= 0) 
        {
            if (data[end - 1] == '=') 
            {
                pad++;
            }
            end--;
        }
       
        int oLen = (((len - tail) * 6) >> 3) - pad;
        out = new byte[oLen];
        for (int i = 0, o = 0; o < oLen; ) 
        {

        	
            int triple = 0;
            for (int j = 0; j < 4; j++) 
            {
                // A skipped character decrements j, so each group still takes four alphabet
                // values.
                int val = decodeTable[data[i++]];
                if (val >= 0) 
                {
                    triple |= (val << (18 - j * 6));
                }
                else 
                {
                    --j;
                }              
            }
            out[o++] = (byte) (triple >> 16);
            // The last group writes only as many bytes as oLen leaves, which drops the bits that
            // came from padding.
            if (o < oLen) 
            {
                out[o++] = (byte) (triple >> 8);
                if (o < oLen) 
                {
                    out[o++] = (byte) triple;
                }
            }
        }

        
        return out;
		}
		catch(Exception de)
		{
			
			// On any exception the input characters are returned as bytes in the default charset
			// rather than decoded.
			return(new String(data).getBytes());
			
		}
		
    }
    
    
    /**
     * Prints the Base64 form of a fixed string to standard output.
     */
    public static void main(String[] args)
    {
    	
    	Base64 base;
    	String eldanexUserID;
    	
    	
		base=new Base64();
		eldanexUserID=new String(base.encode("PLACEHOLDER_SECRET".getBytes()));
		System.out.println(String.valueOf(eldanexUserID));
    	
    }
    
}
