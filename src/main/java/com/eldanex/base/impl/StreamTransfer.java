/*
 * Moves the file attached to an Xfer between disk and a byte stream, and adds small stream, file,
 * size-formatting and hashing utilities. writeFileToStream reads the file from the Xfer's offset
 * onward and sends it out. writeStreamtoFile writes incoming bytes into the file from that offset.
 * Each picks one path: cipherStream when encryption is on, a Deflater or Inflater when compression
 * is above zero, or plain copying through writeStreamToStream. Every path reports progress through
 * xfer.addXfered, and the Xfer is marked started before any bytes move and done in a finally
 * block, so done is also set after a failure.
 */
package com.eldanex.base.impl;

import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.IIO;
import com.eldanex.base.util.Xfer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stream, file and formatting helpers used to move the file of an Xfer.
 */
final public class StreamTransfer implements IIO {
    
    public static void writeFileToStream( Xfer xfer, int bufferSize,
        int memFactor, OutputStream outputStream ) throws Exception {

        FileInputStream fin = null;
        Deflater deflater = null;

        try {

            // Web pickups are always sent as plain bytes, so the Xfer's own encryption and
            // compression flags are overwritten before either is checked below.
            if( xfer.getIsWebPickup() ) {
                xfer.setEncrypted( false );
                xfer.setCompression( 0 );
            }

            xfer.setXferStarted();

            try( RandomAccessFile r = new RandomAccessFile( xfer.file, "r") ) {

                RandomAccessFile raf = r;
                // Seeking to the offset lets a transfer resume partway through the file instead of
                // starting again from byte zero.
                raf.seek( xfer.offset );

                // The stream shares the RandomAccessFile's descriptor, so it starts at the
                // position set by the seek. Its close also closes the RandomAccessFile, which lets
                // the finally block release both with one call.
                @SuppressWarnings( "resource" )
                InputStream in = fin = new FileInputStream( raf.getFD() ) {
                    @Override
                    public final void close() throws IOException {
                        super.close();
                        raf.close();
                    }
                };

                // Encryption takes precedence, so an encrypted transfer is never deflated, even if
                // its compression level is above zero.
                if( xfer.isEncrypted() )
                    cipherStream( xfer, bufferSize, fin, outputStream, IEnc.ENCMODE.ENCRYPT, xfer.getSendKey() );
    
                else if( xfer.getCompression() > 0 ) {
                    deflater = new Deflater( xfer.getCompression() );
                    // The final true turns on sync flush, so each flush in writeStreamToStream
                    // pushes all compressed bytes written so far to the receiver instead of
                    // holding them in the deflater.
                    OutputStream deflatedOutputStream = new DeflaterOutputStream(
                        outputStream, deflater, bufferSize, true );
                    writeStreamToStream( xfer, bufferSize, memFactor, in, deflatedOutputStream );
                    deflatedOutputStream.close();
                }
    
                else
                    writeStreamToStream( xfer, bufferSize, memFactor, in, outputStream );
            }

        } catch( Exception e ) {
            // The failure is recorded on the Xfer and then rethrown, so the caller still sees it.
            xfer.addException( e );
            throw e;

        } finally {

            outputStream.flush();

            try {
                if( fin != null )
                    fin.close();

            } catch( Exception ignore ) {
            }

            xfer.setXferDone();
    
            // getBytesWritten is the compressed byte count that actually went out, not the count
            // read from the file.
            if( xfer.isCompressed() && deflater != null )
                xfer.setXferedCompressed( deflater.getBytesWritten() );
        }
    }

