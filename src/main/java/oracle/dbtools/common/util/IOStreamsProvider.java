/*
 * Implements the plugin IOStreams service with helpers that turn streams, readers, channels and
 * text into byte arrays, strings and streams. Most conversions funnel into the two copy loops,
 * which borrow buffers from one static pool shared by all instances and return them in finally
 * blocks. Byte paths copy data unchanged, while text is encoded and decoded through Text. Nested
 * classes supply a shared empty input stream, a discarding output stream, a close-ignoring wrapper
 * and a read-only seekable channel over a byte array.
 */
package oracle.dbtools.common.util;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

@Provides
public class IOStreamsProvider implements IOStreams {

	@Inject
	private IOStreamsProvider() {
	}

	public byte[] asByteArray( CharSequence s ) throws IOException {
		return Text.getBytes(s.toString());
	}

	@Override
	public byte[] asByteArray( InputStream is ) throws IOException {
		ReadableByteChannel source = Channels.newChannel(is);
		return asByteArray(source);
	}

	/**
	 * Reads every character before encoding, so the whole text is held in memory twice: once as a
	 * String and once as bytes.
	 */
	public byte[] asByteArray( Readable r ) throws IOException {
		String text = asString(r);
		return asByteArray(text);
	}

	public byte[] asByteArray( ReadableByteChannel source ) throws IOException {
		// Bytes are copied unchanged, so line separators are preserved.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		WritableByteChannel destination = Channels.newChannel(os);
		copy(source, destination);
		os.close();
		return os.toByteArray();
	}

	public SeekableByteChannel asByteChannel( byte[] bytes ) {
		return new ReadOnlyByteArrayChannel(bytes);
	}

	@Override
	public InputStream asInputStream( final byte[] bytes ) {
		// An empty array maps to the shared EMPTY_STREAM, which isEmptyStream then recognizes by
		// identity; a null array throws NullPointerException here.
		if ( bytes.length == 0 )
			return EMPTY_STREAM;
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public InputStream asInputStream( CharSequence cs ) throws IOException {
		if ( null == cs )
			return EMPTY_STREAM;
		// Encodes with the charset name that Text.defaultEncoding() returns; an unsupported name
		// surfaces as an IOException.
		return asInputStream(cs.toString().getBytes(UTF_8));
	}

	@Override
	public String asString( InputStream is ) throws IOException {
		byte[] bytes = asByteArray(is);
		return Text.toString(bytes);
	}

	@Override
	public String asString( Readable r ) throws IOException {
		StringBuilder b = new StringBuilder();
		copy(r, b);
		return b.toString();
	}

	/**
	 * Line breaks are normalized: readLine strips each terminator and System.lineSeparator() goes
	 * between lines, so where that separator is \n, "a\r\nb\n" becomes "a\nb" with no trailing
	 * break.
	 */
	public String asStringReadByLine(BufferedReader r) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		String line = null;
		String lineSeparator = "";
		while ((line = r.readLine()) != null) {
		    // A separator goes before every line but the first, so the last line gets none.
			stringBuilder.append(lineSeparator).append(line);
			lineSeparator = System.lineSeparator();
		}
		return stringBuilder.toString();
	}
	
    @Override
    public long copy( InputStream is, OutputStream os ) throws IOException
    {
        /*
         * Copies the raw bytes; line separators are passed through
         * unchanged. Returns -1 if either stream is null.
         */
        if ( is == null || os == null )
            return -1L;
        else
        {
            ReadableByteChannel source = Channels.newChannel( is );
            WritableByteChannel destination = Channels.newChannel( os );
            return copy( source, destination );
        }
    }

    @Override
	public long copy( Readable source, Appendable destination ) throws IOException {
        /*
         * Copies the characters unchanged, using a pooled buffer;
         * line separators are not translated.
         */
        long length = 0L;
        CharBuffer buffer = COPY_BUFFER_POOL.borrowCharacterBuffer();
        try {
            // read fills from the buffer's position, and flip sets limit to the count just read,
            // so appending 0..limit takes exactly those characters. clear then readies the buffer
            // for the next pass.
            while ( source.read(buffer) != -1 ) {
                buffer.flip();
                destination.append(buffer, 0, buffer.limit());
                length += buffer.limit();
                buffer.clear();
            }
        } finally {
            COPY_BUFFER_POOL.releaseCharacterBuffer(buffer);
        }
        return length;
    }
		
