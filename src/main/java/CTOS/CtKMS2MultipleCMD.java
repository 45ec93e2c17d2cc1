/*
 * Collects commands from several KeyCommandBase objects, sends them to the device as one batch
 * command, and hands each reply back to the object that asked for it. The entries list and
 * responseCount are the shared state. putClass is called once per command, then start sends the
 * batch and splits the reply, then pullClass returns each reply. clear resets the object so it can
 * be used again.
 */
package CTOS;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CtKMS2MultipleCMD extends DeviceInfo {
	private int responseCount = 0;
	private ArrayList<Entry> entries = new ArrayList<>();

	private class Entry {
		int id;
		int command;
		int expectedLength;
		byte[] request;
		byte[] response;
	}

	public void putClass(KeyCommandBase multipleCMD, int id) throws CtKMS2Exception {
		// The batch count is written as a two-byte field, so the list is capped here.
		if(entries.size() >= 65535)
			throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);

		for(Entry x : entries) {
			if(id == x.id)
				throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
		}

		Entry e = new Entry();
		e.id = id;
		// The command code is the first two bytes of the entry's request. It is passed back to
		// processMultipleCmdResponse in pullClass.
		e.command = ByteCodec.readShort(multipleCMD.getRequestData(), 0);
		e.request = multipleCMD.getRequestData();
		e.expectedLength = multipleCMD.getResponseLength();
		e.response = new byte[0];

		entries.add(e);
	}

	public void start() throws CtKMS2Exception {
		// Four bytes hold the command code and the entry count; the reply's count and each
		// entry's length take two bytes each.
		int reqSize = 4;
		int resSize = 2;

		for(Entry e : entries) {
			reqSize += e.request.length;
			// resSize is the largest reply the batch can produce: the two-byte count plus each
			// entry's length field and expected data.
			resSize += 2 + e.expectedLength;
		}

		ByteBuffer outBuffer = ByteBuffer.allocate(reqSize);
		outBuffer.put(ByteCodec.shortToBytes(7));
		outBuffer.put(ByteCodec.shortToBytes(entries.size()));
		for(Entry e : entries) {
			outBuffer.put(e.request);
		}

		byte[] buffer = new byte[0];
		int err = 0;

		try {
			buffer = super.sendCommand(outBuffer.array(), resSize);
		} catch (CtKMS2Exception e) {
			err = e.getErrorCode();
			// On a device error the reply in lastReply is still parsed, so entries answered before
			// the failure keep their responses.
			buffer = lastReply;
		}

		// Response: entry count, then each entry as a length-prefixed block
		int idx = 0;
		responseCount = ByteCodec.readShort(buffer, idx);
		idx += 2;
		for(int i=0; i<responseCount; i++) {
			short dataLen = ByteCodec.readShort(buffer, idx);
			idx += 2;
			entries.get(i).response = Arrays.copyOfRange(buffer, idx, idx+dataLen);
			idx += dataLen;
		}

		if(err != 0) {
			// The entry at index responseCount is the first one without a reply, and its id is
			// reported with the error code.
			throw new CtKMS2Exception(err, (entries.get(responseCount).id));
		}
	}

	public void pullClass(KeyCommandBase multipleCMD, int id) throws CtKMS2Exception {
		// Only entries that got a reply are searched. An id before start, or past the last reply,
		// throws MULTIPLECMD_ID_ERROR.
		for(int i=0; i<responseCount; i++) {
			if(entries.get(i).id == id) {
				multipleCMD.processMultipleCmdResponse(entries.get(i).response, entries.get(i).command);
				return;
			}
		}

		throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
	}

	public void clear() {
		responseCount = 0;
		entries.clear();
	}
}
