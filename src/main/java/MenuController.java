import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game in play. Two to four cars race along a track of spaces, each moving as far as the
 * spinner shows; the space a car stops on pays, costs, sues, marries, gives a life tile or retires
 * its player. The game ends when every player has retired; then the life tiles show their worth
 * and the highest total wins. RaceGame hands it keys, ticks and painting while it is in state 6.
 */
final class MenuController
{
    /**
     * These are the values stored in track, and they index SPACE_COLORS.
     */
    static final int PLAIN = 0, PAYDAY = 1, GOOD = 2, BAD = 3, LAWSUIT = 4, LIFE = 5, STOP = 6, RETIRE = 7;
    private static final int WAIT_SPIN = 0, SPINNING = 1, MOVING = 2, EVENT = 3, CHOOSE = 4;
    private static final int SALARY = 5000, LAWSUIT_AWARD = 5000, TRACK_LENGTH = 40;
    // What retiring first, second, third and fourth adds to the score.
    static final int[] bonusValues = {40000, 30000, 20000, 10000};
    // The careers of menu 7, a player's title.
    private static final int[] TITLES = {140, 141, 142, 143};
    /**
     * Pixel sizes. ROW exceeds CELL by 8, and that gap holds the junction drawn between rows.
     */
    private static final int CELL = 20, ROW = 28, HUD = 22;
    // Colour of each kind of space.
    private static final int[] SPACE_COLORS = {0xFFFFCC, 0x33CC33, 0x99CCFF, 0xFF6666, 0xCC99FF, 0xFFCC00, 0xFFFFFF, 0x996633};

    Player[] entries = new Player[4];
    int entryCount;
    // While true the players' texts show what their life tiles are worth.
    boolean showTotals;
    RaceGame texts;
    // True while a game is in progress that the main menu can continue.
    boolean gameInProgress;
    // True while the results are shown in RaceGame's state 8.
    boolean open;
    OptionMenu optionMenu = new OptionMenu();

    private Entity[] cars = new Entity[4];
    private int retired;
    private byte[] track = new byte[0];
    private int columns;
    private int turn;
    private int phase;
    private int spin;
    private int stepsLeft;
    private int spinnerFrame;
    private int banner;
    private Dispatcher timer = new Dispatcher();
    private TextLine eventText = new TextLine();

    MenuController()
    {
	for (int i = 0; i < 4; i++)
	{
	    cars[i] = new Entity();
	    cars[i].color = i;
	}
    }

    // Fits the track's columns to the screen; with the texts loaded, a game read by load goes on.
    final void init()
    {
	texts = RaceGame.getInstance();
	// For example, a 176-pixel screen gives (176 - 8) / 20 = 8 columns.
	columns = (texts.getScreenWidth() - 8) / CELL;
	// A lawsuit left open asks again; a message left open is not shown again.
	if (phase == CHOOSE)
	{
	    chooseDefendant();
	}
	else if (phase == EVENT)
	{
	    nextTurn();
	}
	else if (phase == SPINNING)
	{
	    // An unfinished spin is not resumed; the player spins again.
	    phase = WAIT_SPIN;
	}
    }

    static int[] getTitleStringIds()
    {
	return TITLES;
    }

    final TextString getPlayerName(int seat)
    {
	return texts.getColorName(entries[seat].entity.color);
    }

    final TextString formatScore(int amount)
    {
	return texts.formatOne(161, number(amount));
    }

    final int indexOfEntity(Entity car)
    {
	// This holds only because the constructor gives car i colour i.
	return car.color;
    }

    final Entity entityAt(int index)
    {
	return cars[index];
    }

    // Cash in hand: what was earned less what was lost.
    private static int cash(Player player)
    {
	return player.baseScore - player.penalty;
    }

    final boolean hasSavedGame()
    {
	return gameInProgress;
    }

