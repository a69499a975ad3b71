/*
 * Keeps reusable byte and character buffers for copy loops, with a separate bounded queue for each
 * kind. Borrowing takes a queued idle buffer if there is one and otherwise allocates a new one, so
 * lending never blocks or fails. Releasing zero-fills the buffer and queues it again.
 */
package oracle.dbtools.common.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.concurrent.ArrayBlockingQueue;

final class IOCopyBufferPool {
	IOCopyBufferPool( int bufferSize, int poolCapacity ) {
		assert bufferSize > 0;
		assert poolCapacity > 0;

		this.bufferSize = bufferSize;
		byteBuffers = new ArrayBlockingQueue<ByteBuffer>(poolCapacity);
		characterBuffers = new ArrayBlockingQueue<CharBuffer>(poolCapacity);
	}

	ByteBuffer borrowByteBuffer() {
		ByteBuffer buffer = byteBuffers.poll();
		if ( buffer != null ) {
			// clear only resets position and limit; the contents were already zeroed when the
			// buffer was released.
			buffer.clear();
		}
		else {
			buffer = ByteBuffer.allocate(bufferSize);
		}
		return buffer;
	}

	void releaseByteBuffer( ByteBuffer buffer ) {
		wipe(buffer);
		buffer.clear();
		// offer drops the buffer when poolCapacity buffers are already idle; with capacity 8 and
		// ten buffers returned, the last two go to garbage collection.
		byteBuffers.offer(buffer);
	}

	CharBuffer borrowCharacterBuffer() {
		CharBuffer buffer = characterBuffers.poll();
		if ( buffer != null ) {
			buffer.clear();
		}
		else {
			buffer = CharBuffer.allocate(bufferSize);
		}
		return buffer;
	}

	void releaseCharacterBuffer( CharBuffer buffer ) {
		wipe(buffer);
		buffer.clear();
		characterBuffers.offer(buffer);
	}

	private void wipe( ByteBuffer buffer ) {
		int offset = buffer.arrayOffset();
		java.util.Arrays.fill(buffer.array(),offset,offset+buffer.capacity(),(byte) 0);
	}

	private void wipe( CharBuffer buffer ) {
		int offset = buffer.arrayOffset();
		java.util.Arrays.fill(buffer.array(),offset,offset+buffer.capacity(),(char) 0);
	}

	private final int bufferSize;
	private final ArrayBlockingQueue<ByteBuffer> byteBuffers;
	private final ArrayBlockingQueue<CharBuffer> characterBuffers;

} // IOCopyBufferPool
