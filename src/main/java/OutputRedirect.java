/*
 * Replaces System.out and System.err with streams that hand each byte range passed to
 * write(byte[], int, int) to a native method, tagged 1 for output and 2 for error.
 */
import java.io.PrintStream;

class OutputRedirect extends PrintStream {
	int redirectType;

	public native void LogOutput(byte b[], int off, int len, int redirectType);

	OutputRedirect(PrintStream outputStream, int redirectType) {
		super(outputStream);
		this.redirectType = redirectType;
	}

	public static void start() {
		System.setOut(new OutputRedirect(System.out, 1));
		System.setErr(new OutputRedirect(System.err, 2));
	}

	@Override
	public void write(byte[] b, int off, int len) {
		LogOutput(b, off, len, redirectType);
	}
}
