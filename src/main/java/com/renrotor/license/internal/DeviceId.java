/*
 * Produces a stable, non-reversible device identifier as 64 lowercase hex characters. get first
 * asks readMachineId for an OS machine id: on Windows the registry MachineGuid through a native
 * call, elsewhere the first non-empty of two machine-id files. Only if none is found does it read,
 * or create and store, a random UUID in the given preferences node. The chosen text is trimmed,
 * lowercased and prefixed before hashing, so the raw id is never returned. Nothing is cached, so
 * each call repeats the native or file read.
 */
package com.renrotor.license.internal;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.jspecify.annotations.Nullable;

/**
 * A non-reversible device identifier. Native OS machine id first; a random UUID saved
 * in the preferences as fallback; either way the value leaves only as a SHA-256 hash.
 */
final class DeviceId {

	/**
	 * Preferences key for the fallback UUID; once written it is reused, so machines without an OS
	 * id still get the same hash on every call.
	 */
	private static final String SAVED_ID = "device_id_fallback";

	private DeviceId() {
	}

	static String get(Preferences node) {
		String machineId = readMachineId();
		if (machineId == null) {
			machineId = node.get(SAVED_ID, null);
			if (machineId == null) {
				// First call with no OS id and no saved value: the new UUID is stored, so later
				// calls hash the same text.
				machineId = UUID.randomUUID().toString();
				node.put(SAVED_ID, machineId);
			}
		}
		// Example: an OS id of "ABC-123 " becomes "abc-123", and the hashed text is
		// "renrotor-license:abc-123"; case and surrounding whitespace therefore never change the
		// result.
		return sha256("renrotor-license:" + machineId.trim().toLowerCase());
	}

	private static @Nullable String readMachineId() {
		// A missing os.name property defaults to "", which takes the file branch.
		if (System.getProperty("os.name", "").startsWith("Windows")) {
			return WindowsMachineGuid.read();
		} else {
			// Paths are tried in order and the first non-empty content wins; a missing file, a
			// failed read or a denied read moves on to the next path.
			for (String path : new String[] { "/etc/machine-id", "/var/lib/dbus/machine-id" }) {
				try {
					String content = Files.readString(Path.of(path)).trim();
					if (!content.isEmpty()) {
						return content;
					}
				} catch (IOException | SecurityException _) {}
			}
			// null tells get to fall back to the saved UUID.
			return null;
		}
	}

	private static String sha256(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException exception) {
			// Every Java platform must provide SHA-256, so reaching this line is treated as a
			// broken runtime, not as a recoverable error.
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Reads HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid through the Windows registry API
	 * (RegGetValueW, exported by advapi32), without spawning a process. The 64-bit view is
	 * requested explicitly so a 32-bit JVM still reads the real value. Any failure means "absent".
	 */
	private static final class WindowsMachineGuid {

		private static final int HKEY_LOCAL_MACHINE = 0x80000002;
		private static final int RRF_RT_REG_SZ = 0x00000002;
		private static final int RRF_SUBKEY_WOW6464KEY = 0x00010000;
		/**
		 * Capacity in bytes; at two bytes per UTF-16 unit, this holds up to 128 units including
		 * the terminator.
		 */
		private static final int BUFFER_BYTES = 256;

		static @Nullable String read() {
			// The confined arena owns the library lookup and every buffer below, and releases them
			// when the try block ends.
			try (Arena arena = Arena.ofConfined()) {
				Linker linker = Linker.nativeLinker();
				SymbolLookup advapi32 = SymbolLookup.libraryLookup("advapi32", arena);
				MethodHandle regGetValue = linker.downcallHandle(advapi32.findOrThrow("RegGetValueW"),
						FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS,
								ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS));
				MemorySegment data = arena.allocate(BUFFER_BYTES);
				MemorySegment dataSize = arena.allocate(ValueLayout.JAVA_INT);
				// dataSize is in/out: it holds the buffer capacity on entry.
				dataSize.set(ValueLayout.JAVA_INT, 0L, BUFFER_BYTES);
				// invokeExact needs the argument and return types to match the descriptor exactly,
				// hence the int cast; NULL is passed for the value-type output, which is not
				// needed.
				int result = (int) regGetValue.invokeExact(MemorySegment.ofAddress(HKEY_LOCAL_MACHINE),
						arena.allocateFrom("SOFTWARE\\Microsoft\\Cryptography", StandardCharsets.UTF_16LE),
						arena.allocateFrom("MachineGuid", StandardCharsets.UTF_16LE),
						RRF_RT_REG_SZ | RRF_SUBKEY_WOW6464KEY, MemorySegment.NULL, data, dataSize);
				// Any nonzero status, including a value too large for the buffer, counts as
				// absent.
				if (result != 0) {
					return null;
				}
				// Reads up to the UTF-16 terminator written into the buffer.
				String guid = data.getString(0L, StandardCharsets.UTF_16LE).trim();
				return guid.isEmpty() ? null : guid;
			} catch (Throwable _) {
				// invokeExact declares Throwable; catching it also covers lookup and linking
				// failures.
				return null;
			}
		}

	}

}
