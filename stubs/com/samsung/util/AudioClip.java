/*
 * Stand-in for the phone maker's sound class com.samsung.util.AudioClip, which no package registry
 * serves. It holds only the members that BaseGameCanvas calls: the clip's data is read from the
 * resource named, and play/stop keep the clip's state; no sound device is driven.
 */
package com.samsung.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
	private byte[] data;
	private int type;
	private int loop;
	private int volume;
	private boolean playing;

	public AudioClip(int type, String fileName) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(fileName);
		if (in == null) {
			throw new IOException(fileName);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		this.data = out.toByteArray();
		this.type = type;
	}

	/**
	 * Only keeps state. The device's AudioClip plays the clip.
	 */
	public void play(int loop, int volume) {
		this.loop = loop;
		this.volume = volume;
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
