/*
 * Holds one player's car, track progress and score parts, and turns those parts into a score, a
 * total and a display text. reset sets the score fields before a game, and assign places the
 * player in a slot and group. computeScore sums the round score from the parts, computeTotal adds
 * the weighted awards to it, and describe builds a text from both through RaceGame's shared string
 * buffer. write and read save and restore every field in one fixed order, so the two must be
 * changed together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A player of the board game: its car, its progress along the track and what it scores.
 */
public class Player {
    /**
     * Stored as its index in game via indexOfEntity and looked up again with entityAt on read.
     */
    Entity entity;
    int space;
    int stage;
    int round;
    boolean finished;
    int time;
    int titleIndex;
    int baseScore;
    int penalty;
    boolean flagged;
    int tally;
    int bonusIndex;
    boolean evenSlot;
    int slot;
    int group;
    boolean active;
    int extraPoints;
    int bonusPoints;
    boolean completed;
    int score;
    int totalScore;
    /**
     * Counts per award tier; computeTotal weighs entry i by (i + 1) * 10000.
     */
    int[] awards;
    private MenuController game;

    public Player(MenuController game) {
        this.game = game;
        awards = new int[5];
    }

    /**
     * Leaves entity, space, stage, round and slot as they were; -1 in titleIndex and bonusIndex
     * means none.
     */
    public void reset() {
        time = 0;
        baseScore = 10000;
        titleIndex = -1;
        flagged = false;
        finished = false;
        penalty = 0;
        tally = 0;
        active = false;
        extraPoints = 0;
        bonusPoints = 0;
        bonusIndex = -1;
        completed = false;
        score = 0;
        totalScore = 0;
        evenSlot = true;
        group = -1;
        for (int index = 0; index < 5; index++) {
            awards[index] = 0;
        }
    }

    /**
     * evenSlot follows the slot's parity, e.g. slot 3 gives false and slot 4 gives true.
     */
    public void assign(int slot, int group) {
        this.slot = slot;
        evenSlot = false;
        if (this.slot % 2 == 0) {
            evenSlot = true;
        }
        this.group = group;
    }

    public void complete() {
        completed = true;
        computeScore();
    }

    /**
     * Reads score as it stands, so computeScore must have run first. Example: score 12000 with
     * awards {1, 0, 2, 0, 0} gives 12000 + 10000 + 60000 = 82000.
     */
    public void computeTotal() {
        totalScore = score;
        for (int index = 0; index < 5; index++) {
            totalScore += awards[index] * 10000 * (index + 1);
        }
    }

    /**
     * Example: base 10000, no bonus index, extraPoints 1, bonusPoints 2 and penalty 500 give 10000
     * + 10000 + 20000 - 500 = 39500.
     */
    public void computeScore() {
        score = baseScore;
        if (bonusIndex != -1) {
            score += MenuController.bonusValues[bonusIndex];
        }
        score += extraPoints * 10000;
        score += bonusPoints * 10000;
        score -= penalty;
    }

    /**
     * Refreshes score but not totalScore. The push here and the pop at the end must stay paired on
     * RaceGame's buffer.
     */
    public TextString describe() {
        computeScore();
        int position = -1;
        // position stays -1 if this player is not among the entries and is passed on as is.
        for (int index = 0; index < game.entryCount; index++) {
            if (game.entries[index] == this) {
                position = index;
                break;
            }
        }
        RaceGame.pushStringBuffer();
        RaceGame.appendString(game.getPlayerName(position));
        if (titleIndex != -1) {
            RaceGame.appendText(": ");
            RaceGame.appendStringId(MenuController.getTitleStringIds()[titleIndex]);
        }
        RaceGame.appendBar();
        RaceGame.appendStringId(91);
        RaceGame.appendSpace();
        RaceGame.appendString(game.formatScore(baseScore));
        RaceGame.appendBar();
        if (bonusIndex != -1) {
            RaceGame.appendStringId(92);
            RaceGame.appendSpace();
            RaceGame.appendString(game.formatScore(MenuController.bonusValues[bonusIndex]));
            RaceGame.appendBar();
        }
        RaceGame.appendStringId(93);
        RaceGame.appendSpace();
        RaceGame.appendString(game.formatScore((extraPoints + bonusPoints) * 10000));
        RaceGame.appendBar();
        RaceGame.appendStringId(94);
        RaceGame.appendSpace();
        RaceGame.appendString(game.formatScore(penalty));
        RaceGame.appendBar();
        // With totals on, the award points are shown as totalScore minus score, then the total, in
        // place of the round score.
        if (!game.showTotals) {
            RaceGame.appendStringId(95);
            RaceGame.appendSpace();
            RaceGame.appendString(game.formatScore(score));
            RaceGame.appendBar();
            String count = new StringBuffer().append("").append(tally).toString();
            TextString countText = new TextString(count);
            RaceGame.appendString(game.texts.formatOne(60, countText));
            RaceGame.appendBar();
        } else {
            String count = new StringBuffer().append("").append(tally).toString();
            TextString countText = new TextString(count);
            RaceGame.appendString(game.texts.formatOne(60, countText));
            RaceGame.appendText(": ");
            RaceGame.appendString(game.formatScore(totalScore - score));
            RaceGame.appendBar();
            RaceGame.appendStringId(95);
            RaceGame.appendSpace();
            RaceGame.appendString(game.formatScore(totalScore));
        }
        return RaceGame.popString();
    }

    /**
     * The field order here is the save format: slot and group come after the totals, not in
     * declaration order, and read must mirror it.
     */
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(game.indexOfEntity(entity));
        stream.writeInt(space);
        stream.writeInt(stage);
        stream.writeInt(round);
        stream.writeBoolean(finished);
        stream.writeInt(time);
        stream.writeInt(titleIndex);
        stream.writeInt(baseScore);
        stream.writeInt(penalty);
        stream.writeBoolean(flagged);
        stream.writeInt(tally);
        stream.writeInt(bonusIndex);
        stream.writeBoolean(evenSlot);
        stream.writeBoolean(active);
        stream.writeInt(extraPoints);
        stream.writeInt(bonusPoints);
        stream.writeBoolean(completed);
        stream.writeInt(score);
        stream.writeInt(totalScore);
        stream.writeInt(slot);
        stream.writeInt(group);
        for (int index = 0; index < 5; index++) {
            stream.writeInt(awards[index]);
        }
    }

    /**
     * Restores stored score and totals without recomputing them.
     */
    public void read(DataInputStream stream) throws IOException {
        int entityIndex = stream.readInt();
        entity = game.entityAt(entityIndex);
        space = stream.readInt();
        stage = stream.readInt();
        round = stream.readInt();
        finished = stream.readBoolean();
        time = stream.readInt();
        titleIndex = stream.readInt();
        baseScore = stream.readInt();
        penalty = stream.readInt();
        flagged = stream.readBoolean();
        tally = stream.readInt();
        bonusIndex = stream.readInt();
        evenSlot = stream.readBoolean();
        active = stream.readBoolean();
        extraPoints = stream.readInt();
        bonusPoints = stream.readInt();
        completed = stream.readBoolean();
        score = stream.readInt();
        totalScore = stream.readInt();
        slot = stream.readInt();
        group = stream.readInt();
        for (int index = 0; index < 5; index++) {
            awards[index] = stream.readInt();
        }
    }
}
