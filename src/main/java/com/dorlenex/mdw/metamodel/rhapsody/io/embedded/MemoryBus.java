package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeoutException;

/**
 * The goal of this class is to provide an access to file management via shared ByteBuffer in way to be used in a socket-like mode.
 */
public class MemoryBus {

	public static final String RESOURCE_URI = "rhp://server";
	public static final String CHARSET_NAME = "UTF-8";
	public static final Charset CHARSET = Charset.forName(CHARSET_NAME);
	/**
	 * Values of the first byte of the mapped buffer, saying which side wrote last or that the
	 * client quit.
	 */
	private static final byte SERVER = 48;
	private static final byte CLIENT = 49;
	private static final byte QUIT = 50;
	/**
	 * Chunk boundary: read and write hand over control each time the buffer position reaches this
	 * offset, though the mapping is twice as large.
	 */
	private static final long MAP_SIZE = 65536L;
	private static final long TIMEOUT = 1000L;
	private static final long HANDSHAKE_TIMEOUT = 10000L;
	/** EAnnotation source and key to be used to store the element ID in a EAnnotation */
	public static final String EANNOTATION_SOURCE = "rhp";
	public static final String EANNOTATION_KEY_ID = "id";

	private FileLock lock;
	private FileChannel channel;
	private ByteBuffer byteBuf;
	private final StringBuilder sb = new StringBuilder();
	private final File busFile;
	private final byte ID;
	private boolean isConnected = false;

	/**
	 * ID is fixed at construction and decides how connect and disconnect behave for this side.
	 */
	private MemoryBus(File busFile, boolean isServer) {
		this.busFile = busFile;
		if (isServer) {
			ID = SERVER;
		} else {
			ID = CLIENT;
		}
	}

	/**
	 * The server waits for the client's first message and returns it; the client waits for the bus
	 * file to appear and returns null.
	 */
	public byte[] connect() throws IOException, TimeoutException {
		if (ID == SERVER) {
			isConnected = true;
			init();
			giveHand(HANDSHAKE_TIMEOUT);
			return read();
		} else {
			waitBusFileCreated();
			isConnected = true;
			init();
			return null;
		}
	}

	/**
	 * Wait for bus file creation on file system
	 *
	 * @throws TimeoutException if time elapsed > 10s
	 */
	private void waitBusFileCreated() throws TimeoutException {
		try {
			long time = System.currentTimeMillis();
			// Polls every 500 ms and throws once 10 s have passed; disconnect runs before the
			// TimeoutException is rethrown.
			do {
				if (System.currentTimeMillis() - time > HANDSHAKE_TIMEOUT) {
					throw new TimeoutException("Server didn't answer");
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					// silent exception
				}
			} while (!getBusFile().exists());
		} catch (TimeoutException e) {
			disconnect();
			throw e;
		}
	}