	@Override
    public long copy( final ReadableByteChannel source, final WritableByteChannel destination ) throws IOException {
        /*
         * Copies the bytes unchanged, using a pooled buffer; line
         * separators are not translated.
         */
        long length = 0L;
        ByteBuffer buffer = COPY_BUFFER_POOL.borrowByteBuffer();
        try {
            while (source.read(buffer) != -1) {
                buffer.flip();
                // A channel write may take only part of the buffer, so it repeats until the chunk
                // is empty, adding the bytes each write reports.
                while (buffer.hasRemaining())
                    length += destination.write(buffer);
                buffer.clear();
            }
            // drain anything still left in the buffer
            buffer.flip();
            while (buffer.hasRemaining())
                destination.write(buffer);
        } finally {
            COPY_BUFFER_POOL.releaseByteBuffer(buffer);
        }
        return length;
    }

	@Override
	public InputStream emptyStream() {
		return EMPTY_STREAM;
	}

	@Override
	public boolean isEmptyStream( InputStream stream ) {
		return EMPTY_STREAM == stream;
	}

	public OutputStream nullStream() {
	    return NULL_STREAM;
	}

	@Override
	public InputStream uncloseable( InputStream in ) {
		return new IgnoreClose(in);
	}

	/**
	 * Returns one static instance built with the private constructor, for callers that do not use
	 * injection.
	 */
	public static IOStreams getInstance() {
		return _INSTANCE;
	}

	private static final IOStreamsProvider _INSTANCE = new IOStreamsProvider();

	/**
	 * Each pooled byte buffer holds 65536 bytes and each char buffer 65536 chars; at most eight of
	 * each stay idle, and extra concurrent copies allocate their own.
	 */
	private static final int BUFFER_SIZE = 65536;
	private static final int BUFFER_POOL_CAPACITY = 8;
	private static final IOCopyBufferPool COPY_BUFFER_POOL = new IOCopyBufferPool(BUFFER_SIZE,BUFFER_POOL_CAPACITY);

	private static final EmptyStream EMPTY_STREAM = new EmptyStream();
	private static final NullStream NULL_STREAM = new NullStream();

	private static final String UTF_8 = Text.defaultEncoding();

	/**
	 * Only read() is overridden, and InputStream's default bulk reads build on it, so they also
	 * report end of stream at once.
	 */
	private static final class EmptyStream extends InputStream {
		@Override
		public int read() throws IOException {
			return -1;
		}
	}

	/**
	 * close does nothing, so the wrapped stream stays open; every other call goes to the wrapped
	 * stream through FilterInputStream.
	 */
	private static final class IgnoreClose extends FilterInputStream {
		public IgnoreClose( InputStream in ) {
			super(in);
		}

		@Override
		public void close() throws IOException {
		}
	}

	private static final class NullStream extends java.io.OutputStream {
	    @Override
        public void write( byte[] b, int off, int len ) throws IOException {
	    }

        @Override
        public void write( int b ) throws IOException {
        }
	}

	private static final class ReadOnlyByteArrayChannel implements SeekableByteChannel {

		/**
		 * Keeps the caller's array without copying, so later changes to that array show up in
		 * reads.
		 */
		ReadOnlyByteArrayChannel( byte[] bytes ) {
			this.bytes = bytes;
			position = 0;
		}

		@Override
		public void close() throws IOException {
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public long position() throws IOException {
			return position;
		}

		@Override
		public SeekableByteChannel position( long newPosition ) throws IOException {
			// Only int-sized positions are accepted; a position at or past the end is allowed and
			// makes the next read return -1.
			if ( newPosition >= 0 && newPosition < Integer.MAX_VALUE )
				position = (int) newPosition;
			else
				throw new IllegalArgumentException();
			return this;
		}

		@Override
		public int read( ByteBuffer dst ) throws IOException {
			int dstAvailable = dst.remaining();
			// Copies the smaller of the room left in dst and the bytes left after position: with
			// 10 bytes, position 4 and 3 bytes of room, it puts bytes 4 to 6, moves position to 7
			// and returns 3.
			int contentAvailable = bytes.length - position;
			if ( contentAvailable <= 0 )
				return -1;
			else {
				int amount = dstAvailable < contentAvailable ? dstAvailable : contentAvailable;
				dst.put(bytes, position, amount);
				position += amount;
				return amount;
			}
		}

		@Override
		public long size() throws IOException {
			return bytes.length;
		}

		@Override
		public SeekableByteChannel truncate( long size ) throws IOException {
			throw new NonWritableChannelException();
		}

		@Override
		public int write( ByteBuffer src ) throws IOException {
			throw new NonWritableChannelException();
		}

		private final byte[] bytes;
		private int position;

	} // ReadOnlyByteArrayChannel
}
