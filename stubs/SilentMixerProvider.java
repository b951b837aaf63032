/*
 * Stand-in for the phone's sound device on a machine that has none. Java Sound lists it after
 * the real devices, so it is used only where no real device can play a clip: it accepts the
 * hit sound's clip and plays it in silence, so MicroEmulator can create the game's wav player.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "plays clips in silence", "1") {
	};

	static final Line.Info CLIP = new DataLine.Info(Clip.class, (AudioFormat) null);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[]{INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO) {
			throw new IllegalArgumentException();
		}
		return new SilentMixer();
	}

	static class SilentLine implements Line {
		boolean open;

		public Line.Info getLineInfo() {
			return CLIP;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException();
		}

		/**
		 * Listeners are dropped here, so no START or STOP line events reach them, unlike a Java
		 * Sound line, which sends them.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class SilentMixer extends SilentLine implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[]{CLIP};
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == Clip.class;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException();
			}
			return new SilentClip();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException();
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/**
	 * Holds the clip's frames and walks its position as real time passes while it runs.
	 */
	static class SilentClip extends SilentLine implements Clip {
		AudioFormat format;
		int frames;
		int position;
		long startedAt = -1;

		public void open(AudioInputStream stream) throws java.io.IOException {
			format = stream.getFormat();
			byte[] buf = new byte[4096];
			long bytes = 0;
			int n;
			while ((n = stream.read(buf)) > 0) {
				bytes += n;
			}
			frames = (int) (bytes / Math.max(1, format.getFrameSize()));
			open();
		}

		public void open(AudioFormat format, byte[] data, int offset, int length) {
			this.format = format;
			frames = length / Math.max(1, format.getFrameSize());
			open();
		}

		public int getFrameLength() {
			return frames;
		}

		public long getMicrosecondLength() {
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public void setFramePosition(int frame) {
			position = Math.max(0, Math.min(frame, frames));
		}

		public void setMicrosecondPosition(long microseconds) {
			setFramePosition((int) (microseconds * format.getFrameRate() / 1000000L));
		}

		public void setLoopPoints(int start, int end) {
		}

		/**
		 * The count and loop points are ignored and the clip runs once to its end, unlike Java
		 * Sound's Clip.loop, which repeats the loop segment.
		 */
		public void loop(int count) {
			start();
		}

		/**
		 * Stops at once instead of blocking until the queued frames have played, as Java Sound's
		 * drain does.
		 */
		public void drain() {
			stop();
		}

		public void flush() {
		}

		public void start() {
			startedAt = System.currentTimeMillis();
		}

		public void stop() {
			position = getFramePosition();
			startedAt = -1;
		}

		public boolean isRunning() {
			return startedAt >= 0 && getFramePosition() < frames;
		}

		public boolean isActive() {
			return isRunning();
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return frames * format.getFrameSize();
		}

		public int available() {
			return 0;
		}

		public int getFramePosition() {
			if (startedAt < 0) {
				return position;
			}
			long played = (long) ((System.currentTimeMillis() - startedAt) * format.getFrameRate() / 1000);
			return (int) Math.min(frames, position + played);
		}

		public long getLongFramePosition() {
			return getFramePosition();
		}

		public long getMicrosecondPosition() {
			return (long) (getFramePosition() * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return 0f;
		}
	}
}
