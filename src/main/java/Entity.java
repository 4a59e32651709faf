/** A car of the board game, in one of the four colours; a player drives one. */
final class Entity {
    /**
     * The colour, 0-3, which is also this car's index in MenuController's cars.
     */
    int color;
}
