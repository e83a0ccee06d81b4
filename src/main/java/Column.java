/*
 * Draws one animated labelled field: an opening line that grows, a bar or lozenge sprite, an
 * optional label and glyph, and one or more lines of text. setText lays the text out, setState
 * picks an animation and update steps it once per tick. render redraws only when dirty is set, and
 * every change of text, state or sprite frame sets it. The static sprites and line image are
 * shared by all instances, so loadAssets must run before any instance is built.
 */
import javax.microedition.lcdui.Graphics;

public class Column {
	public int frame;
	public byte kind;

	/**
	 * Indexed by state. The values are sprite frames, which also index barHeights, textColors,
	 * shadowColors and iconFrames. States 0 and 6 open and close, and state 7 is the hidden end.
	 */
	public static final byte[][] animationFrames = {
		{ 0, 1, 2 }, { 2 }, { 5 }, { 4 },
		{ 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2 },
		{ 3 }, { 0, 1, 2 }, { 0 }
	};

	/**
	 * Indexed by sprite frame, as the value taken from animationFrames. shadowColors colours the
	 * label, textColors colours the lines.
	 */
	public static final int[] textColors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0, 0, 0xFFFFFF };
	public static final int[] shadowColors = { 0xF2BC0E, 0xF2BC0E, 0xF2BC0E, 0xFFFFFF, 0xFFFFFF, 0xF2BC0E };

	public static final byte[] iconFrames = { 1, 1, 1, 0, 0, 0 };

	public byte state;
	public int x;
	public int y;
	public String label;
	public String displayLabel;
	public String[] lines;

	public static Sprite lozengeSprite;
	public static Sprite glyphFont;
	public static Background lineImage;

	public int labelWidth;
	public int labelHeight;
	public Sprite sprite;
	public Background icon;
	public int lineSpacing;
	public int linesPerPage;

	public GameScreen owner;

	public int align;
	public int iconX;
	public int highlightColor;
	public int firstLine;
	public int textOffset;

	public boolean dirty = true;

	/**
	 * Kind 1 is a multi-line text box that takes the full layout width and the given height. Other
	 * kinds show one line and take their size from the lozenge sprite.
	 */
	public Column(String label, String text, int x, int y, int align, byte kind, int height, GameScreen owner) {
		this.align = align;
		this.kind = kind;
		this.owner = owner;

		sprite = new Sprite(lozengeSprite);

		if (kind == 1) {
			labelWidth = GameCanvas.layoutWidth;
			labelHeight = height;
		} else {
			linesPerPage = 1;
			labelWidth = sprite.getWidth();
			labelHeight = sprite.getHeight();
		}

		setText(label, text, 0);
		setPosition(x, y);
		// Text starts past an 8 pixel margin, the glyph's width and a 2 pixel gap.
		iconX = 8 + glyphFont.getWidth() + 2;
	}

	/**
	 * The null check makes repeated calls load the shared assets only once.
	 */
	public static void loadAssets() throws Exception {
		if (lozengeSprite == null) {
			lozengeSprite = new Sprite("lozenge");
			lineImage = new Background("line.png");
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		sprite.setOffset(x, y);
	}

	/**
	 * For kind 1, the spacing is first guessed at 4 to count the lines that fit, then recomputed
	 * so that all gaps, including the top and bottom ones, are equal. Example: height 60, pad 0
	 * and ascent 12 give 56 / 16 = 3 lines, spacing (60 - 36) / 4 = 6 and textOffset (60 - 54 + 6)
	 * / 2 = 6. If fewer lines are wrapped, the page shrinks and textOffset centres the shorter
	 * block.
	 */
	public void setText(String label, String text, int bottomPad) {
		this.label = label;
		displayLabel = label;

		if (displayLabel != null) {
			displayLabel = displayLabel + ":";
		}

		if (text == null) {
			lines = null;
		} else if (kind == 1) {
			int availableHeight = labelHeight - bottomPad;
			lineSpacing = 4;
			linesPerPage = (availableHeight - lineSpacing) / (GameCanvas.smallFontAscent + lineSpacing);
			lineSpacing = (availableHeight - linesPerPage * GameCanvas.smallFontAscent) / (linesPerPage + 1);
			lines = GameScreen2.wrapText(text, labelWidth - 8, GameCanvas.smallFont);

			if (lines.length < linesPerPage) {
				linesPerPage = lines.length;
			}

			textOffset = (availableHeight - linesPerPage * (GameCanvas.smallFontAscent + lineSpacing) + lineSpacing) / 2;
		} else {
			lines = new String[1];
			lines[0] = text;
		}

		dirty = true;
	}

	public void setState(byte state) {
		this.state = state;

		sprite.setFrameOrder(animationFrames[state]);
		sprite.setFrame(0);

		if (state == 0 || state == 7) {
			frame = 0;
			sprite.visible = false;
		} else if (state == 6) {
			// Closing counts frame down from 9. The sprite shows frames 2, 1 and 0 while frame is
			// 8, 7 and 6, then the line shrinks over frames 5 to 0.
			frame = 6 + animationFrames[6].length;
			sprite.setFrame(animationFrames[6].length - 1);
		}

		dirty = true;
	}

	public void update() {
		// nextFrame runs in every state, so multi-frame orders such as state 4's play out. A
		// changed frame index forces a redraw.
		short prevFrame = sprite.frameIndex;
		sprite.nextFrame();

		if (prevFrame != sprite.frameIndex) {
			dirty = true;
		}

		switch (state) {
			case 0:
				++frame;

				// For frame 1 to 5 this value is negative, and render draws only the growing line.
				// The sprite appears at frame 6, and at frame 8 the column settles into state 1.
				int spriteFrame = frame - 6;

				if (spriteFrame == 0) {
					sprite.visible = true;
				}

				if (spriteFrame >= animationFrames[0].length - 1) {
					setState((byte) 1);
					break;
				}

				if (spriteFrame >= 0) {
					sprite.setFrame(spriteFrame);
				}
				break;
			case 6:
				--frame;

				spriteFrame = frame - 6;

				if (spriteFrame == -1) {
					sprite.visible = false;
				} else if (spriteFrame >= 0) {
					sprite.setFrame(spriteFrame);
				}

				// After frame drops below zero the column goes to state 7. Case 6 falls into the
				// default branch, which does nothing.
				if (frame < 0) {
					setState((byte) 7);
				}
			default:
				break;
		}
	}

	public void render(Graphics g) {
		if (!dirty) {
			return;
		}

		g.setFont(GameCanvas.smallFont);
		int centerY = (labelHeight >> 1) + y;
		// The bar height comes from the current sprite frame. It only grows to the full bar once
		// the sprite reaches its last frames.
		int barHeight = GameCanvas.barHeights[animationFrames[state][sprite.frameIndex]];

		if (state == 0 || state == 6) {
			if (frame > 0 && frame <= 6) {
				int lineWidth = labelWidth * frame / 6;
				g.setClip(x + (labelWidth - lineWidth) / 2, centerY, lineWidth, 1);
				lineImage.draw(g, x, centerY);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		}

		GameCanvas.setColor(g, 0xFFFFFF);

		if (sprite.visible) {
			if (kind == 0) {
				sprite.paint(g, 0, 0);
			} else {
				// This scales the bar so that barHeights[2] fills labelHeight. Example: 3 with
				// labelHeight 44 gives 12.
				barHeight = barHeight * labelHeight / GameCanvas.barHeights[2];
				int barY = y + (labelHeight - barHeight) / 2;

				if (kind == 2) {
					GameCanvas.setColor(g, highlightColor);
				} else if (state == 2) {
					GameCanvas.setColor(g, 0x2880B8);
				} else if (state == 3) {
					GameCanvas.setColor(g, 0xEFA400);
				} else {
					GameCanvas.setColor(g, 0);
				}

				g.fillRect(x, barY, labelWidth, barHeight);
				lineImage.draw(g, x, barY);
				lineImage.draw(g, x, barY + barHeight);
			}

			// Clipping to the bar hides text that falls outside a bar that is still growing.
			g.setClip(x, y + (labelHeight - barHeight) / 2, labelWidth, barHeight);
			int textY;

			if (kind == 1) {
				textY = y + textOffset;
			} else {
				textY = centerY - GameCanvas.smallFontAscent / 2;
			}

			int textAnchor;
			int contentX;

			if (align == 0) {
				contentX = x + labelWidth / 2;
				textAnchor = Graphics.HCENTER | Graphics.TOP;
			} else {
				contentX = x + iconX;
				textAnchor = Graphics.LEFT | Graphics.TOP;
			}

			if (kind == 2) {
				icon.drawAnchored(g, contentX, centerY, Graphics.HCENTER | Graphics.VCENTER);
			}

			if (state != 0 && state != 6) {
				if (displayLabel != null) {
					byte frameIndex = animationFrames[state][sprite.frameIndex];
					glyphFont.paintFrame(g, iconFrames[frameIndex], x + 8, y + (labelHeight - glyphFont.getHeight()) / 2);
					GameCanvas.setColor(g, shadowColors[frameIndex]);
					GameCanvas.drawString(g, displayLabel, x + iconX, textY, Graphics.LEFT | Graphics.TOP);

					// With left alignment the content moves right, past the label and a 2 pixel
					// gap.
					if (align == 1) {
						contentX += GameCanvas.smallFont.stringWidth(displayLabel) + 2;
					}
				}

				if (lines != null) {
					GameCanvas.setColor(g, textColors[animationFrames[state][sprite.frameIndex]]);

					// The page shows at most linesPerPage lines from firstLine, and stops early at
					// the end of the array.
					for (int i = firstLine, end = firstLine + linesPerPage; i < end && i < lines.length; ++i) {
						GameCanvas.drawString(g, lines[i], contentX, textY, textAnchor);
						textY += GameCanvas.smallFontAscent + lineSpacing;
					}
				}
			}

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		dirty = false;
	}
}
