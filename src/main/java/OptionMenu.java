import javax.microedition.lcdui.Canvas;

/**
 * Menu that shows one entry at a time, with a wrapped description beneath its label; it holds at
 * most 10 entries.
 */
final class OptionMenu extends Board
{
	TextLine[] lines = new TextLine[10];
	public boolean compact;


	public OptionMenu()
	{
		for (int i = 0; i < 10; ++i)
		{
			lines[i] = new TextLine();
		}
	}


	@Override
	public final void reset()
	{
		super.reset();
		for (int i = 0; i < 10; ++i)
		{
			lines[i].setText(null);
		}
		compact = false;
	}


	/**
	 * Stores description as the text under label in the next slot and lays it out at once, so
	 * paint never wraps text itself; entries past the tenth are ignored.
	 */
	public final void addEntry(TextString label, TextString description, int id)
	{
		if (super.itemCount >= 10)
		{
			return;
		}
		lines[super.itemCount].setText(description);

		RaceGame gRaceGame = (RaceGame) GameEngine.getCurrent();
		BitmapFont textFont = gRaceGame.font;
		int maxLineWidth = gRaceGame.getScreenWidth() - 12;
		// The description is wrapped to the screen width less 6 pixels on each side, the same
		// margin paint uses.
		lines[super.itemCount].layout(textFont, maxLineWidth);
		super.addItem(label, id);
	}


	@Override
	public final void stepSelection(int key)
	{
		// Up and Down are ignored here; Left is passed on as Up and Right as Down.
		if (key == Canvas.UP)
		{
			return;
		}
		if (key == Canvas.DOWN)
		{
			return;
		}
		if (key == Canvas.LEFT)
		{
			key = Canvas.UP;
		}
		if (key == Canvas.RIGHT)
		{
			key = Canvas.DOWN;
		}
		super.stepSelection(key);
	}


	@Override
	public final void paint(Painter painter)
	{
		RaceGame gRaceGame;
		BitmapFont font = (gRaceGame = (RaceGame) GameEngine.getCurrent()).font;
		BitmapFont smallFont = gRaceGame.smallFont;
		int width = gRaceGame.getScreenWidth();
		int height = gRaceGame.getScreenHeight();
		int headerHeight = 0;
		int barWidth;
		if (compact)
		{
			height = gRaceGame.getFullHeight();
			// Sets the game's barDirty flag as a side effect of painting and never clears it
			// here.
			gRaceGame.barDirty = true;
		}
		int textWidth = width - 12;
		painter.setColor(16777164);
		painter.fillRect(0, 0, width, height);
		if (title != null)
		{
			smallFont.alignment = 2;
			smallFont.drawWrapped(painter, title, 6, 6, textWidth);
			smallFont.alignment = 0;
			headerHeight = 6 + smallFont.measureHeight(title, textWidth);
		}
		headerHeight += font.lineHeight / 2;
		// Nothing below the header is drawn when no entry is selected.
		if (selected < 0)
		{
			return;
		}
		if (super.items[selected] == null)
		{
			return;
		}
		font.alignment = 2;
		// Bar width is the label width plus 22 pixels of padding, centred horizontally.
		barWidth = font.measureWidth(super.items[selected]);
		barWidth += 9;
		barWidth += 13;
		int left = (width - barWidth) / 2;
		// Centres the 15-pixel-high selection bar on the label's line; with a 21-pixel line height
		// the top is the header plus 3.
		int top = headerHeight + (font.lineHeight - 15) / 2;
		gRaceGame.paintTitleBar(painter, left, top, barWidth);
		if (super.itemCount > 1)
		{
			gRaceGame.paintArrows(painter, top + ((15) - gRaceGame.images[1].getHeight()) / 2);
		}
		font.drawString(painter, super.items[selected], width / 2, headerHeight);
		headerHeight += font.lineHeight;
		// The description is centred vertically in the space left under the label.
		font.drawLines(painter, lines[selected], width / 2, headerHeight + (height - headerHeight - lines[selected].pixelHeight) / 2);
		font.alignment = 0;
	}
}