	/** Open file channel for reading and writing and map ByteBuffer on feature space */
	private void openBus() throws IOException {
		channel = FileChannel.open(busFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		// Maps MAP_SIZE shifted left by one, so 65536 becomes 131072 bytes, which the file grows
		// to on first map.
		byteBuf = channel.map(FileChannel.MapMode.READ_WRITE, 0, MAP_SIZE << 1L);
	}

	/**
	 * Wait for hand to be given by opponent
	 */
	private void giveHand(long timeout) throws IOException, TimeoutException {
		try {
			long time = System.currentTimeMillis();
			do {
				if (System.currentTimeMillis() - time > timeout) {
					throw new TimeoutException("Connection lost");
				}

				// Marks this side as the last writer, then blocks on the file lock until the
				// opponent overwrites byte 0.
				byteBuf.put(0, ID);
				lockBus();
			} while (byteBuf.get(0) == ID);

			// Disconnect immediately if server received QUIT order from client
			if (byteBuf.get(0) == QUIT && ID == SERVER) {
				// After QUIT the server marks itself disconnected, so exchange returns null
				// instead of reading.
				isConnected = false;
			}
		} catch (TimeoutException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Lock and/or unlock bus
	 *
	 * @throws IOException on any exception in mapped file channel lock and/or unlock
	 */
	private void lockBus() throws IOException {
		// Releases the held lock before taking a new one so the opponent can acquire it in
		// between.
		if (lock != null) {
			lock.release();
		}
		lock = channel.lock();
	}

	/**
	 * Method to call prior to read/write in order to be sure the connection has not been closed in error or by an opposite side.
	 *
	 * @throws IOException if not connected
	 */
	private void checkConnection() throws IOException {
		if (!isConnected) {
			throw new IOException("Disconnected");
		}
	}

	/**
	 * Read bytes from memory bus in chunks of MAP_SIZE
	 * 
	 * @return byte array read from memory bus
	 * @throws IOException
	 * @throws TimeoutException
	 */
	private byte[] read() throws IOException, TimeoutException {
		// Byte 0 holds the owner marker, so the int length starts at offset 1.
		byteBuf.position(1);
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		int size = byteBuf.getInt();

		for (int i = 0; i < size; i++) {
			byte b = byteBuf.get();
			output.write(b);

			// Each time a chunk fills, control passes to the writer and reading restarts at offset
			// 1 for the next chunk.
			if (byteBuf.position() == MAP_SIZE) {
				// Current map loading is finished, give hand to opponent and wait for next map to be ready
				giveHand(TIMEOUT);
				byteBuf.position(1);
			}
		}
		return output.toByteArray();
	}

	/**
	 * Write bytes to memory bus in chunks of MAP_SIZE
	 * 
	 * @throws IOException
	 * @throws TimeoutException
	 */
	private void write(byte[] bytes) throws IOException, TimeoutException {
		byteBuf.position(1);
		// Length comes first so the reader knows how many bytes to expect across all chunks.
		byteBuf.putInt(bytes.length);

		for (byte element : bytes) {
			byteBuf.put(element);
			if (byteBuf.position() == MAP_SIZE) {
				// Current map loading is finished, give hand to opponent and wait for next map to be ready
				giveHand(TIMEOUT);
				byteBuf.position(1);
			}
		}
		// The final handover signals that the message is complete even when it ended exactly on a
		// chunk boundary.
		giveHand(TIMEOUT);
	}

	/**
	 * Write bytes to memory bus in chunks of MAP_SIZE and then give hand to opponent before waiting for his answer
	 * 
	 * @returns byte array as answered by opponent
	 * @throws IOException      on write or read error
	 * @throws TimeoutException if the opponents did not answer on time
	 */
	public byte[] exchange(byte[] message) throws IOException, TimeoutException {
		checkConnection();
		write(message);
		// giveHand may clear isConnected on QUIT, in which case no answer is read.
		if (!isConnected) {
			// Connection closed in answering process
			return null;
		} else {
			return read();
		}
	}

	/**
	 * Disconnect from bus and ensure having released lock and removed bus file (for client)
	 */
	public void disconnect() {
		if (isConnected) {
			isConnected = false;
			// Writes QUIT at byte 0 before releasing the lock so the opponent sees it once it
			// takes the lock.
			byteBuf.position(0);
			byteBuf.put(QUIT);
			try {
				lock.release();
			} catch (Throwable e) {
			}
		}
		// Closing the channel also releases a lock still held, as after the opponent's QUIT, and
		// dropping the buffer lets its mapping go.
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
			}
			byteBuf = null;
		}
		// Only the client deletes the bus file; the server's file is left in place.
		if (getBusFile().exists() && ID == CLIENT) {
			getBusFile().delete();
		}
	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Create a client bus on a new temporary file name
	 *
	 * @return MemoryBus
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public static MemoryBus createClient() throws IOException, TimeoutException {
		File connection = File.createTempFile(MemoryBus.class.getSimpleName(), ".dat");
		// Only a unique path is kept; the file is deleted so that the client waits for its
		// reappearance in waitBusFileCreated.
		connection.delete();
		return new MemoryBus(connection, false);
	}

	private void init() throws IOException {
		openBus();
		lockBus();
	}

	/**
	 * Create a server bus on the given connection file
	 *
	 * @param connection file to be used for connection
	 * @return MemoryBus
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public static MemoryBus createServer(File connection) throws IOException, TimeoutException {
		return new MemoryBus(connection, true);
	}

	public File getBusFile() {
		return busFile;
	}
}