    /**
     * Starts a game of players players (2-4); the player at the keys takes colour color (0-3) and
     * career career (0-3), the others the remaining colours and careers. On the track a payday is
     * every sixth space, a stop sign a third and two thirds of the way, retirement last.
     */
    final void setChoices(int players, int color, int career)
    {
	RaceGame game = RaceGame.getInstance();
	entryCount = players;
	// Seat 0 takes color, and the others take the remaining colours in order. With color 2 and
	// four players, the seats get cars 2, 0, 1 and 3.
	for (int i = 0, c = 0; i < players; i++)
	{
	    if (c == color)
	    {
		c++;
	    }
	    entries[i] = new Player(this);
	    entries[i].reset();
	    entries[i].entity = cars[i == 0 ? color : c++];
	    // Careers rotate from career: with career 3 and three players, seats get 3, 0 and 1.
	    entries[i].titleIndex = (career + i) % TITLES.length;
	}
	retired = 0;
	showTotals = false;
	track = new byte[TRACK_LENGTH];
	// The first and last spaces are left out, so the start space stays PLAIN.
	for (int i = 1; i < track.length - 1; i++)
	{
	    // One space in five is plain, and the rest are GOOD, BAD, LAWSUIT or LIFE.
	    int kind = (i % 6 == 0) ? PAYDAY : (game.nextRandom() % 5 == 0 ? PLAIN : GOOD + game.nextRandom() % 4);
	    track[i] = (byte) kind;
	}
	// With 40 spaces the stops fall on 13 and 26 and retirement on 39, overwriting what was drawn
	// there.
	track[track.length / 3] = STOP;
	track[2 * track.length / 3] = STOP;
	track[track.length - 1] = RETIRE;
	turn = 0;
	gameInProgress = true;
	open = false;
	startTurn();
    }

    // Sets the soft-key icons for the phase and restarts its timer after a pause.
    final void onEnter()
    {
	timer.start(phase == EVENT ? 2000 : 600);
	showIcons();
    }

    private void showIcons()
    {
	RaceGame game = RaceGame.getInstance();
	boolean human = turn == 0;
	if (phase == EVENT || phase == CHOOSE)
	{
	    game.setIcons(16, 13);
	}
	else if (phase == WAIT_SPIN && human)
	{
	    game.setIcons(17, 13);
	}
	else
	{
	    game.setIcons(-1, 13);
	}
    }

    private void startTurn()
    {
	phase = WAIT_SPIN;
	timer.start(600);
	showIcons();
    }

    final void handleKey(int key)
    {
	RaceGame game = RaceGame.getInstance();
	// Back leaves for menu 3 from every phase, even mid-move.
	if (key == game.backKey)
	{
	    game.setMenu(3);
	    return;
	}
	if (phase == CHOOSE)
	{
	    // The selection moves before OK is checked, so OK sues whoever is selected then.
	    optionMenu.stepSelection(key);
	    if (key == game.okKey)
	    {
		sue(optionMenu.getSelected());
	    }
	}
	else if (key == game.okKey && phase == WAIT_SPIN && turn == 0)
	{
	    startSpin();
	}
	else if (key == game.okKey && phase == EVENT)
	{
	    nextTurn();
	}
    }

    private void startSpin()
    {
	phase = SPINNING;
	timer.start(1000);
	showIcons();
    }

    final void tick()
    {
	RaceGame game = RaceGame.getInstance();
	if (phase == SPINNING)
	{
	    spinnerFrame = (spinnerFrame + 1) % 10;
	    if (timer.isExpired())
	    {
		// The spin is 1-10, and the spinner stops on its frame; a spin of 7 shows frame 6.
		spin = 1 + game.nextRandom() % 10;
		spinnerFrame = spin - 1;
		stepsLeft = spin;
		phase = MOVING;
		timer.start(200);
	    }
	}
	else if (phase == MOVING && timer.isExpired())
	{
	    Player player = entries[turn];
	    player.space++;
	    stepsLeft--;
	    // A stop sign or the end of the track ends the move, whatever the spinner showed.
	    if (track[player.space] == STOP || track[player.space] == RETIRE)
	    {
		stepsLeft = 0;
	    }
	    if (stepsLeft == 0)
	    {
		land(player);
	    }
	    else
	    {
		timer.start(200);
	    }
	}
	else if (timer.isExpired() && turn != 0)
	{
	    // The other players spin and dismiss their messages by themselves.
	    if (phase == WAIT_SPIN)
	    {
		startSpin();
	    }
	    else if (phase == EVENT)
	    {
		nextTurn();
	    }
	    else if (phase == CHOOSE)
	    {
		sue(richestOther());
	    }
	}
    }

