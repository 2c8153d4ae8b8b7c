/*
 * Reassembles packets from a tunneled byte stream, keeping a separate buffer for each input
 * stream, and speaks the text of message packets. handle appends each chunk to the buffer for its
 * stream. It empties that buffer when the first four bytes are not one of four packet types. Once
 * a whole packet (8-byte header plus payload length) is present, it passes the packet to
 * handleMessage and keeps any surplus for the next call. handleMessage finds the text by fixed or
 * stored offsets, decodes it as windows-1250 and gives it to the synthesizer.
 */
package pl.renranix.gadacz.gg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import pl.renranix.gadacz.tts.SpeechSynthezier;
import pl.renranix.proxy.ConnectCommandListener;

public class GGSendAndRecvMessage extends ConnectCommandListener {
	
	private SpeechSynthezier synthezier;
	
	/**
	 * One pending buffer per source stream, so the two directions of a tunnel are reassembled
	 * apart; weak keys let an entry go once its stream is no longer referenced.
	 */
	private Map<InputStream, ByteArrayOutputStream> baoses;

	public GGSendAndRecvMessage(SpeechSynthezier synthezier) {
		this.synthezier = synthezier;
		this.baoses = new WeakHashMap<InputStream, ByteArrayOutputStream>();
	}
	
	public void setSynthesier(SpeechSynthezier synthezier) {
		this.synthezier = synthezier;
	}
	
	/**
	 * Reverses the byte order of a 32-bit value, turning the big-endian result of readInt into the
	 * little-endian field it encodes: bytes 2d 00 00 00 read as 0x2d000000 and come back as 0x2d.
	 */
	private long rotate( int value )
	{
		return ((value & 0xFF) << 24) +
			  ((value & 0xFF00) << 8) +
			  ((value & 0xFF0000) >> 8) +
			  ((value >> 24) & 0xFF);
	}
	
	@Override
	public void handle(byte[] bytes, int length, InputStream is) {
		
		ByteArrayOutputStream baos = baoses.get(is);
		if(baos==null) {
			baos = new ByteArrayOutputStream();
			baoses.put(is, baos);
		}
		baos.write(bytes,0,length);
		byte[] buffer = baos.toByteArray();
		// the packet type is not all here yet: wait for the next read
		if(buffer.length<4) {
			return;
		}
		
		boolean somethingInteresting = false;
		
		if(buffer[0]==0x2d && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
			somethingInteresting=true;
		}
		else if(buffer[0]==0x2e && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
			somethingInteresting=true;
		}
		else if(buffer[0]==0x0a && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
			somethingInteresting=true;
		}
		else if(buffer[0]==0x0b && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
			somethingInteresting=true;
		}
		// Any other start means the buffer is not at a wanted packet, so everything held for this
		// stream is thrown away.
		if(!somethingInteresting)
		{
			baos.reset();
			return;
		}
		

		ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, buffer.length);
		DataInputStream dis = new DataInputStream(bais);	
		try {
			@SuppressWarnings("unused")
			long cmd = rotate(dis.readInt());
			long len = rotate(dis.readInt());
			// len counts the payload after the 8-byte header
			if(baos.size()>=len+8) {
				baos.reset();
				// bytes past this packet are the start of the next one
				baos.write(buffer, (int) len + 8, buffer.length - (int) len - 8);
				if(buffer[0]==0x2d && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
					handleMessage(buffer,buffer.length,false,true);
				}
				else if(buffer[0]==0x2e && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
					handleMessage(buffer,buffer.length,true,true);
				}
				else if(buffer[0]==0x0a && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
					handleMessage(buffer,buffer.length,true,false);
				}
				else if(buffer[0]==0x0b && buffer[1]==0x0 && buffer[2]==0x0 && buffer[3]==0x0) {
					handleMessage(buffer,buffer.length,false,false);
				}
				if(baos.size()>0) {
					// Calling again with zero new bytes processes a surplus that may already hold
					// the next packet; with a 28-byte packet in a 30-byte buffer, 2 bytes stay,
					// fewer than 4, and that call returns.
					handle(bytes, 0, is);
				}
			}
		} catch (Exception e) {
		}	
	}
	
	private void handleMessage(byte[] bytes, int length, boolean in, boolean gg80) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, length);
			DataInputStream dis = new DataInputStream(bais);
			@SuppressWarnings("unused")
			long cmd = rotate(dis.readInt());
			@SuppressWarnings("unused")
			long len = rotate(dis.readInt());
			@SuppressWarnings("unused")
			long uinFrom = rotate(dis.readInt());
			@SuppressWarnings("unused")
			long uinTo = rotate(dis.readInt());
			if(in) {
				@SuppressWarnings("unused")
				long msgClass = rotate(dis.readInt());
			}
			@SuppressWarnings("unused")
			long senderUin = rotate(dis.readInt());
			
			// Offsets stored in the packet count from the payload, so 8 is added to skip the
			// header.
			long plainTextOffset = gg80 ? rotate(dis.readInt()) + 8 : 0;
			long attributesOffset = gg80 ? rotate(dis.readInt()) + 8 : 0;
			
			if(!gg80)
			{
				// Without stored offsets the text follows the fixed fields, at 20 bytes, or 24
				// when the extra field is read, and runs to a zero byte; attributesOffset ends one
				// past that zero.
				plainTextOffset = (4+(in?1:0))*4 + 4;
				attributesOffset = plainTextOffset;
				while(bytes[(int) attributesOffset]!=0)
				{
					attributesOffset++;
				}
				attributesOffset++;
			}
			// Leaves out the byte just before attributesOffset, which in the scanned case is the
			// terminating zero.
			int textLen = (int) (attributesOffset-plainTextOffset) - 1;
			
			dis.close();
			String text = new String(bytes,(int) plainTextOffset,textLen,"windows-1250");
			synthezier.speak(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
