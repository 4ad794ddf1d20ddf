/*
 * Draws a scrolled tile map, either directly onto the given Graphics or through a wrap-around back
 * buffer. Cell values are 1-based tile indices into the sheet, with 0 meaning empty. Precomputed
 * tables give each cell's pixel position and each tile's source position. In buffered mode, render
 * copies the visible window of cells into the owner's tileMap ring. It redraws only the slots that
 * differ from the owner's tileData snapshot onto the owner's back-buffer image. It then blits that
 * image up to four times so the wrapped parts line up. Drawing uses 16-pixel tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer {

	int viewWidth;
	int viewHeight;
	int tileWidth;
	int tileHeight;
	int mapPixelWidth;
	int mapPixelHeight;
	/**
	 * Scroll offsets added to map pixel positions. An offset of -400 shows the map from x = 400.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Row [0] holds x and row [1] holds y for each cell, indexed by row * mapCols + col.
	 */
	int[][] cellPixelPos;
	/**
	 * Same layout for the sheet, indexed by tile value minus one.
	 */
	int[][] tileSourcePos;
	int mapCols;
	int mapRows;
	int tilesAcross;
	int tilesDown;
	Image tileSheet;
	GameCanvas owner;
	byte[][] mapData;
	/**
	 * Size of the owner's tileMap ring, taken from its dimensions.
	 */
	int bufferRows;
	int bufferCols;
	/**
	 * Map cell at the buffer origin at the last refill. render refills only when it changes.
	 */
	int firstRow;
	int firstCol;
	/**
	 * Ring slot that holds firstCol and firstRow.
	 */
	int bufferOffsetCol;
	int bufferOffsetRow;
	Image bufferImage;
	Graphics bufferGraphics;

	/**
	 * The owner's tileMap and backBufferImage must exist first, because the ring size and the
	 * buffer come from them.
	 */
	TileMapRenderer(Image tileSheet, byte[][] map, int tileWidth, int tileHeight,
			GameCanvas owner) {
		this.owner = owner;
		this.bufferRows = this.owner.tileMap.length;
		this.bufferCols = this.owner.tileMap[0].length;
		this.tileSheet = tileSheet;
		this.viewWidth = MainMIDlet.screenWidth;
		this.viewHeight = MainMIDlet.screenHeight;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.setMap(map);
	}

	void setMap(byte[][] map) {
		this.mapData = map;
		this.mapCols = map[0].length;
		this.mapRows = map.length;
		this.tilesAcross = this.tileSheet.getWidth() / 16;
		this.tilesDown = this.tileSheet.getHeight() / 16;
		this.mapPixelWidth = this.mapCols * this.tileWidth;
		this.mapPixelHeight = this.mapRows * this.tileHeight;
		this.buildCellTable();
		this.bufferImage = this.owner.backBufferImage;
		this.bufferGraphics = this.bufferImage.getGraphics();
		this.buildTileTable();
	}

	/**
	 * For example, with mapCols 10 and tileWidth 16, cell (row 2, col 3) has index 23 and lies at
	 * x 48, y 32.
	 */
	void buildCellTable() {
		this.cellPixelPos = new int[2][this.mapRows * this.mapCols];
		for (int row = 0, y = 0; row < this.mapRows; y += this.tileHeight, row++) {
			int rowBase = row * this.mapCols;
			for (int col = 0, x = 0; col < this.mapCols; x += this.tileWidth, col++) {
				this.cellPixelPos[0][rowBase + col] = x;
				this.cellPixelPos[1][rowBase + col] = y;
			}
		}

	}

	/**
	 * Tiles are numbered row by row. On a 64-pixel-wide sheet of 16-pixel tiles, tile value 6 has
	 * index 5 and lies at x 16, y 16.
	 */
	void buildTileTable() {
		int across = this.tileSheet.getWidth() / this.tileWidth;
		int down = this.tileSheet.getHeight() / this.tileHeight;
		this.tileSourcePos = new int[2][across * down];
		for (int row = 0, y = 0; row < down; y += this.tileHeight, row++) {
			int rowBase = row * across;
			for (int col = 0, x = 0; col < across; x += this.tileWidth, col++) {
				this.tileSourcePos[0][rowBase + col] = x;
				this.tileSourcePos[1][rowBase + col] = y;
			}
		}

	}

	void render(Graphics g, boolean drawDirect) {
		int topRow = 0;
		int leftCol = 0;
		// An offset of -40 with 16-pixel tiles gives row 2, since integer division truncates. A
		// positive offset gives a negative row and is clamped to 0.
		if (-this.offsetY / this.tileHeight < 0) {
			topRow = 0;
		} else {
			topRow = -this.offsetY / this.tileHeight;
		}

		if (-this.offsetX / this.tileWidth < 0) {
			leftCol = 0;
		} else {
			leftCol = -this.offsetX / this.tileWidth;
		}

		if (drawDirect) {
			int startRow;
			if (-this.offsetY / this.tileHeight < 0) {
				startRow = 0;
			} else {
				startRow = -this.offsetY / this.tileHeight;
			}

			int endRow;
			// Covers the view plus two extra rows for partly visible tiles, capped at the map
			// size. With a 320-pixel view and startRow 2, endRow is 24.
			if (startRow + this.viewHeight / this.tileHeight + 2 >= this.mapData.length) {
				endRow = this.mapData.length;
			} else {
				endRow = startRow + this.viewHeight / this.tileHeight + 2;
			}

			int startCol;
			if (-this.offsetX / this.tileWidth < 0) {
				startCol = 0;
			} else {
				startCol = -this.offsetX / this.tileWidth;
			}

			int endCol;
			if (startCol + this.viewWidth / this.tileWidth + 2 >= this.mapData[0].length) {
				endCol = this.mapData[0].length;
			} else {
				endCol = startCol + this.viewWidth / this.tileWidth + 2;
			}

			for (int row = startRow; row < endRow; row++) {
				int rowBase = row * this.mapCols;

				for (int col = startCol; col < endCol; col++) {
					if (this.mapData[row][col] != 0) {
						MainMIDlet.drawImageClipped(g, this.tileSheet,
								this.cellPixelPos[0][rowBase + col]
										+ this.offsetX,
								this.cellPixelPos[1][rowBase + col]
										+ this.offsetY,
								this.tileSourcePos[0][this.mapData[row][col] - 1],
								this.tileSourcePos[1][this.mapData[row][col] - 1],
								16, 16);
					}
				}
			}

			g.setClip(0, 0, MainMIDlet.screenWidth, MainMIDlet.screenHeight);
		} else {
			// Refill the wrap-around buffer only when the visible tile origin moved.
			if (this.owner.tileData == null || topRow != this.firstRow
					|| leftCol != this.firstCol) {
				this.firstRow = topRow;
				this.firstCol = leftCol;
				// With firstCol 25 and bufferCols 16, map column 25 goes to slot 9, and column 40
				// wraps to slot 8.
				this.bufferOffsetCol = this.firstCol % this.bufferCols;
				this.bufferOffsetRow = this.firstRow % this.bufferRows;

				int bufRow;
				int bufCol;
				for (bufRow = this.bufferOffsetRow; bufRow < this.bufferOffsetRow
						+ this.bufferRows; ++bufRow) {
					for (bufCol = this.bufferOffsetCol; bufCol < this.bufferOffsetCol
							+ this.bufferCols; ++bufCol) {
						// Slots beyond the map edge become 0 and are drawn as empty.
						if (this.firstRow + bufRow - this.bufferOffsetRow < this.mapData.length
								&& this.firstCol + bufCol
										- this.bufferOffsetCol < this.mapData[0].length) {
							this.owner.tileMap[bufRow % this.bufferRows][bufCol
									% this.bufferCols] = this.mapData[this.firstRow
									+ bufRow - this.bufferOffsetRow][this.firstCol
									+ bufCol - this.bufferOffsetCol];
						} else {
							this.owner.tileMap[bufRow % this.bufferRows][bufCol
									% this.bufferCols] = 0;
						}
					}
				}

				// Each slot (bufRow, bufCol) is drawn at pixel (bufCol * 16, bufRow * 16). The
				// first refill has no snapshot, so it draws every slot.
				if (this.owner.tileData != null) {
					for (bufRow = 0; bufRow < this.bufferRows; ++bufRow) {
						for (bufCol = 0; bufCol < this.bufferCols; ++bufCol) {
							if (this.owner.tileData[bufRow][bufCol] != this.owner.tileMap[bufRow][bufCol]
									&& this.owner.tileMap[bufRow][bufCol] != 0) {
								int tile = this.owner.tileMap[bufRow][bufCol] - 1;
								MainMIDlet.drawImageClipped(
										this.bufferGraphics,
										this.tileSheet,
										bufCol << 4,
										bufRow << 4,
										this.tileSourcePos[0][tile],
										this.tileSourcePos[1][tile], 16, 16);
							} else if (this.owner.tileData[bufRow][bufCol] != this.owner.tileMap[bufRow][bufCol]) {
								// an empty cell clears its slot, so no earlier tile shows there
								this.bufferGraphics.setClip(bufCol << 4, bufRow << 4, 16, 16);
								this.bufferGraphics.setColor(0);
								this.bufferGraphics.fillRect(bufCol << 4, bufRow << 4, 16, 16);
							}
						}
					}
				} else {
					for (bufRow = 0; bufRow < this.bufferRows; ++bufRow) {
						for (bufCol = 0; bufCol < this.bufferCols; ++bufCol) {
							if (this.owner.tileMap[bufRow][bufCol] != 0) {
								int tile = this.owner.tileMap[bufRow][bufCol] - 1;
								MainMIDlet.drawImageClipped(
										this.bufferGraphics,
										this.tileSheet,
										bufCol << 4,
										bufRow << 4,
										this.tileSourcePos[0][tile],
										this.tileSourcePos[1][tile], 16, 16);
							} else {
								this.bufferGraphics.setClip(bufCol << 4, bufRow << 4, 16, 16);
								this.bufferGraphics.setColor(0);
								this.bufferGraphics.fillRect(bufCol << 4, bufRow << 4, 16, 16);
							}
						}
					}

					// Created after the first full draw, so the copy below has a destination.
					this.owner.tileData = new byte[this.bufferRows][this.bufferCols];
				}

				// The snapshot lets the next refill redraw only the slots that changed.
				for (bufRow = 0; bufRow < this.owner.tileMap.length; ++bufRow) {
					System.arraycopy(this.owner.tileMap[bufRow], 0,
							this.owner.tileData[bufRow], 0,
							this.owner.tileMap[bufRow].length);
				}
			}

			boolean wrapX;
			if (this.bufferOffsetCol == 0) {
				wrapX = false;
			} else {
				wrapX = true;
			}

			boolean wrapY;
			if (this.bufferOffsetRow == 0) {
				wrapY = false;
			} else {
				wrapY = true;
			}

			// With offsetX -400, firstCol 25 and slot 9, drawX is -400 + 400 - 144 = -144, which
			// puts map column 25 at x 0. The copy at drawX + 256 = 112 shows slot 0, which holds
			// column 32 at its pixel 32 * 16 - 400 = 112.
			int drawX = 0;
			drawX += this.offsetX;
			drawX += this.firstCol << 4;
			drawX -= this.bufferOffsetCol << 4;
			int drawY = 0;
			drawY += this.offsetY;
			drawY += this.firstRow << 4;
			drawY -= this.bufferOffsetRow << 4;
			g.setClip(0, 0, this.viewWidth, this.viewHeight);
			g.drawImage(this.bufferImage, drawX, drawY, 0);
			// With no wrap, one draw is enough. Wrapping on one axis adds one shifted copy, and
			// wrapping on both adds three.
			if (!wrapX || !wrapY) {
				if (wrapX) {
					g.drawImage(this.bufferImage,
							drawX + (this.bufferCols << 4), drawY, 0);
				} else if (wrapY) {
					g.drawImage(this.bufferImage, drawX, drawY
							+ (this.bufferRows << 4), 0);
				}

				return;
			}

			g.drawImage(this.bufferImage, drawX + (this.bufferCols << 4),
					drawY, 0);
			g.drawImage(this.bufferImage, drawX, drawY
					+ (this.bufferRows << 4), 0);
			g.drawImage(this.bufferImage, drawX + (this.bufferCols << 4),
					drawY + (this.bufferRows << 4), 0);
		}

	}
}