    private void land(Player player)
    {
	RaceGame game = RaceGame.getInstance();
	TextString name = getPlayerName(turn);
	TextString message = null;
	// An amount of 1000-5000 is drawn on every landing, even where it is unused.
	int amount = 1000 * (1 + game.nextRandom() % 5);
	banner = 30;
	switch (track[player.space])
	{
	    case PAYDAY:
		player.baseScore += SALARY;
		message = game.formatTwo(152, name, number(SALARY));
		banner = 29;
		game.playSound(7);
		break;
	    case GOOD:
		player.baseScore += amount;
		message = game.formatTwo(153, name, number(amount));
		game.playSound(2);
		break;
	    case BAD:
		player.penalty += amount;
		message = game.formatTwo(154, name, number(amount));
		game.playSound(5);
		vibrate(game);
		break;
	    case LIFE:
		// A life tile is one of five kinds, whose worth shows only at the end.
		player.awards[game.nextRandom() % 5]++;
		player.tally++;
		message = game.formatOne(156, name);
		game.playSound(2);
		break;
	    case STOP:
		player.extraPoints++;
		message = game.formatOne(157, name);
		game.playSound(6);
		break;
	    case RETIRE:
		player.finished = true;
		// Retirement order, 0-3, indexes bonusValues.
		player.bonusIndex = retired++;
		message = game.formatTwo(158, name, number(cash(player)));
		game.playSound(8);
		break;
	    case LAWSUIT:
		// Here sue shows the message, not the code below.
		chooseDefendant();
		return;
	}
	// PLAIN leaves message null, and showEvent then passes the turn straight on.
	showEvent(message);
    }

    private void showEvent(TextString message)
    {
	if (message == null)
	{
	    nextTurn();
	    return;
	}
	RaceGame game = RaceGame.getInstance();
	eventText.setText(message);
	eventText.layout(game.font, game.getScreenWidth() - 12);
	phase = EVENT;
	timer.start(2000);
	showIcons();
    }

    // Lists the other players to sue in the option menu, with their standing under each name.
    private void chooseDefendant()
    {
	RaceGame game = RaceGame.getInstance();
	optionMenu.reset();
	optionMenu.compact = true;
	optionMenu.setTitle(game.formatOne(160, getPlayerName(turn)));
	for (int i = 0; i < entryCount; i++)
	{
	    if (i != turn)
	    {
		optionMenu.addEntry(getPlayerName(i), entries[i].describe(), i);
	    }
	}
	phase = CHOOSE;
	// A computer player sues after one second.
	timer.start(1000);
	showIcons();
    }

    private int richestOther()
    {
	int best = -1;
	for (int i = 0; i < entryCount; i++)
	{
	    // Ties go to the lowest seat. With two or more players this never returns -1.
	    if (i != turn && (best == -1 || cash(entries[i]) > cash(entries[best])))
	    {
		best = i;
	    }
	}
	return best;
    }

    private void sue(int defendant)
    {
	RaceGame game = RaceGame.getInstance();
	// Cash moves from the defendant to the player whose turn it is: the defendant's cash falls by
	// 5000 and the other's rises by 5000.
	entries[defendant].penalty += LAWSUIT_AWARD;
	entries[turn].baseScore += LAWSUIT_AWARD;
	if (defendant == 0)
	{
	    vibrate(game);
	}
	game.playSound(defendant == 0 ? 5 : 2);
	showEvent(game.formatThree(155, getPlayerName(turn), getPlayerName(defendant), number(LAWSUIT_AWARD)));
	// This is set after showEvent, but paint reads it only later.
	banner = 28;
    }