    public static void writeStreamtoFile( Xfer xfer, int bufferSize,
        int memFactor, InputStream inputStream ) throws Exception {

        FileOutputStream fout = null;
        Inflater inflater = null;

        try {

            // Web drops always arrive as plain bytes, mirroring the forced settings on the sending
            // side.
            if( xfer.getIsWebDrop() ) {
                xfer.setEncrypted( false );
                xfer.setCompression( 0 );
            }

            xfer.setXferStarted();

            if( !xfer.file.exists() )
                xfer.file.createNewFile();

            try( RandomAccessFile r = new RandomAccessFile( xfer.file, "rw" ) ) {
    
                RandomAccessFile raf = r;
                // Truncating to the offset drops everything past the resume point before writing.
                // For example, offset 1000 on a 5000-byte file leaves 1000 bytes, and new data is
                // written from byte 1000 on.
                raf.setLength( xfer.offset );
                raf.seek( xfer.offset );

                @SuppressWarnings( "resource" )
                OutputStream out = fout = new FileOutputStream( raf.getFD() ) {
                    @Override
                    public final void close() throws IOException {
                        super.close();
                        raf.close();
                    }
                };

                if( xfer.isEncrypted() )
                    cipherStream( xfer, bufferSize, inputStream, out, IEnc.ENCMODE.DECRYPT, xfer.getRecvKey() );
                else {
                    if( xfer.getCompression() > 0 ) {
                        inflater = new Inflater();
                        // The Inflater is kept in its own variable so the finally block can read
                        // its compressed byte count after the stream is done.
                        inputStream = new InflaterInputStream( inputStream, inflater, bufferSize );
                    }
                    writeStreamToStream( xfer, bufferSize, memFactor, inputStream, out );
                }

            }

        } catch( Throwable e ) {
            xfer.addException( e );
            throw e;

        } finally {

            try {
                if( fout != null ) {
                    fout.flush();
                    fout.close();
                }
                
            } catch( Exception ignore ) {
            }

            xfer.setXferDone();

            // getBytesRead counts the compressed bytes received, which pairs with getBytesWritten
            // on the sending side.
            if( xfer.isCompressed() && inflater != null )
                xfer.setXferedCompressed( inflater.getBytesRead() );
        }
    }

    /**
     * Copies in chunks of bufferSize. A negative memFactor adds no buffering, zero uses bufferSize
     * for output and the default size for input, and a positive value multiplies bufferSize. For
     * example, bufferSize 8192 with memFactor 4 gives 32768-byte buffers.
     */
    public static void writeStreamToStream( Xfer xfer, int bufferSize,
        int memFactor, InputStream in, OutputStream out ) throws Exception {

        if( !( out instanceof BufferedOutputStream ) ) {
            if( memFactor >= 0 ) {
                if( memFactor == 0 )
                    out = new BufferedOutputStream( out, bufferSize );
                else
                    out = new BufferedOutputStream( out, bufferSize * memFactor );
            }
        }

        if( !( in instanceof BufferedInputStream ) ) {
            if( memFactor >= 0 ) {
                if( memFactor == 0 )
                    in = new BufferedInputStream( in );
                else
                    in = new BufferedInputStream( in, bufferSize * memFactor );
            }
        }

        byte buffer[] = new byte[ bufferSize ];
        int got = 0;
        int xfered = 0;

        // The copy ends at end of stream or, for uncompressed transfers, once the Xfer's count
        // reaches its size, so the loop does not wait for more input after a full file. A chunk
        // that crosses the size is still written in full.
        while( ( got = in.read( buffer ) ) != -1 ) {

            out.write( buffer, 0, got );
            // Flushing after each chunk pushes data through any sync-flushing deflater and buffer
            // right away.
            out.flush();

            // A read returns zero only when the buffer has zero length, so a bufferSize of zero
            // stops the loop.
            if( ( got > 0 ) ) {
        
                xfered = got;
                xfer.addXfered( xfered );

                if( xfer.isCompressed() )
                    ; // compressed transfers are not bounded by the file size
                else if( xfer.getXfered() >= xfer.size )
                    break;
            }
            else
                break;
        }

        out.flush();
    }

