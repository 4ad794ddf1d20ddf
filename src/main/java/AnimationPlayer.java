/*
 * Plays sprite animations from three tables: module rectangles on a sheet image, frames built from
 * placed modules, and sequences listing frame indices. setData installs the tables and selects
 * sequence 0. paintCurrent draws the current sequence entry through paintFrame, and advance steps
 * that entry, wrapping to the start. A frameIndex of -1 means the sequence has not started, and
 * painting treats it as 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimationPlayer {
	/**
	 * Four shorts per module: source x, source y, width and height within sheetImage.
	 */
	short[] moduleData;
	/**
	 * Each frame row holds groups of four shorts: module index, transform, x offset and y offset.
	 */
	short[][] frameModules;
	short[][] sequences;
	int sequenceIndex;
	int frameIndex;
	Image sheetImage;
	boolean sequenceEnded;

	public AnimationPlayer(Image image, short[] modules, short[][] frames,
			short[][] sequences) {
		this.setData(image, modules, frames, sequences);
	}

	public void setData(Image image, short[] modules, short[][] frames,
			short[][] sequences) {
		this.sheetImage = image;
		this.moduleData = modules;
		this.frameModules = frames;
		this.sequences = sequences;
		this.sequenceEnded = false;
		// An empty or null sequence table becomes one sequence showing frame 0, so indexing
		// sequence 0 stays in bounds.
		if (this.sequences == null || this.sequences.length == 0) {
			this.sequences = new short[][]{{0}};
		}

		this.setSequence(0);
	}

	void paintCurrent(Graphics g, int x, int y) {
		if (this.sequenceIndex >= 0 && this.sequenceIndex < this.sequences.length && this.sequences[this.sequenceIndex].length != 0) {
			if (this.frameIndex == -1) {
				this.frameIndex = 0;
			}

			this.paintFrame(g, x, y, this.sequences[this.sequenceIndex][this.frameIndex]);
		}
	}

	void paintFrame(Graphics graphics, int drawX, int drawY, int frameIdx) {
		int moduleStartID = 0;
		if (frameIdx >= this.frameModules.length) {
			System.out.println("" + frameIdx + ">超过贞数组长度");
		} else {
			try {
				int moduleCount = this.frameModules[frameIdx].length >> 2;

				for (int i = 0; i < moduleCount; ++i) {
					int j = i << 2;
					moduleStartID = this.frameModules[frameIdx][j++];
					// A negative module index is read as an unsigned byte and scaled by four. For
					// example, -2 & 255 = 254, so that module starts at moduleData[1016].
					moduleStartID = (moduleStartID < 0 ? moduleStartID & 255 : moduleStartID) << 2;
					short transform = this.frameModules[frameIdx][j++];
					short dx = this.frameModules[frameIdx][j++];
					short dy = this.frameModules[frameIdx][j];

					short srcX = this.moduleData[moduleStartID++];
					if (srcX < 0) {
						srcX = (short) (srcX & 255);
					}

					short srcY = this.moduleData[moduleStartID++];
					if (srcY < 0) {
						srcY = (short) (srcY & 255);
					}

					short width = this.moduleData[moduleStartID++];
					short height = this.moduleData[moduleStartID];

					try {
						GameCanvas.drawTransformed(graphics,
								this.sheetImage, dx + drawX, dy + drawY,
								srcX, srcY, width, height, transform);
					} catch (Exception drawError) {
						if (this.sheetImage == null) {
							System.out.println("image=null");
						} else {
							drawError.printStackTrace();
						}
					}

					graphics.setClip(0, 0, 240, 320);
				}
			} catch (Exception frameError) {
				System.out.println("moduleStartID=" + moduleStartID);
			}

		}
	}

	void advance() {
		if (this.sequenceIndex >= 0 && this.sequenceIndex < this.sequences.length && this.sequences[this.sequenceIndex].length != 0) {
			// The flag is set by the step that leaves the last entry. For a 3-frame sequence,
			// index 2 sets it and wraps to 0, and the next step clears it. An index of -1 moves to
			// 0.
			if (this.frameIndex == this.sequences[this.sequenceIndex].length - 1) {
				this.sequenceEnded = true;
			} else {
				this.sequenceEnded = false;
			}

			this.frameIndex = this.frameIndex == this.sequences[this.sequenceIndex].length - 1 ? 0 : (this.frameIndex >= 0 ? this.frameIndex + 1 : 0);
		}
	}

	int getSequenceLength() {
		return this.sequences[this.sequenceIndex].length;
	}

	/**
	 * Out-of-range indices are ignored. A valid index restarts at frameIndex -1, so the next paint
	 * shows frame 0.
	 */
	void setSequence(int seq) {
		if (seq < this.sequences.length && seq >= 0) {
			this.sequenceIndex = seq;
			this.sequenceEnded = false;
			this.frameIndex = -1;
		}
	}
}