    private static void vibrate(RaceGame game)
    {
	if (game.vibrationEnabled)
	{
	    RaceGame.vibrate();
	}
    }

    private static TextString number(int n)
    {
	return new TextString(Integer.toString(n));
    }

    // The next player still on the track spins; when none is left the results are shown.
    private void nextTurn()
    {
	// The current player comes last, so a lone player left on the track keeps spinning.
	for (int i = 1; i <= entryCount; i++)
	{
	    int next = (turn + i) % entryCount;
	    if (!entries[next].finished)
	    {
		turn = next;
		startTurn();
		return;
	    }
	}
	showResults();
    }

    // Ranks the players by their total into the option menu, which RaceGame's state 8 shows.
    private void showResults()
    {
	RaceGame game = RaceGame.getInstance();
	optionMenu.reset();
	showTotals = true;
	for (int i = 0; i < entryCount; i++)
	{
	    entries[i].complete();
	    entries[i].computeTotal();
	}
	// Selection by highest total; ties rank the lower seat first.
	boolean[] ranked = new boolean[entryCount];
	for (int rank = 1; rank <= entryCount; rank++)
	{
	    int best = -1;
	    for (int i = 0; i < entryCount; i++)
	    {
		if (!ranked[i] && (best == -1 || entries[i].totalScore > entries[best].totalScore))
		{
		    best = i;
		}
	    }
	    ranked[best] = true;
	    optionMenu.addEntry(game.formatTwo(167, number(rank), getPlayerName(best)), entries[best].describe(), best);
	    if (rank == 1)
	    {
		// Sound 3 plays when the player at the keys wins.
		game.playSound(best == 0 ? 3 : 4);
	    }
	}
	gameInProgress = false;
	open = true;
	game.setState(8);
    }

    // A pause leaves the game at its menu, to be continued from there.
    final void pause()
    {
	RaceGame.getInstance().setMenu(3);
    }

    /**
     * load reads these fields in this exact order. The spinner frame, banner and message are not
     * saved, which is why init skips an open message.
     */
    final void save(DataOutputStream out) throws IOException
    {
	out.writeBoolean(gameInProgress);
	out.writeInt(entryCount);
	for (int i = 0; i < entryCount; i++)
	{
	    entries[i].write(out);
	}
	out.writeInt(retired);
	out.writeInt(track.length);
	out.write(track);
	out.writeInt(turn);
	out.writeInt(phase);
	out.writeInt(spin);
	out.writeInt(stepsLeft);
    }

    // RaceGame reads the saved game before it calls init.
    final void load(DataInputStream in) throws IOException
    {
	texts = RaceGame.getInstance();
	// A game counts as saved only once all of it has been read.
	boolean inProgress = in.readBoolean();
	entryCount = in.readInt();
	for (int i = 0; i < entryCount; i++)
	{
	    entries[i] = new Player(this);
	    entries[i].read(in);
	}
	retired = in.readInt();
	track = new byte[in.readInt()];
	in.readFully(track);
	turn = in.readInt();
	phase = in.readInt();
	spin = in.readInt();
	stepsLeft = in.readInt();
	gameInProgress = inProgress;
    }