    /**
     * The password is the user key joined with the Xfer's key seed and fixed parts. PBKDF2 with
     * HMAC-SHA1 at 65536 iterations turns it into a 128-bit AES key. Encrypting and decrypting
     * must build the same string for the bytes to match.
     */
    private static void cipherStream( Xfer xfer, int bufferSize,
        InputStream in, OutputStream out, IEnc.ENCMODE mode, String userKey ) throws Exception {
        
        String key = userKey + IEnc.KEYS.SK3.value() + xfer.keySeed + IEnc.KEYS.SK2.value() + IEnc.KEYS.SK3.value();
        
        char[] password = key.toCharArray();
        // salt placeholder, replace with the real salt
        byte[] salt = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec( password, salt, 65536, 128 );
        SecretKey tmp = factory.generateSecret( spec );
        SecretKey secret = new SecretKeySpec( tmp.getEncoded(), "AES" );
        
        // The first and last bytes of the IV come from the first two password characters, so the
        // IV depends on the key string.
        byte[] iv = new byte[] { (byte)(password[0]), 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7,
            0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, (byte)(password[1]) };

        IvParameterSpec ivspec = new IvParameterSpec( iv );
        
        // CFB8 with no padding turns each input byte into one output byte, so the encrypted stream
        // is the same length as the file.
        Cipher cipher = Cipher.getInstance( "AES/CFB8/NoPadding" );
        
        switch( mode ) {
            case ENCRYPT:
                cipher.init( Cipher.ENCRYPT_MODE, secret, ivspec );
                break;
            case DECRYPT:
                cipher.init( Cipher.DECRYPT_MODE, secret, ivspec );
                break;
            default:
                break;
        }
        
        byte[] ibuffer = new byte[ bufferSize ];
        int got = 0;
        while ( ( got = in.read( ibuffer ) ) != -1 ) {
        
            byte[] obuffer = cipher.update( ibuffer, 0, got );
            if ( obuffer != null ) {
                out.write( obuffer );
                // Progress counts the input bytes consumed, and it is only added when update
                // returned output.
                xfer.addXfered( got );
            }
        }
        // doFinal returns any bytes still held inside the cipher, and they are written and counted
        // separately.
        byte[] obuffer = cipher.doFinal();
        if ( obuffer != null && obuffer.length > 0 ) {
            out.write( obuffer );
            xfer.addXfered( obuffer.length );
        }
        out.flush();
    }

    /**
     * The buffer must be ready for reading into when passed in. Each pass flips it to drain it,
     * then compacts it, which keeps bytes the channel did not take for the next write.
     */
    public static void copyChannel( Xfer xfer, ByteBuffer buffer,
        ReadableByteChannel src, WritableByteChannel dest ) throws Exception {

        while( src.read( buffer ) != -1 ) {
            buffer.flip();
            int written = dest.write( buffer );
            buffer.compact();
            xfer.addXfered( written );
        }
        // After end of input, the buffer is flipped once more and drained until empty, because
        // earlier writes may have left bytes behind.
        buffer.flip();
        int written = 0;
        while( buffer.hasRemaining() ) {
            written = dest.write( buffer );
        }
        if( written > 0 )
            xfer.addXfered( written );
    }

    /**
     * Uses 1024-based units with strict greater-than checks, so exactly 1024 gives "1024 bytes".
     * For example, 1536 gives 1.5, shown as "1.5 KB", and 5368709120 gives "5.0 GB" because the
     * rounded value is a double. The TB and PB limits use long math; the GB limit, 1073741824,
     * still fits in an int.
     */
    public static String bytesToFriendlyString( final long sz ) {

        try {

            if( sz > 1024L * 1024 * 1024 * 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024L * 1024 * 1024 * 1024 * 1024 ) ) ) + " PB";