    final void paint(Painter painter)
    {
	RaceGame game = RaceGame.getInstance();
	int width = game.getScreenWidth();
	int height = game.getScreenHeight();
	// A human choosing a defendant sees only the menu.
	if (phase == CHOOSE && turn == 0)
	{
	    optionMenu.paint(painter);
	    return;
	}
	game.images[4].drawTiled(painter, 0, 0, width, height);
	int left = (width - columns * CELL) / 2;
	// The view follows the car whose turn it is.
	int camera = (entries[turn].space / columns) * ROW - (height - HUD) / 2 + CELL;
	// The track never starts lower than just under the HUD.
	if (camera < 0)
	{
	    camera = 0;
	}
	int top = HUD + 4 - camera;
	game.images[31].draw(painter, 0, top - game.images[31].getHeight());
	for (int i = 0; i < track.length; i++)
	{
	    int x = left + cellColumn(i) * CELL;
	    int y = top + (i / columns) * ROW;
	    painter.setColor(SPACE_COLORS[track[i]]);
	    painter.fillRect(x + 1, y + 1, CELL - 2, CELL - 2);
	    if (track[i] == PAYDAY)
	    {
		game.images[15].draw(painter, x + 4, y + 5);
	    }
	    else if (track[i] == LIFE)
	    {
		game.images[14].draw(painter, x + 4, y + 5);
	    }
	    else if (track[i] == STOP)
	    {
		game.images[27].draw(painter, x + 3, y + 3);
	    }
	    // Where the track turns into the next row a junction joins the two.
	    if (i % columns == columns - 1 && i < track.length - 1)
	    {
		// The junction image alternates with row parity, matching the row's direction.
		game.images[(i / columns) % 2 == 0 ? 0 : 3].draw(painter, x, y + CELL);
	    }
	}
	game.images[32].draw(painter, left, top - ROW + CELL);
	int last = track.length - 1;
	game.images[33].draw(painter, left + cellColumn(last) * CELL, top + (last / columns) * ROW + CELL);
	for (int i = 0; i < entryCount; i++)
	{
	    int p = entries[i].space;
	    // Cars share a cell in a 2x2 grid: seats 0-3 are offset by 0 or 9 across and 0 or 8 down.
	    int x = left + cellColumn(p) * CELL + 1 + (i % 2) * 9;
	    int y = top + (p / columns) * ROW + 3 + (i / 2) * 8;
	    game.images[10].drawFrame(painter, x, y, entries[i].entity.color, 4);
	}
	paintHud(painter, game, width);
	if (phase == SPINNING || phase == MOVING)
	{
	    GameImage spinner = game.images[26];
	    spinner.drawFrame(painter, width - spinner.getWidth() / 10 - 2, height - spinner.getHeight() - 2, spinnerFrame, 10);
	}
	if (phase == EVENT)
	{
	    int boxHeight = eventText.pixelHeight + 8;
	    int boxTop = (height - boxHeight) / 2;
	    painter.setColor(0xFFFFCC);
	    painter.fillRect(4, boxTop, width - 8, boxHeight);
	    painter.setColor(0);
	    // drawRect covers one pixel more than its width, so width - 9 ends on the fill's last
	    // column.
	    painter.drawRect(4, boxTop, width - 9, boxHeight);
	    game.images[banner].drawAnchored(painter, width / 2, boxTop - 2, Graphics.BOTTOM | Graphics.HCENTER);
	    game.font.alignment = 2;
	    game.font.drawLines(painter, eventText, width / 2, boxTop + 4);
	    // The alignment is reset because the same font draws the rest of the screen.
	    game.font.alignment = 0;
	}
    }

    // Rows run left to right and right to left in turn.
    private int cellColumn(int space)
    {
	int column = space % columns;
	// With 8 columns, space 9 is in row 1, which runs backwards, so it lands in column 6.
	return (space / columns) % 2 == 0 ? column : columns - 1 - column;
    }

    // The player whose turn it is: portrait, name and family, cash and life tiles.
    private void paintHud(Painter painter, RaceGame game, int width)
    {
	Player player = entries[turn];
	painter.setColor(0xFFFFCC);
	painter.fillRect(0, 0, width, HUD);
	painter.setColor(0);
	painter.drawLine(0, HUD - 1, width, HUD - 1);
	game.images[19 + player.entity.color].draw(painter, 1, 1);
	game.font.drawString(painter, getPlayerName(turn), 24, 1);
	GameImage pegs = game.images[18];
	// This draws extraPoints + 1 pegs; the image holds one frame per colour.
	for (int i = 0; i <= player.extraPoints; i++)
	{
	    pegs.drawFrame(painter, width - 4 - (i + 1) * (pegs.getWidth() / 4 + 1), 2, player.entity.color, 4);
	}
	game.images[15].draw(painter, 24, 11);
	game.font.drawString(painter, number(cash(player)), 38, 11);
	game.images[14].draw(painter, width - 30, 11);
	game.font.drawString(painter, number(player.tally), width - 16, 11);
    }
}