            if( sz > 1024L * 1024 * 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024L * 1024 * 1024 * 1024 ) ) ) + " TB";

            if( sz > 1024 * 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024 * 1024 * 1024 ) ) ) + " GB";

            if( sz > 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024 * 1024 ) ) ) + " MB";

            return ( sz > 1024 ) ? roundForDisplay( ( ( double )sz / 1024 ) ) + " KB" : sz + " bytes";
        }
        catch( Exception e ) {}
        
        return "";
    }

    /**
     * Uses the same 1024 divisors as bytesToFriendlyString but stops at GB. For example, 2 TB,
     * which is 2199023255552 bytes, shows as "2048.0 GB".
     */
    public static String bytesToFriendlyStringDecimal( final long sz ) {

        try {

            if( sz > 1024 * 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024 * 1024 * 1024 ) ) ) + " GB";

            if( sz > 1024 * 1024 )
                return roundForDisplay( ( ( double )sz / ( 1024 * 1024 ) ) ) + " MB";

            return ( sz > 1024 ) ? roundForDisplay( ( ( double )sz / 1024 ) ) + " KB" : sz + " bytes";
        }
        catch( Exception e ) {}
        
        return "";
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator so Double.valueOf can parse the formatted
     * text. The pattern keeps at most two decimals and has no grouping, so 1.2345 becomes 1.23.
     */
    private static DecimalFormat sizeFormat = new DecimalFormat( "###.##", DecimalFormatSymbols.getInstance( Locale.ROOT ) );
    
    private static double roundForDisplay( Number number ) {
        return Double.valueOf( sizeFormat.format( number ) );
    }

    /**
     * Converts mebibytes to bytes.
     */
    public static long MBtoBYTES( final long mb ) {
        // Two 10-bit shifts multiply by 1048576; for example, 3 becomes 3145728.
        return mb << 10 << 10; // 1024 * 1024
    }


    /**
     * Reads until end of stream in 1024-byte chunks and leaves the input stream open for the
     * caller.
     */
    public static ByteArrayOutputStream readToBuffer( InputStream is ) throws Exception {

        ByteArrayOutputStream result = new ByteArrayOutputStream(1024);
        int prim = 1024;
        byte[] tmp = new byte[ prim ];
        int length = 0;
        while( -1 != ( length = is.read( tmp ) ) ) {
            result.write( tmp, 0, length );
        }
        return result;
    }

    public static String readStreamIntoString( InputStream is ) throws Exception {
        ByteArrayOutputStream b = readToBuffer( is );
        // The bytes are decoded with the platform default charset.
        return new String( b.toByteArray() );
    }

    public static String readFileIntoString( File file ) throws Exception {

        InputStream is;
        String result = readStreamIntoString( ( is = new FileInputStream( file ) ) );
        is.close();
        return result;
    }

    public static void writeStringToFile( String text, File file ) throws Exception {

        // Opening the FileOutputStream replaces any existing content, and the text is encoded with
        // the platform default charset.
        try( FileOutputStream fout = new FileOutputStream( file ) ) {

            try( ByteArrayInputStream is = new ByteArrayInputStream( text.getBytes() ) ) {
    
                byte buffer[] = new byte[ 1024 ];
                int len = 0;
                while( ( len = is.read( buffer ) ) != -1 )
                    fout.write( buffer, 0, len );
            }
        }
    }
    
    public static byte[] readStreamIntoByteArray( InputStream is ) throws Exception {

        ByteArrayOutputStream result = new ByteArrayOutputStream( 64 * 1024 );
        int prim = 64 * 1024;
        byte[] tmp = new byte[ prim ];
        int length = 0;
        while( -1 != ( length = is.read( tmp ) ) ) {
            result.write( tmp, 0, length );
        }
        byte[] resultb = result.toByteArray();
        result.close();
        return resultb;
    }

    /**
     * The limit is checked only after each whole chunk, so up to maxBytes plus 65535 bytes can
     * come back. For example, maxBytes 100 with a first read of 65536 bytes returns all 65536.
     */
    public static byte[] readStreamIntoByteArray( InputStream is,
        final long maxBytes ) throws Exception {

        ByteArrayOutputStream result = new ByteArrayOutputStream( 64 * 1024 );
        int prim = 64 * 1024;
        byte[] tmp = new byte[ prim ];
        int length = 0;
        long xfered = 0;
        while( -1 != ( length = is.read( tmp ) ) ) {
            result.write( tmp, 0, length );
            xfered += length;
            if( xfered >= maxBytes ) break;
        }
        byte[] resultb = result.toByteArray();
        result.close();
        return resultb;
    }

    /**
     * Returns the total number of bytes copied and closes neither stream.
     */
    public static long writeStreamToStream( InputStream is, OutputStream out ) throws Exception {

        byte[] tmp = new byte[ 64 * 1024 ];
        int length = 0;
        long total = 0;

        while( -1 != ( length = is.read( tmp ) ) ) {
            out.write( tmp, 0, length );
            out.flush();
            total += length;
        }
        out.flush();
        return total;
    }

    /**
     * Reads one byte at a time and stops at '\n', which is consumed but not returned. It drops
     * every '\r' and keeps other bytes as raw bytes. A read failure is swallowed and the bytes
     * read so far are returned.
     */
    public static byte[] readLine( InputStream is ) {

        ByteArrayOutputStream result = new ByteArrayOutputStream( 64 * 1024 );
        int c = 0;

        try {
            while( ( c = is.read() ) != -1 ) {
                char ch = ( char )c;
                if( ch == '\n' ) break;
                if( ch != '\r' ) result.write( c );
            }
        }
        catch( Exception e ) {}
        return result.toByteArray();
    }

    public static String getRandomString( int size ) {
    
        String valid = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Each of the size characters is drawn evenly from 36 digits and uppercase letters.
        Random r = new Random();
        StringBuilder tmp = new StringBuilder( size );
        for( int i = 0; i < size; i++ )
            tmp.append( valid.charAt( r.nextInt( valid.length() ) ) );
        return tmp.toString();
    }

    public static void copyFiles( File sourceFile, File destFile ) throws IOException {
    
        try( FileChannel source = new FileInputStream(sourceFile).getChannel();
             FileChannel destination = new FileOutputStream(destFile).getChannel(); ) {
            // Writing starts at position 0 of the destination, which FileOutputStream has already
            // truncated.
            destination.transferFrom(source, 0, source.size());
        }
    }
    
    /**
     * @return the Adler32 checksum of the serialized object, or its hash code
     * if it cannot be serialized. The checksum can vary with different objects
     * holding exactly the same data.
     */
    public static long getChecksum( Object o ) {
    
        // NotSerializableException is an IOException, so an object that cannot be serialized falls
        // through to hashCode below.
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
    
            ObjectOutputStream out = null;
            out = new ObjectOutputStream( bout );
            out.writeObject( o );
            out.flush();
            out.close();
    
            ByteArrayInputStream bin = new ByteArrayInputStream( bout.toByteArray() );
            CheckedInputStream cis = new CheckedInputStream( bin, new Adler32() );
    
            byte buf[] = new byte[ 128 * 1024 ];
            while( ( cis.read( buf ) >=0 ) );
    
            long cs = cis.getChecksum().getValue();
            cis.close();
    
            return cs;
        } catch( IOException e ) {}
        
        return o.hashCode();
    }
    
    /**
     * @return the hex SHA-256 (or MD5) digest of the serialized object, or its
     * hash code if it cannot be serialized.
     */
    public static String getDigest( Object o ) {
    
        StringBuilder hex = new StringBuilder();

        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream( 128 * 1024 );
            ObjectOutputStream out = null;
            out = new ObjectOutputStream( bout );
            
            out.writeObject( o );
            out.flush();
            out.close();
    
            InputStream is = new ByteArrayInputStream( bout.toByteArray() );
            MessageDigest md = null;
            try {
                // SHA-256 gives 64 hex characters; the MD5 fallback gives 32.
                md = MessageDigest.getInstance( "SHA-256" );
            } catch (NoSuchAlgorithmException e) {
                md = MessageDigest.getInstance( "MD5" );
            }
            DigestInputStream dis = new DigestInputStream( is, md );
            try {
                while( dis.read() != -1 );
                md = dis.getMessageDigest();
            } finally {
                dis.close();
            }
            is.close();
    
            byte[] digest = md.digest();
    
            for( byte b : digest )
                hex.append( String.format( "%02x", b ) );
    
        } catch( Exception e ) {
            // On any failure, the decimal hash code is appended instead of a hex digest.
            hex.append( o.hashCode() );
        }
    
        return hex.toString();
    }

    
    
}
